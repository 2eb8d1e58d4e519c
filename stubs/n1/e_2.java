/*
 * Stand-in for the chart library's series renderer under StatisticsFragment's short names.
 */
package n1;

import java.text.NumberFormat;

import chartrenderer.SeriesRenderer;

public class e_2 extends SeriesRenderer {
    public void r(int color) { setColor(color); }
    public void q(float width) { setLineWidth(width); }
    public void t(boolean display) { setDisplayChartValues(display); }
    public void p(NumberFormat format) { setChartValuesFormat(format); }
    public void s(boolean fill) { setFillPoints(fill); }
    public void z(boolean fill) { setFillPoints(fill); }
    public void A(float width) { setPointStrokeWidth(width); }
    public void B(float width) { setPointStrokeWidth(width); }
    public void C(l1.e_2 style) { setPointStyle(style); }
}
