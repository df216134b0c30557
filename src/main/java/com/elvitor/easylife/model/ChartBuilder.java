package com.elvitor.easylife.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds one dataset, one renderer and the series list. Call fillDataset and setupRenderer before
 * buildChart, and buildChart before updateSeries.
 */
public class ChartBuilder {
    private j.a.c_2 chart;
    private j.a.h.g_2 dataset;
    private j.a.i.e_2 renderer;
    private Context context;
    private List<j.a.h.h_2> seriesList;

    public ChartBuilder(Context context) {
        this.context = context;
        seriesList = new ArrayList<>();
    }

    public j.a.c_2 buildChart() {
        // Passes whatever dataset and renderer are set at call time, which is null if the fill or
        // setup step has not run yet.
        chart = j.a.a_2.m(context, dataset, renderer, 0.1f);
        return chart;
    }

    /**
     * @param names   图例名称
     */
    public void fillDataset(String[] names, List<double[]> xValues, List<double[]> yValues) {
        // seriesList is not cleared here, so calling this twice keeps the earlier series; index 0
        // still refers to the first series ever added.
        dataset = new j.a.h.g_2();
        // 循环生成图例集合
        for (int i = 0, length = names.length; i < length; i++) {
            j.a.h.h_2 series = new j.a.h.h_2(names[i]);
            // 为该线添加数据点
            if (xValues != null && yValues != null) {
                // The x and y lists are matched to names by position. yValues.get(i) must be at
                // least as long as xValues.get(i), or indexing fails.
                for (int k = 0, len = xValues.get(i).length; k < len; k++) {
                    series.a(xValues.get(i)[k], yValues.get(i)[k]);
                }
            }
            seriesList.add(series);
            dataset.c(series);
        }
    }

    public void setupRenderer(double xMax, double yMax,
                              String chartTitle, String xTitle,
                              String yTitle, int axeColor,
                              int labelColor, int gridColor, List<j.a.i.f_2> rendererList) {
        renderer = new j.a.i.e_2();
        //图标标题
        if (chartTitle != null)
            renderer.r0(chartTitle);
        //x轴标题
        renderer.f3(xTitle);
        //y轴标题
        renderer.t3(yTitle);
        // 设置X轴和Y轴的二维坐标系 xMin xMax yMin yMax
        renderer.S2(new double[]{0, xMax, 0, yMax});
        renderer.M0(false);
        renderer.D0(labelColor);//设置标签即百分比刻度的颜色
        renderer.m3(5);
        renderer.Z2(0);
        renderer.L0(new int[]{20, 30, 15, 20});
        renderer.a3(Paint.Align.RIGHT);
        renderer.n3(Paint.Align.LEFT);
        renderer.j1(3, "08-24");//生成横轴数据标签
        renderer.j1(100, "09-22");//生成横轴数据标签
        renderer.k1(20, "-10%");//生成纵轴数据标签
        renderer.k1(40, "-5%");//生成纵轴数据标签
        renderer.k1(60, "5%");//生成纵轴数据标签
        renderer.k1(80, "10%");//生成纵轴数据标签
        renderer.k1(100, "15%");//生成纵轴数据标签
        renderer.F2(20.0f);
        renderer.s0(20.0f);
        renderer.E0(20.0f);
        renderer.I0(20.0f);
        renderer.R2(2.0f);
        renderer.z0(true);
        renderer.V0(true);
        renderer.v3(false, false);
        renderer.o0(axeColor);
        // gridColor is a colour resource id that is resolved here, not a colour value. axeColor
        // and labelColor are used as given.
        renderer.I2(context.getResources().getColor(
                gridColor));
        renderer.n0(true);
        renderer.q0(Color.WHITE);
        renderer.N2(Color.WHITE);
        // rendererList must not be null. Its order is kept as added.
        for (j.a.i.f_2 seriesRenderer : rendererList) {
            renderer.b(seriesRenderer);
        }
    }

    public void skipPoints(int skipNum) {
        // Uses <=, so this runs skipNum + 1 times; for example, skipNum 2 calls d() three times.
        // It only affects the first series.
        for (int i = 0; i <= skipNum; i++) {
            seriesList.get(0).d();
        }
    }

    public void addXLabels(List<Map<String, String>> labels) {
        for (Map<String, String> map : labels) {
            // Each map needs an "index" holding an integer string; a missing or non-numeric value
            // throws.
            renderer.j1(Integer.parseInt(map.get("index")), map.get("str"));
        }
    }

    public void addYLabels(List<Map<String, String>> labels) {
        for (Map<String, String> map : labels) {
            renderer.k1(Integer.parseInt(map.get("index")), map.get("str"));
        }
    }

    public void updateSeries(List<Map<String, Object>> value) {
        for (int i = 0; i < seriesList.size(); i++) {
            // value needs at least one entry per series, in series order.
            Map<String, Object> map = value.get(i);
            // The values must be Double objects. An Integer throws ClassCastException, and a
            // missing key throws NullPointerException on unboxing.
            double x = (Double) map.get("x");
            double y = (Double) map.get("y");
            seriesList.get(i).a(x, y);
        }
        chart.f();
    }

}
