package com.umeng.socialize.view.gradient;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Precomputes cos and sin for n equal steps around a full circle so each spoke position is a table
 * lookup instead of a trig call.
 */
public class CircleMath {

    private double[] cosTable;
    private double[] sinTable;

    public CircleMath(final int n) {
        this.cosTable = new double[n];
        this.sinTable = new double[n];
        // Step angle in radians; for n = 12 this is 0.5236, so index 3 sits at 90 degrees.
        final double pi2_div_n = Math.PI * 2 / n;
        for (int i = 0; i < n; i++) {
            final double tmp = i * pi2_div_n;
            this.cosTable[i] = Math.cos(tmp);
            this.sinTable[i] = Math.sin(tmp);
        }
    }

    /**
     * Compute one line segment (spoke) per step around a circle
     *
     * @param radius      the size of the spinner; half of it is the vertical center
     * @param innerLength the first end of each segment lies (radius - innerLength) / 2 from the center
     * @param outerLength the second end of each segment lies outerLength / 2 from the center
     * @param stops       the count of line segments
     * @param distance    the width of the area; half of it is the horizontal center
     * @return a list of line segments, one per stop
     */
    public List<LineSegment> computeLinePoints(int radius, int innerLength, int outerLength, int stops, int distance) {
        final List<LineSegment> array = new ArrayList<LineSegment>(stops);
        double spokeStartRadius = radius / 2.0;
        double center = distance / 2.0;
        double spokeEndRadius = (radius - innerLength) / 2.0;
        double spokeDistanceFromCenter = outerLength / 2.0;
        // Stops must not exceed the table size given to the constructor, or the lookups throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < stops; i++) {
            // X is mirrored by subtracting cos, so index 0 points left of center; y grows downward
            // with sin, as in screen coordinates.
            final double x1_base = center - this.cosTable[i] * spokeEndRadius;
            final double y1_base = spokeStartRadius + this.sinTable[i] * spokeEndRadius;
            final double x2_base = center - this.cosTable[i] * spokeDistanceFromCenter;
            final double y2_base = spokeStartRadius + this.sinTable[i] * spokeDistanceFromCenter;
            // Coordinates are truncated toward zero, so endpoints can shift by up to one pixel.
            array.add(new LineSegment((int) x1_base, (int) y1_base, (int) x2_base, (int) y2_base));
        }
        return array;
    }

    /**
     * Compute color gradient between two colors
     *
     * @param startColor the beginning color
     * @param endColor   the ending color
     * @param step       the number of steps between those two colors (inclusive)
     * @param a          the alpha to use on the color
     * @return a gradient of colors
     */

    public int[] computeGradient(int startColor, int endColor, int step, int a) {
        final int[] colors = new int[step];
        int r = Color.red(startColor);
        int g = Color.green(startColor);
        int b = Color.blue(startColor);
        final int rt = Color.red(endColor);
        final int gt = Color.green(endColor);
        final int bt = Color.blue(endColor);
        // Divides by step - 1 so the last entry lands exactly on endColor; step = 1 gives a
        // division by zero in double arithmetic, and the single color then comes from an infinite
        // or NaN step.
        double rStep = (rt - r) / (double) (step - 1);
        double gStep = (gt - g) / (double) (step - 1);
        double bStep = (bt - b) / (double) (step - 1);
        for (int i = 0; i < step; i++) {
            // For red 0 to 255 over 4 steps the red values are 0, 85, 170, 255.
            colors[i] = Color.argb(a, (int) (r + rStep * i), (int) (g + gStep * i), (int) (b + bStep * i));
        }
        return colors;
    }
}
