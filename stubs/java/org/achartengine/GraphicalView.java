// Stand-in for AChartEngine (org.achartengine) GraphicalView: a View that draws the dataset as a line chart
// with the renderer's settings (background and margin colours, title, grid, axes, numeric and text labels,
// axis titles, each series as a polyline, optionally filled below, and a legend); repaint() redraws it
// after the series have changed.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/**
 * Unlike AChartEngine's GraphicalView, this stub takes no touch input, so the renderer's pan and
 * zoom settings change nothing. It also draws the chart itself from the dataset and renderer
 * instead of through a chart object.
 */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int[] margins = renderer.getMargins();
        float legendHeight = dataset.getSeriesCount() > 0 ? renderer.getLegendTextSize() * 2 : 0;
        float left = margins[1];
        float top = margins[0];
        float right = width - margins[3];
        float bottom = height - margins[2] - legendHeight;
        if (right <= left || bottom <= top) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(0, 0, width, height, paint);
        }
        if (renderer.getMarginsColor() != XYMultipleSeriesRenderer.NO_COLOR) {
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(0, 0, width, top, paint);
            canvas.drawRect(0, bottom, width, height, paint);
            canvas.drawRect(0, top, left, bottom, paint);
            canvas.drawRect(right, top, width, bottom, paint);
        }

        double[] range = range();
        double xMin = range[0];
        double xMax = range[1];
        double yMin = range[2];
        double yMax = range[3];

        // Title
        paint.setColor(renderer.getLabelsColor());
        if (renderer.getChartTitle() != null && renderer.getChartTitle().length() > 0) {
            paint.setTextSize(renderer.getChartTitleTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(renderer.getChartTitle(), width / 2f, top + renderer.getChartTitleTextSize(), paint);
        }

        // Grid and labels
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setStrokeWidth(1);
        int xLabels = renderer.getXLabels();
        for (int i = 0; i < xLabels; i++) {
            double x = xLabels == 1 ? xMin : xMin + (xMax - xMin) * i / (xLabels - 1);
            drawXLabel(canvas, format(x), toX(x, xMin, xMax, left, right), top, bottom);
        }
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            drawXLabel(canvas, label.getValue(), toX(label.getKey(), xMin, xMax, left, right), top, bottom);
        }
        int yLabels = renderer.getYLabels();
        for (int i = 0; i < yLabels; i++) {
            double y = yLabels == 1 ? yMin : yMin + (yMax - yMin) * i / (yLabels - 1);
            drawYLabel(canvas, format(y), toY(y, yMin, yMax, top, bottom), left, right);
        }
        for (Map.Entry<Double, String> label : renderer.getYTextLabels().entrySet()) {
            drawYLabel(canvas, label.getValue(), toY(label.getKey(), yMin, yMax, top, bottom), left, right);
        }

        // Axes
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        // Axis titles
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getAxisTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        if (renderer.getXTitle() != null && renderer.getXTitle().length() > 0) {
            canvas.drawText(renderer.getXTitle(), (left + right) / 2, bottom + renderer.getLabelsTextSize() * 4 / 3
                    + renderer.getAxisTitleTextSize(), paint);
        }
        if (renderer.getYTitle() != null && renderer.getYTitle().length() > 0) {
            canvas.save();
            canvas.rotate(-90, renderer.getAxisTitleTextSize(), (top + bottom) / 2);
            canvas.drawText(renderer.getYTitle(), renderer.getAxisTitleTextSize(), (top + bottom) / 2, paint);
            canvas.restore();
        }

        // Series, then the legend under the chart
        float legendX = left;
        float legendY = height - legendHeight / 3;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            int count = series.getItemCount();
            if (count > 0) {
                Path line = new Path();
                for (int i = 0; i < count; i++) {
                    float x = toX(series.getX(i), xMin, xMax, left, right);
                    float y = toY(series.getY(i), yMin, yMax, top, bottom);
                    if (i == 0) {
                        line.moveTo(x, y);
                    } else {
                        line.lineTo(x, y);
                    }
                }
                if (seriesRenderer instanceof XYSeriesRenderer && ((XYSeriesRenderer) seriesRenderer).isFillBelowLine()) {
                    Path fill = new Path(line);
                    fill.lineTo(toX(series.getX(count - 1), xMin, xMax, left, right), bottom);
                    fill.lineTo(toX(series.getX(0), xMin, xMax, left, right), bottom);
                    fill.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(((XYSeriesRenderer) seriesRenderer).getFillBelowLineColor());
                    canvas.drawPath(fill, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(seriesRenderer.getColor());
                canvas.drawPath(line, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setColor(seriesRenderer.getColor());
            paint.setTextSize(renderer.getLegendTextSize());
            paint.setTextAlign(Paint.Align.LEFT);
            float sample = renderer.getLegendTextSize() * 2;
            canvas.drawLine(legendX, legendY - renderer.getLegendTextSize() / 3, legendX + sample,
                    legendY - renderer.getLegendTextSize() / 3, paint);
            String title = series.getTitle() != null ? series.getTitle() : "";
            canvas.drawText(title, legendX + sample + 5, legendY, paint);
            legendX += sample + 5 + paint.measureText(title) + renderer.getLegendTextSize();
        }
    }

    /** The renderer's range, or else the data's extent. */
    private double[] range() {
        double[] range = renderer.getRange();
        if (range != null && range.length >= 4) {
            return range;
        }
        double xMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                xMin = Math.min(xMin, series.getX(i));
                xMax = Math.max(xMax, series.getX(i));
                yMin = Math.min(yMin, series.getY(i));
                yMax = Math.max(yMax, series.getY(i));
            }
        }
        if (xMin > xMax) {
            return new double[]{0, 1, 0, 1};
        }
        return new double[]{xMin, xMax == xMin ? xMin + 1 : xMax, yMin, yMax == yMin ? yMin + 1 : yMax};
    }

    private void drawXLabel(Canvas canvas, String text, float x, float top, float bottom) {
        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(x, top, x, bottom, paint);
        }
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(renderer.getXLabelsAlign());
        canvas.drawText(text, x, bottom + renderer.getLabelsTextSize() * 4 / 3, paint);
    }

    private void drawYLabel(Canvas canvas, String text, float y, float left, float right) {
        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(left, y, right, y, paint);
        }
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(renderer.getYLabelsAlign());
        canvas.drawText(text, left - 4, y - 2, paint);
    }

    private static float toX(double x, double xMin, double xMax, float left, float right) {
        return (float) (left + (x - xMin) * (right - left) / (xMax - xMin));
    }

    private static float toY(double y, double yMin, double yMax, float top, float bottom) {
        return (float) (bottom - (y - yMin) * (bottom - top) / (yMax - yMin));
    }

    private static String format(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(Math.round(value * 100) / 100.0);
    }
}
