package com.dalnevex.svg.raster;

/**
 * A number attribute value, and the number parsers. The parsers set error to 1 when the text is
 * no number or has characters after one, else to 0; a number followed by other characters, such
 * as "10px", still gives that number.
 */
public class SVGNumber {
    public int val;

    /** 0 after a clean parse, 1 after a failed one. */
    public static int error;

    public SVGNumber(int val) {
        this.val = val;
    }

    /**
     * Parses chars[start, end) as an integer in the given radix, with an optional sign. Example:
     * parseInt("#ff0000", 1, 7, 16) = 0xff0000.
     */
    public static int parseInt(char[] chars, int start, int end, int radix) {
        while (start < end && chars[start] <= ' ') start++;
        while (end > start && chars[end - 1] <= ' ') end--;
        boolean negative = start < end && chars[start] == '-';
        if (start < end && (chars[start] == '-' || chars[start] == '+')) start++;
        long value = 0;
        int i = start;
        for (; i < end; i++) {
            int digit = Character.digit(chars[i], radix);
            if (digit < 0) break;
            value = value * radix + digit;
        }
        error = (i == start || i != end) ? 1 : 0;
        return (int) (negative ? -value : value);
    }

    /** Parses chars[offset, offset + length) as a decimal number in 8.8, e.g. "1.5" gives 384. */
    public static int parseFix(char[] chars, int offset, int length) {
        return (int) Math.round(parse(chars, offset, length) * 256);
    }

    /** The same number in 16.16, e.g. "4" gives 262144. */
    public static int parseDoubleFix(char[] chars, int offset, int length) {
        return (int) Math.round(parse(chars, offset, length) * 65536);
    }

    /** Sign, digits, fraction and exponent, as far as they go. */
    private static double parse(char[] chars, int offset, int length) {
        int end = offset + length;
        while (offset < end && chars[offset] <= ' ') offset++;
        while (end > offset && chars[end - 1] <= ' ') end--;
        int i = offset;
        if (i < end && (chars[i] == '-' || chars[i] == '+')) i++;
        int digits = 0;
        while (i < end && chars[i] >= '0' && chars[i] <= '9') { i++; digits++; }
        if (i < end && chars[i] == '.') {
            i++;
            while (i < end && chars[i] >= '0' && chars[i] <= '9') { i++; digits++; }
        }
        if (digits == 0) {
            error = 1;
            return 0;
        }
        int mantissaEnd = i;
        if (i < end && (chars[i] == 'e' || chars[i] == 'E')) {
            int j = i + 1;
            if (j < end && (chars[j] == '-' || chars[j] == '+')) j++;
            int expStart = j;
            while (j < end && chars[j] >= '0' && chars[j] <= '9') j++;
            if (j > expStart) mantissaEnd = i = j;
        }
        error = i == end ? 0 : 1;
        return Double.parseDouble(new String(chars, offset, mantissaEnd - offset));
    }
}
