/*
 * Stand-in for the chart library's chart view under StatisticsFragment's short names: a()
 * repaints.
 */
package org.achartengine;

import android.content.Context;

import chartmodel.SeriesDataset;
import chartrenderer.ChartRenderer;

public class b_2 extends GraphicalView {
    public b_2(Context context, SeriesDataset dataset, ChartRenderer renderer) {
        super(context, dataset, renderer);
    }

    public void a() { repaint(); }
}
