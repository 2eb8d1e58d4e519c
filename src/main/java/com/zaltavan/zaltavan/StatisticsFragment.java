/*
 * Shows stored statistics as twelve charts, with one stored row per x position labelled by its
 * month and year. onCreate reads the "cvtz50settings" file and builds a unit formatter.
 * onViewCreated appends unit labels to titles in the inflated layout. The public loadChartData
 * does the rest: configureCharts builds new series and renderers, attachCharts puts a view for
 * each chart into its chart_stats_* container found through the activity, and a loop fills every
 * series from StatisticsStore rows. All chart objects sit in static fields, so every instance of
 * the fragment shares them and each loadChartData call replaces them.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import m1.c_2;

import n1.d_2;

import org.achartengine.a_2;
import org.achartengine.b_2;

public class StatisticsFragment extends Fragment {
    /**
     * Opened from the private "cvtz50settings" file in onCreate and read again in configureCharts
     * for the chart font scale; it stays null until onCreate has run.
     */
    SharedPreferences settings;

    /**
     * Built in onCreate from the imperial flag as it was at that moment; every title suffix,
     * series name and display conversion in this class goes through it.
     */
    private UnitConversions.UnitFormatter unitSettings;

    /**
     * Each chart is made of a view, a dataset, a renderer and one or more series, each series with
     * its own renderer. The fields are static, so they outlive any one view and are shared by all
     * instances; configureCharts and attachCharts reassign every one of them on each loadChartData
     * call.
     */
    private static b_2 tempAvgMaxView;
    private static c_2 tempAvgMaxDataset;
    private static d_2 tempAvgMaxRenderer;
    private static m1.d_2 tempAvgMaxAvgSeries, tempAvgMaxMaxSeries;
    private static n1.e_2 tempAvgMaxAvgSeriesRenderer, tempAvgMaxMaxSeriesRenderer;

    private static b_2 tempDistributionView;
    private static c_2 tempDistributionDataset;
    private static d_2 tempDistributionRenderer;
    /**
     * Cold, ok and hot series hold each row's share of the three temperature counts as a
     * whole-number percentage, computed in loadChartData.
     */
    private static m1.d_2 tempDistributionColdSeries, tempDistributionOkSeries, tempDistributionHotSeries;
    private static n1.e_2 tempDistributionColdRenderer, tempDistributionOkRenderer, tempDistributionHotRenderer;

    private static b_2 priPrsView;
    private static c_2 priPrsDataset;
    private static d_2 priPrsRenderer;
    /**
     * Average and minimum step 4 values share one chart and one y range, which the loop widens
     * with a 0.1 margin.
     */
    private static m1.d_2 priPrsAvgSeries, priPrsMinSeries;
    private static n1.e_2 priPrsAvgSeriesRenderer, priPrsMinSeriesRenderer;

    private static b_2 percentageView;
    private static c_2 percentageDataset;
    private static d_2 percentageRenderer;
    private static m1.d_2 percentageSeries;
    private static n1.e_2 percentageSeriesRenderer;

    private static b_2 countView;
    private static c_2 countDataset;
    private static d_2 countRenderer;
    private static m1.d_2 countSeries;
    private static n1.e_2 countSeriesRenderer;

    private static b_2 distanceView;
    private static c_2 distanceDataset;
    private static d_2 distanceRenderer;
    private static m1.d_2 distanceSeries;
    private static n1.e_2 distanceSeriesRenderer;

    private static b_2 litersView;
    private static c_2 litersDataset;
    private static d_2 litersRenderer;
    private static m1.d_2 litersSeries;
    private static n1.e_2 litersSeriesRenderer;

    private static b_2 hoursView;
    private static c_2 hoursDataset;
    private static d_2 hoursRenderer;
    private static m1.d_2 hoursSeries;
    private static n1.e_2 hoursSeriesRenderer;

    private static b_2 consumptionView;
    private static c_2 consumptionDataset;
    private static d_2 consumptionRenderer;
    private static m1.d_2 consumptionSeries;
    private static n1.e_2 consumptionSeriesRenderer;

    private static b_2 speedView;
    private static c_2 speedDataset;
    private static d_2 speedRenderer;
    private static m1.d_2 speedSeries;
    private static n1.e_2 speedSeriesRenderer;

    /**
     * Deterioration and runhours are the only charts given circle point settings. They are the
     * only ones built through a_2.c instead of a_2.b in attachCharts.
     */
    private static b_2 deteriorationView;
    private static c_2 deteriorationDataset;
    private static d_2 deteriorationRenderer;
    private static m1.d_2 deteriorationSeries;
    private static n1.e_2 deteriorationSeriesRenderer;

    private static b_2 runhoursView;
    private static c_2 runhoursDataset;
    private static d_2 runhoursRenderer;
    private static m1.d_2 runhoursSeries;
    private static n1.e_2 runhoursSeriesRenderer;

    /**
     * Only forwards to the superclass. The host attached here is what requireContext returns in
     * onCreate.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Settings and unitSettings are assigned here, before any view exists, because onViewCreated
     * and loadChartData both read unitSettings. If the imperial key is absent, false is used,
     * which gives the non-imperial labels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Get settings
        settings = requireContext().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);

        // Unit settings storage
        unitSettings = new UnitConversions.UnitFormatter(
            requireContext(),
            settings.getBoolean("cvtz50unitsImperial", false)
        );

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself. With true, inflate would return container rather than the inflated layout.
        return inflater.inflate(
            R.layout.fragment_report_statistics,
            container,
            false
        );
    }

    /**
     * Appends the unit label to the title text already set by the layout, for the five titles
     * whose values are converted. Each call works on the fresh layout from onCreateView, so a
     * title gets its label once per view. Hours, count and the other titles get no suffix.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //temperatureAvgMax
        ((TextView)view.findViewById(R.id.textViewStatsTitle_temperature_avg_max)).append(unitSettings.getTemperatureLabel());
        //distance
        ((TextView)view.findViewById(R.id.textViewStatsTitle_distance)).append(unitSettings.getDistanceLabel());
        //liters
        ((TextView)view.findViewById(R.id.textViewStatsTitle_liters)).append(unitSettings.getVolumeLabel());
        //consumption
        ((TextView)view.findViewById(R.id.textViewStatsTitle_consumption)).append(unitSettings.getConsumptionLabel());
        //speed
        ((TextView)view.findViewById(R.id.textViewStatsTitle_speed)).append(unitSettings.getSpeedLabel());

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only forwards to the superclass. Nothing in this class refills the charts on resume;
     * loadChartData is the only method that fills them.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Creates the series, datasets and renderers for all twelve charts and stores them in the
     * static fields; nothing is placed on screen until attachCharts joins them into views. Every
     * size below is multiplied by the cvtz50fontScaleCharts preference, which defaults to 1.0 when
     * absent.
     */
    private void configureCharts() {
        // Scales up the font size for axis labels and chart titles
        float scale = settings.getFloat("cvtz50fontScaleCharts", 1.0f);

        // Convert point sizes to pixels
        int[] margins = new int[4];
        // COMPLEX_UNIT_PT treats the value as points (1/72 inch) and uses the display's xdpi. At
        // xdpi 288, 5 pt at scale 1.0 becomes 5 * 288 / 72 = 20 px, and at scale 1.5 it becomes 30
        // px.
        float axisTitleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 5f * scale, requireContext().getResources().getDisplayMetrics());
        float labelsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 5f * scale, requireContext().getResources().getDisplayMetrics());
        // With the same xdpi of 288 and scale 1.0, stroke width is 12 px, point radius 4 px and
        // bar width 32 px.
        float pointStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 3f * scale, requireContext().getResources().getDisplayMetrics());
        float pointRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1f * scale, requireContext().getResources().getDisplayMetrics());
        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 8f * scale, requireContext().getResources().getDisplayMetrics());
        // The margins are cast to int, so fractions of a pixel are dropped. At xdpi 288 and scale
        // 1.0 they come to 24, 64, 64 and 24 px, and the same array is handed to every chart's
        // renderer.
        margins[0] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 6f * scale, requireContext().getResources().getDisplayMetrics());
        margins[1] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 16f * scale, requireContext().getResources().getDisplayMetrics());
        margins[2] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 16f * scale, requireContext().getResources().getDisplayMetrics());
        margins[3] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 6f * scale, requireContext().getResources().getDisplayMetrics());

        // Series titles carry the current unit label, so they follow the imperial setting read in
        // onCreate.
        tempAvgMaxAvgSeries = new m1.d_2(getString(R.string.report_stats_temperature_avg_max_avg) + unitSettings.getTemperatureLabel());
        tempAvgMaxMaxSeries = new m1.d_2(getString(R.string.report_stats_temperature_avg_max_max) + unitSettings.getTemperatureLabel());
        // Starts empty; attachCharts adds the average series at index 0 and the maximum series at
        // index 1.
        tempAvgMaxDataset = new c_2();
        // Opaque green for the average and opaque red for the maximum. The DecimalFormat pattern
        // "#" prints no fraction digits, which fits because both temperatures reach the series as
        // ints.
        tempAvgMaxAvgSeriesRenderer = new n1.e_2();
            tempAvgMaxAvgSeriesRenderer.t(true);
            tempAvgMaxAvgSeriesRenderer.p(new DecimalFormat("#"));
            tempAvgMaxAvgSeriesRenderer.r(Color.parseColor("#FF00AA00"));
            tempAvgMaxAvgSeriesRenderer.q(pointStrokeWidth);
        tempAvgMaxMaxSeriesRenderer = new n1.e_2();
            tempAvgMaxMaxSeriesRenderer.t(true);
            tempAvgMaxMaxSeriesRenderer.p(new DecimalFormat("#"));
            tempAvgMaxMaxSeriesRenderer.r(Color.parseColor("#FFFF0000"));
            tempAvgMaxMaxSeriesRenderer.q(pointStrokeWidth);
        // Constructed with 2, one for each series. The series renderers are added average first
        // and maximum second, the same order in which attachCharts adds the series to the dataset.
        tempAvgMaxRenderer = new d_2(2);
            tempAvgMaxRenderer.a(tempAvgMaxAvgSeriesRenderer);
            tempAvgMaxRenderer.a(tempAvgMaxMaxSeriesRenderer);
            tempAvgMaxRenderer.V0(Color.parseColor("#88888888"));
            tempAvgMaxRenderer.I(Color.parseColor("#FF888888"));
            tempAvgMaxRenderer.Q(false);
            tempAvgMaxRenderer.M(true);
            // The axis title carries the temperature label, like the series titles above, so it
            // follows the unit setting read in onCreate.
            tempAvgMaxRenderer.q1(getString(R.string.report_stats_temperature_avg_max_axis_title) + unitSettings.getTemperatureLabel(), 0);
            tempAvgMaxRenderer.n1(Paint.Align.RIGHT);
            tempAvgMaxRenderer.p1(0, Color.parseColor("#FF888888"));
            tempAvgMaxRenderer.f1(Color.parseColor("#FF888888"));
            tempAvgMaxRenderer.H(true);
            tempAvgMaxRenderer.P(true);
            // Seeds 40 and 90. In the loop, each temperature with 10 subtracted is compared with
            // q0 and passed to k1 when smaller, and each temperature with 10 added is compared
            // with o0 and passed to i1 when larger.
            tempAvgMaxRenderer.k1(40);
            tempAvgMaxRenderer.i1(90);
            // Alpha 0 makes this colour fully transparent whatever its red, green and blue parts
            // are. The same value is used on every chart.
            tempAvgMaxRenderer.W0(Color.argb(0, 1, 1, 1));
            tempAvgMaxRenderer.X0(true, false);
            tempAvgMaxRenderer.S0(1);
            tempAvgMaxRenderer.d1(0);
            // Halved because two series add a point at each x position. The distribution chart
            // divides by 3 for its three series, and the single-series bar charts use barWidth
            // whole.
            tempAvgMaxRenderer.T0(barWidth/2f);
            tempAvgMaxRenderer.J(axisTitleTextSize);
            tempAvgMaxRenderer.K(axisTitleTextSize);
            tempAvgMaxRenderer.R0(labelsTextSize);
            tempAvgMaxRenderer.L(margins);
            tempAvgMaxRenderer.e1(270);
            tempAvgMaxRenderer.U0(axisTitleTextSize);

        // Each band title comes from its own imperial or metric string instead of having a unit
        // label appended.
        tempDistributionColdSeries = new m1.d_2(getString(
            unitSettings.isImperial() ? R.string.report_stats_temperature_distribution_cold_imperial :
                                            R.string.report_stats_temperature_distribution_cold)
        );
        tempDistributionOkSeries = new m1.d_2(getString(
            unitSettings.isImperial() ? R.string.report_stats_temperature_distribution_ok_imperial :
                                            R.string.report_stats_temperature_distribution_ok)
        );
        tempDistributionHotSeries = new m1.d_2(getString(
            unitSettings.isImperial() ? R.string.report_stats_temperature_distribution_hot_imperial :
                                            R.string.report_stats_temperature_distribution_hot)
        );
        // Starts empty; attachCharts adds cold, ok and hot at indices 0, 1 and 2.
        tempDistributionDataset = new c_2();
        // Blue for cold, green for ok and red for hot. Each value is a whole number before
        // formatting.
        tempDistributionColdRenderer = new n1.e_2();
            tempDistributionColdRenderer.t(true);
            tempDistributionColdRenderer.p(new DecimalFormat("#"));
            tempDistributionColdRenderer.r(Color.parseColor("#FF1997E1"));
            tempDistributionColdRenderer.q(pointStrokeWidth);
        tempDistributionOkRenderer = new n1.e_2();
            tempDistributionOkRenderer.t(true);
            tempDistributionOkRenderer.p(new DecimalFormat("#"));
            tempDistributionOkRenderer.r(Color.parseColor("#FF00AA00"));
            tempDistributionOkRenderer.q(pointStrokeWidth);
        tempDistributionHotRenderer = new n1.e_2();
            tempDistributionHotRenderer.t(true);
            tempDistributionHotRenderer.p(new DecimalFormat("#"));
            tempDistributionHotRenderer.r(Color.parseColor("#FFFF0000"));
            tempDistributionHotRenderer.q(pointStrokeWidth);
        // Constructed with 3, with renderers added in the same cold, ok, hot order as the series.
        tempDistributionRenderer = new d_2(3);
            tempDistributionRenderer.a(tempDistributionColdRenderer);
            tempDistributionRenderer.a(tempDistributionOkRenderer);
            tempDistributionRenderer.a(tempDistributionHotRenderer);
            tempDistributionRenderer.V0(Color.parseColor("#88888888"));
            tempDistributionRenderer.I(Color.parseColor("#FF888888"));
            tempDistributionRenderer.Q(false);
            tempDistributionRenderer.M(true);
            tempDistributionRenderer.q1(getString(R.string.report_stats_temperature_distribution_axis_title), 0);
            tempDistributionRenderer.n1(Paint.Align.RIGHT);
            tempDistributionRenderer.p1(0, Color.parseColor("#FF888888"));
            tempDistributionRenderer.f1(Color.parseColor("#FF888888"));
            tempDistributionRenderer.H(true);
            tempDistributionRenderer.P(true);
            // Seeds 0 and 100 fit the percentage range. The loop never passes new values to k1 or
            // i1 for this chart, so these are the only values it receives.
            tempDistributionRenderer.k1(0);
            tempDistributionRenderer.i1(100);
            tempDistributionRenderer.W0(Color.argb(0, 1, 1, 1));
            tempDistributionRenderer.X0(true, false);
            tempDistributionRenderer.S0(1);
            tempDistributionRenderer.d1(0);
            tempDistributionRenderer.T0(barWidth/3f);
            tempDistributionRenderer.J(axisTitleTextSize);
            tempDistributionRenderer.K(axisTitleTextSize);
            tempDistributionRenderer.R0(labelsTextSize);
            tempDistributionRenderer.L(margins);
            tempDistributionRenderer.e1(270);
            tempDistributionRenderer.U0(axisTitleTextSize);

        // Step 4 average and minimum, plotted without unit conversion.
        priPrsAvgSeries = new m1.d_2(getString(R.string.report_stats_step4_pri_prs_avg_min_avg));
        priPrsMinSeries = new m1.d_2(getString(R.string.report_stats_step4_pri_prs_avg_min_min));
        priPrsDataset = new c_2();
        // "#.##" keeps up to two fraction digits, so 0.456 prints as 0.46 under DecimalFormat's
        // default HALF_EVEN rounding. Blue marks the average and red the minimum.
        priPrsAvgSeriesRenderer = new n1.e_2();
            priPrsAvgSeriesRenderer.t(true);
            priPrsAvgSeriesRenderer.p(new DecimalFormat("#.##"));
            priPrsAvgSeriesRenderer.r(Color.parseColor("#FF1997E1"));
            priPrsAvgSeriesRenderer.q(pointStrokeWidth);
        priPrsMinSeriesRenderer = new n1.e_2();
            priPrsMinSeriesRenderer.t(true);
            priPrsMinSeriesRenderer.p(new DecimalFormat("#.##"));
            priPrsMinSeriesRenderer.r(Color.parseColor("#FFFF0000"));
            priPrsMinSeriesRenderer.q(pointStrokeWidth);
        priPrsRenderer = new d_2(2);
            priPrsRenderer.a(priPrsAvgSeriesRenderer);
            priPrsRenderer.a(priPrsMinSeriesRenderer);
            priPrsRenderer.V0(Color.parseColor("#88888888"));
            priPrsRenderer.I(Color.parseColor("#FF888888"));
            priPrsRenderer.Q(false);
            priPrsRenderer.M(true);
            priPrsRenderer.q1(getString(R.string.report_stats_step4_pri_prs_avg_min_axis_title), 0);
            priPrsRenderer.n1(Paint.Align.RIGHT);
            priPrsRenderer.p1(0, Color.parseColor("#FF888888"));
            priPrsRenderer.f1(Color.parseColor("#FF888888"));
            priPrsRenderer.H(true);
            priPrsRenderer.P(true);
            // Seeds 0.4 and 0.8. The loop pushes them outward by values 0.1 beyond each point, and
            // the value given to k1 is kept at or above 0.
            priPrsRenderer.k1(0.4);
            priPrsRenderer.i1(0.8);
            priPrsRenderer.W0(Color.argb(0, 1, 1, 1));
            priPrsRenderer.X0(true, false);
            priPrsRenderer.S0(1);
            priPrsRenderer.d1(0);
            priPrsRenderer.T0(barWidth/2f);
            priPrsRenderer.J(axisTitleTextSize);
            priPrsRenderer.K(axisTitleTextSize);
            priPrsRenderer.R0(labelsTextSize);
            priPrsRenderer.L(margins);
            priPrsRenderer.e1(270);
            priPrsRenderer.U0(axisTitleTextSize);

        // One string serves as both the series name and the axis title.
        percentageSeries = new m1.d_2(getString(R.string.report_stats_step4_percentage_axis_title));
        percentageDataset = new c_2();
        percentageSeriesRenderer = new n1.e_2();
            percentageSeriesRenderer.t(true);
            percentageSeriesRenderer.p(new DecimalFormat("#"));
            percentageSeriesRenderer.r(Color.parseColor("#FF00AA00"));
            percentageSeriesRenderer.q(pointStrokeWidth);
        // Single series. The seeds 0 and 100 are never changed in the loop, since percentages are
        // only added.
        percentageRenderer = new d_2(1);
            percentageRenderer.a(percentageSeriesRenderer);
            percentageRenderer.V0(Color.parseColor("#88888888"));
            percentageRenderer.I(Color.parseColor("#FF888888"));
            percentageRenderer.Q(false);
            percentageRenderer.M(true);
            percentageRenderer.q1(getString(R.string.report_stats_step4_percentage_axis_title), 0);
            percentageRenderer.n1(Paint.Align.RIGHT);
            percentageRenderer.p1(0, Color.parseColor("#FF888888"));
            percentageRenderer.f1(Color.parseColor("#FF888888"));
            percentageRenderer.H(true);
            percentageRenderer.P(true);
            percentageRenderer.k1(0);
            percentageRenderer.i1(100);
            percentageRenderer.W0(Color.argb(0, 1, 1, 1));
            percentageRenderer.X0(true, false);
            percentageRenderer.S0(1);
            percentageRenderer.d1(0);
            percentageRenderer.T0(barWidth);
            percentageRenderer.J(axisTitleTextSize);
            percentageRenderer.K(axisTitleTextSize);
            percentageRenderer.R0(labelsTextSize);
            percentageRenderer.L(margins);
            percentageRenderer.e1(270);
            percentageRenderer.U0(axisTitleTextSize);

        // One string serves as both the series name and the axis title.
        countSeries = new m1.d_2(getString(R.string.report_stats_step196_count_axis_title));
        countDataset = new c_2();
        countSeriesRenderer = new n1.e_2();
            countSeriesRenderer.t(true);
            countSeriesRenderer.p(new DecimalFormat("#"));
            countSeriesRenderer.r(Color.parseColor("#FFFF0000"));
            countSeriesRenderer.q(pointStrokeWidth);
        // Seeds 0 and 10. Only the upper seed is ever replaced in the loop, by the count plus 10,
        // so k1 keeps 0.
        countRenderer = new d_2(1);
            countRenderer.a(countSeriesRenderer);
            countRenderer.V0(Color.parseColor("#88888888"));
            countRenderer.I(Color.parseColor("#FF888888"));
            countRenderer.Q(false);
            countRenderer.M(true);
            countRenderer.q1(getString(R.string.report_stats_step196_count_axis_title), 0);
            countRenderer.n1(Paint.Align.RIGHT);
            countRenderer.p1(0, Color.parseColor("#FF888888"));
            countRenderer.f1(Color.parseColor("#FF888888"));
            countRenderer.H(true);
            countRenderer.P(true);
            countRenderer.k1(0);
            countRenderer.i1(10);
            countRenderer.W0(Color.argb(0, 1, 1, 1));
            countRenderer.X0(true, false);
            countRenderer.S0(1);
            countRenderer.d1(0);
            countRenderer.T0(barWidth);
            countRenderer.J(axisTitleTextSize);
            countRenderer.K(axisTitleTextSize);
            countRenderer.R0(labelsTextSize);
            countRenderer.L(margins);
            countRenderer.e1(270);
            countRenderer.U0(axisTitleTextSize);

        // The distance unit label is appended to both the series name and the axis title below.
        // "#.#" prints one fraction digit.
        distanceSeries = new m1.d_2(getString(R.string.report_stats_distance_axis_title) + unitSettings.getDistanceLabel());
        distanceDataset = new c_2();
        distanceSeriesRenderer = new n1.e_2();
            distanceSeriesRenderer.t(true);
            distanceSeriesRenderer.p(new DecimalFormat("#.#"));
            distanceSeriesRenderer.r(Color.parseColor("#FF1997E1"));
            distanceSeriesRenderer.q(pointStrokeWidth);
        distanceRenderer = new d_2(1);
            distanceRenderer.a(distanceSeriesRenderer);
            distanceRenderer.V0(Color.parseColor("#88888888"));
            distanceRenderer.I(Color.parseColor("#FF888888"));
            distanceRenderer.Q(false);
            distanceRenderer.M(true);
            distanceRenderer.q1(getString(R.string.report_stats_distance_axis_title) + unitSettings.getDistanceLabel(), 0);
            distanceRenderer.n1(Paint.Align.RIGHT);
            distanceRenderer.p1(0, Color.parseColor("#FF888888"));
            distanceRenderer.f1(Color.parseColor("#FF888888"));
            distanceRenderer.H(true);
            distanceRenderer.P(true);
            // Seeds 0 and 10. The loop passes distance + 10 to i1 whenever that exceeds o0, so
            // with a 42.5 row the value 52.5 is passed.
            distanceRenderer.k1(0);
            distanceRenderer.i1(10);
            distanceRenderer.W0(Color.argb(0, 1, 1, 1));
            distanceRenderer.X0(true, false);
            distanceRenderer.S0(1);
            distanceRenderer.d1(0);
            distanceRenderer.T0(barWidth);
            distanceRenderer.J(axisTitleTextSize);
            distanceRenderer.K(axisTitleTextSize);
            distanceRenderer.R0(labelsTextSize);
            distanceRenderer.L(margins);
            distanceRenderer.e1(270);
            distanceRenderer.U0(axisTitleTextSize);

        // Volume label appended; values are liters scaled by the correction factor and then
        // converted for display.
        litersSeries = new m1.d_2(getString(R.string.report_stats_liters_axis_title) + unitSettings.getVolumeLabel());
        litersDataset = new c_2();
        litersSeriesRenderer = new n1.e_2();
            litersSeriesRenderer.t(true);
            litersSeriesRenderer.p(new DecimalFormat("#.#"));
            litersSeriesRenderer.r(Color.parseColor("#FF1997E1"));
            litersSeriesRenderer.q(pointStrokeWidth);
        litersRenderer = new d_2(1);
            litersRenderer.a(litersSeriesRenderer);
            litersRenderer.V0(Color.parseColor("#88888888"));
            litersRenderer.I(Color.parseColor("#FF888888"));
            litersRenderer.Q(false);
            litersRenderer.M(true);
            litersRenderer.q1(getString(R.string.report_stats_liters_axis_title) + unitSettings.getVolumeLabel(), 0);
            litersRenderer.n1(Paint.Align.RIGHT);
            litersRenderer.p1(0, Color.parseColor("#FF888888"));
            litersRenderer.f1(Color.parseColor("#FF888888"));
            litersRenderer.H(true);
            litersRenderer.P(true);
            litersRenderer.k1(0);
            litersRenderer.i1(10);
            litersRenderer.W0(Color.argb(0, 1, 1, 1));
            litersRenderer.X0(true, false);
            litersRenderer.S0(1);
            litersRenderer.d1(0);
            litersRenderer.T0(barWidth);
            litersRenderer.J(axisTitleTextSize);
            litersRenderer.K(axisTitleTextSize);
            litersRenderer.R0(labelsTextSize);
            litersRenderer.L(margins);
            litersRenderer.e1(270);
            litersRenderer.U0(axisTitleTextSize);

        // No unit label: hours are not converted.
        hoursSeries = new m1.d_2(getString(R.string.report_stats_hours_axis_title));
        hoursDataset = new c_2();
        hoursSeriesRenderer = new n1.e_2();
            hoursSeriesRenderer.t(true);
            hoursSeriesRenderer.p(new DecimalFormat("#.#"));
            hoursSeriesRenderer.r(Color.parseColor("#FF1997E1"));
            hoursSeriesRenderer.q(pointStrokeWidth);
        hoursRenderer = new d_2(1);
            hoursRenderer.a(hoursSeriesRenderer);
            hoursRenderer.V0(Color.parseColor("#88888888"));
            hoursRenderer.I(Color.parseColor("#FF888888"));
            hoursRenderer.Q(false);
            hoursRenderer.M(true);
            hoursRenderer.q1(getString(R.string.report_stats_hours_axis_title), 0);
            hoursRenderer.n1(Paint.Align.RIGHT);
            hoursRenderer.p1(0, Color.parseColor("#FF888888"));
            hoursRenderer.f1(Color.parseColor("#FF888888"));
            hoursRenderer.H(true);
            hoursRenderer.P(true);
            // Seeds 0 and 10; the loop only raises the upper one, by hours + 10.
            hoursRenderer.k1(0);
            hoursRenderer.i1(10);
            hoursRenderer.W0(Color.argb(0, 1, 1, 1));
            hoursRenderer.X0(true, false);
            hoursRenderer.S0(1);
            hoursRenderer.d1(0);
            hoursRenderer.T0(barWidth);
            hoursRenderer.J(axisTitleTextSize);
            hoursRenderer.K(axisTitleTextSize);
            hoursRenderer.R0(labelsTextSize);
            hoursRenderer.L(margins);
            hoursRenderer.e1(270);
            hoursRenderer.U0(axisTitleTextSize);

        // The consumption unit label is appended because the values pass through
        // toDisplayConsumption.
        consumptionSeries = new m1.d_2(getString(R.string.report_stats_consumption_axis_title) + unitSettings.getConsumptionLabel());
        consumptionDataset = new c_2();
        consumptionSeriesRenderer = new n1.e_2();
            consumptionSeriesRenderer.t(true);
            consumptionSeriesRenderer.p(new DecimalFormat("#.#"));
            consumptionSeriesRenderer.r(Color.parseColor("#FF1997E1"));
            consumptionSeriesRenderer.q(pointStrokeWidth);
        consumptionRenderer = new d_2(1);
            consumptionRenderer.a(consumptionSeriesRenderer);
            consumptionRenderer.V0(Color.parseColor("#88888888"));
            consumptionRenderer.I(Color.parseColor("#FF888888"));
            consumptionRenderer.Q(false);
            consumptionRenderer.M(true);
            consumptionRenderer.q1(getString(R.string.report_stats_consumption_axis_title) + unitSettings.getConsumptionLabel(), 0);
            consumptionRenderer.n1(Paint.Align.RIGHT);
            consumptionRenderer.p1(0, Color.parseColor("#FF888888"));
            consumptionRenderer.f1(Color.parseColor("#FF888888"));
            consumptionRenderer.H(true);
            consumptionRenderer.P(true);
            consumptionRenderer.k1(0);
            // Seeds 0 and 20. Consumption uses a margin of 2 in the loop rather than the 10 used
            // by the other totals.
            consumptionRenderer.i1(20);
            consumptionRenderer.W0(Color.argb(0, 1, 1, 1));
            consumptionRenderer.X0(true, false);
            consumptionRenderer.S0(1);
            consumptionRenderer.d1(0);
            consumptionRenderer.T0(barWidth);
            consumptionRenderer.J(axisTitleTextSize);
            consumptionRenderer.K(axisTitleTextSize);
            consumptionRenderer.R0(labelsTextSize);
            consumptionRenderer.L(margins);
            consumptionRenderer.e1(270);
            consumptionRenderer.U0(axisTitleTextSize);

        speedSeries = new m1.d_2(getString(R.string.report_stats_speed_axis_title) + unitSettings.getSpeedLabel());
        speedDataset = new c_2();
        speedSeriesRenderer = new n1.e_2();
            speedSeriesRenderer.t(true);
            speedSeriesRenderer.p(new DecimalFormat("#.#"));
            speedSeriesRenderer.r(Color.parseColor("#FF1997E1"));
            speedSeriesRenderer.q(pointStrokeWidth);
        speedRenderer = new d_2(1);
            speedRenderer.a(speedSeriesRenderer);
            speedRenderer.V0(Color.parseColor("#88888888"));
            speedRenderer.I(Color.parseColor("#FF888888"));
            speedRenderer.Q(false);
            speedRenderer.M(true);
            speedRenderer.q1(getString(R.string.report_stats_speed_axis_title) + unitSettings.getSpeedLabel(), 0);
            speedRenderer.n1(Paint.Align.RIGHT);
            speedRenderer.p1(0, Color.parseColor("#FF888888"));
            speedRenderer.f1(Color.parseColor("#FF888888"));
            speedRenderer.H(true);
            speedRenderer.P(true);
            speedRenderer.k1(0);
            // Seeds 0 and 30; speed + 10 is passed to i1 when it is larger than o0.
            speedRenderer.i1(30);
            speedRenderer.W0(Color.argb(0, 1, 1, 1));
            speedRenderer.X0(true, false);
            speedRenderer.S0(1);
            speedRenderer.d1(0);
            speedRenderer.T0(barWidth);
            speedRenderer.J(axisTitleTextSize);
            speedRenderer.K(axisTitleTextSize);
            speedRenderer.R0(labelsTextSize);
            speedRenderer.L(margins);
            speedRenderer.e1(270);
            speedRenderer.U0(axisTitleTextSize);

        deteriorationSeries = new m1.d_2(getString(R.string.report_stats_deterioration_axis_title));
        deteriorationDataset = new c_2();
        deteriorationSeriesRenderer = new n1.e_2();
            deteriorationSeriesRenderer.t(true);
            // Point radius, circle style and the other point settings are set only on this chart
            // and runhours. The 3f passed to B is a literal that is neither multiplied by scale
            // nor converted from points.
            deteriorationSeriesRenderer.A(pointRadius);
            deteriorationSeriesRenderer.z(true);
            deteriorationSeriesRenderer.s(true);
            deteriorationSeriesRenderer.C(l1.e_2.CIRCLE);
            deteriorationSeriesRenderer.B(3f);
            deteriorationSeriesRenderer.p(new DecimalFormat("#.#"));
            deteriorationSeriesRenderer.r(Color.parseColor("#FF1997E1"));
            deteriorationSeriesRenderer.q(pointStrokeWidth);
        // Unlike the bar charts, this renderer receives no T0 call.
        deteriorationRenderer = new d_2(1);
            deteriorationRenderer.a(deteriorationSeriesRenderer);
            deteriorationRenderer.V0(Color.parseColor("#88888888"));
            deteriorationRenderer.I(Color.parseColor("#FF888888"));
            deteriorationRenderer.Q(false);
            deteriorationRenderer.M(true);
            deteriorationRenderer.q1(getString(R.string.report_stats_deterioration_axis_title), 0);
            deteriorationRenderer.n1(Paint.Align.RIGHT);
            deteriorationRenderer.p1(0, Color.parseColor("#FF888888"));
            deteriorationRenderer.f1(Color.parseColor("#FF888888"));
            deteriorationRenderer.H(true);
            deteriorationRenderer.P(true);
            // Seeds 0 and 30; only the upper seed is replaced in the loop, by deterioration + 10.
            deteriorationRenderer.k1(0);
            deteriorationRenderer.i1(30);
            deteriorationRenderer.W0(Color.argb(0, 1, 1, 1));
            deteriorationRenderer.X0(true, false);
            deteriorationRenderer.S0(1);
            deteriorationRenderer.d1(0);
            deteriorationRenderer.J(axisTitleTextSize);
            deteriorationRenderer.K(axisTitleTextSize);
            deteriorationRenderer.R0(labelsTextSize);
            deteriorationRenderer.L(margins);
            deteriorationRenderer.e1(270);
            deteriorationRenderer.U0(axisTitleTextSize);

        runhoursSeries = new m1.d_2(getString(R.string.report_stats_runhours_axis_title));
        runhoursDataset = new c_2();
        // Same point configuration as deterioration, with a literal 3f for B.
        runhoursSeriesRenderer = new n1.e_2();
            runhoursSeriesRenderer.t(true);
            runhoursSeriesRenderer.A(pointRadius);
            runhoursSeriesRenderer.z(true);
            runhoursSeriesRenderer.s(true);
            runhoursSeriesRenderer.C(l1.e_2.CIRCLE);
            runhoursSeriesRenderer.B(3f);
            runhoursSeriesRenderer.p(new DecimalFormat("#.#"));
            runhoursSeriesRenderer.r(Color.parseColor("#FF1997E1"));
            runhoursSeriesRenderer.q(pointStrokeWidth);
        // No T0 call here either. Seeds 0 and 30, with only the upper one replaced in the loop by
        // runhours + 10.
        runhoursRenderer = new d_2(1);
            runhoursRenderer.a(runhoursSeriesRenderer);
            runhoursRenderer.V0(Color.parseColor("#88888888"));
            runhoursRenderer.I(Color.parseColor("#FF888888"));
            runhoursRenderer.Q(false);
            runhoursRenderer.M(true);
            runhoursRenderer.q1(getString(R.string.report_stats_runhours_axis_title), 0);
            runhoursRenderer.n1(Paint.Align.RIGHT);
            runhoursRenderer.p1(0, Color.parseColor("#FF888888"));
            runhoursRenderer.f1(Color.parseColor("#FF888888"));
            runhoursRenderer.H(true);
            runhoursRenderer.P(true);
            runhoursRenderer.k1(0);
            runhoursRenderer.i1(30);
            runhoursRenderer.W0(Color.argb(0, 1, 1, 1));
            runhoursRenderer.X0(true, false);
            runhoursRenderer.S0(1);
            runhoursRenderer.d1(0);
            runhoursRenderer.J(axisTitleTextSize);
            runhoursRenderer.K(axisTitleTextSize);
            runhoursRenderer.R0(labelsTextSize);
            runhoursRenderer.L(margins);
            runhoursRenderer.e1(270);
            runhoursRenderer.U0(axisTitleTextSize);
    }

    /**
     * Joins each dataset and renderer into a view and puts it in the matching container.
     * Containers are looked up on the activity rather than on this fragment's view, so they must
     * already be in the activity's hierarchy. The cast throws ClassCastException if an id names a
     * view that is not a LinearLayout.
     */
    private void attachCharts() {
        // configureCharts must have run first: before it, these fields still hold the previous
        // call's objects, or null on the first call.
        tempAvgMaxDataset.a(0, tempAvgMaxAvgSeries);
        tempAvgMaxDataset.a(1, tempAvgMaxMaxSeries);
        // Ten charts are built through a_2.b with the l1.b_2.a_2.DEFAULT constant; deterioration
        // and runhours use a_2.c without it.
        tempAvgMaxView = a_2.b(requireActivity(), tempAvgMaxDataset,  tempAvgMaxRenderer, l1.b_2.a_2.DEFAULT);
        tempAvgMaxView.refreshDrawableState();
        // a() runs here while the series are still empty and runs again at the end of
        // loadChartData once they are filled. The removeAllViews before addView drops the view
        // from any earlier call, so repeated loads leave one chart per container.
        tempAvgMaxView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_temperature_avg_max)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_temperature_avg_max)).addView(tempAvgMaxView);

        // Indices 0, 1 and 2 follow the cold, ok, hot order of the renderers added in
        // configureCharts.
        tempDistributionDataset.a(0, tempDistributionColdSeries);
        tempDistributionDataset.a(1, tempDistributionOkSeries);
        tempDistributionDataset.a(2, tempDistributionHotSeries);
        tempDistributionView = a_2.b(requireActivity(), tempDistributionDataset,  tempDistributionRenderer, l1.b_2.a_2.DEFAULT);
        tempDistributionView.refreshDrawableState();
        tempDistributionView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_temperature_distribution)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_temperature_distribution)).addView(tempDistributionView);

        priPrsDataset.a(0, priPrsAvgSeries);
        priPrsDataset.a(1, priPrsMinSeries);
        priPrsView = a_2.b(requireActivity(), priPrsDataset,  priPrsRenderer, l1.b_2.a_2.DEFAULT);
        priPrsView.refreshDrawableState();
        priPrsView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_step4_pri_prs_avg_min)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_step4_pri_prs_avg_min)).addView(priPrsView);

        percentageDataset.a(0, percentageSeries);
        percentageView = a_2.b(requireActivity(), percentageDataset, percentageRenderer, l1.b_2.a_2.DEFAULT);
        percentageView.refreshDrawableState();
        percentageView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_step4_percentage)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_step4_percentage)).addView(percentageView);

        countDataset.a(0, countSeries);
        countView = a_2.b(requireActivity(), countDataset, countRenderer, l1.b_2.a_2.DEFAULT);
        countView.refreshDrawableState();
        countView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_step196_count)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_step196_count)).addView(countView);

        distanceDataset.a(0, distanceSeries);
        distanceView = a_2.b(requireActivity(), distanceDataset, distanceRenderer, l1.b_2.a_2.DEFAULT);
        distanceView.refreshDrawableState();
        distanceView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_distance)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_distance)).addView(distanceView);

        litersDataset.a(0, litersSeries);
        litersView = a_2.b(requireActivity(), litersDataset, litersRenderer, l1.b_2.a_2.DEFAULT);
        litersView.refreshDrawableState();
        litersView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_liters)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_liters)).addView(litersView);

        hoursDataset.a(0, hoursSeries);
        hoursView = a_2.b(requireActivity(), hoursDataset, hoursRenderer, l1.b_2.a_2.DEFAULT);
        hoursView.refreshDrawableState();
        hoursView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_hours)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_hours)).addView(hoursView);

        consumptionDataset.a(0, consumptionSeries);
        consumptionView = a_2.b(requireActivity(), consumptionDataset, consumptionRenderer, l1.b_2.a_2.DEFAULT);
        consumptionView.refreshDrawableState();
        consumptionView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_consumption)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_consumption)).addView(consumptionView);

        speedDataset.a(0, speedSeries);
        speedView = a_2.b(requireActivity(), speedDataset, speedRenderer, l1.b_2.a_2.DEFAULT);
        speedView.refreshDrawableState();
        speedView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_speed)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_speed)).addView(speedView);

        deteriorationDataset.a(0, deteriorationSeries);
        // Built through a_2.c, like runhours below, rather than a_2.b.
        deteriorationView = a_2.c(requireActivity(), deteriorationDataset, deteriorationRenderer);
        deteriorationView.refreshDrawableState();
        deteriorationView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_deterioration)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_deterioration)).addView(deteriorationView);

        runhoursDataset.a(0, runhoursSeries);
        runhoursView = a_2.c(requireActivity(), runhoursDataset, runhoursRenderer);
        runhoursView.refreshDrawableState();
        runhoursView.a();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_runhours)).removeAllViews();
        ((LinearLayout)requireActivity().findViewById(R.id.chart_stats_runhours)).addView(runhoursView);
    }

    /**
     * Each call rebuilds every series, renderer and view from scratch through configureCharts and
     * attachCharts, then fills them from all stored rows. settings and unitSettings must already
     * be assigned. Every chart_stats_* container must also be found through requireActivity().findViewById; a
     * missing one leaves null, and the removeAllViews call on it throws NullPointerException.
     */
    public void loadChartData() {
        // The order matters: attachCharts reads the fields configureCharts has just assigned.
        configureCharts();
        attachCharts();

        // Two-digit month, a literal apostrophe written as two single quotes, then a two-digit
        // year.
        SimpleDateFormat fmt = new SimpleDateFormat("MM''yy");
        GregorianCalendar gc;
        // l counts processed rows and gives each row's x position, starting at 1.
        int l;
        int tempAvg, tempMax;
        int tempCold, tempOk, tempHot, total;
        double dTempCold, dTempOk, dTempHot;
        double priPrsAvg, priPrsMin;
        int percentageTotal, percentageSuccess;
        double percentageAvg;
        int countTotal;
        double distance, liters, consumption, hours, speed, deterioration, runhours;

        // Consumption correction factor
        Context context = requireContext();
            // This local variable shadows the field but opens the same "cvtz50settings" file.
            SharedPreferences settings = context.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
            // Defaults to 1 when the key is absent, so liters pass unchanged. A stored 1.1 turns
            // 20 liters into 22 before display conversion.
            double kAbs = (double) settings.getFloat("cvtz50ConsumptionCorrection", 1f);

        // All rows are read into memory and the store is closed before the loop, which works only
        // from the returned list. The list order becomes the x order.
        StatisticsStore statsDb = new StatisticsStore(requireContext());
        ArrayList<StatisticsStore.StatisticsRow> rows = statsDb.loadAll();
        statsDb.close();

        tempAvgMaxAvgSeries.b();
        tempAvgMaxMaxSeries.b();
        tempAvgMaxRenderer.b1(0);

        tempDistributionColdSeries.b();
        tempDistributionOkSeries.b();
        tempDistributionHotSeries.b();
        tempDistributionRenderer.b1(0);

        priPrsAvgSeries.b();
        priPrsMinSeries.b();
        priPrsRenderer.b1(0);

        percentageSeries.b();
        percentageRenderer.b1(0);

        countSeries.b();
        countRenderer.b1(0);

        distanceSeries.b();
        distanceRenderer.b1(0);

        litersSeries.b();
        litersRenderer.b1(0);

        hoursSeries.b();
        hoursRenderer.b1(0);

        consumptionSeries.b();
        consumptionRenderer.b1(0);

        speedSeries.b();
        speedRenderer.b1(0);

        deteriorationSeries.b();
        deteriorationRenderer.b1(0);

        runhoursSeries.b();
        runhoursRenderer.b1(0);

        // With no rows the loop never runs and l stays 0, so every Z0 call below receives 1.
        l=0;
        for(StatisticsStore.StatisticsRow row : rows) {
            l++;
            // GregorianCalendar months are zero-based, so row.Month must be 0 to 11. Larger values
            // roll into a later year because the calendar is lenient. Day 15 only picks a day
            // inside the month, since fmt prints the month and year alone.
            gc = new GregorianCalendar(row.Year, row.Month, 15);
            // One label string per row is shared by every chart that adds a point for that row.
            String gcFormatted = fmt.format(gc.getTime());

            // Average and maximum temperature (deg.C/F)
            tempAvg = unitSettings.toDisplayTemperature((int)row.TemperatureAvg);
            tempAvgMaxAvgSeries.a(l, tempAvg);
            // A margin of 10 display degrees is kept around every point. For tempAvg 85, the value
            // 95 is compared with o0 and passed to i1 when larger, and 75 is compared with q0 and
            // passed to k1 when smaller.
            if (tempAvg+10d > tempAvgMaxRenderer.o0()) tempAvgMaxRenderer.i1(tempAvg+10d);
            if (tempAvg-10d < tempAvgMaxRenderer.q0()) tempAvgMaxRenderer.k1(tempAvg-10d);
            // The average above is cast to int before conversion and so loses its fraction;
            // temperatureMax goes to toDisplayTemperature without that cast.
            tempMax = unitSettings.toDisplayTemperature(row.TemperatureMax);
            tempAvgMaxMaxSeries.a(l, tempMax);
            // The maximum goes through the same two checks as the average, so both series share
            // one y range.
            if (tempMax+10d > tempAvgMaxRenderer.o0()) tempAvgMaxRenderer.i1(tempMax+10d);
            if (tempMax-10d < tempAvgMaxRenderer.q0()) tempAvgMaxRenderer.k1(tempMax-10d);
            // Added for every row, so the temperature chart labels each x position even when other
            // charts skip that row.
            tempAvgMaxRenderer.R(l, gcFormatted);

            // Temperature distribution
            tempCold = row.TemperatureColdCount;
            tempOk = row.TemperatureOkCount;
            tempHot = row.TemperatureHotCount;
            // Rows with no temperature counts add neither points nor a label here. Without this
            // check the integer divisions below would throw ArithmeticException.
            total = tempCold + tempOk + tempHot;
            if(total != 0) {
                // The arithmetic is all int and truncates before widening to double. Counts of 1,
                // 1 and 1 give 33 each, totalling 99; counts of 3, 6 and 1 give 30, 60 and 10.
                dTempCold = tempCold*100/(tempCold+tempOk+tempHot);
                dTempOk = tempOk*100/(tempCold+tempOk+tempHot);
                dTempHot = tempHot*100/(tempCold+tempOk+tempHot);
                tempDistributionColdSeries.a(l, dTempCold);
                tempDistributionOkSeries.a(l, dTempOk);
                tempDistributionHotSeries.a(l, dTempHot);
                tempDistributionRenderer.R(l, gcFormatted);
            }

            // Step 4 outcomes (pri/prs)
            priPrsAvg = row.Step4PriPrsAvg;
            priPrsAvgSeries.a(l, priPrsAvg);
            // Margin of 0.1: an average of 0.55 compares 0.65 with o0 and 0.45 with q0.
            if(priPrsAvg+0.1 > priPrsRenderer.o0()) priPrsRenderer.i1(priPrsAvg+0.1d);
            if(priPrsAvg-0.1 < priPrsRenderer.q0()) priPrsRenderer.k1(priPrsAvg-0.1d);
            priPrsMin = row.Step4PriPrsMin;
            priPrsMinSeries.a(l, priPrsMin);
            if(priPrsMin+0.1 > priPrsRenderer.o0()) priPrsRenderer.i1(priPrsMin+0.1d);
            if(priPrsMin-0.1 < priPrsRenderer.q0()) priPrsRenderer.k1(priPrsMin-0.1d);
            // Checked after both series, so a minimum of 0.05 first passes -0.05 to k1, then this
            // line passes 0.
            if(priPrsRenderer.q0() < 0) priPrsRenderer.k1(0);
            priPrsRenderer.R(l, gcFormatted);

            // Step 4 percentage
            percentageTotal = row.Step4PercentTotal;
            // Rows with no step 4 attempts are skipped, which also avoids an int division by zero.
            if(percentageTotal != 0) {
                percentageSuccess = row.Step4PercentSuccess;
                // Integer division again: 2 successes out of 3 give 66, not 66.67.
                percentageAvg = percentageSuccess*100/percentageTotal;
                percentageSeries.a(l, percentageAvg);
                percentageRenderer.R(l, gcFormatted);
            }

            // Step 196 count
            countTotal = row.Step196Total;
            // Added for every row, including zero counts. A count of 7 passes 17 to i1 when that
            // exceeds o0.
            countSeries.a(l, countTotal);
            if(countTotal+10 > countRenderer.o0()) countRenderer.i1(countTotal+10);
            countRenderer.R(l, gcFormatted);

            // Total distance
            distance = unitSettings.toDisplayDistance(
                row.Distance + row.DistanceCvtOnly
            );
            // This display-unit distance, which includes DistanceCvtOnly, is reused below for
            // speed.
            distanceSeries.a(l, distance);
            if(distance+10 > distanceRenderer.o0()) distanceRenderer.i1(distance+10);
            distanceRenderer.R(l, gcFormatted);

            // Total liters
            liters = unitSettings.toDisplayVolume(row.Liters*kAbs);
            litersSeries.a(l, liters);
            if(liters+10 > litersRenderer.o0()) litersRenderer.i1(liters+10);
            litersRenderer.R(l, gcFormatted);

            // Total hours
            hours = row.Hours + row.HoursCvtOnly;
            hoursSeries.a(l, hours);
            if(hours+10 > hoursRenderer.o0()) hoursRenderer.i1(hours+10);
            hoursRenderer.R(l, gcFormatted);

            // Consumption
            if(row.Distance > 0.1d) { //avoid dividing by a near-zero distance
                // This is liters per 100 distance units, scaled by kAbs before toDisplayConsumption.
                // For example, 10 liters over 200 with kAbs 1.1 gives 10 * 100 * 1.1 / 200 = 5.5.
                // Only row.Distance is used here, not distanceCvtOnly, while the distance chart
                // plots the sum of both.
                consumption = unitSettings.toDisplayConsumption((row.Liters*100.0d*kAbs)/row.Distance);
                // A margin of 2 is used here: a value of 5.5 passes 7.5 to i1 when that exceeds
                // o0.
                consumptionSeries.a(l, consumption);
                if (consumption+2 > consumptionRenderer.o0()) consumptionRenderer.i1(consumption+2);
                consumptionRenderer.R(l, gcFormatted);
            }

            // Speed
            if(hours > 0.01d) {
                // The result is display distance per unconverted hour, both including their
                // CvtOnly parts; 150 over 2.5 hours gives 60. Rows with 0.01 hours or less add no
                // point and no label.
                speed = distance/hours;
                speedSeries.a(l, speed);
                if(speed+10 > speedRenderer.o0()) speedRenderer.i1(speed+10);
                speedRenderer.R(l, gcFormatted);
            }

            // Deterioration
            deterioration = row.Deterioration;
            // Plotted as stored, with no unit conversion and no lower check, so a negative value
            // leaves k1 at its seed of 0.
            deteriorationSeries.a(l, deterioration);
            if(deterioration+10 > deteriorationRenderer.o0()) deteriorationRenderer.i1(deterioration+10);
            deteriorationRenderer.R(l, gcFormatted);

            // Run hours
            runhours = row.RunHours;
            // Plotted as stored, with no conversion; a value of 25 passes 35 to i1 when that
            // exceeds o0.
            runhoursSeries.a(l, runhours);
            if(runhours+10 > runhoursRenderer.o0()) runhoursRenderer.i1(runhours+10);
            runhoursRenderer.R(l, gcFormatted);
        }

        // Each chart receives the row count plus one, one past the last x position; 12 rows pass
        // 13. This holds even for charts that skipped some rows.
        tempAvgMaxRenderer.Z0(l+1);
        // The second a() call on each view, made now that the series hold the loaded points.
        tempAvgMaxView.a();

        tempDistributionRenderer.Z0(l+1);
        tempDistributionView.a();

        priPrsRenderer.Z0(l+1);
        priPrsView.a();

        percentageRenderer.Z0(l+1);
        percentageView.a();

        countRenderer.Z0(l+1);
        countView.a();

        distanceRenderer.Z0(l+1);
        distanceView.a();

        litersRenderer.Z0(l+1);
        litersView.a();

        hoursRenderer.Z0(l+1);
        hoursView.a();

        consumptionRenderer.Z0(l+1);
        consumptionView.a();

        speedRenderer.Z0(l+1);
        speedView.a();

        deteriorationRenderer.Z0(l+1);
        deteriorationView.a();

        runhoursRenderer.Z0(l+1);
        runhoursView.a();
    }
}
