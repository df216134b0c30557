// Stand-in for AChartEngine (org.achartengine) renderer.XYSeriesRenderer: how one line is drawn, and whether
// the area below it is filled.
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private boolean fillBelowLine;
    private int fillBelowLineColor = Color.argb(125, 0, 0, 200);

    public boolean isFillBelowLine() {
        return fillBelowLine;
    }

    public void setFillBelowLine(boolean fill) {
        this.fillBelowLine = fill;
    }

    public int getFillBelowLineColor() {
        return fillBelowLineColor;
    }

    public void setFillBelowLineColor(int color) {
        this.fillBelowLineColor = color;
    }
}
