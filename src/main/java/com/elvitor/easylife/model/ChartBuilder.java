/*
 * Builds and updates a smoothed line chart through the achartengine library. The expected order is
 * fillDataset and setupRenderer first, then buildChart, which passes whatever dataset and renderer
 * were last assigned. addXLabels and addYLabels read the renderer field. updateSeries and
 * skipPoints work on seriesList, and updateSeries also needs the view that buildChart stores in
 * chart.
 */
package com.elvitor.easylife.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChartBuilder {
    private org.achartengine.GraphicalView chart;
    private org.achartengine.model.XYMultipleSeriesDataset dataset;
    private org.achartengine.renderer.XYMultipleSeriesRenderer renderer;
    private Context context;
    private List<org.achartengine.model.XYSeries> seriesList;

    public ChartBuilder(Context context) {
        this.context = context;
        seriesList = new ArrayList<>();
    }

    public org.achartengine.GraphicalView buildChart() {
        chart = org.achartengine.ChartFactory.getCubeLineChartView(context, dataset, renderer, 0.1f);
        return chart;
    }

    /**
     * @param names   图例名称
     */
    public void fillDataset(String[] names, List<double[]> xValues, List<double[]> yValues) {
        // seriesList is cleared here, so calling this again replaces the earlier series; index 0
        // refers to the first series of the latest call.
        seriesList.clear();
        dataset = new org.achartengine.model.XYMultipleSeriesDataset();
        // 循环生成图例集合
        for (int i = 0, length = names.length; i < length; i++) {
            org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(names[i]);
            // 为该线添加数据点
            if (xValues != null && yValues != null) {
                // The point count comes from the x array, so yValues.get(i) must be at least as
                // long. For example, x {1,2,3} with y {5,6,7} adds (1,5), (2,6) and (3,7). Both
                // lists also need at least names.length entries.
                for (int k = 0, len = xValues.get(i).length; k < len; k++) {
                    series.add(xValues.get(i)[k], yValues.get(i)[k]);
                }
            }
            seriesList.add(series);
            dataset.addSeries(series);
        }
    }

    public void setupRenderer(double xMax, double yMax,
                              String chartTitle, String xTitle,
                              String yTitle, int axeColor,
                              int labelColor, int gridColor, List<org.achartengine.renderer.XYSeriesRenderer> rendererList) {
        renderer = new org.achartengine.renderer.XYMultipleSeriesRenderer();
        //图标标题
        if (chartTitle != null)
            renderer.setChartTitle(chartTitle);
        //x轴标题
        renderer.setXTitle(xTitle);
        //y轴标题
        renderer.setYTitle(yTitle);
        // 设置X轴和Y轴的二维坐标系 xMin xMax yMin yMax
        renderer.setRange(new double[]{0, xMax, 0, yMax});
        renderer.setPanEnabled(false);
        renderer.setLabelsColor(labelColor);//设置标签即百分比刻度的颜色
        renderer.setYLabels(5);
        // Zero numeric x labels leaves only the text labels added through addXTextLabel.
        renderer.setXLabels(0);
        renderer.setMargins(new int[]{20, 30, 15, 20});
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.LEFT);
        // These fixed text labels are added on every call, in addition to any labels later added
        // through addXLabels or addYLabels.
        renderer.addXTextLabel(3, "08-24");//生成横轴数据标签
        renderer.addXTextLabel(100, "09-22");//生成横轴数据标签
        renderer.addYTextLabel(20, "-10%");//生成纵轴数据标签
        renderer.addYTextLabel(40, "-5%");//生成纵轴数据标签
        renderer.addYTextLabel(60, "5%");//生成纵轴数据标签
        renderer.addYTextLabel(80, "10%");//生成纵轴数据标签
        renderer.addYTextLabel(100, "15%");//生成纵轴数据标签
        renderer.setAxisTitleTextSize(20.0f);
        renderer.setChartTitleTextSize(20.0f);
        renderer.setLabelsTextSize(20.0f);
        renderer.setLegendTextSize(20.0f);
        renderer.setPointSize(2.0f);
        renderer.setFitLegend(true);
        renderer.setShowGrid(true);
        renderer.setZoomEnabled(false, false);
        renderer.setAxesColor(axeColor);
        // gridColor is resolved as a color resource id through the context, while axeColor and
        // labelColor are used directly as color values.
        renderer.setGridColor(context.getResources().getColor(
                gridColor));
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.WHITE);
        renderer.setMarginsColor(Color.WHITE);
        // The library pairs renderers with series by index, so the list should hold one renderer
        // per name given to fillDataset, in the same order.
        for (org.achartengine.renderer.XYSeriesRenderer seriesRenderer : rendererList) {
            renderer.addSeriesRenderer(seriesRenderer);
        }
    }

    public void skipPoints(int skipNum) {
        // Uses <=, so this runs skipNum + 1 times; for example, skipNum 2 clears it three times.
        // It only affects the first series.
        for (int i = 0; i <= skipNum; i++) {
            seriesList.get(0).clear();
        }
    }

    public void addXLabels(List<Map<String, String>> labels) {
        for (Map<String, String> map : labels) {
            // Each map needs an "index" that Integer.parseInt accepts and a "str" text. For
            // example, index "5" with str "A" puts "A" at x = 5.
            renderer.addXTextLabel(Integer.parseInt(map.get("index")), map.get("str"));
        }
    }

    public void addYLabels(List<Map<String, String>> labels) {
        for (Map<String, String> map : labels) {
            renderer.addYTextLabel(Integer.parseInt(map.get("index")), map.get("str"));
        }
    }

    /**
     * Appends one point to every series and then repaints. value needs at least seriesList.size()
     * maps, and each "x" and "y" must hold a Double, because any other boxed type fails the cast.
     */
    public void updateSeries(List<Map<String, Object>> value) {
        for (int i = 0; i < seriesList.size(); i++) {
            Map<String, Object> map = value.get(i);
            double x = (Double) map.get("x");
            double y = (Double) map.get("y");
            seriesList.get(i).add(x, y);
        }
        chart.repaint();
    }

}
