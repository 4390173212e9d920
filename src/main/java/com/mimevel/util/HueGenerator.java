package com.mimevel.util;

import android.graphics.Color;

/**
 * Light, well-separated colours from a seed: hues step by the golden angle from a start hue the
 * seed picks, so the same seed always gives the same palette.
 */
public final class HueGenerator {
    private HueGenerator() {
    }

    public static int[] generateHues(int seed, int count) {
        final int[] colors = new int[count];
        float hue = Math.floorMod(seed, 360);
        for (int i = 0; i < count; i++) {
            colors[i] = Color.HSVToColor(new float[]{hue, 0.22f, 0.97f});
            hue = (hue + 137.508f) % 360;
        }
        return colors;
    }
}
