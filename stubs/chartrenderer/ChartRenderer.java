/*
 * Stand-in for the chart library's multiple series renderer (AChartEngine is not served): keeps
 * the axis ranges, chart title and x labels that drawing and the code read back; the other
 * settings only keep their value.
 */
package chartrenderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartRenderer {
    private final ArrayList<SeriesRenderer> renderers = new ArrayList<>();
    private final double[] yMin;
    private final double[] yMax;
    private final HashMap<Double, String> xLabels = new HashMap<>();
    private final HashMap<String, Object> settings = new HashMap<>();
    /**
     * The x range starts as NaN here, where the library starts it as its own unset value.
     */
    private double xMin = Double.NaN;
    private double xMax = Double.NaN;
    private String title = "";
    private int backgroundColor;
    private int[] margins = {20, 30, 10, 20};

    public ChartRenderer(int scales) {
        // Each y range starts at 0 in this stub. The library starts it unset and takes the range
        // from the data until it is set.
        yMin = new double[scales];
        yMax = new double[scales];
    }

    public void addSeriesRenderer(SeriesRenderer renderer) { renderers.add(renderer); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public SeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

    public double getYAxisMin(int scale) { return yMin[scale]; }
    public void setYAxisMin(double min, int scale) { yMin[scale] = min; }
    public double getYAxisMax(int scale) { return yMax[scale]; }
    public void setYAxisMax(double max, int scale) { yMax[scale] = max; }
    public double getXAxisMin() { return xMin; }
    public void setXAxisMin(double min) { xMin = min; }
    public double getXAxisMax() { return xMax; }
    public void setXAxisMax(double max) { xMax = max; }
    public void addXTextLabel(double x, String text) { xLabels.put(x, text); }
    public String getXTextLabel(double x) { return xLabels.get(x); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public int[] getMargins() { return margins; }
    public void setMargins(int[] margins) { this.margins = margins; }

    // Settings that drawing does not use: each keeps its value under its own name.
    protected void keep(String name, Object value) { settings.put(name, value); }
    public void setYTitle(String title, int scale) { keep("yTitle" + scale, title); }
    public void setScrollOffset(int offset, int scale) { keep("scrollOffset" + scale, offset); }
    public void refreshDataPoint(int x, int scale) { keep("refreshDataPoint" + scale, x); }
    public void setSeriesColor(int index, int color) { keep("seriesColor" + index, color); }
    public void setAxesColor(int color) { keep("axesColor", color); }
    public void setLabelsColor(int color) { keep("labelsColor", color); }
    public void setXLabelsColor(int color) { keep("xLabelsColor", color); }
    public void setYLabelsColor(int scale, int color) { keep("yLabelsColor" + scale, color); }
    public void setMarginsColor(int color) { keep("marginsColor", color); }
    public void setPanEnabled(boolean enabled) { keep("panEnabled", enabled); }
    public void setZoomEnabled(boolean enabled) { keep("zoomEnabled", enabled); }
    /**
     * Both axes are folded into one value here, where the library keeps the x and y zoom flags
     * apart.
     */
    public void setZoomEnabled(boolean x, boolean y) { keep("zoomEnabled", x || y); }
    public void setClickEnabled(boolean x, boolean y) { keep("clickEnabled", x || y); }
    public void setShowLegend(boolean show) { keep("showLegend", show); }
    public void setShowGrid(boolean show) { keep("showGrid", show); }
    public void setShowGridX(boolean show) { keep("showGridX", show); }
    public void setApplyBackgroundColor(boolean apply) { keep("applyBackgroundColor", apply); }
    public void setChartTitleTextSize(float size) { keep("chartTitleTextSize", size); }
    public void setAxisTitleTextSize(float size) { keep("axisTitleTextSize", size); }
    public void setLabelsTextSize(float size) { keep("labelsTextSize", size); }
    public void setLegendTextSize(float size) { keep("legendTextSize", size); }
    public void setPointSize(float size) { keep("pointSize", size); }
    public void setBarWidth(float width) { keep("barWidth", width); }
    public void setBarSpacing(double spacing) { keep("barSpacing", spacing); }
    public void setXLabels(int count) { keep("xLabels", count); }
    public void setXLabelsAngle(float angle) { keep("xLabelsAngle", angle); }
    public void setXLabelsAlign(Paint.Align align) { keep("xLabelsAlign", align); }
    public void setXLabelsAlign(Paint.Align align, int scale) { keep("xLabelsAlign" + scale, align); }
    public void setYLabelsAlign(Paint.Align align, int scale) { keep("yLabelsAlign" + scale, align); }
}
