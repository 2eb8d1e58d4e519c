/*
 * Shows live drivetrain and engine readings from Cvtz50Fragment.Sample objects in a dense grid of
 * text fields and progress bars, and forwards taps to the hosting activity. onCreate reads the
 * display preferences and builds the unit formatter, and onCreateView inflates one of two layouts.
 * onViewCreated binds every view, wires click and long-click handlers and redraws the stored
 * snapshot. When autoscaling is on, it also sizes the fonts through resizeLayout once the layout
 * has real dimensions. Each later call to updateDisplay rewrites the views from one sample and the
 * trip statistics carried with it, then keeps that sample as snapshot. The saved snapshot, the
 * last battery state and the DTC highlight flag outlive a single update, and copyStateFrom takes
 * them over from another instance.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DataMonitorFragment extends Fragment {

    /**
     * Host activity, cast in onAttach. Every forwarded click, DTC tap and voltage announcement
     * goes through it, so the handlers rely on onAttach having already run.
     */
    private DataMonitorListener listener;

    /**
     * Runs highlightDtcButton once, 30 seconds after the last start(). Calling start again pushes
     * the deadline back, because the pending timer is cancelled and replaced.
     */
    private class RefreshTimer {
        /**
         * Null whenever no highlight is pending. A java.util.Timer runs its task on its own
         * background thread, not on the UI thread.
         */
        Timer timer = null;

        public void start() {
            // Cancelling first keeps at most one pending task, so repeated starts within 30
            // seconds never stack up several highlights.
            stop();

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, which is why highlightDtcButton posts its view
                    // work through runOnUiThread.
                    highlightDtcButton();
                }
            }, 30*1000);
        }

        public void stop() {
            // cancel() discards the pending task and ends the timer's thread. A null timer means
            // nothing is scheduled, so stop can be called any number of times.
            if(null != timer) timer.cancel();
            timer = null;
        }
    }
    /**
     * One instance per fragment. updateDisplay restarts it on every update where a recent DTC read
     * reports no codes.
     */
    RefreshTimer refreshTimer = new RefreshTimer();

    /**
     * Trip statistics taken from the latest sample in updateDisplay, and null until the first
     * non-null sample arrives. The long-click handlers that reset totals or battery state act on
     * whatever object this holds at the moment of the click.
     */
    TripComputer stats;

    // UI elements
    ProgressBar rpmBar;
    ProgressBar acceleratorBar;
    ProgressBar consumptionBar;
    ProgressBar engineTempBar;
    ProgressBar cvtTempBar;
    ProgressBar clutchLockupBar;
    ProgressBar slipRevBar;
    ProgressBar awdCurrentBar;
    ProgressBar gearRatioBar;
    ProgressBar stepMotorBar;
    ProgressBar secPrsTargetBar;
    ProgressBar secPrsBar;
    ProgressBar priPrsBar;
    ProgressBar linePrsBar;
    TextView anchorColumn2Center;
    TextView anchorColumn4Center;
    TextView rpm;
    TextView leverPosition;
    /**
     * The four acceleration fields are only ever made visible, in updateDisplay, once the matching
     * time exceeds one second. Their starting visibility therefore comes from the layout.
     */
    TextView acceleration50 = null;
    TextView acceleration100 = null;
    TextView acceleration150 = null;
    TextView acceleration200 = null;
    TextView speed;
    TextView gSpeed;
    TextView accelerator;
    TextView consumptionLH;
    TextView consumptionL100Km;
    TextView fuelLevelSePercent;
    TextView fuelLevelSeUnits;
    TextView consumptionL100KmAverage;
    TextView consumptionDteLabel;
    TextView consumptionDte;
    TextView consumptionDteUnits;
    TextView consumptionTotalLiters;
    TextView consumptionTotalDistance;
    TextView consumptionTotalHours;
    TextView consumptionTotalMinutes;
    TextView engineTemp;
    TextView engineTempIndicator;
    TextView intakeTemp;
    TextView fuelTrimLongLabel;
    TextView fuelTrimLong;
    TextView ignitionTiming;
    TextView fuelTrimShort;
    TextView throttlePercentage;
    TextView throttleLabel;
    TextView throttleVoltage;
    TextView throttleVoltageUnits;
    TextView fuelTrimShortLabel;
    TextView afAlphaLabel;
    TextView afAlpha;
    TextView afAlphaUnits;
    TextView afSen1Label;
    TextView afSen1B1;
    TextView afSen1B2;
    TextView ho2s2Label;
    TextView ho2s2B1;
    TextView ho2s2B2;
    TextView baseFuelScheduleLabel;
    TextView baseFuelSchedule;
    TextView baseFuelScheduleUnits;
    TextView mafVoltageUnits;
    TextView mafVoltage;
    TextView mafVoltageLabel;
    TextView calLd;
    TextView calLdLabel;
    TextView injPulseLabel;
    TextView injPulse;
    TextView injPulseUnits;
    TextView mafLabel;
    TextView maf;
    TextView mafUnits;
    TextView intVTim;
    TextView intVTimLabel;
    TextView batteryVoltageLabel;
    TextView batteryVoltage;
    TextView batteryVoltageDelimiter;
    TextView batteryVoltageElm;
    TextView batteryVoltageUnits;
    TextView cvtTemp;
    TextView cvtTempCount;
    TextView cvtTempIndicator;
    TextView clutchLockup;
    TextView clutchLockupIndicator;
    TextView slipRev;
    TextView torqueConverterRatio;
    TextView awdCurrent;
    TextView awdCurrentLabel;
    TextView barAwdCurrentLabel;
    TextView awdRatio;
    TextView awdRatioLabelFR;
    TextView virtualGear;
    TextView dGearRatio;
    TextView gearRatioSeparator;
    TextView gearRatio;
    TextView dStepMotor;
    TextView stepMotorSeparator;
    TextView stepMotor;
    TextView finalTorque;
    TextView finalTorqueUnits;
    TextView engineTorque;
    TextView engineTorqueUnits;
    TextView engineHorsePower;
    TextView secPrsTarget;
    TextView secPrs;
    TextView secPrsMax;
    TextView secPrsMaxLabel;
    TextView priPrs;
    TextView priPrsMax;
    TextView priPrsMaxLabel;
    /**
     * Shown only after a session change while the lever code is outside the excluded list, and
     * hidden again whenever connectionMode is exactly 2.
     */
    TextView priPrsTestTitle = null;
    TextView priPrsTestResult = null;
    TextView linePrs;
    TextView luPrsLabel;
    TextView luPrs;
    TextView luPrsUnits;
    TextView dtc;
    TextView deterioration;
    /**
     * Last sample that updateDisplay rendered to the end. onViewCreated redraws it, clickListener2
     * reads its connectionMode and copyStateFrom passes it on.
     */
    public Cvtz50Fragment.Sample snapshot = null;
    RelativeLayout avgConsumptionLayout;

    /**
     * Built in onCreate from the imperial-units preference. onViewCreated writes unit labels
     * through it, so it must exist before the view is created.
     */
    private UnitConversions.UnitFormatter units;
    /**
     * fontAutoscale picks the layout in onCreateView and enables resizeLayout in onViewCreated.
     * fontScale multiplies only the medium and small text sizes.
     */
    private boolean fontAutoscale = true;
    private double fontScale = 1.0;
    /**
     * Set in onViewCreated from the display's pixel size. When true, the portrait resize runs even
     * if the root view is wider than it is tall.
     */
    private boolean wideScreen = false;
    /**
     * Preference value where -1 means no theme stored. Any other value makes onViewCreated
     * recolour the clutch lockup indicator.
     */
    private int theme = -1;
    /**
     * When true and connectionMode is not 2, the lu pressure field shows engine oil temperature
     * instead. In that case onViewCreated also leaves its tap handlers unattached.
     */
    private boolean readEngineOilTemperature = false;
    /**
     * When true, the AWD current fields are reused to show a pressure value under the pressure
     * unit label.
     */
    private boolean readMonitoringTpms = false;
    /**
     * 0 selects vehicleSpeed, 1 selects vehicleSpeedAlt and any other value selects ecuSpeed. The
     * value is persisted under cvtz50displaySpeedSource.
     */
    private int displaySpeedSource;
    /**
     * Working copies for the two choice dialogs. They change as the user picks a row and are
     * stored only when OK is pressed.
     */
    private int pendingSpeedSource;
    private int pendingDeteriorationMethod;
    /**
     * Battery state last seen. The voltage warning is spoken only when stats.batteryState is
     * positive and differs from this value, so a steady warning is spoken once.
     */
    private int lastVoltageState = 0;

    // DTC button highlight
    private int dtcHighlight = 0;
    /**
     * Called from the timer thread; posts to the UI thread and turns the DTC button cyan only if
     * its background colour reads as 0. A yellow or red code colour is therefore left alone.
     * dtcHighlight is then set to 1, so later no-code updates keep reapplying cyan. If the
     * fragment has no activity, the resulting exception is caught and nothing changes.
     */
    private void highlightDtcButton() {
        try {
            final Activity activity_ = getActivity();
            activity_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int currentColor = 0;
                    try {
                        // The cast works only for a plain colour background. Any other drawable
                        // throws, which leaves currentColor at 0 and so still leads to the cyan
                        // highlight.
                        currentColor = ((ColorDrawable) dtc.getBackground()).getColor();
                    } catch (Exception e) { }
                    if (0 == currentColor) {
                        try {
                            dtcHighlight = 1;
                            dtc.setBackgroundColor(Color.CYAN);
                        } catch (Exception e) { }
                    }
                }
            });
        } catch (Exception e) { }
    }

    /**
     * Takes over the last sample, the last announced battery state and the highlight flag from
     * another instance. This instance's next onViewCreated then redraws that sample, and an
     * unchanged voltage warning is not spoken again. A null source leaves everything unchanged.
     */
    public void copyStateFrom(DataMonitorFragment other) {
        if (null == other) return;
        try {
            snapshot = other.snapshot;
            lastVoltageState = other.lastVoltageState;
            dtcHighlight = other.dtcHighlight;
        }
        catch (Exception e) { }
    }

    /**
     * Listeners are kept as fields, but each one is attached to views only inside onViewCreated.
     */
    View.OnClickListener clickListener;
    View.OnClickListener clickListener2;
    View.OnLongClickListener longClickListener;
    View.OnLongClickListener longClickListener3;
    View.OnLongClickListener speedSourceLongClickListener;
    View.OnLongClickListener deteriorationLongClickListener;
    /**
     * Opened in onCreate. The dialogs write back through it with commit(), which saves
     * synchronously.
     */
    SharedPreferences prefs;
    /**
     * Runs after onCreateView, so units, prefs and the preference flags from onCreate are already
     * set. Binds every view to its field, wires the handlers, draws the stored snapshot, then sets
     * up the one-time font resize.
     */
    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {

        rpmBar = root.findViewById(R.id.progressBarRpm);
        acceleratorBar = root.findViewById(R.id.progressBarAccelerator);
        consumptionBar = root.findViewById(R.id.progressBarConsumptionL100Km);
        engineTempBar = root.findViewById(R.id.progressBarEngineTemp);
        cvtTempBar = root.findViewById(R.id.progressBarCvtTemp);
        clutchLockupBar = root.findViewById(R.id.progressBarClutchLockup);
        slipRevBar = root.findViewById(R.id.progressBarSlipRev);
        awdCurrentBar = root.findViewById(R.id.progressBarAwdCurrent);
        gearRatioBar = root.findViewById(R.id.progressBarGearRatio);
        stepMotorBar = root.findViewById(R.id.progressBarStepMotor);
        secPrsTargetBar = root.findViewById(R.id.progressBarSecPrsTarget);
        secPrsBar = root.findViewById(R.id.progressBarSecPrs);
        priPrsBar = root.findViewById(R.id.progressBarPriPrs);
        linePrsBar = root.findViewById(R.id.progressBarLinePrs);
        anchorColumn2Center = root.findViewById(R.id.textViewAnchorColumn2Center);
        anchorColumn4Center = root.findViewById(R.id.textViewAnchorColumn4Center);
        rpm = root.findViewById(R.id.textViewRpm);
        leverPosition = root.findViewById(R.id.textViewLeverPosition);
        acceleration50 = root.findViewById(R.id.textViewAcceleration50);
        acceleration100 = root.findViewById(R.id.textViewAcceleration100);
        acceleration150 = root.findViewById(R.id.textViewAcceleration150);
        acceleration200 = root.findViewById(R.id.textViewAcceleration200);
        speed = root.findViewById(R.id.textViewSpeed);
        gSpeed = root.findViewById(R.id.textViewGSpeed);
        accelerator = root.findViewById(R.id.textViewAccelerator);
        consumptionLH = root.findViewById(R.id.textViewConsumptionLH);
        consumptionL100Km = root.findViewById(R.id.textViewConsumptionL100Km);
        fuelLevelSePercent = root.findViewById(R.id.textViewFuelLevelSePercent);
        fuelLevelSeUnits = root.findViewById(R.id.textViewFuelLevelSeUnits);
        consumptionL100KmAverage = root.findViewById(R.id.textViewConsumptionL100KmAverage);
        consumptionDteLabel = root.findViewById(R.id.textViewConsumptionDteLabel);
        consumptionDte = root.findViewById(R.id.textViewConsumptionDte);
        // units must already be assigned here; onCreate sets it. The same applies to the other unit
        // labels set below.
        consumptionDteUnits = root.findViewById(R.id.textViewConsumptionDteUnits);consumptionDteUnits.setText(units.getDistanceLabel());
        consumptionTotalLiters = root.findViewById(R.id.textViewConsumptionTotalLiters);
        consumptionTotalDistance = root.findViewById(R.id.textViewConsumptionTotalDistance);
        consumptionTotalHours = root.findViewById(R.id.textViewConsumptionTotalHours);
        consumptionTotalMinutes = root.findViewById(R.id.textViewConsumptionTotalMinutes);
        engineTemp = root .findViewById(R.id.textViewEngineTemp);
        engineTempIndicator = root.findViewById(R.id.textViewEngineTempIndicator);
        intakeTemp = root .findViewById(R.id.textViewIntakeTemp);
        fuelTrimLongLabel = root.findViewById(R.id.textViewFuelTrimLongLabel);
        fuelTrimLong = root.findViewById(R.id.textViewFuelTrimLong);
        ignitionTiming = root .findViewById(R.id.textViewIgnitionTiming);
        fuelTrimShort = root.findViewById(R.id.textViewFuelTrimShort);
        throttlePercentage = root.findViewById(R.id.textViewThrottlePercentage);
        throttleLabel = root.findViewById(R.id.textViewThrottleLabel);
        throttleVoltage = root.findViewById(R.id.textViewThrottleVoltage);
        throttleVoltageUnits = root.findViewById(R.id.textViewThrottleVoltageUnits);
        fuelTrimShortLabel = root.findViewById(R.id.textViewFuelTrimShortLabel);
        afAlphaLabel = root.findViewById(R.id.textViewAfAlphaLabel);
        afAlpha = root.findViewById(R.id.textViewAfAlpha);
        afAlphaUnits = root.findViewById(R.id.textViewAfAlphaUnits);
        afSen1Label = root.findViewById(R.id.textViewAfSen1Label);
        afSen1B1 = root.findViewById(R.id.textViewAfSen1B1);
        afSen1B2 = root.findViewById(R.id.textViewAfSen1B2);
        ho2s2Label = root.findViewById(R.id.textViewHO2S2Label);
        ho2s2B1 = root.findViewById(R.id.textViewHO2S2B1);
        ho2s2B2 = root.findViewById(R.id.textViewHO2S2B2);
        baseFuelScheduleLabel = root.findViewById(R.id.textViewBaseFuelScheduleLabel);
        baseFuelSchedule = root.findViewById(R.id.textViewBaseFuelSchedule);
        baseFuelScheduleUnits = root.findViewById(R.id.textViewBaseFuelScheduleUnits);
        mafVoltageUnits = root.findViewById(R.id.textViewMafVoltageUnits);
        mafVoltage = root.findViewById(R.id.textViewMafVoltage);
        mafVoltageLabel = root.findViewById(R.id.textViewMafVoltageLabel);
        calLd = root.findViewById(R.id.textViewCalLd);
        calLdLabel = root.findViewById(R.id.textViewCalLdLabel);
        injPulseLabel = root.findViewById(R.id.textViewInjPulseLabel);
        injPulse = root.findViewById(R.id.textViewInjPulse);
        injPulseUnits = root.findViewById(R.id.textViewInjPulseUnits);
        mafLabel = root.findViewById(R.id.textViewMafLabel);
        maf = root.findViewById(R.id.textViewMaf);
        mafUnits = root.findViewById(R.id.textViewMafUnits);
        intVTim = root.findViewById(R.id.textViewIntVTim);
        intVTimLabel = root.findViewById(R.id.textViewIntVTimLabel);
        batteryVoltageLabel = root.findViewById(R.id.textViewBatteryVoltageLabel);
        batteryVoltage = root.findViewById(R.id.textViewBatteryVoltage);
        batteryVoltageDelimiter = root.findViewById(R.id.textViewBatteryVoltageDelimiter);
        batteryVoltageElm = root.findViewById(R.id.textViewBatteryVoltageElm);
        batteryVoltageUnits = root.findViewById(R.id.textViewBatteryVoltageUnits);
        cvtTemp = root.findViewById(R.id.textViewCvtTemp);
        cvtTempCount = root.findViewById(R.id.textViewCvtTempCount);
        cvtTempIndicator = root.findViewById(R.id.textViewCvtTempIndicator);
        clutchLockup = root.findViewById(R.id.textViewClutchLockup);
        clutchLockupIndicator = root.findViewById(R.id.textViewClutchLockupIndicator);
        slipRev = root.findViewById(R.id.textViewSlipRev);
        torqueConverterRatio = root.findViewById(R.id.textViewTorqueConverterRatio);
        awdCurrent = root.findViewById(R.id.textViewAwdCurrent);
        awdCurrentLabel = root.findViewById(R.id.textViewAwdCurrentLabel);
        barAwdCurrentLabel = root.findViewById(R.id.textViewBarAwdCurrentLabel);
        awdRatio = root.findViewById(R.id.textViewAwdRatio);
        awdRatioLabelFR = root.findViewById(R.id.textViewAwdRatioLabelFR);
        virtualGear = root.findViewById(R.id.textViewVirtualGear);
        dGearRatio = root.findViewById(R.id.textViewDGearRatio);
        gearRatioSeparator = root.findViewById(R.id.textViewGearRatioSeparator);
        gearRatio = root.findViewById(R.id.textViewGearRatio);
        dStepMotor = root.findViewById(R.id.textViewDStepMotor);
        stepMotorSeparator = root.findViewById(R.id.textViewStepMotorSeparator);
        stepMotor = root.findViewById(R.id.textViewStepMotor);
        finalTorque = root.findViewById(R.id.textViewFinalTorque);
        finalTorqueUnits = root.findViewById(R.id.textViewFinalTorqueUnits);
        engineTorque = root.findViewById(R.id.textViewEngineTorque);
        engineTorqueUnits = root.findViewById(R.id.textViewEngineTorqueUnits);
        engineHorsePower = root.findViewById(R.id.textViewEngineHorsePower);
        secPrsTarget = root.findViewById(R.id.textViewSecPrsTarget);
        secPrs = root.findViewById(R.id.textViewSecPrs);
        secPrsMax = root.findViewById(R.id.textViewSecPrsMax);
        secPrsMaxLabel = root.findViewById(R.id.textViewSecPrsMaxLabel);
        priPrs = root.findViewById(R.id.textViewPriPrs);
        priPrsMax = root.findViewById(R.id.textViewPriPrsMax);
        priPrsMaxLabel = root.findViewById(R.id.textViewPriPrsMaxLabel);
        priPrsTestTitle = root.findViewById(R.id.textViewPriPrsTestTitle);
        priPrsTestResult = root.findViewById(R.id.textViewPriPrsTestResult);
        linePrs = root.findViewById(R.id.textViewLinePrs);
        luPrsLabel = root.findViewById(R.id.textViewLuPrsLabel);
        luPrs = root.findViewById(R.id.textViewLuPrs);
        luPrsUnits = root.findViewById(R.id.textViewLuPrsUnits);
        dtc = root.findViewById(R.id.textViewDtc);
        // Any tap on the DTC field reaches the host, whatever its current colour.
        dtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDtcClicked();
            }
        });
        deterioration = root.findViewById(R.id.textViewDeterioration);

        avgConsumptionLayout = root.findViewById(R.id.relativeLayoutAvgConsumption);

        // Forwards the id of whichever view was tapped. For one reading, the host may therefore
        // receive either the value's id or its label's id and must handle both.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClicked(view.getId());
            }
        };
        rpm.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewRpmLabel).setOnClickListener(clickListener);
        speed.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewSpeedUnits).setOnClickListener(clickListener);
        ((TextView)root.findViewById(R.id.textViewSpeedUnits)).setText(units.getSpeedLabel());
        gSpeed.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewGSpeedLabel).setOnClickListener(clickListener);
        accelerator.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewAcceleratorLabel).setOnClickListener(clickListener);
        consumptionLH.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewConsumptionLHUnits).setOnClickListener(clickListener);
        ((TextView)root.findViewById(R.id.textViewConsumptionLHUnits)).setText(units.getConsumptionRateLabel());
        consumptionL100Km.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewConsumptionL100KmLabel).setOnClickListener(clickListener);
        ((TextView)root.findViewById(R.id.textViewConsumptionL100KmLabel)).setText(units.getConsumptionLabel());
        fuelLevelSePercent.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewFuelLevelSeUnits).setOnClickListener(clickListener);
        engineTemp.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewEngineTempLabel).setOnClickListener(clickListener);
        intakeTemp.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewIntakeTempLabel).setOnClickListener(clickListener);
        cvtTemp.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewCvtTempLabel).setOnClickListener(clickListener);
        cvtTempCount.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewCvtTempSeparator).setOnClickListener(clickListener);
        clutchLockup.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewClutchLockupLabel).setOnClickListener(clickListener);
        slipRev.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewSlipRevUnits).setOnClickListener(clickListener);
        root.findViewById(R.id.textViewSlipRevLabel).setOnClickListener(clickListener);
        torqueConverterRatio.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewTorqueConverterRatioLabel).setOnClickListener(clickListener);
        awdCurrent.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewAwdCurrentLabel).setOnClickListener(clickListener);
        virtualGear.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewVirtualGearLabel).setOnClickListener(clickListener);
        dGearRatio.setOnClickListener(clickListener);
        gearRatio.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewGearRatioLabel).setOnClickListener(clickListener);
        dStepMotor.setOnClickListener(clickListener);
        stepMotor.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewStepMotorLabel).setOnClickListener(clickListener);
        finalTorque.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewFinalTorqueLabel).setOnClickListener(clickListener);
        root.findViewById(R.id.textViewFinalTorqueUnits).setOnClickListener(clickListener);
        engineTorque.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewEngineTorqueUnits).setOnClickListener(clickListener);
        engineHorsePower.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewEngineHorsePowerLabel).setOnClickListener(clickListener);
        secPrsTarget.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewSecPrsTargetLabel).setOnClickListener(clickListener);
        secPrs.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewSecPrsLabel).setOnClickListener(clickListener);
        priPrs.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewPriPrsLabel).setOnClickListener(clickListener);
        linePrs.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewLinePrsLabel).setOnClickListener(clickListener);
        // While oil temperature takes over this field, taps on it are not forwarded at all.
        if(!readEngineOilTemperature) {
            luPrs.setOnClickListener(clickListener);
            root.findViewById(R.id.textViewLuPrsLabel).setOnClickListener(clickListener);
            root.findViewById(R.id.textViewLuPrsUnits).setOnClickListener(clickListener);
        }
        deterioration.setOnClickListener(clickListener);
        root.findViewById(R.id.textViewDeteriorationLabel).setOnClickListener(clickListener);

        batteryVoltageLabel.setOnClickListener(clickListener);
        batteryVoltage.setOnClickListener(clickListener);
        batteryVoltageElm.setOnClickListener(clickListener);
        // Long-pressing the adapter voltage clears the warning state in both the statistics and
        // lastVoltageState and removes the colour. The next positive battery state is then
        // announced again.
        longClickListener3 = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                stats.batteryState = 0;
                lastVoltageState = 0;
                batteryVoltageElm.setBackgroundColor(0);
                return true;
            }
        };
        batteryVoltageElm.setOnLongClickListener(longClickListener3);
        batteryVoltageUnits.setOnClickListener(clickListener);

        // Forwards taps only when the last sample's connectionMode is exactly 2, the same case in
        // which updateDisplay shows these sensor fields.
        clickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null!=snapshot && 2==snapshot.connectionMode)
                    listener.onItemClicked(view.getId());
            }
        };
        afSen1B1.setOnClickListener(clickListener2);
        afSen1B2.setOnClickListener(clickListener2);
        ho2s2B1.setOnClickListener(clickListener2);
        ho2s2B2.setOnClickListener(clickListener2);

        // A long press on any total resets them in the trip statistics. The fields show '*' until
        // the next updateDisplay fills them in again; hours and minutes are not blanked here.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                stats.resetTotals();
                consumptionTotalLiters.setText("*");
                consumptionTotalDistance.setText("*");
                consumptionL100KmAverage.setText("*");
                return true;
            }
        };
        consumptionL100KmAverage.setOnLongClickListener(longClickListener);
        // The label text comes from the unit formatter, lowercased and followed by a space.
        // Locale.US keeps the formatting independent of the device locale.
        root.findViewById(R.id.textViewConsumptionL100KmAverageUnits).setOnLongClickListener(longClickListener);
        ((TextView)root.findViewById(R.id.textViewConsumptionL100KmAverageUnits)).setText(
                String.format(Locale.US, "%s ", units.getConsumptionLabel().toLowerCase()));

        consumptionTotalLiters.setOnLongClickListener(longClickListener);
        root.findViewById(R.id.textViewConsumptionTotalLitersUnits).setOnLongClickListener(longClickListener);
        ((TextView)root.findViewById(R.id.textViewConsumptionTotalLitersUnits)).setText(
                String.format(Locale.US, "%s ", units.getVolumeLabel().toLowerCase()));

        consumptionTotalDistance.setOnLongClickListener(longClickListener);
        root.findViewById(R.id.textViewConsumptionTotalDistanceUnits).setOnLongClickListener(longClickListener);
        ((TextView)root.findViewById(R.id.textViewConsumptionTotalDistanceUnits)).setText(
                String.format(Locale.US, "%s ", units.getDistanceLabel().toLowerCase()));

        consumptionTotalHours.setOnLongClickListener(longClickListener);
        root.findViewById(R.id.textViewConsumptionTotalHoursUnits).setOnLongClickListener(longClickListener);
        consumptionTotalMinutes.setOnLongClickListener(longClickListener);
        root.findViewById(R.id.textViewConsumptionTotalMinutesUnits).setOnLongClickListener(longClickListener);

        // Opens a single-choice dialog for the speed source. The current choice is copied into
        // pendingSpeedSource and row taps change only that copy. Only OK writes it to
        // displaySpeedSource and to preferences; Cancel or back leaves both untouched.
        speedSourceLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                pendingSpeedSource = displaySpeedSource;
                // The array order must match the codes used in updateDisplay: row 0, row 1, and
                // any later row for the ECU speed.
                String[] displaySpeedSourceNames = getResources().getStringArray(R.array.display_speed_source);

                // requireView throws if the fragment has no view, but a long click can only come
                // from a view that exists.
                AlertDialog.Builder builder = new AlertDialog.Builder(requireView().getContext());
                builder.setTitle(getString(R.string.select_display_speed_source));
                final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both buttons share this listener, and only the positive button saves.
                        if(DialogInterface.BUTTON_POSITIVE==i) {
                            // update setting
                            displaySpeedSource = pendingSpeedSource;
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("cvtz50displaySpeedSource", displaySpeedSource);
                            // The new source takes effect on the next updateDisplay call; the
                            // value already on screen is not redrawn.
                            editor.commit();
                        }
                        dialogInterface.dismiss();
                    }
                };
                // The preselected row is the saved source, so reopening the dialog shows the
                // stored choice.
                builder.setSingleChoiceItems(displaySpeedSourceNames, displaySpeedSource, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingSpeedSource = which;
                    }
                });
                builder.setPositiveButton(getString(R.string.button_ok), buttonListener);
                builder.setNegativeButton(getString(R.string.button_cancel), buttonListener);
                builder.show();

                return true; // consume long click
            }
        };
        speed.setOnLongClickListener(speedSourceLongClickListener);
        root.findViewById(R.id.textViewSpeedUnits).setOnLongClickListener(speedSourceLongClickListener);

        // Same dialog pattern for the deterioration method, except that the choice lives only in
        // preferences under its key. The dialog starts from the stored value, or 0 if none, and OK
        // writes it back. This fragment keeps no field for it.
        deteriorationLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                pendingDeteriorationMethod = prefs.getInt("cvtz50x7tquxtR", 0);
                String[] names = getResources().getStringArray(R.array.display_cvt7_deterioration_method);

                AlertDialog.Builder builder = new AlertDialog.Builder(requireView().getContext());
                builder.setTitle(getString(R.string.select_display_cvt7_deterioration_method));
                final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(DialogInterface.BUTTON_POSITIVE==i) {
                            // update setting
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("cvtz50x7tquxtR", pendingDeteriorationMethod);
                            editor.commit();
                        }
                        dialogInterface.dismiss();
                    }
                };
                // Preselects the stored method, or row 0 when none is stored.
                builder.setSingleChoiceItems(names, pendingDeteriorationMethod, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingDeteriorationMethod = which;
                    }
                });
                builder.setPositiveButton(getString(R.string.button_ok), buttonListener);
                builder.setNegativeButton(getString(R.string.button_cancel), buttonListener);
                builder.show();

                return true; // consume long click
            }
        };
        deterioration.setOnLongClickListener(deteriorationLongClickListener);
        root.findViewById(R.id.textViewDeteriorationLabel).setOnLongClickListener(deteriorationLongClickListener);

        // Redraws the sample kept in snapshot, which copyStateFrom or an earlier update may have
        // set. With none, updateDisplay returns at once.
        updateDisplay(snapshot);

        // Autoscaling needs real view sizes, so it waits for a layout pass instead of sizing here.
        if(fontAutoscale) {
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int h = displayMetrics.heightPixels;
                int w = displayMetrics.widthPixels;
                // Compares the display's pixel height and width; a square screen or the listed
                // resolution counts as wide.
                wideScreen = h == w ||
                        (1308 == h && 1440 == w);
            } catch (Exception e) { }

            // The listener runs on every layout pass until a resize of layout2 succeeds, then
            // removes itself. In portrait the consumption block must resize first, and the
            // short-circuit skips layout2 if that fails. In landscape only layout2 is resized. If
            // the orientation and the root's shape disagree, the pass is skipped and the next
            // layout retries.
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // portrait needs the consumption block resized first, then both orientations resize the main layout
                        if ((Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation
                                && (root.getWidth() <= root.getHeight() || wideScreen)
                                && resizeLayout(root, avgConsumptionLayout))
                                || (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation
                                && root.getWidth() >= root.getHeight())) {
                            if (resizeLayout(root, (RelativeLayout) root.findViewById(R.id.layout2))) {
                                // API levels below 16 only have the older
                                // removeGlobalOnLayoutListener name.
                                if (Build.VERSION.SDK_INT < 16) {
                                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        }
                    } catch (Exception e) { }
                }
            });
        }

        // Any stored theme switches the clutch indicator to a grey background with darker grey
        // text.
        if (-1 != theme) {
            if (null != clutchLockupIndicator) {
                clutchLockupIndicator.setBackgroundColor(Color.parseColor("#FFAAAAAA"));
                clutchLockupIndicator.setTextColor(Color.parseColor("#FF555555"));
            }
        }
    }

    /**
     * Rewrites every view from one sample. Each bar first copies its current progress into
     * secondary progress, so the previous frame's value stays visible behind the new one. All the
     * work runs inside one catch-all: if a step throws, the remaining views keep their old content
     * and snapshot is not updated.
     */
    public void updateDisplay(Cvtz50Fragment.Sample sample) {
        // A null sample changes nothing, snapshot included.
        if(null==sample) return;
        try {
            // The statistics come with each sample, so totals, fuel level, shift test and battery
            // state always match the sample being shown.
            stats = sample.getTripComputer();

            // Uses the ECU reading whenever it is positive, otherwise falls back to rpmText.
            if (sample.ecuRpm > 0)
                rpm.setText(sample.ecuRpmText);
            else
                rpm.setText( sample.rpmText );
            rpmBar.setSecondaryProgress(rpmBar.getProgress());
            // Full scale is 7000: 3500 rpm gives 3500*100/7000 = 50.
            rpmBar.setProgress(sample.rpm * 100 / 7000);

            leverPosition.setText(sample.leverPositionText);
            // An estimated lever position is wrapped in parentheses.
            if (sample.leverPositionEstimated) leverPosition.setText( "(" + leverPosition.getText() + ")" );
            // Picks the speed by displaySpeedSource: 0 gives vehicleSpeed, 1 gives vehicleSpeedAlt
            // and anything else gives ecuSpeed.
            speed.setText(units.formatDistanceInt( (0==displaySpeedSource)
                    ? sample.vehicleSpeed
                    : ((1==displaySpeedSource)
                        ? sample.vehicleSpeedAlt
                        : sample.ecuSpeed)));
            // With connectionMode exactly 2, the ECU speed overrides the chosen source.
            if (2==sample.connectionMode) speed.setText( units.formatDistanceInt(sample.ecuSpeed) );

            gSpeed.setText( sample.gSpeedText );

            acceleratorBar.setSecondaryProgress(acceleratorBar.getProgress());
            // Full scale is 8: an acceleratorValue of 4 gives 4*100/8 = 50.
            acceleratorBar.setProgress((int)(sample.acceleratorValue * 100. / 8.));
            accelerator.setText( sample.acceleratorText );

            // The threshold tests the value after unit conversion, while formatVolume receives the
            // raw fuel rate. At or below 0.1 the field shows '*'.
            consumptionLH.setText(
                    (units.toDisplayConsumption(sample.fuelRate) > 0.1)
                            ? units.formatVolume(sample.fuelRate)
                            : "*");

            consumptionBar.setSecondaryProgress(consumptionBar.getProgress());
            // Full scale is 30: a consumption of 15 gives 50. The text shows '*' at or below 0.1.
            consumptionBar.setProgress((int)(sample.consumption * 100. / 30.));
            consumptionL100Km.setText(
                    (sample.consumption > 0.1)
                            ? units.formatConsumption(sample.consumption)
                            : "*");

            // Fuel percentage from the statistics; zero or below shows '*'.
            int fuelLevelSe = stats.fuelPercent;
            if (fuelLevelSe > 0)
                fuelLevelSePercent.setText( String.format("%d", fuelLevelSe) );
            else
                fuelLevelSePercent.setText( "*" );

            // The average needs bit 2 of connectionMode and more than 0.1 of distance, which also
            // keeps the divisor non-zero. Example: 6 liters over 100 distance units with a volume
            // factor of 1 gives 6*100/100 = 6.
            if (stats.totalDistance > 0.1 && 0 != (sample.connectionMode & 2))
                consumptionL100KmAverage.setText(
                        units.formatConsumption(stats.totalLiters * sample.fuelVolumeFactor * 100. / stats.totalDistance) );
            else
                consumptionL100KmAverage.setText( "*" );

            // Range is shown only when some distance is covered, the ECU reports speed, and
            // fuelLevelSamples is between 1 and 1499. That count itself is what gets formatted as
            // the distance.
            if (stats.totalDistance > 0.1 && (sample.ecuSpeed > 0 || sample.ecuSpeedExact > 0.001) && stats.fuelLevelSamples > 0 && stats.fuelLevelSamples < 1500)
                consumptionDte.setText( units.formatDistanceInt(stats.fuelLevelSamples) );
            else
                consumptionDte.setText( "*" );

            // Total statistics
            if (0 != (sample.connectionMode & 2))
                consumptionTotalLiters.setText(units.formatVolume(stats.totalLiters * sample.fuelVolumeFactor));
            else
                consumptionTotalLiters.setText("*");
            // Distance and time are shown when either low bit of connectionMode is set, and they
            // include the CVT-only portions. Liters need bit 2.
            if(0 != (sample.connectionMode & 2) || 0 != (sample.connectionMode & 1)) {
                consumptionTotalDistance.setText( units.formatDistance(stats.totalDistance + stats.totalDistanceCvtOnly) );
                // Hours and minutes split one total: 2.75 hours gives floor 2 for hours and
                // floor(0.75*60) = 45 for minutes.
                consumptionTotalHours.setText( String.format("%.0f", Math.floor(stats.totalHours + stats.totalHoursCvtOnly)) );
                consumptionTotalMinutes.setText( String.format("%02.0f",
                        Math.floor((stats.totalHours + stats.totalHoursCvtOnly - Math.floor(stats.totalHours + stats.totalHoursCvtOnly))*60)) );
            }
            else {
                consumptionTotalDistance.setText( "*" );
                consumptionTotalHours.setText( "*" );
                consumptionTotalMinutes.setText( "*" );
            }

            // Both -50 and -40 count as no reading: the text becomes '*' and the indicator is
            // hidden.
            if (-50 != sample.engineTemperature && -40 != sample.engineTemperature) {
                engineTemp.setText(units.formatTemperatureWithUnit(sample.engineTemperature));
                String engineTempIndicatorText;
                String engineTempIndicatorColor;
                // Engine bands: below 20 cold, below 80 warm, below 100 ok, below 120 hot,
                // otherwise hotter. For example, 95 lands on ok with green.
                if (sample.engineTemperature < 20) {
                    engineTempIndicatorText = getString(R.string.data_monitor_temperature_indicator_cold);
                    engineTempIndicatorColor = "#FF20A0E0";
                } else if ( sample.engineTemperature < 80) {
                    engineTempIndicatorText = getString(R.string.data_monitor_temperature_indicator_warm);
                    engineTempIndicatorColor = "#FF00C0C0";
                } else if (sample.engineTemperature < 100) {
                    engineTempIndicatorText = getString(R.string.data_monitor_temperature_indicator_ok);
                    engineTempIndicatorColor = "#FF00AA00";
                } else if (sample.engineTemperature < 120) {
                    engineTempIndicatorText = getString(R.string.data_monitor_temperature_indicator_hot);
                    engineTempIndicatorColor = "#FFFF8000";
                } else {
                    engineTempIndicatorText = getString(R.string.data_monitor_temperature_indicator_hotter);
                    engineTempIndicatorColor = "#FFFF0000";
                }
                engineTempIndicator.setText(engineTempIndicatorText);
                engineTempIndicator.setBackgroundColor(Color.parseColor(engineTempIndicatorColor));
                engineTempIndicator.setVisibility(View.VISIBLE);
            }
            else {
                engineTemp.setText("*");
                engineTempIndicator.setVisibility(View.INVISIBLE);
            }
            // Uses the same two no-reading values as engine temperature.
            if (-50 != sample.intakeTemperature && -40 != sample.intakeTemperature)
                intakeTemp.setText(units.formatTemperatureWithUnit(sample.intakeTemperature));
            else
                intakeTemp.setText("*");

            // A raw fuel trim of -100 marks the trims as unavailable; otherwise both banks are
            // shown as percentages.
            if(-100!=sample.fuelTrimRaw) {
                fuelTrimLong.setText( sample.fuelTrimLongB1 + "% " + sample.fuelTrimLongB2 + "%" );
                fuelTrimShort.setText( sample.fuelTrimShortB1 + "% " + sample.fuelTrimShortB2 + "%" );
            }
            else {
                fuelTrimLong.setText("*");
                fuelTrimShort.setText("*");
            }

            // A raw value of 110 marks the timing as unavailable; the degree sign is added here.
            if(110!=sample.ignitionTimingRaw)
                ignitionTiming.setText( " " + sample.ignitionTimingText + "\u00B0 " );
            else
                ignitionTiming.setText(" * ");

            engineTempBar.setSecondaryProgress(engineTempBar.getProgress());
            // The bar spans -20 to 120: 90 degrees gives (90+20)*100/140 = 78 by integer division.
            // It is updated even for the no-reading values.
            engineTempBar.setProgress((sample.engineTemperature + 20) * 100 / 140);

            cvtTempBar.setSecondaryProgress(cvtTempBar.getProgress());
            // Uses the same -20 to 120 scale as the engine bar and is updated before the
            // no-reading check.
            cvtTempBar.setProgress((sample.cvtTemperature + 20) * 100 / 140);
            // Only -50 means no CVT reading here; -40 is displayed.
            if (-50 != sample.cvtTemperature) {
                cvtTemp.setText(units.formatTemperatureWithUnit(sample.cvtTemperature));
                cvtTempIndicator.setVisibility(View.VISIBLE);
            }
            else {
                cvtTemp.setText("*");
                cvtTempIndicator.setVisibility(View.INVISIBLE);
            }

            cvtTempCount.setText( sample.cvtTempCountText );
            String cvtTempIndicatorText;
            String cvtTempIndicatorColor;
            // CVT bands sit lower than the engine's: below 20 cold, below 50 warm, below 90 ok,
            // below 110 hot, otherwise hotter. Text and colour are set even when the indicator was
            // hidden above.
            if(sample.cvtTemperature < 20) {
                cvtTempIndicatorText = getString(R.string.data_monitor_temperature_indicator_cold);
                cvtTempIndicatorColor = "#FF20A0E0";
            }
            else if ( sample.cvtTemperature <  50) {
                cvtTempIndicatorText = getString(R.string.data_monitor_temperature_indicator_warm);
                cvtTempIndicatorColor = "#FF00C0C0";
            }
            else if (sample.cvtTemperature <  90) {
                cvtTempIndicatorText = getString(R.string.data_monitor_temperature_indicator_ok);
                cvtTempIndicatorColor = "#FF00AA00";
            }
            else if (sample.cvtTemperature < 110) {
                cvtTempIndicatorText = getString(R.string.data_monitor_temperature_indicator_hot);
                cvtTempIndicatorColor = "#FFFF8000";
            }
            else {
                cvtTempIndicatorText = getString(R.string.data_monitor_temperature_indicator_hotter);
                cvtTempIndicatorColor = "#FFFF0000";
            }
            cvtTempIndicator.setText(cvtTempIndicatorText);
            cvtTempIndicator.setBackgroundColor(Color.parseColor(cvtTempIndicatorColor));

            clutchLockup.setText( sample.clutchLockupCurrentText+"A" );
            // The indicator shows only for state 1; any other state hides it.
            if (1==sample.clutchLockupState)
                clutchLockupIndicator.setVisibility(View.VISIBLE);
            else
                clutchLockupIndicator.setVisibility(View.INVISIBLE);
            clutchLockupBar.setSecondaryProgress(clutchLockupBar.getProgress());
            // Full scale is 0.7 A: 0.35 gives 50.
            clutchLockupBar.setProgress((int)(sample.clutchLockupCurrent * 100. / 0.7));

            slipRevBar.setSecondaryProgress(slipRevBar.getProgress());
            // The bar uses only the magnitude and is full at 127: -64 gives 6400/127 = 50.
            slipRevBar.setProgress(Math.abs(sample.slipRev) * 100 / 127);
            // At ±127, the bar's full scale, a '+' is appended to the text.
            slipRev.setText(
                    sample.slipRevText + ((127==sample.slipRev || -127==sample.slipRev) ? "+" : "") );

            torqueConverterRatio.setText( sample.torqueConverterRatioText );

            throttlePercentage.setText( sample.throttlePercentText + "%" );
            throttleVoltage.setText( sample.throttleVoltageText );

            awdCurrentBar.setSecondaryProgress(awdCurrentBar.getProgress());
            // Full scale is 1.8 A: 0.9 gives 50. When AWD is unsupported, both this bar and its
            // label are repurposed further down.
            awdCurrentBar.setProgress((int)(sample.awdCurrent * 100. / 1.8));
            awdCurrent.setText( sample.awdCurrentText + "A" );
            awdRatio.setText( sample.awdRatioText );

            virtualGear.setText( sample.virtualGearText );

            dGearRatio.setText( sample.dGearRatioText );
            // A '*' ratio hides the field and its separator with GONE, so the gear ratio moves
            // into the freed space.
            if (sample.dGearRatioText.equals("*")){
                dGearRatio.setVisibility(View.GONE);
                gearRatioSeparator.setVisibility(View.GONE);
            }
            else{
                dGearRatio.setVisibility(View.VISIBLE);
                gearRatioSeparator.setVisibility(View.VISIBLE);
            }
            gearRatio.setText( sample.gearRatioText );
            gearRatioBar.setSecondaryProgress(gearRatioBar.getProgress());
            // The bar is inverted over ratios 0.43 to 2.37. A ratio of 0.43 fills it to 100, 2.37
            // empties it, and a ratio near 1.4 lands near 50.
            gearRatioBar.setProgress(100-(int)((sample.gearRatio - 0.43) * 100. / 1.9400000000000002));

            stepMotorBar.setSecondaryProgress(stepMotorBar.getProgress());
            // The bar spans -20 to 190: a step of 85 gives (85+20)*100/210 = 50.
            stepMotorBar.setProgress((sample.stepMotor + 20) * 100 / 210);
            dStepMotor.setText( sample.dStepMotorText );
            stepMotor.setText( sample.stepMotorText );

            // Metric keeps the sample's preformatted text and the layout's unit labels. Imperial
            // replaces both values and both unit labels through the formatter.
            finalTorque.setText( sample.finalTorqueText );
            engineTorque.setText( sample.engineTorqueText );
            if(true==units.isImperial()) {
                finalTorque.setText(units.formatTorqueInt(sample.finalTorque));
                engineTorque.setText(units.formatTorque(sample.engineTorque));
                finalTorqueUnits.setText(units.getTorqueLabel());
                engineTorqueUnits.setText(units.getTorqueLabel());
            }
            engineHorsePower.setText( sample.engineHorsePowerText );

            secPrsTarget.setText( sample.secPrsTargetText );
            secPrsTargetBar.setSecondaryProgress(secPrsTargetBar.getProgress());
            // All four pressure bars share a full scale of 6.375: 3.1875 gives 50.
            secPrsTargetBar.setProgress((int)(sample.secPrsTarget * 100. / 6.375));
            secPrsBar.setSecondaryProgress(secPrsBar.getProgress());
            secPrsBar.setProgress((int)(sample.secPrs * 100. / 6.375));
            secPrs.setText( sample.secPrsText );
            // Maximum pressures come from the statistics with two decimals, using the default
            // locale's decimal separator.
            secPrsMax.setText(String.format("%.2f", stats.secPrsMax));

            priPrs.setText( sample.priPrsText );
            priPrsMax.setText(String.format("%.2f", stats.priPrsMax));
            priPrsBar.setSecondaryProgress(priPrsBar.getProgress());
            priPrsBar.setProgress((int)(sample.priPrs * 100. / 6.375));

            linePrsBar.setSecondaryProgress(linePrsBar.getProgress());
            linePrsBar.setProgress((int)(sample.linePrs * 100. / 6.375));
            linePrs.setText( sample.linePrsText );

            luPrs.setText( sample.luPrsText );
            // With oil temperature enabled and connectionMode not 2, this overwrites the lu
            // pressure text just set. The value is '*' whenever injPulseB2Text is '*'. Otherwise
            // it is the oil temperature truncated to int and formatted in display units.
            if (2 != sample.connectionMode && readEngineOilTemperature) {
                luPrsLabel.setText(getString(R.string.monitoring_read_engine_oil_temp_label));
                luPrs.setText( (sample.injPulseB2Text.equals("*") ? "*" : units.formatTemperature((int) sample.engineOilTemperature) ));
                luPrsUnits.setText(units.getTemperatureLabel());
            }

            // Voltages of 0.01 or less show '*'.
            batteryVoltage.setText((sample.batteryVoltage > 0.01) ? sample.batteryVoltageText : "*");
            batteryVoltageElm.setText((sample.elmVoltage > 0.01) ? sample.elmVoltageText : "*");
            // Colours and speech apply only when notification is enabled in the statistics.
            // Otherwise the background and lastVoltageState are left as they are.
            if (stats.batteryVoltageNotification) {
                // Speaks on a change into any positive state, such as 0 to 1 or 1 to 2, but not
                // when the state stays at 1 across samples.
                if(stats.batteryState>0 && stats.batteryState!=lastVoltageState) listener.speak(getString(R.string.tts_check_voltage));
                // State 1 colours the field yellow, state 2 red, and any other value clears the
                // colour.
                if(1==stats.batteryState) batteryVoltageElm.setBackgroundColor(Color.YELLOW);
                else if(2==stats.batteryState) batteryVoltageElm.setBackgroundColor(Color.RED);
                else batteryVoltageElm.setBackgroundColor(Color.TRANSPARENT);
                lastVoltageState = stats.batteryState;
            }

            // Shows the value with its increment, so text A with increment B reads 'A (+B)'. It is
            // replaced by '*' unless both bits 1 and 2 of connectionMode are set.
            deterioration.setText( sample.deteriorationText + " (+" + sample.deteriorationIncrementText + ")" );
            if(0==((sample.connectionMode&2)) || 0==((sample.connectionMode&1))) deterioration.setText("*");

            String dtcButtonText;
            // With stored codes, the label lists their sources. When both ECU and CVT have codes,
            // red is set last and wins over yellow.
            if (0 != sample.cvtDtcCount || 0 != sample.ecuDtcCount) {
                dtcButtonText = getString(R.string.data_monitor_dtc);
                if (0 != sample.ecuDtcCount) {
                    dtcButtonText += getString(R.string.data_monitor_dtc_ecu);
                    dtc.setBackgroundColor(Color.YELLOW);
                }
                if (0 != sample.cvtDtcCount) {
                    dtcButtonText += getString(R.string.data_monitor_dtc_cvt);
                    dtc.setBackgroundColor(Color.RED);
                }
            }
            else {
                // With no codes: the plain label and no background, then the highlight rule below.
                dtcButtonText = sample.dtcLabelText;
                dtc.setBackgroundColor(0);

                // while the last DTC read is less than 30 seconds old, clear the highlight and re-arm the timer
                if (System.currentTimeMillis() - sample.dtcReadTime < (30 * 1000)) {
                    // Each update within 30 seconds of the read restarts the timer. The cyan
                    // highlight therefore appears 30 seconds after the last update in which the
                    // read was under 30 seconds old; with steady updates that is about a minute
                    // after the read.
                    dtcHighlight = 0;
                    refreshTimer.start();
                }

                // Once the timer has set dtcHighlight, every later no-code update reapplies cyan,
                // because the background was cleared just above.
                if (0 != dtcHighlight) {
                    dtc.setBackgroundColor(Color.CYAN);
                }
            }
            dtc.setText(dtcButtonText);

            // The pressure test result is refreshed only when the statistics flag a session change
            // and the lever code is outside the listed values. Otherwise the previous result
            // stays.
            if (stats.sessionChanged) {
                if (!(40 == sample.leverPositionCode || 30 == sample.leverPositionCode
                        || 90 == sample.leverPositionCode || 11 == sample.leverPositionCode
                        || 50 == sample.leverPositionCode
                        || 60 == sample.leverPositionCode
                        || 70 == sample.leverPositionCode
                )) {
                    priPrsTestTitle.setVisibility(View.VISIBLE);
                    priPrsTestResult.setVisibility(View.VISIBLE);
                    priPrsTestResult.setText(
                            String.format("%s/%s",
                                    (0 == stats.shiftCount ? "*" : String.format("%d%%", stats.gearShiftCount * 100 / stats.shiftCount)),
                                    ((stats.minA < 0.01 && stats.meanA < 0.01) ? "*/*"
                                            : String.format("%.2f/%.2f", stats.minA, stats.meanA)))
                    );
                    // Red below a 0.3 minimum and orange below 0.5, each only when the mean
                    // exceeds 0.01. A minimum of 0.42 with mean 0.80 is orange.
                    if (stats.minA < 0.3 && stats.meanA > 0.01) {
                        priPrsTestTitle.setBackgroundColor(Color.parseColor("#FFFF0000"));
                    } else if (stats.minA < 0.5 && stats.meanA > 0.01) {
                        priPrsTestTitle.setBackgroundColor(Color.parseColor("#FFFF8000"));
                    } else {
                        priPrsTestTitle.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }

            // The three step motor views share one yellow flag from the statistics.
            if (stats.shiftFlag) {
                dStepMotor.setBackgroundColor(Color.YELLOW);
                stepMotorSeparator.setBackgroundColor(Color.YELLOW);
                stepMotor.setBackgroundColor(Color.YELLOW);
            } else {
                dStepMotor.setBackgroundColor(Color.TRANSPARENT);
                stepMotorSeparator.setBackgroundColor(Color.TRANSPARENT);
                stepMotor.setBackgroundColor(Color.TRANSPARENT);
            }

            // Times are shown only above one second and are never hidden again here, so an earlier
            // value stays until it is replaced.
            if (stats.shiftTime50 > 1.) {
                acceleration50.setVisibility(View.VISIBLE);
                acceleration50.setText(String.format("50:%.1f%s", stats.shiftTime50, getString(R.string.seconds_short)));
            }
            if (stats.shiftTime100 > 1.) {
                acceleration100.setVisibility(View.VISIBLE);
                acceleration100.setText(String.format("100:%.1f%s", stats.shiftTime100, getString(R.string.seconds_short)));
            }
            if (stats.shiftTime150 > 1.) {
                acceleration150.setVisibility(View.VISIBLE);
                acceleration150.setText(String.format("150:%.1f%s", stats.shiftTime150, getString(R.string.seconds_short)));
            }
            if (stats.shiftTime200 > 1.) {
                acceleration200.setVisibility(View.VISIBLE);
                acceleration200.setText(String.format("200:%.1f%s", stats.shiftTime200, getString(R.string.seconds_short)));
            }

            // engine elements
            if(2 == sample.connectionMode) {
                // connectionMode exactly 2 shows the engine sensor group and hides the max
                // pressures and the pressure test. Every other mode does the reverse, except that
                // the pressure test's visibility is then left to the session check above.
                fuelTrimLongLabel.setVisibility(View.VISIBLE);
                fuelTrimLong.setVisibility(View.VISIBLE);
                ignitionTiming.setVisibility(View.VISIBLE);
                fuelTrimShort.setVisibility(View.VISIBLE);
                throttlePercentage.setVisibility(View.VISIBLE);
                throttleLabel.setVisibility(View.VISIBLE);
                throttleVoltage.setVisibility(View.VISIBLE);
                throttleVoltageUnits.setVisibility(View.VISIBLE);
                fuelTrimShortLabel.setVisibility(View.VISIBLE);
                afAlphaLabel.setVisibility(View.VISIBLE);
                afAlpha.setVisibility(View.VISIBLE);
                afAlphaUnits.setVisibility(View.VISIBLE);
                afSen1Label.setVisibility(View.VISIBLE);
                afSen1B1.setVisibility(View.VISIBLE);
                afSen1B2.setVisibility(View.VISIBLE);
                ho2s2Label.setVisibility(View.VISIBLE);
                ho2s2B1.setVisibility(View.VISIBLE);
                ho2s2B2.setVisibility(View.VISIBLE);
                baseFuelScheduleLabel.setVisibility(View.VISIBLE);
                baseFuelSchedule.setVisibility(View.VISIBLE);
                baseFuelScheduleUnits.setVisibility(View.VISIBLE);
                mafVoltageUnits.setVisibility(View.VISIBLE);
                mafVoltage.setVisibility(View.VISIBLE);
                mafVoltageLabel.setVisibility(View.VISIBLE);
                calLd.setVisibility(View.VISIBLE);
                calLdLabel.setVisibility(View.VISIBLE);
                injPulseLabel.setVisibility(View.VISIBLE);
                injPulse.setVisibility(View.VISIBLE);
                injPulseUnits.setVisibility(View.VISIBLE);
                mafLabel.setVisibility(View.VISIBLE);
                maf.setVisibility(View.VISIBLE);
                mafUnits.setVisibility(View.VISIBLE);
                intVTim.setVisibility(View.VISIBLE);
                intVTimLabel.setVisibility(View.VISIBLE);

                // This runs after the session check, so in mode 2 the pressure test stays hidden
                // even if it was just shown.
                priPrsTestTitle.setVisibility(View.INVISIBLE);
                priPrsTestResult.setVisibility(View.INVISIBLE);
                secPrsMax.setVisibility(View.INVISIBLE);
                secPrsMaxLabel.setVisibility(View.INVISIBLE);
                priPrsMax.setVisibility(View.INVISIBLE);
                priPrsMaxLabel.setVisibility(View.INVISIBLE);

                // Range fields read min ≤ bank1/bank2 ≤ max.
                afAlpha.setText( sample.afAlphaMinText + " \u2264 " + sample.afAlphaB1Text + "/" + sample.afAlphaB2Text + " \u2264 " + sample.afAlphaMaxText );
                // Green only when both limits are non-zero and bank 1 lies within them. Bank 2
                // must also lie within them unless it equals -1000. The fallback colour has alpha
                // 00, so the background is transparent.
                if (0 != sample.afAlphaMin && 0 != sample.afAlphaMax
                        && sample.afAlphaB1 >= sample.afAlphaMin && sample.afAlphaB1 <= sample.afAlphaMax
                        && (-1000 == sample.afAlphaB2 || (sample.afAlphaB2 >= sample.afAlphaMin && sample.afAlphaB2 <= sample.afAlphaMax)))
                    afAlpha.setBackgroundColor(Color.parseColor("#FF00AA00"));
                else
                    afAlpha.setBackgroundColor(Color.parseColor("#00FF8000"));

                // The slash is appended to the bank 1 view, so the two views read as 'B1/B2' side
                // by side.
                afSen1B1.setText( sample.afSen1B1Text + "/" );
                afSen1B2.setText( sample.afSen1B2Text );
                ho2s2B1.setText( sample.ho2s2B1Text + "/" );
                ho2s2B2.setText( sample.ho2s2B2Text );
                baseFuelSchedule.setText( sample.baseFuelScheduleMinText + " \u2264 " + sample.baseFuelScheduleText + " \u2264 " + sample.baseFuelScheduleMaxText );
                // Same green rule as the alpha range: non-zero limits and the value inside them,
                // bounds included.
                if(0!=sample.baseFuelScheduleMin && 0!=sample.baseFuelScheduleMax && sample.baseFuelSchedule >= sample.baseFuelScheduleMin && sample.baseFuelSchedule <= sample.baseFuelScheduleMax)
                    baseFuelSchedule.setBackgroundColor(Color.parseColor("#FF00AA00"));
                else
                    baseFuelSchedule.setBackgroundColor(Color.parseColor("#00FF8000"));

                mafVoltage.setText( sample.mafVoltageMinText + " \u2264 " + sample.mafVoltageText + " \u2264 " + sample.mafVoltageMaxText );
                if(0!=sample.mafVoltageMin && 0!=sample.mafVoltageMax && sample.mafVoltage >= sample.mafVoltageMin && sample.mafVoltage <= sample.mafVoltageMax)
                    mafVoltage.setBackgroundColor(Color.parseColor("#FF00AA00"));
                else
                    mafVoltage.setBackgroundColor(Color.parseColor("#00FF8000"));

                calLd.setText( sample.calLdText + "%" );
                injPulse.setText( sample.injPulseB1Text + "/" + sample.injPulseB2Text );
                maf.setText( sample.mafText );
                intVTim.setText( sample.intVTimB1Text + "/" + sample.intVTimB2Text );
            }
            else {
                // Other modes hide the engine group. The pressure test title and result keep
                // whatever visibility the session check gave them.
                fuelTrimLongLabel.setVisibility(View.INVISIBLE);
                fuelTrimLong.setVisibility(View.INVISIBLE);
                ignitionTiming.setVisibility(View.INVISIBLE);
                fuelTrimShort.setVisibility(View.INVISIBLE);
                throttlePercentage.setVisibility(View.INVISIBLE);
                throttleLabel.setVisibility(View.INVISIBLE);
                throttleVoltage.setVisibility(View.INVISIBLE);
                throttleVoltageUnits.setVisibility(View.INVISIBLE);
                fuelTrimShortLabel.setVisibility(View.INVISIBLE);
                afAlphaLabel.setVisibility(View.INVISIBLE);
                afAlpha.setVisibility(View.INVISIBLE);
                afAlphaUnits.setVisibility(View.INVISIBLE);
                afSen1Label.setVisibility(View.INVISIBLE);
                afSen1B1.setVisibility(View.INVISIBLE);
                afSen1B2.setVisibility(View.INVISIBLE);
                ho2s2Label.setVisibility(View.INVISIBLE);
                ho2s2B1.setVisibility(View.INVISIBLE);
                ho2s2B2.setVisibility(View.INVISIBLE);
                baseFuelScheduleLabel.setVisibility(View.INVISIBLE);
                baseFuelSchedule.setVisibility(View.INVISIBLE);
                baseFuelScheduleUnits.setVisibility(View.INVISIBLE);
                mafVoltageUnits.setVisibility(View.INVISIBLE);
                mafVoltage.setVisibility(View.INVISIBLE);
                mafVoltageLabel.setVisibility(View.INVISIBLE);
                calLd.setVisibility(View.INVISIBLE);
                calLdLabel.setVisibility(View.INVISIBLE);
                injPulseLabel.setVisibility(View.INVISIBLE);
                injPulse.setVisibility(View.INVISIBLE);
                injPulseUnits.setVisibility(View.INVISIBLE);
                mafLabel.setVisibility(View.INVISIBLE);
                maf.setVisibility(View.INVISIBLE);
                mafUnits.setVisibility(View.INVISIBLE);
                intVTim.setVisibility(View.INVISIBLE);
                intVTimLabel.setVisibility(View.INVISIBLE);

                secPrsMax.setVisibility(View.VISIBLE);
                secPrsMaxLabel.setVisibility(View.VISIBLE);
                priPrsMax.setVisibility(View.VISIBLE);
                priPrsMaxLabel.setVisibility(View.VISIBLE);
            }

            // fuel level elements
            if(sample.fuelLevelSupported) {
                // Fuel level and range appear only when the sample reports fuel level support.
                // Their values were already set above in either case.
                fuelLevelSePercent.setVisibility(View.VISIBLE);
                fuelLevelSeUnits.setVisibility(View.VISIBLE);
                consumptionDteLabel.setVisibility(View.VISIBLE);
                consumptionDte.setVisibility(View.VISIBLE);
                consumptionDteUnits.setVisibility(View.VISIBLE);
            }
            else {
                fuelLevelSePercent.setVisibility(View.INVISIBLE);
                fuelLevelSeUnits.setVisibility(View.INVISIBLE);
                consumptionDteLabel.setVisibility(View.INVISIBLE);
                consumptionDte.setVisibility(View.INVISIBLE);
                consumptionDteUnits.setVisibility(View.INVISIBLE);
            }

            // Both the visibility and the placement of the average consumption block depend on AWD
            // support, and fresh layout params are built on every update.
            if(sample.awdSupported) {
                awdCurrent.setVisibility(View.VISIBLE);
                awdCurrentLabel.setVisibility(View.VISIBLE);
                awdRatio.setVisibility(View.VISIBLE);
                awdRatioLabelFR.setVisibility(View.VISIBLE);
                if(null!=avgConsumptionLayout) {
                    RelativeLayout.LayoutParams avgConsumptionLayoutParams =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // -1 is the RelativeLayout value for a true verb rule. The block is centred
                    // and spans from the consumption row to the engine temperature row.
                    avgConsumptionLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    avgConsumptionLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.textViewConsumptionL100Km);
                    avgConsumptionLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.textViewEngineTemp);
                    avgConsumptionLayout.setLayoutParams(avgConsumptionLayoutParams);
                    barAwdCurrentLabel.setText( getString(R.string.data_monitor_progressbar_awd_current) );
                }
            }
            else {
                awdCurrent.setVisibility(View.INVISIBLE);
                awdCurrentLabel.setVisibility(View.INVISIBLE);
                awdRatio.setVisibility(View.INVISIBLE);
                awdRatioLabelFR.setVisibility(View.INVISIBLE);
                if(null!=avgConsumptionLayout) {
                    RelativeLayout.LayoutParams avgConsumptionLayoutParams =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Without AWD, the block moves to the left edge, bottom-aligned with the
                    // g-speed field.
                    avgConsumptionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                    avgConsumptionLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.textViewGSpeed);
                    avgConsumptionLayout.setLayoutParams(avgConsumptionLayoutParams);
                    // The AWD bar is reused for average consumption on a full scale of 30: 6
                    // liters per 100 distance units gives 6*100/30 = 20. With zero distance the
                    // double quotient is not finite; Java's int cast turns infinity into
                    // Integer.MAX_VALUE and NaN into 0.
                    awdCurrentBar.setProgress((int) (stats.totalLiters
                            * sample.fuelVolumeFactor * 100. / stats.totalDistance
                            * 100. / 30.));
                    barAwdCurrentLabel.setText( getString(R.string.data_monitor_progressbar_consumption) );
                }
            }

            // Runs after the AWD block and overrides it. The current field shows the raw text
            // without 'A', the label becomes the pressure unit, and the ratio views are hidden
            // even when AWD is supported.
            if(readMonitoringTpms) {
                awdCurrent.setText(sample.awdCurrentText);
                awdRatio.setVisibility(View.INVISIBLE);
                awdCurrentLabel.setText(" " + units.getPressureLabel());
                awdRatioLabelFR.setVisibility(View.INVISIBLE);
            }

            // Stored last, so snapshot only ever holds a sample whose whole update finished
            // without an exception.
            snapshot = sample;
        } catch (Exception e) { }
    }
    /**
     * Sizes the text and bars of one layout's direct children from the root's current size.
     * Returns false, which leaves the layout listener active for a retry, when root or layout is
     * null or the line height is not positive; otherwise applies the sizes and returns true.
     * Anchor widths and indicator minimum widths are set before the line height check.
     */
    public boolean resizeLayout(View root, RelativeLayout layout) {
        if(null==root || null==layout) return false;
        // The screen is treated as five columns, and progress bars get one hundredth of the
        // height.
        int columnWidth = root.getWidth() / 5;
        int charHeight = root.getHeight() / 100;
        // Widths of 1.5 and 3.5 columns reach the centres of the second and fourth columns; a 1000
        // px wide root gives 300 and 700.
        if (null != anchorColumn2Center) anchorColumn2Center.setWidth((int) (columnWidth * 1.5));
        if (null != anchorColumn4Center) anchorColumn4Center.setWidth((int) (columnWidth * 3.5));

        int indicatorWidth = columnWidth;
        int lineCount = 15;
        int marginCount = 7;
        // Any orientation other than portrait fits 9 lines and 4 margins instead of 15 and 7, with
        // indicators half a column wide.
        if (Configuration.ORIENTATION_PORTRAIT != getResources().getConfiguration().orientation) {
            lineCount = 9;
            marginCount = 4;
            indicatorWidth = (int) (columnWidth * 0.5);
        }
        if (null != engineTempIndicator) engineTempIndicator.setMinWidth(indicatorWidth);
        if (null != cvtTempIndicator) cvtTempIndicator.setMinWidth(indicatorWidth);
        if (null != clutchLockupIndicator) clutchLockupIndicator.setMinWidth(indicatorWidth);
        // Margin in dp: 2 + 6*7 = 44 in portrait, 2 + 6*4 = 26 otherwise.
        float verticalMargin = 2 + 6 * marginCount;
        // Height, minus two percent per margin, minus the dp margin, split over the lines.
        // Portrait example, 2000 px high at density 2: 2000/100*2*7 = 280, 44 dp = 88 px, and
        // (2000-280-88)/15 = 108.
        int lineHeight = (root.getHeight() - (int) root.getHeight()/100 * 2 * marginCount - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalMargin, getResources().getDisplayMetrics())) / lineCount;

        // A line height of zero or less, as before the first real layout when the height is 0,
        // makes the caller retry later.
        if (lineHeight <= 0) return false;
        // Lines of 108 px give text of (int)(108*0.9) = 97 px.
        int textSizeLarge = (int) (lineHeight * 0.9);

        // Only direct children are sized; nested views are not visited.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) layout.getChildAt(i);
                String tag = (String)textView.getTag();
                // Children are matched by a string tag against the tag resources; untagged
                // children are skipped.
                if (null == tag) continue;
                if (tag.equals(getString(R.string.layout_tag_text_large))) {
                    textView.setIncludeFontPadding(false);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                    textView.setHeight(lineHeight);
                }
                else if (tag.equals(getString(R.string.layout_tag_text_indicator))) {
                    // From 97 px large text: indicator 77.6, medium 67.9 and small 53.35 at
                    // fontScale 1, progress bar label 29.1. Only medium and small follow
                    // fontScale.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge * 0.8f);
                }
                else if (tag.equals(getString(R.string.layout_tag_text_medium))) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge * 0.7f * (float) fontScale);
                    textView.setAlpha(0.85f);
                }
                else if (tag.equals(getString(R.string.layout_tag_text_small))) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge * 0.55f * (float) fontScale);
                    textView.setAlpha(0.85f);
                }
                else if (tag.equals(getString(R.string.layout_tag_text_progressbar_label))) {
                    textView.setIncludeFontPadding(false);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge * 0.3f);
                    textView.setAlpha(0.5f);
                }
            }
            // Every ProgressBar child, tagged or not, gets a height of one hundredth of the root
            // height, such as 20 px for 2000.
            if(layout.getChildAt(i) instanceof ProgressBar) {
                ProgressBar pb = (ProgressBar) layout.getChildAt(i);
                ViewGroup.LayoutParams layoutParams = pb.getLayoutParams();
                layoutParams.height = charHeight;
                pb.setLayoutParams(layoutParams);
            }
        }
        return true;
    }

    /**
     * Uses the Activity form of onAttach. A host that does not implement DataMonitorListener fails
     * here with a ClassCastException whose message includes the activity's string form.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (DataMonitorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate. The fields set here stay fixed for this
        // instance, except displaySpeedSource, which the speed dialog can change.
        prefs = this.requireContext().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        fontAutoscale = prefs.getBoolean("cvtz50fontAutoscale", true);
        fontScale = prefs.getFloat("cvtz50fontScale", 1.0f);
        displaySpeedSource = prefs.getInt("cvtz50displaySpeedSource", 0);
        readEngineOilTemperature = prefs.getBoolean("cvtz50ReadEngineOilTemperature", false);
        readMonitoringTpms = prefs.getBoolean("cvtz50ReadMonitoringTpms", false);
        theme = prefs.getInt("cvtz50theme", -1);

        // The unit formatter must be ready before onViewCreated, which writes unit labels through
        // it.
        boolean units_imperial = prefs.getBoolean("cvtz50unitsImperial", false);
        units = new UnitConversions.UnitFormatter(requireContext(), units_imperial);

        super.onCreate(savedInstanceState);
    }

    /**
     * The chosen layout goes into a new FrameLayout that becomes the fragment's root. The
     * autoscale setting picks between the scalable layout and the portrait layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(requireActivity());
        if(fontAutoscale) {
            inflater.inflate(R.layout.fragment_data_monitor, frameLayout, true);
        }
        else {
            inflater.inflate(R.layout.fragment_data_monitor_portrait, frameLayout, true);
        }
        return frameLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Callbacks the host activity must implement.
     */
    public interface DataMonitorListener {
        /**
         * Receives the id of the tapped value or label view.
         */
        void onItemClicked(int resourceId);
        /**
         * Called for any tap on the DTC field.
         */
        void onDtcClicked();
        /**
         * Receives the localised voltage warning when notifications are enabled and the battery
         * state changes to a positive value.
         */
        void speak(String message);
    }
}
