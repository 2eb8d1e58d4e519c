/*
 * Shows a live line chart of one chosen vehicle parameter, with vehicle speed drawn on a second Y
 * axis, and mirrors the latest value in a text view. onCreate builds the shared renderer, the
 * series renderers and the two series. onViewCreated wires the title and value views, starts an
 * empty sample history and puts the chart view into the activity's chart container.
 * setSelectedParameter then picks the parameter, resets both series and replays the stored history
 * through appendSample. appendSample is also the entry point for each new sample, so onCreate and
 * onViewCreated must both have run before either method is called.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;
import java.util.Iterator;

import chartmodel.ChartSeries;
import chartmodel.SeriesDataset;

import chartrenderer.ChartRenderer;
import chartrenderer.SeriesRenderer;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

/**
 * A simple data showing fragment displaying selected data parameter chart
 * Activities that create an instance of this fragment must
 * implement the {@link DataChartFragment.ChartClickListener} interface.
 */

public class DataChartFragment extends Fragment {
    /**
     * The host activity, cast in onAttach and set to null in onDetach; clicks on the title or
     * value text are forwarded to it.
     */
    private ChartClickListener listener;

    /**
     * Opened in onCreate from the "cvtz50settings" file; read there for the units flag and the
     * chart font scale.
     */
    SharedPreferences prefs;
    /**
     * Built once in onCreate with the imperial flag, so unit labels in titles and converted values
     * follow that setting until the fragment is created again.
     */
    private UnitConversions.UnitFormatter units;
    /**
     * Canonical view id of the charted parameter, where 0 means nothing is selected; in that case
     * appendSample only records history and plots nothing.
     */
    int selectedId = 0;
    /**
     * Last value charted; it is formatted with valueFormat into valueView.
     */
    double currentValue = 0.0;
    /**
     * X coordinate of the next plotted point, shared by both series; reset to 0 on each new
     * selection and incremented once per plotted sample.
     */
    int pointIndex = 0;
    /**
     * Format pattern set for each parameter in setSelectedParameter and applied in appendSample,
     * e.g. "%.0f" for engine speed.
     */
    String valueFormat = "%.2f";
    /**
     * Holds Cvtz50Fragment.Sample objects, oldest first, capped at 200 by appendSample; it is
     * created in onViewCreated, and because it is a raw type, peeked elements need casts.
     */
    ArrayDeque sampleHistory;

    /**
     * These chart objects are static, so they are shared by every instance of this fragment and
     * replaced each time onCreate runs; the most recently created set is the one all instances
     * draw into.
     */
    private static SeriesDataset dataset;
    private static ChartSeries paramSeries;
    private static ChartSeries speedSeries;
    private static ChartRenderer chartRenderer;
    private static SeriesRenderer paramRenderer;
    private static SeriesRenderer speedRenderer;
    /**
     * Created in onViewCreated from the static dataset and chartRenderer; appendSample repaints it
     * after each point.
     */
    private static GraphicalView chartView;

    /**
     * titleView and valueView are looked up in onViewCreated; clickListener is attached to both of
     * them there.
     */
    TextView titleView;
    TextView valueView;
    View.OnClickListener clickListener;

    /**
     * Must be implemented by the hosting activity; onAttach throws ClassCastException when it is
     * not.
     */
    public interface ChartClickListener {
        /**
         * Invoked when the user clicks the chart title or the value text.
         */
        void onChartClick();
    }


