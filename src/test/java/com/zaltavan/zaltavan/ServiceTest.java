package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private Application app;
    private ServiceController<Cvtz50Service> controller;
    private Cvtz50Service service;
    private Messenger messenger;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void start(String action, boolean foreground) {
        Intent intent = new Intent(app, Cvtz50Service.class).setAction(action)
                .putExtra("com.zaltavan.zaltavan.cvtz50service.11ydGhO0", foreground);
        controller = Robolectric.buildService(Cvtz50Service.class, intent).create().startCommand(0, 1);
        service = controller.get();
        messenger = new Messenger(service.onBind(intent));
    }

    /** Widgets on, the overlay allowed, the service started in the foreground. */
    private void startWithWidgets() {
        app.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit().putBoolean("cvtz50EnableWidget", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        start("com.zaltavan.zaltavan.cvtz50service.9IvHeeh6", true);
    }

    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        messenger.send(msg);
        TestSupport.idle();
    }

    private void showWidgets(boolean show) throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("cvtz50widgetShow", show);
        send(3, data);
    }

    private void sample(Cvtz50Fragment.Sample sample) throws Exception {
        Bundle data = new Bundle();
        data.putSerializable("cvtz50widgetData", sample);
        send(2, data);
    }

    private List<View> widgets() {
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.textViewWidgetText)).getText().toString();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static Cvtz50Fragment.Sample reading() {
        Cvtz50Fragment.Sample s = new Cvtz50Fragment.Sample();
        s.connectionMode = 3;
        s.cvtTemperature = 71;
        s.cvtTemperatureText = "71";
        s.engineTemperature = 88;
        s.engineTemperatureText = "88";
        s.vehicleSpeed = 54;
        s.speedAbsText = "54";
        s.elmVoltage = 12.34;
        s.elmVoltageText = "12.3";
        s.fuelVolumeFactor = 1.0;
        s.tripComputer = new TripComputer(RuntimeEnvironment.getApplication());
        s.tripComputer.totalLiters = 5;
        s.tripComputer.totalDistance = 80;
        s.tripComputer.fuelPercentText = "40";
        return s;
    }

    @Test
    public void startsInTheForegroundWithItsNotification() throws Exception {
        List<String> broadcasts = new java.util.ArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("message"));
            }
        }, new android.content.IntentFilter("com.zaltavan.zaltavan.cvtz50service.9e2dDfaP"));
        start("com.zaltavan.zaltavan.cvtz50service.zJga26aG", true);
        TestSupport.idle();
        assertEquals("[Service started]", broadcasts.toString());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("zaltavan"));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("ZaltaVan", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reading the car in the background", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Bundle data = new Bundle();
        data.putString("cvtz50title", "Connected");
        data.putString("cvtz50text", "71 °C");
        send(1, data);
        send(1, new Bundle());
        assertEquals("Connected", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("71 °C", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.withIntent(new Intent("unknown")).startCommand(0, 2);
        assertEquals("ZaltaVan Service: Empty request", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationUpdatesNeedTheForeground() throws Exception {
        start("com.zaltavan.zaltavan.cvtz50service.9IvHeeh6", false);
        Bundle data = new Bundle();
        data.putString("cvtz50title", "Connected");
        send(1, data);
        assertNull(notification());
    }

    @Test
    public void widgetsShowSamplesWhenTheAppLeavesAndHideWithoutData() throws Exception {
        startWithWidgets();
        sample(reading());
        assertTrue(widgets().isEmpty());
        showWidgets(true);
        assertEquals(1, widgets().size());
        assertEquals("71", text(widgets().get(0)));
        assertEquals("CVT", ((TextView) widgets().get(0).findViewById(R.id.textViewWidgetTitle)).getText().toString());

        Cvtz50Fragment.Sample unread = reading();
        unread.cvtTemperature = 90;
        unread.cvtTemperatureText = "*";
        sample(unread);
        assertEquals("71", text(widgets().get(0)));

        // the widget's 30 s timer hands in its id
        Bundle timeout = new Bundle();
        timeout.putString("cvtz50widgetTimeoutId", "cvt_temperature");
        send(5, timeout);
        assertTrue(widgets().isEmpty());
        sample(reading());
        assertEquals(1, widgets().size());

        showWidgets(false);
        assertTrue(widgets().isEmpty());
    }

    @Test
    public void widgetsTakeTheirValuesFromTheSample() throws Exception {
        app.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit().putBoolean("cvtz50EnableWidget", true)
                .putStringSet("cvtz50WidgetsList", new HashSet<>(Arrays.asList("speed_abs", "engine_temperature",
                        "fuel_remaining", "fuel_consumed", "fuel_consumption_avg_total", "elm_voltage"))).commit();
        ShadowSettings.setCanDrawOverlays(true);
        start("com.zaltavan.zaltavan.cvtz50service.9IvHeeh6", true);
        showWidgets(true);
        Cvtz50Fragment.Sample cvtOnly = reading();
        cvtOnly.connectionMode = 1;
        sample(cvtOnly);
        assertEquals(1, widgets().size());
        assertEquals("54", text(widgets().get(0)));

        sample(reading());
        assertEquals(6, widgets().size());
        HashSet<String> texts = new HashSet<>();
        for (View w : widgets()) texts.add(text(w));
        assertEquals(new HashSet<>(Arrays.asList("54", "88", "40", "5.0", "6.3", String.format("%.1f", 12.34))), texts);
    }

    @Test
    public void notificationActionsHideAndUnhideEveryWidget() throws Exception {
        startWithWidgets();
        showWidgets(true);
        sample(reading());
        send(1, new Bundle());
        Notification.Action hide = notification().actions[0];
        assertEquals("Hide widgets", hide.title.toString());
        hide.actionIntent.send();
        TestSupport.idle();
        assertTrue(widgets().isEmpty());
        Notification.Action unhide = notification().actions[0];
        assertEquals("Show widgets", unhide.title.toString());
        sample(reading());
        assertTrue(widgets().isEmpty());

        unhide.actionIntent.send();
        TestSupport.idle();
        assertEquals(1, widgets().size());
        assertEquals("Hide widgets", notification().actions[0].title.toString());
    }

    @Test
    public void reloadTakesTheWidgetListFromTheSettings() throws Exception {
        startWithWidgets();
        app.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit()
                .putStringSet("cvtz50WidgetsList", new HashSet<>(Arrays.asList("engine_temperature", "elm_voltage"))).commit();
        send(4, new Bundle());
        showWidgets(true);
        sample(reading());
        assertEquals(2, widgets().size());
    }

    private static void touch(View view, int action, long down, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapOpensTheAppAndDragStoresThePosition() throws Exception {
        startWithWidgets();
        showWidgets(true);
        sample(reading());
        View widget = widgets().get(0);
        long down = SystemClock.uptimeMillis();
        touch(widget, MotionEvent.ACTION_DOWN, down, 10, 10);
        touch(widget, MotionEvent.ACTION_UP, down, 10, 10);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        touch(widget, MotionEvent.ACTION_DOWN, down, 10, 10);
        touch(widget, MotionEvent.ACTION_MOVE, down, 60, 90);
        touch(widget, MotionEvent.ACTION_UP, down, 60, 90);
        assertEquals(50, app.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).getInt("cvtz50WidgetPositionX_cvt_temperature", 0));
        assertEquals(80, app.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).getInt("cvtz50WidgetPositionY_cvt_temperature", 0));

        showWidgets(false);
        showWidgets(true);
        sample(reading());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widgets().get(0).getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(80, params.y);
    }
}
