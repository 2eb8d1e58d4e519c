/*
 * Stand-in for the chart library's multiple series dataset (AChartEngine is not served).
 */
package chartmodel;

import java.util.ArrayList;

public class SeriesDataset {
    private final ArrayList<ChartSeries> series = new ArrayList<>();

    public synchronized void addSeries(int index, ChartSeries item) { series.add(index, item); }
    public synchronized int getSeriesCount() { return series.size(); }
    public synchronized ChartSeries getSeriesAt(int index) { return series.get(index); }
}