    /**
     * Set parameter to display/track
     */
    public void setSelectedParameter(int resourceId) {
        // Comparison is with the canonical id, so clicking a label of the row already shown (e.g.
        // the rpm label while rpm is selected) does not return here; it resets the chart and
        // replays the history.
        if(resourceId == selectedId)
            return;
        // Cleared first so that an id with no case below leaves nothing selected, and appendSample
        // then skips plotting.
        selectedId = 0;
        // Both series and the x counter restart together, so the replayed history is drawn again
        // from x = 0 with the two lines aligned.
        paramSeries.clear();
        speedSeries.clear();
        pointIndex = 0;
        // Axis 0 carries the selected parameter; axis 1 is the speed axis set up in onCreate.
        int axis = 0;

        String title = "";
        // Value, label, units and similar ids of one row all map to one canonical id, so a click
        // anywhere on the row selects the same parameter; each case also sets the title, the
        // number format and the starting Y range of axis 0, e.g. textViewSpeedUnits gives
        // textViewSpeed, "%.0f" and 0 to 200.
        switch (resourceId) {
            case R.id.textViewAfSen1B1:
                selectedId = R.id.textViewAfSen1B1;
                title = getString(R.string.data_chart_AfSen1B1);
                valueFormat = "%.2f";
                // Ranges set here are the only place axis 0 is reset; appendSample may later widen
                // them for some parameters but never narrows them.
                chartRenderer.setYAxisMin(1.0, axis);
                chartRenderer.setYAxisMax(2.0, axis);
                break;
            case R.id.textViewAfSen1B2:
                selectedId = R.id.textViewAfSen1B2;
                title = getString(R.string.data_chart_AfSen1B2);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(1.0, axis);
                chartRenderer.setYAxisMax(2.0, axis);
                break;
            case R.id.textViewHO2S2B1:
                selectedId = R.id.textViewHO2S2B1;
                title = getString(R.string.data_chart_HO2S2B1);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(1.0, axis);
                break;
            case R.id.textViewHO2S2B2:
                selectedId = R.id.textViewHO2S2B2;
                title = getString(R.string.data_chart_HO2S2B2);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(1.0, axis);
                break;
            case R.id.textViewRpm:
            case R.id.textViewRpmLabel:
                selectedId = R.id.textViewRpm;
                title = getString(R.string.data_chart_engine_speed);
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(7000.0, axis);
                break;
            case R.id.textViewSpeed:
            case R.id.textViewSpeedUnits:
                selectedId = R.id.textViewSpeed;
                // The unit label comes from the formatter, so the title reads in imperial or
                // metric units to match the converted values appendSample plots.
                title = getString(R.string.data_chart_speed) + units.getSpeedLabel();
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(200.0, axis);
                break;
            case R.id.textViewConsumptionL100Km:
            case R.id.textViewConsumptionL100KmLabel:
                selectedId = R.id.textViewConsumptionL100Km;
                title = getString(R.string.data_chart_consumption_l100km) + units.getConsumptionLabel();
                valueFormat = "%.1f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(30.0, axis);
                break;
            case R.id.textViewConsumptionLH:
            case R.id.textViewConsumptionLHUnits:
                selectedId = R.id.textViewConsumptionLH;
                title = getString(R.string.data_chart_consumption_lh) + units.getConsumptionRateLabel();
                valueFormat = "%.1f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(30.0, axis);
                break;
            case R.id.textViewFuelLevelSePercent:
            case R.id.textViewFuelLevelSeUnits:
                selectedId = R.id.textViewFuelLevelSePercent;
                title = getString(R.string.data_chart_fuel_level);
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(100.0, axis);
                break;
            case R.id.textViewBatteryVoltage:
            case R.id.textViewBatteryVoltageLabel:
                selectedId = R.id.textViewBatteryVoltage;
                title = getString(R.string.data_chart_battery);
                valueFormat = "%.1f";
                chartRenderer.setYAxisMin(8.0, axis);
                chartRenderer.setYAxisMax(15.0, axis);
                break;
            case R.id.textViewBatteryVoltageElm:
            case R.id.textViewBatteryVoltageUnits:
                selectedId = R.id.textViewBatteryVoltageElm;
                title = getString(R.string.data_chart_battery_elm);
                valueFormat = "%.1f";
                chartRenderer.setYAxisMin(8.0, axis);
                chartRenderer.setYAxisMax(15.0, axis);
                break;
            case R.id.textViewGearRatio:
            case R.id.textViewGearRatioLabel:
                selectedId = R.id.textViewGearRatio;
                title = getString(R.string.data_chart_gear_ratio);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(2.5, axis);
                break;
            case R.id.textViewEngineHorsePower:
            case R.id.textViewEngineHorsePowerLabel:
                selectedId = R.id.textViewEngineHorsePower;
                title = getString(R.string.data_chart_horse_power);
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(-100.0, axis);
                chartRenderer.setYAxisMax(270.0, axis);
                break;
            case R.id.textViewEngineTemp:
            case R.id.textViewEngineTempLabel:
                selectedId = R.id.textViewEngineTemp;
                title = getString(R.string.data_chart_engine_temperature) + units.getTemperatureLabel();
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(-10.0, axis);
                chartRenderer.setYAxisMax(110.0, axis);
                break;
            case R.id.textViewEngineTorque:
            case R.id.textViewEngineTorqueUnits:
                selectedId = R.id.textViewEngineTorque;
                title = getString(R.string.data_chart_engine_torque);
                valueFormat = "%.1f";
                chartRenderer.setYAxisMin(-100.0, axis);
                chartRenderer.setYAxisMax(350.0, axis);
                break;
            case R.id.textViewIntakeTemp:
            case R.id.textViewIntakeTempLabel:
                selectedId = R.id.textViewIntakeTemp;
                title = getString(R.string.data_chart_intake_temperature) + units.getTemperatureLabel();
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(-10.0, axis);
                chartRenderer.setYAxisMax(110.0, axis);
                break;
            case R.id.textViewDeterioration:
            case R.id.textViewDeteriorationLabel:
                selectedId = R.id.textViewDeterioration;
                title = getString(R.string.data_chart_deterioration);
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(100.0, axis);
                break;
            case R.id.textViewSlipRev:
            case R.id.textViewSlipRevLabel:
            case R.id.textViewSlipRevUnits:
                selectedId = R.id.textViewSlipRev;
                title = getString(R.string.data_chart_slip_rev);
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(-150.0, axis);
                chartRenderer.setYAxisMax(150.0, axis);
                break;
            case R.id.textViewClutchLockup:
            case R.id.textViewClutchLockupLabel:
                selectedId = R.id.textViewClutchLockup;
                title = getString(R.string.data_chart_clutch_lockup);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(1.0, axis);
                break;
            case R.id.textViewVirtualGear:
            case R.id.textViewVirtualGearLabel:
                selectedId = R.id.textViewVirtualGear;
                title = getString(R.string.data_chart_virtual_gear);
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(-1.0, axis);
                chartRenderer.setYAxisMax(7.0, axis);
                break;
            case R.id.textViewDStepMotor:
                selectedId = R.id.textViewDStepMotor;
                title = getString(R.string.data_chart_stm_step_target);
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(-30.0, axis);
                chartRenderer.setYAxisMax(210.0, axis);
                break;
            case R.id.textViewStepMotor:
            case R.id.textViewStepMotorLabel:
                selectedId = R.id.textViewStepMotor;
                title = getString(R.string.data_chart_stm_step);
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(-30.0, axis);
                chartRenderer.setYAxisMax(210.0, axis);
                break;
            case R.id.textViewDGearRatio:
                selectedId = R.id.textViewDGearRatio;
                title = getString(R.string.data_chart_gear_ratio_target);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(2.5, axis);
                break;
            case R.id.textViewTorqueConverterRatio:
            case R.id.textViewTorqueConverterRatioLabel:
                selectedId = R.id.textViewTorqueConverterRatio;
                title = getString(R.string.data_chart_trq_rto);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(2.0, axis);
                break;
            case R.id.textViewCvtTemp:
            case R.id.textViewCvtTempLabel:
            case R.id.textViewCvtTempCount:
            case R.id.textViewCvtTempSeparator:
                selectedId = R.id.textViewCvtTemp;
                title = getString(R.string.data_chart_cvt_temperature) + units.getTemperatureLabel();
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(-10.0, axis);
                chartRenderer.setYAxisMax(110.0, axis);
                break;
            case R.id.textViewFinalTorque:
            case R.id.textViewFinalTorqueLabel:
            case R.id.textViewFinalTorqueUnits:
                selectedId = R.id.textViewFinalTorque;
                title = getString(R.string.data_chart_final_torque);
                valueFormat = "%.0f";
                chartRenderer.setYAxisMin(-500.0, axis);
                chartRenderer.setYAxisMax(2500.0, axis);
                break;
            case R.id.textViewGSpeed:
            case R.id.textViewGSpeedLabel:
                selectedId = R.id.textViewGSpeed;
                title = getString(R.string.data_chart_g_speed);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(-1.5, axis);
                chartRenderer.setYAxisMax(0.5, axis);
                break;
            case R.id.textViewAccelerator:
            case R.id.textViewAcceleratorLabel:
                selectedId = R.id.textViewAccelerator;
                title = getString(R.string.data_chart_accelerator);
                valueFormat = "%.1f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(8.0, axis);
                break;
            case R.id.textViewPriPrs:
            case R.id.textViewPriPrsLabel:
                selectedId = R.id.textViewPriPrs;
                title = getString(R.string.data_chart_pri_prs);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(6.3, axis);
                break;
            case R.id.textViewSecPrs:
            case R.id.textViewSecPrsLabel:
                selectedId = R.id.textViewSecPrs;
                title = getString(R.string.data_chart_sec_prs);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(6.3, axis);
                break;
            case R.id.textViewLinePrs:
            case R.id.textViewLinePrsLabel:
                selectedId = R.id.textViewLinePrs;
                title = getString(R.string.data_chart_line_prs);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(6.3, axis);
                break;
            case R.id.textViewSecPrsTarget:
            case R.id.textViewSecPrsTargetLabel:
                selectedId = R.id.textViewSecPrsTarget;
                title = getString(R.string.data_chart_sec_prs_target);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(6.3, axis);
                break;
            case R.id.textViewLuPrs:
            case R.id.textViewLuPrsLabel:
            case R.id.textViewLuPrsUnits:
                selectedId = R.id.textViewLuPrs;
                title = getString(R.string.data_chart_lu_prs);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(-1.5, axis);
                chartRenderer.setYAxisMax(1.5, axis);
                break;
            case R.id.textViewAwdCurrent:
            case R.id.textViewAwdCurrentLabel:
                selectedId = R.id.textViewAwdCurrent;
                title = getString(R.string.data_chart_awd_lock);
                valueFormat = "%.2f";
                chartRenderer.setYAxisMin(0.0, axis);
                chartRenderer.setYAxisMax(2.0, axis);
                break;
            // Unknown ids leave an empty title; the history replay below still runs, but
            // appendSample returns before plotting because selectedId is 0.
            default:
                selectedId = 0;
                title = "";
                break;
        }
        // Placeholder that remains only when the replay plots nothing, that is when the history is
        // empty or no parameter was selected.
        valueView.setText("*");
        titleView.setText(title);
        // The same title labels the axis 0 legend entry through the series and the axis title
        // through the renderer.
        chartRenderer.setYTitle(title, axis);
        paramSeries.setTitle(title);

        // Re-append recent history to the chart for value and speed
        Iterator<Cvtz50Fragment.Sample> it = sampleHistory.iterator();
        while (it.hasNext()) {
            Cvtz50Fragment.Sample next = it.next();
            appendSample(next, false);
        }
    }

