package com.dralador.tracker.util;

/**
 * Shortens the clip string that DataSender builds: one symbol per clip from "0"-"9" and "A"-"J"
 * (the played seconds, 0 to 19). The letters "K" to "Z" never occur in it, so they carry run
 * lengths: a run of three or more equal symbols is written as the symbol once, followed by the
 * run length in base 16 with "K" for 0 up to "Z" for 15. For example "0000000000" (ten "0")
 * becomes "0U", and 200 "1" become "1WS". Shorter runs are kept as they are.
 */
public class StringCompresser {
    private static final int MIN_RUN = 3;
    private static final char FIRST_COUNT_DIGIT = 'K';

    public static String compress(String text) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int run = 1;
            while (i + run < text.length() && text.charAt(i + run) == c) {
                run++;
            }
            if (run >= MIN_RUN) {
                sb.append(c).append(toCountDigits(run));
            } else {
                for (int k = 0; k < run; k++) {
                    sb.append(c);
                }
            }
            i += run;
        }
        return sb.toString();
    }

    private static String toCountDigits(int count) {
        StringBuilder digits = new StringBuilder();
        do {
            digits.insert(0, (char) (FIRST_COUNT_DIGIT + count % 16));
            count /= 16;
        } while (count > 0);
        return digits.toString();
    }
}
