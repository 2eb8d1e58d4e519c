/*
 * Stand-in for the chart library's chart factory (AChartEngine is not served): the line chart
 * view draws as GraphicalView does.
 */
package org.achartengine;

import android.content.Context;

import chartmodel.SeriesDataset;
import chartrenderer.ChartRenderer;

public class ChartFactory {
    public static GraphicalView getLineChartView(Context context, SeriesDataset dataset, ChartRenderer renderer) {
        // Unlike AChartEngine, a null or mismatched dataset and renderer raise no
        // IllegalArgumentException here.
        return new GraphicalView(context, dataset, renderer);
    }
}
