/*
 * Stand-in for the chart library's chart factory under StatisticsFragment's short names: b(...)
 * gives the bar chart view, c(...) the line chart view; both draw as GraphicalView does.
 */
package org.achartengine;

import android.content.Context;

import chartmodel.SeriesDataset;
import chartrenderer.ChartRenderer;

public class a_2 {
    /**
     * The type is ignored and bars draw as polylines, unlike AChartEngine's bar chart.
     */
    public static b_2 b(Context context, SeriesDataset dataset, ChartRenderer renderer, l1.b_2.a_2 type) {
        return new b_2(context, dataset, renderer);
    }

    public static b_2 c(Context context, SeriesDataset dataset, ChartRenderer renderer) {
        return new b_2(context, dataset, renderer);
    }
}
