/*
 * Checks the statistics screen's charts against three months of rows written straight into
 * StatisticsStore before the app starts. showStatistics stores the unit setting, fills the store,
 * launches MainActivity and opens the statistics menu, and chart then fetches the single chart
 * view each container holds. The metric test traces axis ranges, labels and the points each month
 * adds. The imperial test checks that titles and values are converted.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import chartrenderer.ChartRenderer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsChartsTest {
    /**
     * Every chart container on the screen; the first test requires each of them to hold exactly
     * one chart view.
     */
    private static final int[] CHARTS = {R.id.chart_stats_temperature_avg_max, R.id.chart_stats_temperature_distribution,
            R.id.chart_stats_step4_pri_prs_avg_min, R.id.chart_stats_step4_percentage, R.id.chart_stats_step196_count,
            R.id.chart_stats_distance, R.id.chart_stats_liters, R.id.chart_stats_hours, R.id.chart_stats_consumption,
            R.id.chart_stats_speed, R.id.chart_stats_deterioration, R.id.chart_stats_runhours};
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private MainActivity showStatistics(boolean imperial) {
        Context context = RuntimeEnvironment.getApplication();
        // Committed before launch, so the charts and titles are built in the chosen unit.
        context.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit().putBoolean("cvtz50unitsImperial", imperial).commit();
        StatisticsStore store = new StatisticsStore(context);
        // January to March 2026: pressure, temperatures, counts, distances and run hours
        store.mergeRow(2026, 0, 0.45, 0.05, 4, 7, 9, 3, 95, 1, 1, 1, 60.0, 10, 200.0, 10.0, 4.0, 20.0, 1.0, 12, 100.0);
        // Months count from 0, so these rows are the first three months. The middle row is the
        // sparse one that the tests expect to leave gaps in some charts.
        store.mergeRow(2026, 1, 0.70, 0.60, 2, 0, 0, 25, 120, 0, 0, 0, 45.0, 5, 0.05, 0.0, 0.0, 0.0, 0.0, 3, 40.0);
        store.mergeRow(2026, 2, 0.90, 0.85, 1, 1, 2, 0, 70, 2, 0, 2, 35.0, 2, 300.0, 30.0, 5.0, 0.0, 0.0, 50, 7.0);
        store.close();
        controller = TestSupport.launch();
        MainActivity activity = controller.get();
        // Selecting the menu item brings up the statistics fragment, and idle lets the charts
        // build before they are read.
        shadowOf(activity).clickMenuItem(R.id.menuStatistics);
        TestSupport.idle();
        return activity;
    }

    private static GraphicalView chart(MainActivity activity, int id) {
        LinearLayout container = activity.findViewById(id);
        // Exactly one child: a missing chart and a second chart added on top both fail here.
        assertEquals(1, container.getChildCount());
        return (GraphicalView) container.getChildAt(0);
    }

    @Test
    public void threeMonthsFillEveryChartWithOnePointAMonth() {
        MainActivity activity = showStatistics(false);
        assertTrue(activity.statisticsFragment.isVisible());
        for (int id : CHARTS) chart(activity, id);
        GraphicalView temperatures = chart(activity, R.id.chart_stats_temperature_avg_max);
        ChartRenderer renderer = temperatures.getRenderer();
        // Months are numbered 1 to 3 on the x axis, in row order.
        for (int x = 1; x <= 3; x++) assertEquals((double) x, temperatures.getDataset().getSeriesAt(0).getX(x - 1), 0.0);
        // A label is the zero-padded month number, an apostrophe and the last two digits of the
        // year.
        assertEquals("01'26", renderer.getXTextLabel(1));
        assertEquals("02'26", renderer.getXTextLabel(2));
        assertEquals("03'26", renderer.getXTextLabel(3));
        // The x axis runs from 0 to 4, one step beyond the first and last months.
        assertEquals(4.0, renderer.getXAxisMax(), 0.0);
        assertEquals(0.0, renderer.getXAxisMin(), 0.0);
        // avg 60, 45, 35 and max 95, 120, 70: the range widens by 10 around them
        assertEquals(25.0, renderer.getYAxisMin(0), 1e-9);
        assertEquals(130.0, renderer.getYAxisMax(0), 1e-9);
        // Series 1 holds the maxima, and its second point is the second month's 120.
        assertEquals(120.0, temperatures.getDataset().getSeriesAt(1).getY(1), 0.0);
        assertEquals("CVT temperature, °C", ((TextView) activity.findViewById(R.id.textViewStatsTitle_temperature_avg_max)).getText().toString());

        // pressures: min 0.05 would give -0.05, which stays at 0; max 0.9 gives 1.0
        ChartRenderer pressure = chart(activity, R.id.chart_stats_step4_pri_prs_avg_min).getRenderer();
        assertEquals(0.0, pressure.getYAxisMin(0), 1e-9);
        assertEquals(1.0, pressure.getYAxisMax(0), 1e-9);

        // counts widen the top to the largest plus 10
        GraphicalView count = chart(activity, R.id.chart_stats_step196_count);
        // 35 is the largest count, 25, plus 10, and every month adds a point here.
        assertEquals(35.0, count.getRenderer().getYAxisMax(0), 1e-9);
        assertEquals(3, count.getDataset().getSeriesAt(0).getItemCount());

        // a month without a total has no percentage point; a month without distance no consumption
        GraphicalView percentage = chart(activity, R.id.chart_stats_step4_percentage);
        // Only two of the three months give a percentage point, and the first point is a whole
        // number.
        assertEquals(2, percentage.getDataset().getSeriesAt(0).getItemCount());
        assertEquals(77.0, percentage.getDataset().getSeriesAt(0).getY(0), 0.0);
        GraphicalView consumption = chart(activity, R.id.chart_stats_consumption);
        assertEquals(2, consumption.getDataset().getSeriesAt(0).getItemCount());
        // 5.0 is 10 litres over 200 km, per 100 km. The second point sits at x 3, so the skipped
        // month leaves a gap instead of shifting the third month left.
        assertEquals(5.0, consumption.getDataset().getSeriesAt(0).getY(0), 1e-9);
        assertEquals(3.0, consumption.getDataset().getSeriesAt(0).getX(1), 0.0);

        // distance adds the CVT-only part; speed is distance over hours
        GraphicalView distance = chart(activity, R.id.chart_stats_distance);
        // 220 is the first month's distance, 200, plus its CVT-only 20; 310 is the largest total,
        // the third month's 300, plus 10.
        assertEquals(220.0, distance.getDataset().getSeriesAt(0).getY(0), 1e-9);
        assertEquals(310.0, distance.getRenderer().getYAxisMax(0), 1e-9);
        assertEquals(44.0, chart(activity, R.id.chart_stats_speed).getDataset().getSeriesAt(0).getY(0), 1e-9);

        // integer shares of the temperature bands; the empty month gets none
        GraphicalView bands = chart(activity, R.id.chart_stats_temperature_distribution);
        assertEquals(2, bands.getDataset().getSeriesAt(0).getItemCount());
        // 33 is a third cut to a whole number and 50 is a half; the second month has no point, so
        // the second point of series 2 is the third month.
        assertEquals(33.0, bands.getDataset().getSeriesAt(0).getY(0), 0.0);
        assertEquals(50.0, bands.getDataset().getSeriesAt(2).getY(1), 0.0);

        shadowOf(activity).clickMenuItem(R.id.menuMonitor);
        // Switching back hides the statistics fragment instead of removing it.
        assertTrue(activity.monitorFragment.isVisible());
        assertTrue(activity.statisticsFragment.isHidden());
    }

    @Test
    public void imperialUnitsConvertTheCharts() {
        MainActivity activity = showStatistics(true);
        assertEquals("CVT temperature, °F", ((TextView) activity.findViewById(R.id.textViewStatsTitle_temperature_avg_max)).getText().toString());
        assertEquals("Distance, miles", ((TextView) activity.findViewById(R.id.textViewStatsTitle_distance)).getText().toString());
        assertEquals("Fuel used, gallons", ((TextView) activity.findViewById(R.id.textViewStatsTitle_liters)).getText().toString());
        assertEquals("Consumption, mpg", ((TextView) activity.findViewById(R.id.textViewStatsTitle_consumption)).getText().toString());
        // The first month's 60 °C average becomes 60 × 9/5 + 32 = 140 °F.
        assertEquals(140.0, chart(activity, R.id.chart_stats_temperature_avg_max).getDataset().getSeriesAt(0).getY(0), 0.0);
        // Miles and gallons are the metric values times these factors, using the first month's 220
        // km and 10 litres.
        assertEquals(220 * 0.62137119, chart(activity, R.id.chart_stats_distance).getDataset().getSeriesAt(0).getY(0), 1e-6);
        assertEquals(10 * 0.264172, chart(activity, R.id.chart_stats_liters).getDataset().getSeriesAt(0).getY(0), 1e-9);
        // 5 L/100 km converts to about 235.2 / 5 = 47.04 mpg, checked to within 0.01.
        assertEquals(47.04, chart(activity, R.id.chart_stats_consumption).getDataset().getSeriesAt(0).getY(0), 0.01);
    }
}
