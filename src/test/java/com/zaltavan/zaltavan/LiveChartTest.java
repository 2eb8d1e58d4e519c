/*
 * Feeds samples into the main activity through TestSupport.deliver and checks the chart fragment's
 * output. Series 0 holds the selected value on scale 0 and series 1 holds vehicle speed on scale
 * 1, each capped at 200 points. Axis ranges grow to fit the data, and choosing another value
 * rebuilds series 0 from the kept samples. The chart view is read as the first child of the chart
 * layout after each step, so it always reflects the current renderer and dataset.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import chartmodel.ChartSeries;
import chartrenderer.ChartRenderer;

@RunWith(RobolectricTestRunner.class)
public class LiveChartTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = TestSupport.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private GraphicalView chart() {
        return (GraphicalView) ((LinearLayout) activity.findViewById(R.id.chart)).getChildAt(0);
    }

    /**
     * cvtTemperature is rpm / 100 in integer division (1051 gives 10), and the label carries the
     * rpm, so replayed points and the title trace back to a given sample.
     */
    private static Cvtz50Fragment.Sample sample(int rpm, int speed) {
        Cvtz50Fragment.Sample s = new Cvtz50Fragment.Sample();
        s.rpm = rpm;
        s.vehicleSpeed = speed;
        s.cvtTemperature = rpm / 100;
        s.label = "t" + rpm;
        return s;
    }

    @Test
    public void chartsTheSelectedValueAndSpeedKeepingTwoHundredPoints() {
        activity.chartFragment.setSelectedParameter(R.id.textViewRpm);
        // 250 samples with rpm 1001 to 1250 and speed 1 to 250.
        for (int i = 1; i <= 250; i++) TestSupport.deliver(sample(1000 + i, i));
        ChartSeries rpm = chart().getDataset().getSeriesAt(0);
        ChartSeries speed = chart().getDataset().getSeriesAt(1);
        assertEquals(0, rpm.getScaleNumber());
        assertEquals(1, speed.getScaleNumber());
        // Only the last 200 stay. x counts samples from 0, so sample 250 lands at x 249 and the
        // kept window runs from x 50 to 249.
        assertEquals(200, rpm.getItemCount());
        assertEquals(200, speed.getItemCount());
        assertEquals(1250.0, rpm.getY(199), 0.0);
        assertEquals(249.0, rpm.getX(199), 0.0);
        assertEquals(250.0, speed.getY(199), 0.0);
        // speed above 200 raises axis 1
        assertEquals(250.0, chart().getRenderer().getYAxisMax(1), 0.0);
        assertEquals("1250", ((TextView) activity.findViewById(R.id.textViewDataValue)).getText().toString());
        // The title spans the labels of the oldest and newest kept samples, t1051 and t1250.
        assertEquals("t1051 — t1250", chart().getRenderer().getTitle());

        // a new selection replays the kept history from x 0
        activity.chartFragment.setSelectedParameter(R.id.textViewCvtTemp);
        ChartSeries temperature = chart().getDataset().getSeriesAt(0);
        assertEquals(200, temperature.getItemCount());
        // The replay restarts x at 0, and its first point is the oldest kept sample, rpm 1051,
        // giving 1051 / 100 = 10.
        assertEquals(0.0, temperature.getX(0), 0.0);
        assertEquals(10.0, temperature.getY(0), 0.0);
        assertEquals("CVT temperature, °C", ((TextView) activity.findViewById(R.id.textViewChartTitle)).getText().toString());
    }

    @Test
    public void rangesWidenToTheValuesButConsumptionKeepsItsAxis() {
        // Final torque's axis widens both ways, down to -700 and up to 3000; a third sample at 0
        // does not narrow it again.
        activity.chartFragment.setSelectedParameter(R.id.textViewFinalTorque);
        ChartRenderer renderer = chart().getRenderer();
        Cvtz50Fragment.Sample low = sample(0, 10);
        low.finalTorque = -700;
        Cvtz50Fragment.Sample high = sample(0, 10);
        high.finalTorque = 3000;
        TestSupport.deliver(low);
        TestSupport.deliver(high);
        TestSupport.deliver(sample(0, 10));
        assertEquals(-700.0, renderer.getYAxisMin(0), 0.0);
        assertEquals(3000.0, renderer.getYAxisMax(0), 0.0);

        // consumption in metric units keeps its axis; values of 100 and more never widen it
        activity.chartFragment.setSelectedParameter(R.id.textViewConsumptionLH);
        // The same Sample object is delivered twice with a changed fuelRate.
        Cvtz50Fragment.Sample flow = sample(0, 10);
        flow.fuelRate = 40;
        TestSupport.deliver(flow);
        flow.fuelRate = 150;
        TestSupport.deliver(flow);
        // The axis maximum stays at 40 from the first value, while the last charted point is still
        // 150.
        assertEquals(40.0, renderer.getYAxisMax(0), 0.0);
        assertEquals(150.0, chart().getDataset().getSeriesAt(0).getY(chart().getDataset().getSeriesAt(0).getItemCount() - 1), 0.0);
    }
}
