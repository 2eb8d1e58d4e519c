/*
 * Stand-in for the chart library's renderer under StatisticsFragment's short names: k1/i1 and
 * q0/o0 set and read the y range, b1/Z0 the x range, R adds an x label.
 */
package n1;

import android.graphics.Paint;

import chartrenderer.ChartRenderer;

public class d_2 extends ChartRenderer {
    /**
     * The series argument is ignored and the superclass always gets 1, whereas AChartEngine's
     * multiple-series renderer sizes its y scales from this argument.
     */
    public d_2(int series) { super(1); }

    public void a(e_2 renderer) { addSeriesRenderer(renderer); }
    public void k1(double min) { setYAxisMin(min, 0); }
    public void i1(double max) { setYAxisMax(max, 0); }
    public double q0() { return getYAxisMin(0); }
    public double o0() { return getYAxisMax(0); }
    public void b1(double min) { setXAxisMin(min); }
    public void Z0(double max) { setXAxisMax(max); }
    public void R(double x, String text) { addXTextLabel(x, text); }
    public void q1(String title, int scale) { setYTitle(title, scale); }
    public void V0(int color) { setBackgroundColor(color); }
    public void L(int[] margins) { setMargins(margins); }
    public void W0(int color) { setMarginsColor(color); }
    public void I(int color) { setAxesColor(color); }
    public void f1(int color) { setXLabelsColor(color); }
    public void p1(int scale, int color) { setYLabelsColor(scale, color); }
    public void n1(Paint.Align align) { setXLabelsAlign(align); }
    public void Q(boolean show) { setShowLegend(show); }
    public void M(boolean show) { setShowGridX(show); }
    public void H(boolean apply) { setApplyBackgroundColor(apply); }
    public void P(boolean enabled) { setPanEnabled(enabled); }
    public void X0(boolean x, boolean y) { setZoomEnabled(x, y); }
    public void S0(double spacing) { setBarSpacing(spacing); }
    public void d1(int count) { setXLabels(count); }
    public void T0(float width) { setBarWidth(width); }
    public void J(float size) { setAxisTitleTextSize(size); }
    public void K(float size) { setChartTitleTextSize(size); }
    public void R0(float size) { setLabelsTextSize(size); }
    public void U0(float size) { setLegendTextSize(size); }
    public void e1(float angle) { setXLabelsAngle(angle); }
}
