package com.garletia.common.charts.format;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats a number of bytes in the largest unit, base 1024, that keeps it at 1 or more, e.g.
 * 1536 as "1.5 KB". Parsing is not supported.
 */
public class ByteFormat extends NumberFormat {

    private static final long serialVersionUID = 1L;

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private final DecimalFormat decimalFormat = new DecimalFormat("0.#");

    public ByteFormat() {
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        int unit = 0;
        while (Math.abs(number) >= 1024 && unit < UNITS.length - 1) {
            number /= 1024;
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
