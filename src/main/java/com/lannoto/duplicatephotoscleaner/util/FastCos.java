package com.lannoto.duplicatephotoscleaner.util;

/**
 * Cosine from a table over one period, interpolated linearly between its entries.
 */
public class FastCos {
    private static final int SIZE = 4096;
    private static final float STEP = (float) (2 * Math.PI / SIZE);
    private static final float[] TABLE = new float[SIZE + 1];

    static {
        for (int i = 0; i <= SIZE; i++) {
            TABLE[i] = (float) Math.cos(i * STEP);
        }
    }

    public static float cos(float x) {
        // cos is even, so the table only needs non-negative arguments.
        final float index = Math.abs(x) / STEP;
        final int i = (int) index;
        final float fraction = index - i;
        final int j = i % SIZE;
        return TABLE[j] + (TABLE[j + 1] - TABLE[j]) * fraction;
    }
}
