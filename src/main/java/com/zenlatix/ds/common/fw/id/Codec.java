/*
 * Turns integers into fixed-width, lowercase base-32 char arrays for ID parts. Each public method
 * picks a width of 2, 5, 6 or 12 chars and hands off to one shared encoder.
 */
package com.zenlatix.ds.common.fw.id;

/**
 * Text encodings of ID parts.
 */
public final class Codec {

    private Codec() {
        // NOP
    }

    /**
     * Encodes 5 bits a char, most significant first, with the digits '0'-'9' and 'a'-'v'. Bits
     * above the given width are ignored.
     */
    public static final class Base32 {

        private static final char[] DIGITS = "0123456789abcdefghijklmnopqrstuv".toCharArray();

        private Base32() {
            // NOP
        }

        public static char[] encode10bit(final int value) {
            return encode(value, 2);
        }

        public static char[] encode25bit(final int value) {
            return encode(value, 5);
        }

        public static char[] encode30bit(final int value) {
            return encode(value, 6);
        }

        public static char[] encode60bit(final long value) {
            return encode(value, 12);
        }

        /**
         * Fills the array from the last char back, taking the low 5 bits and then shifting
         * unsigned, so exactly length*5 bits are used. For example, encode10bit(33) gives "11",
         * 1023 gives "vv", and -1 also gives "vv", because its sign bits lie above the width.
         */
        private static char[] encode(long value, final int length) {
            final char[] cs = new char[length];
            for (int i = length - 1; i >= 0; i--) {
                cs[i] = DIGITS[(int)(value & 0x1F)];
                value >>>= 5;
            }
            return cs;
        }
    }

}
