/*
 * Checks what the main activity's monitor fragment shows for delivered samples, and how its
 * long-press dialogs and settings change that. The cases are indicators, DTC button colours, the
 * speed source, the deterioration method, resettable totals, the spoken voltage warning,
 * engine-mode rows, imperial units and the font autoscale layout. Tests that need a setting read
 * at start write it to cvtz50settings before calling launch. Each test launches for itself, which
 * is why tearDown checks for a null controller. sample() is one baseline reading that tests vary
 * field by field.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Null only if a test failed before launching.
        if (null != controller) controller.pause().stop().destroy();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
    }

    private void launch() {
        controller = TestSupport.launch();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        // Assumes the view's background is a ColorDrawable; 0 below means a transparent colour was
        // set.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /**
     * A connectionMode 3 baseline. The three speeds differ (88, 86 and 90), so the shown number
     * tells which source is in use; intake temperature -40 is shown as *.
     */
    static Cvtz50Fragment.Sample sample() {
        Cvtz50Fragment.Sample s = new Cvtz50Fragment.Sample();
        s.timeMillis = System.currentTimeMillis();
        s.connectionMode = 3;
        s.rpm = 2500;
        s.rpmText = "2500";
        s.vehicleSpeed = 88;
        s.vehicleSpeedAlt = 86;
        s.ecuSpeed = 90;
        s.engineTemperature = 90;
        s.engineTemperatureText = "90";
        s.intakeTemperature = -40;
        s.cvtTemperature = 115;
        s.cvtTemperatureText = "115";
        s.consumption = 6.5;
        s.fuelRate = 2.0;
        s.fuelVolumeFactor = 1.0;
        s.dtcLabelText = "DTC?";
        return s;
    }

    @Test
    public void showsASample() {
        launch();
        int[] indicators = {R.id.textViewEngineTempIndicator, R.id.textViewCvtTempIndicator, R.id.textViewClutchLockupIndicator};
        for (int id : indicators) assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        Cvtz50Fragment.Sample s = sample();
        // One CVT DTC plus clutch lockup state 1 make all three indicators visible. The CVT at 115
        // is HOTTER on red, and the DTC button reads DTC CVT on red.
        s.cvtDtcCount = 1;
        s.clutchLockupState = 1;
        TestSupport.deliver(s);
        for (int id : indicators) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals("2500", text(R.id.textViewRpm));
        assertEquals("88", text(R.id.textViewSpeed));
        assertEquals("90°C", text(R.id.textViewEngineTemp));
        assertEquals("OK", text(R.id.textViewEngineTempIndicator));
        assertEquals(Color.parseColor("#FF00AA00"), background(R.id.textViewEngineTempIndicator));
        assertEquals("115°C", text(R.id.textViewCvtTemp));
        assertEquals("HOTTER", text(R.id.textViewCvtTempIndicator));
        assertEquals(Color.parseColor("#FFFF0000"), background(R.id.textViewCvtTempIndicator));
        assertEquals("*", text(R.id.textViewIntakeTemp));
        assertEquals("6.5", text(R.id.textViewConsumptionL100Km));
        assertEquals("2.0", text(R.id.textViewConsumptionLH));
        // batteryVoltage is never set in this sample, so the row shows *.
        assertEquals("*", text(R.id.textViewBatteryVoltage));
        assertEquals("DTC CVT", text(R.id.textViewDtc));
        assertEquals(Color.RED, background(R.id.textViewDtc));

        Cvtz50Fragment.Sample next = sample();
        next.timeMillis = s.timeMillis + 1000;
        // An ECU DTC count on the next sample turns the button into DTC ECU on yellow.
        next.ecuDtcCount = 2;
        TestSupport.deliver(next);
        assertEquals("DTC ECU", text(R.id.textViewDtc));
        assertEquals(Color.YELLOW, background(R.id.textViewDtc));
        // a second at 90 and 88 km/h with 2 L/h: the trapezoid totals
        assertEquals("0.0", text(R.id.textViewConsumptionTotalLiters));
        // The expected distance is 90 / 3600 km, one second at 90 km/h, which formats as 0.0 like
        // the liters.
        assertEquals(String.format(java.util.Locale.US, "%.1f", 90 / 3600.0), text(R.id.textViewConsumptionTotalDistance));
    }

    @Test
    public void speedSourceDialogStoresTheChoice() {
        launch();
        TestSupport.deliver(sample());
        // A long press on the speed offers three sources. Picking item 1 and then pressing the
        // negative button discards the choice, so the stored source stays 0 and 88 is still shown.
        activity.findViewById(R.id.textViewSpeed).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(0, prefs().getInt("cvtz50displaySpeedSource", 0));
        TestSupport.deliver(sample());
        assertEquals("88", text(R.id.textViewSpeed));

        activity.findViewById(R.id.textViewSpeedUnits).performLongClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        // Positive stores item 1, after which vehicleSpeedAlt, 86, is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(1, prefs().getInt("cvtz50displaySpeedSource", 0));
        TestSupport.deliver(sample());
        assertEquals("86", text(R.id.textViewSpeed));

        Cvtz50Fragment.Sample engine = sample();
        // In connectionMode 2 the speed shows ecuSpeed, 90, even with source 1 stored.
        engine.connectionMode = 2;
        TestSupport.deliver(engine);
        assertEquals("90", text(R.id.textViewSpeed));
    }

    @Test
    public void deteriorationDialogStoresTheMethod() {
        launch();
        // Two methods are offered; the choice is stored under cvtz50x7tquxtR.
        activity.findViewById(R.id.textViewDeteriorationLabel).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(1, prefs().getInt("cvtz50x7tquxtR", 0));
    }

    @Test
    public void longPressesBeforeAnySampleResetTheTotalsAndClearTheVoltageWarning() {
        // Totals are stored before launch, and no sample has arrived yet. The voltage long press
        // leaves its background at 0, and the liters long press shows * for both totals and writes
        // both back as 0.
        prefs().edit().putFloat("cvtz50totaldistance", 120f).putFloat("cvtz50totalliters", 9f).commit();
        launch();
        activity.findViewById(R.id.textViewBatteryVoltageElm).performLongClick();
        assertEquals(0, background(R.id.textViewBatteryVoltageElm));
        activity.findViewById(R.id.textViewConsumptionTotalLiters).performLongClick();
        assertEquals("*", text(R.id.textViewConsumptionTotalDistance));
        assertEquals("*", text(R.id.textViewConsumptionTotalLiters));
        assertEquals(0f, prefs().getFloat("cvtz50totaldistance", -1f), 0f);
        assertEquals(0f, prefs().getFloat("cvtz50totalliters", -1f), 0f);
    }

    /**
     * An idle-rpm sample at the given time with both voltages set to volts; elmVoltageText is the
     * number as text.
     */
    private Cvtz50Fragment.Sample charging(long time, double volts) {
        Cvtz50Fragment.Sample s = sample();
        s.timeMillis = time;
        s.rpm = 800;
        s.batteryVoltage = volts;
        s.elmVoltage = volts;
        s.elmVoltageText = String.valueOf(volts);
        return s;
    }

    @Test
    public void voltageWarningIsSpokenOncePerLevelAndClearedByALongPress() {
        prefs().edit().putBoolean("cvtz50batteryVoltageNotification", true).commit();
        launch();
        long t = System.currentTimeMillis();
        // Three samples at 16 V one second apart raise the warning once: it is spoken once and the
        // background turns red. A fourth sample at the same level does not speak it again.
        for (int i = 0; i < 3; i++) TestSupport.deliver(charging(t + i * 1000, 16.0));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(1, tts.getSpokenTextList().size());
        assertEquals("Check the voltage", tts.getLastSpokenText());
        assertEquals(Color.RED, background(R.id.textViewBatteryVoltageElm));
        TestSupport.deliver(charging(t + 3000, 16.0));
        assertEquals(1, tts.getSpokenTextList().size());

        // The long press clears the warning, so two more seconds at 16 V speak it a second time.
        activity.findViewById(R.id.textViewBatteryVoltageElm).performLongClick();
        assertEquals(0, background(R.id.textViewBatteryVoltageElm));
        TestSupport.deliver(charging(t + 4000, 16.0));
        TestSupport.deliver(charging(t + 5000, 16.0));
        assertEquals(2, tts.getSpokenTextList().size());

        // back from 16 V through 14 V to 12 V: the yellow level
        TestSupport.deliver(charging(t + 6000, 14.0));
        TestSupport.deliver(charging(t + 7000, 14.0));
        TestSupport.deliver(charging(t + 8000, 14.0));
        TestSupport.deliver(charging(t + 9000, 12.0));
        TestSupport.deliver(charging(t + 10000, 12.0));
        assertEquals(Color.YELLOW, background(R.id.textViewBatteryVoltageElm));
        // The move through 14 V to 12 V ends on yellow and adds a third spoken warning.
        assertEquals(3, tts.getSpokenTextList().size());
    }

    @Test
    public void dtcButtonTurnsCyanAfterARead() throws Exception {
        launch();
        Cvtz50Fragment.Sample s = sample();
        // A sample with dtcReadTime leaves the button plain. The timer's method is invoked by
        // reflection instead of waiting 30 s, and its cyan then survives a later sample without
        // DTCs.
        s.dtcReadTime = System.currentTimeMillis();
        TestSupport.deliver(s);
        assertEquals("DTC?", text(R.id.textViewDtc));
        assertEquals(0, background(R.id.textViewDtc));
        // the 30 s timer's task
        java.lang.reflect.Method highlight = DataMonitorFragment.class.getDeclaredMethod("highlightDtcButton");
        highlight.setAccessible(true);
        highlight.invoke(activity.monitorFragment);
        TestSupport.idle();
        assertEquals(Color.CYAN, background(R.id.textViewDtc));
        TestSupport.deliver(sample());
        assertEquals(Color.CYAN, background(R.id.textViewDtc));
    }

    @Test
    public void engineModeShowsEngineRowsAndHidesPeakPressures() {
        launch();
        Cvtz50Fragment.Sample s = sample();
        // connectionMode 2 shows the AF alpha row and hides the peak pressure row. With bank 1 at
        // 100 inside 75 to 125 and bank 2 at -1000, the row is green.
        s.connectionMode = 2;
        s.afAlphaB1 = 100;
        s.afAlphaB2 = -1000;
        s.afAlphaMin = 75;
        s.afAlphaMax = 125;
        TestSupport.deliver(s);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewAfAlpha).getVisibility());
        assertEquals(Color.parseColor("#FF00AA00"), background(R.id.textViewAfAlpha));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewPriPrsMax).getVisibility());
        // The baseline's mode 3 reverses both rows.
        TestSupport.deliver(sample());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewAfAlpha).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewPriPrsMax).getVisibility());
    }

    @Test
    public void oilTemperatureTpmsAndImperialSettingsChangeTheRows() {
        // These three settings are read at launch. Oil at 100 °C shows as 212 °F on the row
        // relabelled Oil, and the AWD row shows awdCurrentText with a psi label and hides the
        // ratio. 88 km/h shows as 55 mph, 90 °C as 194 °F, and a final torque of 100 as 74 lb·ft.
        prefs().edit().putBoolean("cvtz50ReadEngineOilTemperature", true).putBoolean("cvtz50ReadMonitoringTpms", true)
                .putBoolean("cvtz50unitsImperial", true).commit();
        launch();
        assertEquals("mph", text(R.id.textViewSpeedUnits));
        assertEquals("mpg", text(R.id.textViewConsumptionL100KmLabel));
        assertEquals("gal/h", text(R.id.textViewConsumptionLHUnits));
        assertEquals("gallons ", text(R.id.textViewConsumptionTotalLitersUnits));
        assertEquals("miles ", text(R.id.textViewConsumptionTotalDistanceUnits));
        Cvtz50Fragment.Sample s = sample();
        s.engineOilTemperature = 100;
        s.injPulseB2Text = "2.5";
        s.awdCurrentText = "2.3";
        s.finalTorque = 100;
        TestSupport.deliver(s);
        assertEquals("Oil", text(R.id.textViewLuPrsLabel));
        assertEquals("212", text(R.id.textViewLuPrs));
        assertEquals("°F", text(R.id.textViewLuPrsUnits));
        assertEquals("2.3", text(R.id.textViewAwdCurrent));
        assertEquals(" psi", text(R.id.textViewAwdCurrentLabel));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewAwdRatio).getVisibility());
        assertEquals("55", text(R.id.textViewSpeed));
        assertEquals("194°F", text(R.id.textViewEngineTemp));
        assertEquals("74", text(R.id.textViewFinalTorque));
        assertEquals("lb·ft", text(R.id.textViewFinalTorqueUnits));
    }

    @Test
    public void fontAutoscaleResizesTheTextAndOffUsesThePortraitLayout() {
        // A 360 by 760 dp screen with autoscale on, where the root's first child is a ScrollView.
        RuntimeEnvironment.setQualifiers("w360dp-h760dp");
        launch();
        View root = activity.monitorFragment.getView();
        assertTrue(((ViewGroup) root).getChildAt(0) instanceof ScrollView);
        // The expected line height takes the root height, subtracts (height / 100) * 2 * 7 in
        // integer steps and 44 dp, then divides by 15. For a 1000 px root at 1 px per dp: (1000 -
        // 140 - 44) / 15 = 54, so the text size is 48.
        int lineHeight = (root.getHeight() - root.getHeight() / 100 * 2 * 7
                - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, activity.getResources().getDisplayMetrics())) / 15;
        assertTrue(lineHeight > 0);
        assertEquals((int) (lineHeight * 0.9), ((TextView) activity.findViewById(R.id.textViewRpm)).getTextSize(), 0.5f);
        controller.pause().stop().destroy();

        // With autoscale off, the portrait layout has no ScrollView first and the text stays at 20
        // sp.
        prefs().edit().putBoolean("cvtz50fontAutoscale", false).commit();
        launch();
        root = activity.monitorFragment.getView();
        assertFalse(((ViewGroup) root).getChildAt(0) instanceof ScrollView);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics()),
                ((TextView) activity.findViewById(R.id.textViewRpm)).getTextSize(), 0.5f);
    }
}
