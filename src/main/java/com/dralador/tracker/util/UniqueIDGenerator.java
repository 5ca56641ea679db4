/*
 * Builds an id from a decimal count based on the time since the start of 1980, followed by eight
 * random lowercase letters or digits. decode reads a number back from the last six characters of
 * an id, which for a generated id are random characters.
 */
package com.dralador.tracker.util;

import java.util.Date;

public class UniqueIDGenerator {
    private final static int DECODE_LENGTH = 6;
    private final static int CHAR_ZERO = (int)'0';
    private final static int CHAR_NINE = (int)'9';
    private final static int CHAR_A = (int)'a';
    private final static int CHAR_Z = (int)'z';

    public static String generate() {
        Date d = new Date();
        // Date的年份参数以1900为基准
        Date d0 = new Date(1980 - 1900, 0, 1, 0, 0, 0);
        // The deprecated Date constructor reads its fields in the local time zone. A clock set
        // earlier than that date is clamped to 0.
        long diffM = (d.getTime()-d0.getTime());
        if (diffM < 0) diffM = 0;
        // Scales the milliseconds by 1.01 and converts them to seconds, so 1,000,000 ms gives
        // 1010.0 and the prefix "1010".
        double tmp = (double)diffM * 1.01 / 1000f;
        String ret = String.valueOf( Math.round(tmp) );
        String[] chars = new String[] {
                "a", "b", "c", "d", "e", "f", "g",
                "h", "i", "j", "k", "l", "m", "n",
                "o", "p", "q", "r", "s", "t",
                "u", "v", "w", "x", "y", "z",
                "0", "1", "2", "3", "4", "5",
                "6", "7", "8", "9"
        };
        for (int i=0; i<8; ++i) {
            int pos = (int)Math.floor(Math.random() * chars.length);
            if (pos >= chars.length) {
                pos = chars.length - 1;
            }
            ret += chars[pos];
        }
        return ret;
    }

    // 将id末尾6个字符按36进制解码
    public static long decode(String id) {
        // Characters outside 0-9 and a-z are skipped without shifting the total. For example, a
        // tail of "00001a" gives 1 × 36 + 10 = 46. The id needs at least six characters, or charAt
        // throws.
        long ret = 0;
        int tail = id.length() - DECODE_LENGTH;
        for (int i=0; i<DECODE_LENGTH; ++i) {
            int cch = id.charAt(tail+i);
            if (cch >= CHAR_ZERO && cch <= CHAR_NINE) {
                ret = ret * 36 + (cch-CHAR_ZERO);
            } else if (cch >= CHAR_A && cch <= CHAR_Z) {
                ret = ret * 36 + (cch-CHAR_A+10);
            }
        }
        return ret;
    }

    public static void main(String[] args) {
        System.out.println( generate() );
    }
}
