/*
 * Stand-in for the chart library's series under StatisticsFragment's short names: a() adds a
 * point, b() clears.
 */
package m1;

import chartmodel.ChartSeries;

public class d_2 extends ChartSeries {
    public d_2(String title) { super(title, 0); }
    public void a(double x, double y) { add(x, y); }
    public void b() { clear(); }
}
