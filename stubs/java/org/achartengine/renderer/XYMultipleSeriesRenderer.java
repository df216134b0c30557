// Stand-in for AChartEngine (org.achartengine) renderer.XYMultipleSeriesRenderer: axis range, labels, titles
// and colours of an XY chart.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    /** marginsColor value meaning "leave the margins as they are". */
    public static final int NO_COLOR = 0;

    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final Map<Double, String> yTextLabels = new TreeMap<Double, String>();
    private String xTitle = "";
    private String yTitle = "";
    private float axisTitleTextSize = 12;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int marginsColor = NO_COLOR;
    private float pointSize = 3;
    private double[] range;
    private int xLabels = 5;
    private int yLabels = 5;
    private Align xLabelsAlign = Align.CENTER;
    private Align yLabelsAlign = Align.CENTER;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public Map<Double, String> getYTextLabels() {
        return yTextLabels;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setXTitle(String title) {
        this.xTitle = title;
    }

    public String getYTitle() {
        return yTitle;
    }

    public void setYTitle(String title) {
        this.yTitle = title;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setAxisTitleTextSize(float textSize) {
        this.axisTitleTextSize = textSize;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int color) {
        this.marginsColor = color;
    }

    /**
     * This stub stores the size but never reads it, and its view draws no point markers. In
     * AChartEngine this sets the size of the markers drawn at each point.
     */
    public void setPointSize(float size) {
        this.pointSize = size;
    }

    /** {xMin, xMax, yMin, yMax}, or null when the data sets the range. */
    public double[] getRange() {
        return range;
    }

    public void setRange(double[] range) {
        this.range = range;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setXLabelsAlign(Align align) {
        this.xLabelsAlign = align;
    }

    public Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsAlign(Align align) {
        this.yLabelsAlign = align;
    }

    /**
     * This stub stores both flags but never reads them. In AChartEngine they switch zooming on
     * each axis on or off.
     */
    public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
        this.zoomXEnabled = xEnabled;
        this.zoomYEnabled = yEnabled;
    }
}
