package com.garletia.common.charts.format;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats a time given in milliseconds in the largest unit that keeps it at 1 or more, e.g. 250
 * as "250 ms" and 1200 as "1.2 s". Parsing is not supported.
 */
public class TimeFormat extends NumberFormat {

    private static final long serialVersionUID = 1L;

    private static final String[] UNITS = {"ms", "s", "min", "h"};
    private static final double[] FACTORS = {1000, 60, 60};

    private final DecimalFormat decimalFormat = new DecimalFormat("0.#");

    public TimeFormat() {
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        int unit = 0;
        while (unit < FACTORS.length && Math.abs(number) >= FACTORS[unit]) {
            number /= FACTORS[unit];
            unit++;
        }
        return toAppendTo.append(decimalFormat.format(number)).append(' ').append(UNITS[unit]);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((double) number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        return null;
    }
}
