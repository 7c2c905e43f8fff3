package util.color;

import android.graphics.Color;

/**
 * Utility helpers for colour space calculations.
 */
public final class ColorMath {
    /**
     * This is a per-thread scratch array, so luminance() neither allocates nor shares a buffer
     * across threads.
     */
    private static final ThreadLocal<double[]> threadLocalXyz = new ThreadLocal<>();

    /**
     * Converts sRGB components into CIE XYZ space using the D65 reference illuminant.
     */
    public static void rgbToXyz(int red, int green, int blue, double[] outXyz) {
        // Only a three-element array is accepted, since exactly X, Y and Z are written.
        if (outXyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }
        double r = convertComponent(red);
        double g = convertComponent(green);
        double b = convertComponent(blue);

        double x = (0.4124 * r) + (0.3576 * g) + (0.1805 * b);
        double y = (0.2126 * r) + (0.7152 * g) + (0.0722 * b);
        double z = (0.0193 * r) + (0.1192 * g) + (0.9505 * b);

        // Results are scaled to 0..100. White (255,255,255) gives Y = 100, because the Y row sums
        // to 1.0.
        outXyz[0] = x * 100.0;
        outXyz[1] = y * 100.0;
        outXyz[2] = z * 100.0;
    }

    /**
     * Converts CIE XYZ coordinates back into an sRGB integer representation.
     */
    public static int xyzToRgb(double x, double y, double z) {
        // Inputs use the same 0..100 scale that rgbToXyz produces.
        double r = ((3.2406 * x) + (-1.5372 * y) + (-0.4986 * z)) / 100.0;
        double g = ((-0.9689 * x) + (1.8758 * y) + (0.0415 * z)) / 100.0;
        double b = ((0.0557 * x) + (-0.2040 * y) + (1.0570 * z)) / 100.0;

        r = gammaEncode(r);
        g = gammaEncode(g);
        b = gammaEncode(b);

        // Out-of-gamut values are clamped to 0..255 after rounding. Negative linear values stay
        // negative through gammaEncode's linear branch and end up as 0.
        int red = clamp((int) Math.round(r * 255.0), 0, 255);
        int green = clamp((int) Math.round(g * 255.0), 0, 255);
        int blue = clamp((int) Math.round(b * 255.0), 0, 255);
        return Color.rgb(red, green, blue);
    }

    /**
     * Computes the relative luminance in the range [0.0, 1.0] for the supplied colour.
     */
    public static double luminance(int color) {
        double[] xyz = obtainXyzBuffer();
        colorToXyz(color, xyz);
        // Y/100 yields 0.0..1.0, and white gives 1.0. The alpha of color is ignored.
        return xyz[1] / 100.0;
    }

    /**
     * Converts an ARGB colour to CIE XYZ space.
     */
    public static void colorToXyz(int color, double[] outXyz) {
        rgbToXyz(Color.red(color), Color.green(color), Color.blue(color), outXyz);
    }

    private static int combineAlpha(int a1, int a2) {
        // Coverage combines as 1-(1-a)(1-b) in 0..255 integers. For example, 128 and 128 give 255
        // - 16129/255 = 255 - 63 = 192.
        return 255 - (((255 - a2) * (255 - a1)) / 255);
    }

    /**
     * Performs standard source-over alpha blending (Porter-Duff) for two colours.
     */
    public static int compositeColors(int src, int dst) {
        int outAlpha = combineAlpha(Color.alpha(src), Color.alpha(dst));
        int red = blendChannel(Color.red(src), Color.alpha(src), Color.red(dst), Color.alpha(dst), outAlpha);
        int green = blendChannel(Color.green(src), Color.alpha(src), Color.green(dst), Color.alpha(dst), outAlpha);
        int blue = blendChannel(Color.blue(src), Color.alpha(src), Color.blue(dst), Color.alpha(dst), outAlpha);
        return Color.argb(outAlpha, red, green, blue);
    }

    /**
     * Returns a copy of the supplied colour with the requested alpha value replacing the existing transparency.
     *
     * @param color ARGB colour whose RGB components should be preserved.
     * @param alpha Alpha component in the range [0, 255]:
     *              <ul>
     *              <li>{@code 0} renders the colour fully transparent.</li>
     *              <li>{@code 255} renders the colour fully opaque.</li>
     *              </ul>
     * @return ARGB colour retaining the original RGB channels and the supplied alpha.
     * @throws IllegalArgumentException if {@code alpha} is outside the inclusive range [0, 255].
     */
    public static int withAlpha(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // For alpha 255 the shift sets the sign bit, so the result is negative as an int, which is
        // still a valid ARGB value.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private static int blendChannel(int srcChannel, int srcAlpha, int dstChannel, int dstAlpha, int outAlpha) {
        // When both colours are fully transparent, 0 avoids dividing by zero.
        if (outAlpha == 0) {
            return 0;
        }
        // Integer division truncates. An opaque source (srcAlpha 255) zeroes the destination term
        // and returns srcChannel unchanged.
        return ((srcChannel * 255 * srcAlpha) + (dstChannel * dstAlpha * (255 - srcAlpha))) / (outAlpha * 255);
    }

    private static double[] obtainXyzBuffer() {
        double[] buffer = threadLocalXyz.get();
        if (buffer == null) {
            buffer = new double[3];
            threadLocalXyz.set(buffer);
        }
        return buffer;
    }

    private static double convertComponent(int channel) {
        double c = channel / 255.0;
        // The sRGB linear segment applies below 0.04045, and the power curve applies above it.
        if (c < 0.04045) {
            return c / 12.92;
        }
        return Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double gammaEncode(double component) {
        // This is the inverse of convertComponent. The threshold 0.0031308 is the linear-space
        // image of 0.04045.
        if (component > 0.0031308) {
            return (1.055 * Math.pow(component, 1 / 2.4)) - 0.055;
        }
        return 12.92 * component;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
