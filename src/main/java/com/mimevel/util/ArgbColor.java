package com.mimevel.util;

/**
 * A mutable non-premultiplied ARGB colour for blending layers one over another.
 */
public final class ArgbColor {
    private int a;
    private int r;
    private int g;
    private int b;

    public ArgbColor setColor(int color) {
        a = color >>> 24;
        r = (color >> 16) & 0xff;
        g = (color >> 8) & 0xff;
        b = color & 0xff;
        return this;
    }

    public ArgbColor setColorWithAlpha(int color, int alpha) {
        return setColor(withScaledAlpha(color, alpha));
    }

    /**
     * Paints color, its alpha scaled by alpha/255, over this colour (source over).
     */
    public ArgbColor blend(int color, int alpha) {
        int sa = multiplyChannel(color >>> 24, alpha);
        if (sa == 0) {
            return this;
        }
        int da = multiplyChannel(a, 255 - sa);
        int oa = sa + da;
        r = (((color >> 16) & 0xff) * sa + r * da) / oa;
        g = (((color >> 8) & 0xff) * sa + g * da) / oa;
        b = ((color & 0xff) * sa + b * da) / oa;
        a = oa;
        return this;
    }

    public ArgbColor blendOver(int color) {
        return blend(color, 255);
    }

    public ArgbColor multiplyAlpha(int alpha) {
        a = multiplyChannel(a, alpha);
        return this;
    }

    public int toArgb() {
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * The colour with its alpha scaled by alpha256/256; 128 halves it.
     */
    public static int withScaledAlpha(int color, int alpha256) {
        return ((color >>> 24) * alpha256 >> 8) << 24 | (color & 0xffffff);
    }

    /**
     * x * y / 255, rounded, for two channel values 0..255.
     */
    public static int multiplyChannel(int x, int y) {
        return (x * y + 127) / 255;
    }
}