    /** track next data value */
    public void appendSample(Cvtz50Fragment.Sample sample, boolean trackHistory) {
        // History is kept even when nothing is selected, so a later selection has past samples to
        // replay.
        if(trackHistory) {
            // Trims to 199 before adding, so the deque holds at most 200 samples: at size 200 one
            // sample is dropped, then the new one brings it back to 200.
            while (sampleHistory.size() > 199) {
                sampleHistory.pollFirst();
            }
            sampleHistory.offerLast(sample);
        }
        // nothing selected, nothing to chart
        if(selectedId == 0)
            return;
        // Reads the sample field for the selected parameter; some cases widen axis 0 to fit the
        // value, while others leave it at the fixed range chosen at selection, so values outside
        // that range are drawn off-scale.
        switch(selectedId) {
            case R.id.textViewAfSen1B1:
                currentValue = sample.afSen1B1;
                // expand range if new min/max
                if(currentValue < chartRenderer.getYAxisMin(0))
                    chartRenderer.setYAxisMin(currentValue, 0);
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewAfSen1B2:
                currentValue = sample.afSen1B2;
                // expand range if new min/max
                if(currentValue < chartRenderer.getYAxisMin(0))
                    chartRenderer.setYAxisMin(currentValue, 0);
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewHO2S2B1:
                currentValue = sample.hO2S2B1;
                // expand range if new min/max
                if(currentValue < chartRenderer.getYAxisMin(0))
                    chartRenderer.setYAxisMin(currentValue, 0);
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewHO2S2B2:
                currentValue = sample.hO2S2B2;
                // expand range if new min/max
                if(currentValue < chartRenderer.getYAxisMin(0))
                    chartRenderer.setYAxisMin(currentValue, 0);
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewRpm:
                currentValue = sample.ecuRpm;
                // The cast truncates, so any ecuRpm below 1.0 counts as missing and rpm
                // is charted instead.
                if((int)currentValue <= 0)
                    currentValue = sample.rpm;
                break;
            case R.id.textViewSpeed:
                // Converted to display units before comparing, so the raise of the maximum is in
                // the same units as the axis; only the top is adjusted.
                currentValue = units.toDisplayDistanceInt(sample.vehicleSpeed);
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewConsumptionL100Km:
                currentValue = units.toDisplayConsumption(sample.consumption);
                // Raising the maximum needs imperial units and a value under 100: with a max of
                // 30, an imperial 45 raises it to 45, while 120 or any metric value leaves it
                // unchanged.
                if(units.isImperial() && currentValue > chartRenderer.getYAxisMax(0) && currentValue < 100)
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewConsumptionLH:
                currentValue = units.toDisplayVolume(sample.fuelRate);
                // The same ceiling of 100 applies here, but in either unit system; e.g. 40 raises
                // a max of 30 to 40.
                if(currentValue > chartRenderer.getYAxisMax(0) && currentValue < 100)
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewFuelLevelSePercent:
                currentValue = sample.fuelLevel;
                break;
            case R.id.textViewBatteryVoltage:
                currentValue = sample.batteryVoltage;
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewBatteryVoltageElm:
                currentValue = sample.elmVoltage;
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewGearRatio:
                currentValue = sample.gearRatio;
                break;
            case R.id.textViewEngineHorsePower:
                currentValue = sample.enginePower;
                break;
            case R.id.textViewEngineTemp:
                // Temperatures can fall below the initial minimum of -10, so both bounds are
                // widened after unit conversion.
                currentValue = units.toDisplayTemperature(sample.engineTemperature);
                if(currentValue < chartRenderer.getYAxisMin(0))
                    chartRenderer.setYAxisMin(currentValue, 0);
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewEngineTorque:
                currentValue = sample.engineTorque;
                break;
            case R.id.textViewIntakeTemp:
                currentValue = units.toDisplayTemperature(sample.intakeTemperature);
                if(currentValue < chartRenderer.getYAxisMin(0))
                    chartRenderer.setYAxisMin(currentValue, 0);
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewDeterioration:
                currentValue = sample.deterioration;
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewSlipRev:
                currentValue = sample.slipRev;
                break;
            case R.id.textViewClutchLockup:
                currentValue = sample.clutchLockupCurrent;
                break;
            case R.id.textViewVirtualGear:
                currentValue = sample.virtualGear;
                break;
            case R.id.textViewStepMotor:
                currentValue = sample.stepMotor;
                break;
            case R.id.textViewDStepMotor:
                currentValue = sample.dStepMotor;
                break;
            case R.id.textViewDGearRatio:
                currentValue = sample.dGearRatio;
                break;
            case R.id.textViewTorqueConverterRatio:
                currentValue = sample.torqueConverterRatio;
                break;
            case R.id.textViewCvtTemp:
                currentValue = units.toDisplayTemperature(sample.cvtTemperature);
                if(currentValue < chartRenderer.getYAxisMin(0))
                    chartRenderer.setYAxisMin(currentValue, 0);
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewFinalTorque:
                currentValue = sample.finalTorque;
                if(currentValue < chartRenderer.getYAxisMin(0))
                    chartRenderer.setYAxisMin(currentValue, 0);
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewGSpeed:
                currentValue = sample.gSpeed;
                if(currentValue < chartRenderer.getYAxisMin(0))
                    chartRenderer.setYAxisMin(currentValue, 0);
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            case R.id.textViewAccelerator:
                currentValue = sample.acceleratorValue;
                break;
            case R.id.textViewPriPrs:
                currentValue = sample.priPrs;
                break;
            case R.id.textViewSecPrs:
                currentValue = sample.secPrs;
                break;
            case R.id.textViewLinePrs:
                currentValue = sample.linePrs;
                break;
            case R.id.textViewSecPrsTarget:
                currentValue = sample.secPrsTarget;
                break;
            case R.id.textViewLuPrs:
                currentValue = sample.luPressure;
                break;
            case R.id.textViewAwdCurrent:
                currentValue = sample.awdCurrent;
                if(currentValue > chartRenderer.getYAxisMax(0))
                    chartRenderer.setYAxisMax(currentValue, 0);
                break;
            default:
                // Guards an id with no case here: selection is cleared and nothing is drawn or
                // formatted.
                selectedId = 0;
                return;
        }

        // The axis 1 maximum follows the raw sample.vehicleSpeed once it is above 200 and is never
        // lowered here. The speed series itself is plotted in display units.
        if(sample.vehicleSpeed > 200)
            chartRenderer.setYAxisMax(sample.vehicleSpeed, 1);
        // String.format without a locale uses the default locale, so the decimal separator can
        // differ by device; e.g. "%.1f" turns 12.345 into "12.3".
        valueView.setText(String.format(valueFormat, currentValue));

        // append to the chart
        paramSeries.add(pointIndex, currentValue);
        speedSeries.add(pointIndex, units.toDisplayDistanceInt(sample.vehicleSpeed));
        // Each series keeps at most 200 points by dropping the oldest, matching the 200-sample
        // history so a full replay fits the window.
        if(paramSeries.getItemCount() > 200)
            paramSeries.remove(0);
        if(speedSeries.getItemCount() > 200)
            speedSeries.remove(0);

        // Renderer updates for both axes use the x just added.
        chartRenderer.refreshDataPoint(pointIndex, 0);
        chartRenderer.refreshDataPoint(pointIndex, 1);
        // The offset passed is pointIndex minus the 200-point window: -200 for the first point and
        // 50 when pointIndex is 250.
        chartRenderer.setScrollOffset(pointIndex - 200, 0);
        chartRenderer.setScrollOffset(pointIndex - 200, 1);
        chartView.repaint();
        // Incremented only after a successful plot, so samples skipped because nothing is selected
        // do not leave gaps in x.
        pointIndex++;

        // Peeks return null on an empty deque; both ends must exist before the title is changed.
        Cvtz50Fragment.Sample first = (Cvtz50Fragment.Sample)sampleHistory.peekFirst();
        Cvtz50Fragment.Sample last = (Cvtz50Fragment.Sample)sampleHistory.peekLast();
        if(first != null && last != null) {
            // The chart title spans the labels of the oldest and newest stored samples; during a
            // replay the history is unchanged, so the title shows the whole span, not the point
            // just drawn.
            String times = first.label + " — " + last.label;
            chartRenderer.setTitle(times);
        }
    }

