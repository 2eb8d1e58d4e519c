/*
 * Stand-in for the chart library's data series (AChartEngine is not served): a titled list of
 * (x, y) points on one y scale.
 */
package chartmodel;

import java.util.ArrayList;

public class ChartSeries {
    private String title;
    private final int scaleNumber;
    private final ArrayList<double[]> points = new ArrayList<>();

    public ChartSeries(String title, int scaleNumber) {
        this.title = title;
        this.scaleNumber = scaleNumber;
    }

    public void setTitle(String title) { this.title = title; }
    public int getScaleNumber() { return scaleNumber; }

    /**
     * Keeps repeats and insertion order; the library's XYSeries nudges a repeated x and tracks min
     * and max.
     */
    public synchronized void add(double x, double y) { points.add(new double[] {x, y}); }
    public synchronized void remove(int index) { points.remove(index); }
    public synchronized void clear() { points.clear(); }
    public synchronized int getItemCount() { return points.size(); }
    public synchronized double getX(int index) { return points.get(index)[0]; }
    public synchronized double getY(int index) { return points.get(index)[1]; }
}
