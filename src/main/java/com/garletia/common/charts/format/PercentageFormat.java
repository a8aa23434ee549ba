/*
 * Both format overloads end in the one double method, which appends the number with at most one
 * decimal and a percent sign. The value is shown as given, not multiplied by 100 as
 * NumberFormat.getPercentInstance would.
 */
package com.garletia.common.charts.format;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats a percentage given from 0 to 100, e.g. 75 as "75%". Parsing is not supported.
 */
public class PercentageFormat extends NumberFormat {

    private static final long serialVersionUID = 1L;

    /**
     * At least one integer digit and at most one decimal, so 33.333 prints "33.3%" and 100 prints
     * "100%".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.#");

    public PercentageFormat() {
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(decimalFormat.format(number)).append('%');
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        // Widening to double can lose precision above 2^53.
        return format((double) number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        // Leaving the position at 0 and returning null makes NumberFormat.parse(String) throw
        // ParseException.
        return null;
    }
}
