/*
 * Drives the background service through a launched MainActivity under Robolectric and checks its
 * foreground notification, its local broadcast and the floating overlay widgets it shows while the
 * activity is off screen. Samples reach the service through TestSupport.deliver, while messages
 * the app never sends itself go straight to the service's Messenger. After each step
 * TestSupport.idle runs the queued work before anything is asserted. Widgets are found among the
 * window manager's views and the notification by id 1. Settings live in the cvtz50settings
 * preferences, which setUp seeds before every launch.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The background service, its notification and widgets, as the app drives them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private Application app;
    /**
     * Set by launch in each test and walked down in tearDown, so every test must call launch first
     * or tearDown fails on null.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants the Bluetooth and notification permissions before any launch, so each test starts
        // with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS);
        // commit rather than apply, so the flag is stored before the launch reads it.
        prefs().edit().putBoolean("cvtz50EnableWidget", true).commit();
        // Allows drawing over other apps, which the floating widgets need because they are added
        // as separate windows.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Every test ends with the activity resumed, either by calling comeBack or by never
        // leaving, so the lifecycle can be walked down from there.
        controller.pause().stop().destroy();
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
    }

    private void launch() {
        controller = TestSupport.launch();
    }

    /** The user leaves the app for the home screen. */
    private void leave() {
        // Pausing and stopping without destroying is the app going to the background; idle lets
        // the service add its widgets.
        controller.pause().stop();
        TestSupport.idle();
    }

    private void comeBack() {
        // restart then resume brings the stopped activity back to the front, after which the tests
        // expect the widgets to be gone.
        controller.restart().resume();
        TestSupport.idle();
    }

    /** A message the app itself does not send: the widget's 30 s timer, or a settings reload. */
    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        // Wraps the binder the service returns from onBind, so the message reaches the service's
        // handler as an outside client's would.
        new Messenger(TestSupport.service.get().onBind(new Intent())).send(msg);
        TestSupport.idle();
    }

    private void noDataFor30Seconds(String widgetId) throws Exception {
        Bundle timeout = new Bundle();
        timeout.putString("cvtz50widgetTimeoutId", widgetId);
        // A what of 5 carries, under this key, the id of the widget whose timer has run out.
        send(5, timeout);
    }

    /** The floating widgets on the screen (the window manager also holds the app's own window). */
    private List<View> widgets() {
        List<View> widgets = new java.util.ArrayList<>();
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (null != view.findViewById(R.id.textViewWidgetText)) widgets.add(view);
        }
        return widgets;
    }

    private static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.textViewWidgetText)).getText().toString();
    }

    private Notification notification() {
        // The service posts its foreground notification under id 1, and the shadow returns the
        // latest one posted for that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Cvtz50Fragment.Sample reading() {
        Cvtz50Fragment.Sample s = new Cvtz50Fragment.Sample();
        s.timeMillis = System.currentTimeMillis();
        // Tests change single fields from this base; in the trip-computer test, mode 3 shows all
        // six listed widgets and mode 1 shows only the speed widget.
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
        s.fuelLevel = 40;
        s.trendText = "ok";
        return s;
    }

    @Test
    public void startsInTheForegroundAndItsNotificationFollowsTheConnection() throws Exception {
        List<String> broadcasts = new java.util.ArrayList<>();
        // Registered before launch so that the broadcast sent when the service starts is caught;
        // each receipt appends its message extra in order.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("message"));
            }
        }, new android.content.IntentFilter("com.zaltavan.zaltavan.cvtz50service.9e2dDfaP"));
        launch();
        // Exactly one broadcast so far: the start message and nothing else.
        assertEquals("[Service started]", broadcasts.toString());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("zaltavan"));
        assertEquals("ZaltaVan", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Not connected", notificationText());
        // An action the service does not handle is answered with an error toast instead of being
        // acted on.
        TestSupport.service.withIntent(new Intent("unknown")).startCommand(0, 2);
        assertEquals("ZaltaVan Service: Empty request", ShadowToast.getTextOfLatestToast());

        // Port 0 lets the OS pick a free port, and a backlog of 1 covers the single connection the
        // app makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Connection type 2 with host:port points the connect button at this server, and the
            // notification then names it as WiFi.
            prefs().edit().putInt("cvtz50ConnectionType", 2).putString("cvtz50ConnectionAddress", "127.0.0.1:" + server.getLocalPort()).commit();
            controller.get().findViewById(R.id.buttonConnect).performClick();
            // Blocks until the app opens its socket, so the notification check cannot run before
            // the connection exists.
            java.net.Socket peer = server.accept();
            // waitFor retries until the text matches, because the update follows the connection
            // and not the click.
            assertTrue(TestSupport.waitFor(() -> notificationText().equals("Connected: WiFi")));
            assertEquals("ZaltaVan", notification().extras.getString(Notification.EXTRA_TITLE));
            // A second click disconnects before the try block closes the server socket.
            controller.get().findViewById(R.id.buttonConnect).performClick();
            peer.close();
        }

    }

    @Test
    public void widgetsShowSamplesWhenTheAppLeavesAndHideWithoutData() throws Exception {
        launch();
        // The sample arrives while the activity is in front, so no widget shows yet.
        TestSupport.deliver(reading());
        assertTrue(widgets().isEmpty());
        leave();
        // With no widget list stored, one widget shows: the CVT temperature with its text and
        // title.
        assertEquals(1, widgets().size());
        assertEquals("71", text(widgets().get(0)));
        assertEquals("CVT", ((TextView) widgets().get(0).findViewById(R.id.textViewWidgetTitle)).getText().toString());

        Cvtz50Fragment.Sample unread = reading();
        unread.cvtTemperature = 90;
        // A text of * with a changed number must leave the widget at its last shown value, 71.
        unread.cvtTemperatureText = "*";
        TestSupport.deliver(unread);
        assertEquals("71", text(widgets().get(0)));

        // After the timeout for this id the widget is removed, and the next sample brings it back
        // without any user action.
        noDataFor30Seconds("cvt_temperature");
        assertTrue(widgets().isEmpty());
        TestSupport.deliver(reading());
        assertEquals(1, widgets().size());

        comeBack();
        assertTrue(widgets().isEmpty());
    }

    @Test
    public void widgetsTakeTheirValuesFromTheSampleAndTheTripComputer() {
        prefs().edit().putFloat("cvtz50totalliters", 5f).putFloat("cvtz50totaldistance", 80f)
                .putStringSet("cvtz50WidgetsList", new HashSet<>(Arrays.asList("speed_abs", "engine_temperature",
                        "fuel_remaining", "fuel_consumed", "fuel_consumption_avg_total", "elm_voltage"))).commit();
        launch();
        // The stored list replaces the CVT temperature widget with these six.
        leave();
        Cvtz50Fragment.Sample cvtOnly = reading();
        // In connection mode 1 only the speed widget among the six shows, with the sample's speed
        // text 54.
        cvtOnly.connectionMode = 1;
        TestSupport.deliver(cvtOnly);
        assertEquals(1, widgets().size());
        assertEquals("54", text(widgets().get(0)));

        TestSupport.deliver(reading());
        assertEquals(6, widgets().size());
        HashSet<String> texts = new HashSet<>();
        for (View w : widgets()) texts.add(text(w));
        // Fuel consumed is the stored 5 litres, and the average is 5 litres over 80 km, or 6.25
        // per 100 km, shown as 6.3. The voltage goes through String.format so the expected text
        // uses the default locale's decimal sign.
        assertEquals(new HashSet<>(Arrays.asList("54", "88", "40", "5.0", "6.3", String.format("%.1f", 12.34))), texts);
        comeBack();
    }

    @Test
    public void notificationActionsHideAndUnhideEveryWidgetAndAHiddenOneStaysHidden() throws Exception {
        launch();
        TestSupport.deliver(reading());
        leave();
        // The first notification action toggles every widget, and its title switches between hide
        // and show.
        Notification.Action hide = notification().actions[0];
        assertEquals("Hide widgets", hide.title.toString());
        hide.actionIntent.send();
        TestSupport.idle();
        assertTrue(widgets().isEmpty());
        // Read again because the notification is reposted with the other action; the earlier hide
        // action stays usable and is sent again below.
        Notification.Action unhide = notification().actions[0];
        assertEquals("Show widgets", unhide.title.toString());
        assertEquals("Not connected", notificationText());
        // Samples that arrive while the user has hidden the widgets do not bring them back.
        TestSupport.deliver(reading());
        assertTrue(widgets().isEmpty());

        unhide.actionIntent.send();
        TestSupport.idle();
        assertEquals(1, widgets().size());
        assertEquals("Hide widgets", notification().actions[0].title.toString());

        // hidden by the user, a widget stays hidden after a gap in data
        hide.actionIntent.send();
        TestSupport.idle();
        noDataFor30Seconds("cvt_temperature");
        TestSupport.deliver(reading());
        assertTrue(widgets().isEmpty());
        comeBack();
    }

    @Test
    public void aRecreatedActivityHidesTheWidgetsWhileItIsInFront() {
        launch();
        TestSupport.deliver(reading());
        // recreate destroys and rebuilds the activity and returns it to the resumed state, so the
        // widgets must stay away as though the app had never left.
        controller.recreate();
        TestSupport.idle();
        assertTrue(widgets().isEmpty());
    }

    private static void touch(View view, int action, long down, float x, float y) {
        // All events in a gesture share one down time so they read as a single gesture; metaState
        // is 0, and recycle returns the event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapOpensTheAppAndDragStoresThePosition() {
        launch();
        TestSupport.deliver(reading());
        leave();
        View widget = widgets().get(0);
        long down = SystemClock.uptimeMillis();
        touch(widget, MotionEvent.ACTION_DOWN, down, 10, 10);
        // A down and an up at the same point count as a tap, which starts MainActivity.
        touch(widget, MotionEvent.ACTION_UP, down, 10, 10);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        touch(widget, MotionEvent.ACTION_DOWN, down, 10, 10);
        // The move of 50 by 80 from the down point ends up stored as position 50, 80 under the CVT
        // temperature widget's id.
        touch(widget, MotionEvent.ACTION_MOVE, down, 60, 90);
        touch(widget, MotionEvent.ACTION_UP, down, 60, 90);
        assertEquals(50, prefs().getInt("cvtz50WidgetPositionX_cvt_temperature", 0));
        assertEquals(80, prefs().getInt("cvtz50WidgetPositionY_cvt_temperature", 0));

        comeBack();
        // Leaving again builds the widget anew, and it must take its position from the stored
        // preferences.
        leave();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widgets().get(0).getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(80, params.y);
        comeBack();
    }
}
