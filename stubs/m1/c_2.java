/*
 * Stand-in for the chart library's dataset under StatisticsFragment's short names: a() adds a
 * series.
 */
package m1;

import chartmodel.SeriesDataset;

public class c_2 extends SeriesDataset {
    public void a(int index, d_2 series) { addSeries(index, series); }
}