    public DataChartFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; views and the chart are
        // wired later in onViewCreated.
        return inflater.inflate(R.layout.fragment_data_chart, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast verifies the contract: a host that does not implement ChartClickListener
            // causes a ClassCastException naming the activity.
            listener = (ChartClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle state)
    {
        titleView = (TextView) view.findViewById(R.id.textViewChartTitle);
        valueView = (TextView) view.findViewById(R.id.textViewDataValue);
        // Both text views share one listener; it reads the listener field at click time, which is
        // null after onDetach.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChartClick();
            }
        };
        titleView.setOnClickListener(clickListener);
        valueView.setOnClickListener(clickListener);
        // A fresh empty history is created each time the view is created, so samples from an
        // earlier view are not replayed; 200 is only a starting capacity.
        sampleHistory = new ArrayDeque(200);

        // Get the LinearLayout and add the chart view
        dataset.addSeries(0, paramSeries);
        dataset.addSeries(1, speedSeries);
        // The chart container is looked up through the activity rather than this fragment's view,
        // so the chart id must be present in the activity's view hierarchy.
        LinearLayout layout = (LinearLayout) requireActivity().findViewById(R.id.chart);
        // The chart view is built from the static dataset and renderer that onCreate must already
        // have created.
        chartView = ChartFactory.getLineChartView(requireActivity().getBaseContext(), dataset, chartRenderer);
        chartView.refreshDrawableState();
        chartView.repaint();
        // Each call adds a new chart view to the container.
        layout.addView(chartView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are read once here; changes to the units or the font scale take effect only
        // when the fragment is created again.
        prefs = requireContext().getSharedPreferences("cvtz50settings", Activity.MODE_PRIVATE);
        units = new UnitConversions.UnitFormatter(requireContext(), prefs.getBoolean("cvtz50unitsImperial", false));

        // The scale defaults to 1 and multiplies every size below.
        float fontScale = prefs.getFloat("cvtz50fontScaleCharts", 1);
        DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
        // COMPLEX_UNIT_PT converts points to pixels as value times xdpi over 72, e.g. 5 pt at
        // scale 1 on a 288 xdpi screen gives 20 px.
        float fontSize_chartTitle = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 5 * fontScale, metrics);
        // These two values are used as the line widths of the parameter and speed series, the
        // speed line drawn at half the width.
        float fontSize_seriesTitle_value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1 * fontScale, metrics);
        float fontSize_seriesTitle_speed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 0.5f * fontScale, metrics);
        float dimension_left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 6 * fontScale, metrics);
        float dimension_top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 16 * fontScale, metrics);
        float dimension_right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 6 * fontScale, metrics);
        float dimension_bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 10 * fontScale, metrics);

        // New static objects replace any left by an earlier instance, so the series and ranges
        // start fresh.
        dataset = new SeriesDataset();
        // Created with the argument 2; the code addresses axes 0 and 1, the parameter and speed
        // axes.
        chartRenderer = new ChartRenderer(2);
        chartRenderer.setBackgroundColor(Color.parseColor("#88888888"));
        // Text sizes and margins set here are replaced further down by the font-scaled chart and
        // axis title sizes and margins; the legend size of 20 is not replaced.
        chartRenderer.setMargins(new int[] {
                20, 50, 20, 50
        });
        chartRenderer.setPanEnabled(false);
        chartRenderer.setZoomEnabled(true);
        chartRenderer.setYTitle("Parameter", 0);
        chartRenderer.setYTitle(getString(R.string.data_chart_speed) + units.getSpeedLabel(), 1);
        chartRenderer.setChartTitleTextSize(20);
        chartRenderer.setAxisTitleTextSize(20);
        chartRenderer.setLegendTextSize(20);
        chartRenderer.setShowLegend(true);
        chartRenderer.setShowGrid(false);
        chartRenderer.setXLabelsAlign(Paint.Align.RIGHT, 1);
        // The speed axis starts at 0 to 200; appendSample raises its maximum when the raw speed
        // goes above 200.
        chartRenderer.setYAxisMin(0.0, 1);
        chartRenderer.setYAxisMax(200.0, 1);
        chartRenderer.setLabelsColor(Color.parseColor("#FF666666"));
        // Parameter labels align right and speed labels align left.
        chartRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
        chartRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
        // Colors match the ones given to the series renderers: red for the parameter, blue for
        // speed.
        chartRenderer.setSeriesColor(0, Color.parseColor("#FFFF0000"));
        chartRenderer.setSeriesColor(1, Color.parseColor("#FF1997E1"));
        // An alpha of 0 makes the margin color fully transparent.
        chartRenderer.setMarginsColor(Color.argb(0, 1, 1, 1));
        chartRenderer.setClickEnabled(true, true);
        chartRenderer.setPointSize(9);

        ((ChartRenderer)chartRenderer).setChartTitleTextSize(fontSize_chartTitle);
        ((ChartRenderer)chartRenderer).setAxisTitleTextSize(fontSize_chartTitle);
        // Float pixel sizes are truncated to int, e.g. 6 pt at 288 xdpi gives 24 px.
        int[] margins = {(int)dimension_left, (int)dimension_top, (int)dimension_right, (int)dimension_bottom};
        ((ChartRenderer)chartRenderer).setMargins(margins);

        // Create and configure the value parameter series
        paramRenderer = new SeriesRenderer();
        paramRenderer.setColor(Color.parseColor("#FFFF0000"));
        // Adding order matters: this renderer becomes index 0, the same index the parameter series
        // gets in onViewCreated.
        chartRenderer.addSeriesRenderer(paramRenderer);
        paramRenderer.setFillPoints(false);
        paramRenderer.setLineWidth(fontSize_seriesTitle_value);

        // Create and configure the speed series
        speedRenderer = new SeriesRenderer();
        speedRenderer.setColor(Color.parseColor("#FF1997E1"));
        // Added second, so it pairs with the speed series at index 1.
        chartRenderer.addSeriesRenderer(speedRenderer);
        speedRenderer.setFillPoints(false);
        speedRenderer.setLineWidth(fontSize_seriesTitle_speed);

        //Initial parameter and speed series
        paramSeries = new ChartSeries("Parameter", 0);
        speedSeries = new ChartSeries("Speed", 1);
    }
}
