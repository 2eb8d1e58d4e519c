/*
 * Runs a background Android service that keeps floating overlay widgets showing live vehicle
 * values, and an optional foreground notification. Bound clients send Messages through the
 * Messenger to ServiceHandler: a Sample under what 2 goes through updateWidgets, which picks each
 * widget's value by its id and passes it to WidgetPopup.setTexts. Other codes update the
 * notification, show or hide widgets, or reload the widget list. Each widget's 30 second timer and
 * the notification's hide and unhide actions (through MyBroadcastReceiver) also post messages to
 * the same handler, so overlay views are only touched on the handler's thread. The widgets map,
 * prefs, fmt and the last notification texts are shared by all these paths.
 */
package com.zaltavan.zaltavan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;

public class Cvtz50Service extends Service
{
    // Global service object
    private static WeakReference instance = null;
    /**
     * Returns the running service, or null before the first onCreate or once the service has been
     * collected. The weak reference means this static never keeps the service alive;
     * MyBroadcastReceiver reaches the handler through it.
     */
    public static Cvtz50Service getInstance()
    {
        return (null == instance) ? null : (Cvtz50Service)instance.get();
    }

    // Service in foreground
    boolean inForeground = false;

    // System UI services
    WindowManager windowManager = null;

    // Popups
    ArrayMap widgets = new ArrayMap();

    // Widgets data
    Context appContext;
    /**
     * Opened in onCreate from the private "cvtz50settings" file; it holds the widget list, the
     * widget enable flag, the unit choice and the saved drag positions.
     */
    SharedPreferences prefs;
    /**
     * Built only in onCreate with the imperial flag read at that moment, so a later change to that
     * preference is only seen by a newly created service.
     */
    UnitConversions.UnitFormatter fmt;
    /**
     * lastTitle and lastText keep the last notification texts so updateNotification(null, null)
     * can rebuild the notification with new actions but the same wording.
     */
    String lastTitle = "";
    String lastText = "";

    /**
     * Bound clients send Messages to the service through this Messenger, and they land in
     * ServiceHandler.handleMessage.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * The order matters: prefs must exist before fmt and loadWidgets read them, and windowManager
     * must be set before any widget is shown.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Global reference
        instance = new WeakReference(this);

        // Preferences
        appContext = getApplicationContext();
        prefs = getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        fmt = new UnitConversions.UnitFormatter(appContext, prefs.getBoolean("cvtz50unitsImperial", false));

        // System UI
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        // Recreate widgets
        loadWidgets();
    }

    /**
     * Removes notification id 1 and takes every overlay view out of the window manager before the
     * service goes away.
     */
    @Override
    public void onDestroy()
    {
        cancelNotification();
        clearWidgets();
        super.onDestroy();
    }

    /**
     * START_NOT_STICKY keeps the system from restarting the service after it is killed. The
     * null-intent case returns at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent == null) return START_NOT_STICKY;

        // Both start actions set the foreground mode from the boolean extra; a missing extra gives
        // false, which leaves the foreground. Any other action only shows a toast.
        switch(intent.getAction())
        {
            case "com.zaltavan.zaltavan.cvtz50service.9IvHeeh6":
            case "com.zaltavan.zaltavan.cvtz50service.zJga26aG":
                setForegroundMode(intent.getBooleanExtra("com.zaltavan.zaltavan.cvtz50service.11ydGhO0", false));
                break;
            default:
                Toast.makeText(this, "ZaltaVan Service: Empty request", Toast.LENGTH_LONG).show();
        }

        return START_NOT_STICKY;
    }

    // Service
    private void setForegroundMode(Boolean bEnable)
    {
        // inForeground decides whether updateNotification does anything, and it is set from the
        // requested mode before anything else runs.
        inForeground = bEnable;
        try
        {
            // On API 33 and above, a missing POST_NOTIFICATIONS grant throws into the empty catch.
            // The service then never calls startForeground and sends no broadcast.
            if(bEnable)
            {
                // System UI notification permission
                if (android.os.Build.VERSION.SDK_INT >= 33)
                    if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
                        throw new Exception();

                // Create Notification Channel
                if (android.os.Build.VERSION.SDK_INT >= 26)
                {
                    // The channel id "zaltavan" must match the id given to the builder in
                    // buildNotification.
                    NotificationChannel chan = new NotificationChannel("zaltavan", "ZaltaVan Background Service", NotificationManager.IMPORTANCE_LOW);
                    // The channel is low importance with no light and no vibration. Creating a
                    // channel that already exists with the same values is a no-op in the platform,
                    // so each enable may repeat it.
                    chan.setLightColor(Color.TRANSPARENT);
                    chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chan.enableLights(false);
                    chan.enableVibration(false);
                    NotificationManager nMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.createNotificationChannel(chan);
                }

                // Foreground service
                startForeground(1, buildNotification(getText(R.string.service_notification_title).toString(), getText(R.string.service_notification_text).toString()));

                // Send broadcast
                Intent broadcastIntent = new Intent();
                // This local broadcast reaches only receivers in this process, and it is sent only
                // after startForeground returned without throwing.
                broadcastIntent.setAction("com.zaltavan.zaltavan.cvtz50service.9e2dDfaP");
                broadcastIntent.putExtra("message", "Service started");
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
            else
            {
                // Leave foreground and remove notification
                stopForeground(true);
            }
        }
        catch(Exception ex) {}
    }

    /**
     * Tapping the notification opens MainActivity. There are at most two actions: "hide" if any
     * widget is on screen, and "unhide" if any widget was hidden by the user. Each loop breaks at
     * its first match, so each action is added once. The two broadcast PendingIntents differ only
     * in extras, so their request codes 0 and 1 keep FLAG_UPDATE_CURRENT from making one overwrite
     * the other's bData.
     */
    private Notification buildNotification(String caption, String message)
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is only set from API 23, where it exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "zaltavan")
                .setContentTitle(caption)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setCategory("service")
                .setColor(Color.WHITE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        // Action: hide all widgets
        for(WidgetPopup w : (Collection<WidgetPopup>) widgets.values())
            if(w.isShowing()) { Intent intent = new Intent(this, Cvtz50Service.MyBroadcastReceiver.class).setAction("com.zaltavan.zaltavan.cvtz50service.PhVjJHGU"); intent.putExtra("bData", true); builder.addAction(R.drawable.ic_visibility_off_black_24dp, getString(R.string.system_notification_action_widgets_hide), PendingIntent.getBroadcast(Cvtz50Service.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0))); if(android.os.Build.VERSION.SDK_INT >= 21) { builder.setStyle(new MediaStyle().setShowActionsInCompactView(0)); } break; }

        // Action: unhide all widgets
        for(WidgetPopup w : (Collection<WidgetPopup>) widgets.values())
            if(w.hiddenByUser) { Intent intent = new Intent(this, Cvtz50Service.MyBroadcastReceiver.class).setAction("com.zaltavan.zaltavan.cvtz50service.PhVjJHGU"); intent.putExtra("bData", false); builder.addAction(R.drawable.ic_visibility_black_24dp, getString(R.string.system_notification_action_widgets_unhide), PendingIntent.getBroadcast(Cvtz50Service.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | (android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0))); if(android.os.Build.VERSION.SDK_INT >= 21) { builder.setStyle(new MediaStyle().setShowActionsInCompactView(0)); } break; }

        // MediaStyle with compact index 0 shows the first added action in the collapsed view.
        return builder.build();
    }

    /**
     * Id 1 is the same id given to startForeground and to notify in updateNotification.
     */
    private void cancelNotification()
    {
        NotificationManager nMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(1);
    }

    /**
     * Does nothing unless the service is in foreground mode. A null argument reuses the last
     * stored value. For example, message 6 passes two nulls, so only the action buttons change.
     */
    private void updateNotification(String caption, String message)
    {
        if(false == inForeground)
            return;

        if(caption != null) lastTitle = caption; else caption = lastTitle;
        if(message != null) lastText = message; else message = lastText;

        NotificationManager nMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        try
        {
            // Notifying with id 1 replaces the foreground notification in place. Any exception
            // from building or posting it is ignored.
            nMgr.notify(1, buildNotification(caption, message));
        }
        catch(Exception ex) {}
    }

    // Widgets
    private void clearWidgets()
    {
        // Each widget is hidden first, which stops its timer and removes its view, so no overlay
        // is left in the window manager after the map is emptied.
        if(null != widgets)
        {
            for (WidgetPopup w : (Collection<WidgetPopup>) widgets.values())
                w.hide();
            widgets.clear();
        }
    }

    /**
     * Replaces every widget with a fresh WidgetPopup for each id in the saved set. The ids are
     * read from the saved set, or from a one-item set holding "cvt_temperature" when nothing is
     * saved. New widgets have visible false and no view, so they stay off screen until a what 3
     * message or the notification's unhide action shows them.
     */
    private void loadWidgets()
    {
        // Clear
        clearWidgets();

        // Load widgets
        Set<String> wDef = new ArraySet(1);
        wDef.add("cvt_temperature");
        // The set returned by getStringSet is only read here, never changed, which the
        // SharedPreferences contract requires.
        Set<String> wList = prefs.getStringSet("cvtz50WidgetsList", wDef);
        if(null != wList)
            for(String id : wList)
                widgets.put(id, new WidgetPopup(id));
    }

    /**
     * Any id with no matching case is never updated. Bit 0x01, bit 0x02 or both are tested as
     * listed. For example, connectionMode 0x01 updates "cvt_temperature" but leaves
     * "cvtf_deterioration" unchanged, because that case needs both bits. "cvt_acc_pedal" and
     * "engine_rpm" only need text that is not "*". setText passes no third string, so the hidden
     * view keeps whatever it had; setTexts writes a fixed sample such as "6000" into it.
     */
    private void updateWidgets(Cvtz50Fragment.Sample sample)
    {
        // A widget updates only when its source text is not "*" and the connectionMode bit it needs is
        // set. Otherwise it keeps its old text, its timeout keeps running, and after 30 seconds it
        // hides.
        for(WidgetPopup w : (Collection<WidgetPopup>) widgets.values())
            switch(w.getWidgetId())
            {
                case "speed_abs":               if(false == sample.speedAbsText.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setText(fmt.formatDistanceInt(sample.vehicleSpeed), getString(R.string.widget_title_speed)); break;
                case "speed_cvt":               if(false == sample.speedCvtText.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setText(fmt.formatDistanceInt(sample.vehicleSpeedAlt), getString(R.string.widget_title_speed)); break;
                case "speed_engine":            if(false == sample.speedEngineText.equals("*") && 0 != (sample.connectionMode & 0x02)) w.setText(fmt.formatDistanceInt(sample.ecuSpeed), getString(R.string.widget_title_speed)); break;
                case "cvtf_deterioration":      if(false == sample.deteriorationText.equals("*") && 0 != (sample.connectionMode & 0x02) && 0 != (sample.connectionMode & 0x01)) w.setText(sample.deteriorationText + "(+" + sample.deteriorationIncrementText + ")", getString(R.string.widget_title_cvtf_deterioration)); break;

                case "gear_ratio":              if(false == sample.gearRatioText.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setTexts(sample.gearRatioText, getString(R.string.widget_title_gear_ratio), "2.99"); break;
                case "cvt_gear_virtual":        if(false == sample.virtualGearText.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setTexts(sample.virtualGearText, getString(R.string.widget_title_gear_virtual), "6+"); break;

                case "cvt_acc_pedal":           if(false == sample.acceleratorText.equals("*")) w.setTexts(sample.acceleratorText, getString(R.string.widget_title_cvt_acc_pedal), "8.0"); break;
                case "cvt_stm_step":            if(false == sample.stepMotorText.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setTexts(sample.stepMotorText, getString(R.string.widget_title_cvt_stm_step), "196"); break;

                case "cvt_temperature":         if(false == sample.cvtTemperatureText.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setText(fmt.formatTemperature(sample.cvtTemperature), getString(R.string.widget_title_cvt)); break;
                case "engine_temperature":      if(false == sample.engineTemperatureText.equals("*") && 0 != (sample.connectionMode & 0x02)) w.setText(fmt.formatTemperature(sample.engineTemperature), getString(R.string.widget_title_engine)); break;
                case "engine_intake_temperature": if (false == sample.engineIntakeTemperature.equals("*") && 0 != (sample.connectionMode & 0x02)) w.setText(sample.engineIntakeTemperature, getString(R.string.widget_title_engine_intake_temperature)); break;
                case "engine_rpm":              if(false == sample.ecuRpmText.equals("*")) w.setTexts(sample.ecuRpmText, getString(R.string.widget_title_engine_rpm), "6000"); break;

                case "cvt_hp":                  if(false == sample.engineHorsePowerText.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setTexts(sample.engineHorsePowerText, getString(R.string.widget_title_cvt_hp), "234"); break;

                // A lockup state of 1 shows a filled square; any other state shows a single space.
                case "cvt_clutch_lockup":       if(false == sample.clutchLockupText.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setTexts(1 == sample.clutchLockupState ? "\u25A0" : " ", getString(R.string.widget_title_cvt_clutch_lockup), "000"); break;

                case "cvt_prs_pri":             if(false == sample.priPrsText.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setTexts(sample.priPrsText, getString(R.string.widget_title_cvt_prs_pri), "6.99"); break;
                case "cvt_prs_sec":             if(false == sample.secPrsText.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setTexts(sample.secPrsText, getString(R.string.widget_title_cvt_prs_sec), "6.99"); break;

                case "cvt_isolt1":              if(false == sample.isolt1.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setTexts(sample.isolt1, getString(R.string.widget_title_cvt_isolt1), "0.99"); break;
                case "cvt_isolt2":              if(false == sample.isolt2.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setTexts(sample.isolt2, getString(R.string.widget_title_cvt_isolt2), "0.99"); break;
                case "cvt_isolt3":              if(false == sample.isolt3.equals("*") && 0 != (sample.connectionMode & 0x01)) w.setTexts(sample.isolt3, getString(R.string.widget_title_cvt_isolt3), "0.99"); break;

                case "fuel_remaining":          if(false == sample.getTripComputer().fuelPercentText.equals("*") && (sample.connectionMode & 0x02) != 0) w.setText(sample.getTripComputer().fuelPercentText, getString(R.string.widget_title_fuel_remaining)); break;

                case "fuel_consumption":        if(false == sample.engineTemperatureText.equals("*") && 0 != (sample.connectionMode & 0x02))
                {
                    double cons = sample.consumption;
                    // Values outside 0.1 up to but not including 100 show "*". For example, 0.05
                    // gives "*" and 7.3 is formatted by fmt.
                    w.setTexts((cons < 0.1 || cons >= 100.0) ? "*" : fmt.formatConsumption(cons), getString(R.string.widget_title_fuel_consumption), "99.9");
                }
                break;
                // Shows the trip's total liters times fuelVolumeFactor, formatted as a volume.
                case "fuel_consumed":           if(false == sample.engineTemperatureText.equals("*") && 0 != (sample.connectionMode & 0x02)) w.setTexts(fmt.formatVolume(sample.getTripComputer().totalLiters * sample.fuelVolumeFactor), getString(R.string.widget_title_fuel_consumed), "99.9"); break;
                case "fuel_consumption_avg_moving": if (false == sample.engineTemperatureText.equals("*") && 0 != (sample.connectionMode & 0x02))
                {
                    double cons = sample.getTripComputer().fuelRate;
                    // Same range rule as the current consumption, but applied to the trip
                    // computer's fuelRate.
                    w.setTexts((cons < 0.1 || cons >= 100.0) ? "*" : fmt.formatConsumption(cons), getString(R.string.widget_title_fuel_consumption), "99.9");
                }
                break;
                // The average is totalLiters * fuelVolumeFactor * 100 / totalDistance. For example, 5 *
                // 1.0 * 100 / 80 = 6.25. Distances under 0.1 show "*", which keeps the division
                // away from zero.
                case "fuel_consumption_avg_total": if(false == sample.engineTemperatureText.equals("*") && 0 != (sample.connectionMode & 0x02))
                    w.setTexts(sample.getTripComputer().totalDistance < 0.1 ? "*" : fmt.formatConsumption(sample.getTripComputer().totalLiters * sample.fuelVolumeFactor * 100.0 / sample.getTripComputer().totalDistance), getString(R.string.widget_title_fuel_consumption), "99.9");
                break;

                // String.format with no locale uses the device's default locale. For example,
                // 12.46 becomes "12.5", or "12,5" where a comma is the decimal mark.
                case "elm_voltage":             if(false == sample.elmVoltageText.equals("*") && 0 != (sample.connectionMode & 0x02)) w.setText(String.format("%.1f", sample.elmVoltage), getString(R.string.widget_title_elm_voltage)); break;
            }
    }

    // Floating widget popup
    private class WidgetPopup
    {
        /**
         * The id is both the key in the widgets map and part of every preference key for this
         * widget's saved position.
         */
        private String widgetId = "";
        /**
         * view is non-null exactly while it is added to the window manager; isShowing and show
         * both depend on this.
         */
        View view = null;
        String title = "";
        String text = "";
        /**
         * hiddenText is written into the hidden text view when the widget is shown; null leaves
         * that view's layout text.
         */
        String hiddenText = null;
        TextView titleView = null;
        TextView textView = null;
        TextView hiddenTextView = null;
        TimeoutTimer tTimeout = new TimeoutTimer();
        /**
         * Only what 3 sets visible. setTexts reads it to decide whether pending data may bring the
         * widget up.
         */
        boolean visible = false;
        /**
         * Set when show found no data yet, or on a timeout reset. The next setTexts then calls
         * show if visible is true.
         */
        boolean pendingUpdate = false;
        String orientationSuffix = "";
        /**
         * The orientation seen at the last show, compared in onLayoutChanged to spot a rotation.
         */
        int orientation;
        /**
         * Created anew in each show. The touch listener and onLayoutChanged move the window by
         * changing x and y here.
         */
        WindowManager.LayoutParams parms;
        /**
         * Set by the notification's hide action. Cleared by show and by a what 3 hide, and read by
         * buildNotification to offer "unhide".
         */
        public boolean hiddenByUser = false;

        // Hides the popup when no data arrives in time
        private class TimeoutTimer
        {
            /**
             * A java.util.Timer runs on its own thread, so run only posts what 5 with this
             * widget's id; the reset and view changes then happen on the handler's thread.
             */
            Timer timer = null;
            public void start()
            {
                // start always cancels the previous timer first. Since every setTexts restarts it,
                // the widget hides 30 seconds after its last update.
                stop();
                timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        android.os.Message msg = handler.obtainMessage(5);
                        android.os.Bundle mBundle = new android.os.Bundle();
                        mBundle.putString("cvtz50widgetTimeoutId", widgetId);
                        msg.setData(mBundle);
                        try { handler.sendMessage(msg); } catch(Exception ex) {}
                    }
                }, 30 * 1000); // 30 seconds
            }
            /**
             * Cancel stops future runs; it is safe to call with no timer.
             */
            public void stop()
            {
                if(null != timer)
                    timer.cancel();
                timer = null;
            }
        }

        /**
         * Only stores the id; the view is made later by show.
         */
        public WidgetPopup(String widgetId)
        {
            // ID
            this.widgetId = widgetId;
        }

        // Public
        public String getWidgetId() { return widgetId; }
        public boolean isShowing() { return view != null; }
        public void clearPending() { pendingUpdate = false; }

        /**
         * clearPending discards deferred data so a later setTexts does not call show.
         */
        public void show()
        {
            // User unhides
            hiddenByUser = false;

            // Already visible
            if(view != null)
                return;

            // Widgets are disabled?
            if(false == prefs.getBoolean("cvtz50EnableWidget", false))
                return;

            // Check permission
            if(android.os.Build.VERSION.SDK_INT >= 23)
                if(false == Settings.canDrawOverlays(appContext))
                    return;

            // Data is not ready yet?
            if(title.length() == 0 && text.length() == 0)
            {
                // With no data, the widget is marked pending, and the first setTexts call shows it
                // if visible is true.
                pendingUpdate = true;
                return;
            }

            // Create a new LayoutParams object for popup window.
            parms = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, android.os.Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Landscape has its own key, so each widget keeps two saved positions: one
            // under the plain key and one under the "_landscape" key. Both this lookup and the
            // save in ACTION_UP must use the same key layout, "cvtz50WidgetPositionX_" + id +
            // suffix, or dragged positions will not be found again.
            orientationSuffix = Configuration.ORIENTATION_LANDSCAPE == (orientation = getResources().getConfiguration().orientation) ? "_landscape" : "";
            // A widget that was never dragged in this orientation starts at 0, 0.
            parms.x = prefs.getInt("cvtz50WidgetPositionX_" + widgetId + orientationSuffix, 0);
            parms.y = prefs.getInt("cvtz50WidgetPositionY_" + widgetId + orientationSuffix, 0);
            parms.setTitle("ZaltaVan " + widgetId);

            // Inflate
            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, since the window manager becomes its container in addView.
            view = layoutInflater.inflate(R.layout.popup_widget, null);
            // Lets the anonymous listeners below reach this popup's current view.
            final WidgetPopup parent = this;
            view.setOnTouchListener(new View.OnTouchListener()
            {
                private int initX;
                private int initY;
                private float initTouchX;
                private float initTouchY;
                // click_time and movement together tell a tap from a drag when the finger lifts.
                private long click_time = 0L;
                private float movement;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        // Returning true on DOWN is what makes the view receive the MOVE and UP
                        // events that follow.
                        case MotionEvent.ACTION_DOWN:
                        {
                            // Save times to detect a click vs drag
                            click_time = System.currentTimeMillis();
                            movement = 0;

                            // Remember the initial position.
                            initX = parms.x;
                            initY = parms.y;

                            // Get the touch location
                            initTouchX = event.getRawX();
                            initTouchY = event.getRawY();

                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            // Fast click - show main window
                            // Fast click and slow drag - save position
                            // Slow click and slow drag - save position
                            if (((System.currentTimeMillis() - click_time) < 200) && movement < 100)
                            {
                                // Launch main activity
                                Context context = getApplicationContext();
                                Intent launchIntent = new Intent(context, MainActivity.class);
                                launchIntent.setAction(Intent.ACTION_MAIN);
                                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // Starting an activity from a service context requires
                                // FLAG_ACTIVITY_NEW_TASK.
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(launchIntent);
                            }
                            else
                            {
                                // Drag - save position
                                SharedPreferences.Editor editor = prefs.edit();
                                // The position is saved under the current orientation's key, so
                                // portrait and landscape positions never overwrite each other.
                                editor.putInt("cvtz50WidgetPositionX_" + widgetId + orientationSuffix, parms.x);
                                editor.putInt("cvtz50WidgetPositionY_" + widgetId + orientationSuffix, parms.y);
                                // apply writes the preferences in the background without blocking
                                // the touch thread.
                                editor.apply();
                            }

                            return true;
                        }
                        case MotionEvent.ACTION_MOVE:
                        {
                            // Calculate the X And Y coordinates
                            float diffX = event.getRawX() - initTouchX;
                            float diffY = event.getRawY() - initTouchY;
                            diffX = Math.round(diffX);
                            diffY = Math.round(diffY);

                            // Calculate the absolute distance to know if it was a scroll or a simple click
                            movement += Math.abs(diffX) + Math.abs(diffY);
                            parms.x = initX + (int) diffX;
                            parms.y = initY + (int) diffY;

                            // Update layout with new coordinates
                            try
                            {
                                // Any exception from the window manager while dragging is ignored.
                                windowManager.updateViewLayout(parent.view, parms);
                            }
                            catch(Exception ex) {}

                            return true;
                        }
                    }
                    // Other actions, such as CANCEL, are not consumed.
                    return false;
                }
            });

            // Reload position when the orientation has changed
            View.OnLayoutChangeListener olcl = new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // The layout change is passed to onLayoutChanged on this popup, which reacts
                    // only to a rotation.
                    parent.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                }
            };
            view.addOnLayoutChangeListener(olcl);

            // Get TextViews
            titleView = (TextView)view.findViewById(R.id.textViewWidgetTitle);
            textView = (TextView)view.findViewById(R.id.textViewWidgetText);
            hiddenTextView = (TextView)view.findViewById(R.id.textViewWidgetTextHidden);

            // Resize widgets
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // The text size is the shorter screen side divided by 12, in pixels. For example, 1080
            // by 2340 gives 1080 / 12 = 90 px.
            int newSize = metrics.heightPixels > metrics.widthPixels ? metrics.widthPixels / 12 : metrics.heightPixels / 12;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            hiddenTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

            // Update text
            textView.setText(title);
            titleView.setText(text);
            if(hiddenText != null)
                hiddenTextView.setText(hiddenText);

            // Add to window manager
            windowManager.addView(view, parms);

            // Timeout
            tTimeout.start();
        }

        /**
         * Routes true to show, with all its checks, and false to hide.
         */
        private void applyVisibility(boolean visibility)
        {
            if(visibility) show(); else hide();
        }

        /**
         * Stopping the timer first keeps a hidden widget from being reset by a later timeout.
         */
        public void hide()
        {
            // Cancel timer
            tTimeout.stop();

            // Hide a visible widget
            if(view != null)
            {
                // Setting view to null afterwards is what isShowing and show use to tell that the
                // widget is gone.
                windowManager.removeView(view);
                view = null;
            }
        }

        /**
         * Clearing the texts and setting pendingUpdate makes a later show defer until setTexts
         * delivers fresh data, instead of showing stale values. A widget the user hid stays hidden.
         */
        private void reset()
        {
            // Called for a what 5 timeout.
            pendingUpdate = !hiddenByUser;
            title = "";
            text = "";
            applyVisibility(false);
        }

        /**
         * Passes no third string, so the hidden view keeps its earlier text.
         */
        private void setText(String t, String txt) { setTexts(t, txt, null); }
        /**
         * title, text and hiddenText are stored even while the widget is hidden, so the next show
         * has data.
         */
        private void setTexts(String tTitle, String tVal, String tMax)
        {
            // Raw data
            title = tTitle;
            text = tVal;
            hiddenText = tMax;

            // Data was pending (while all widgets are hidden)?
            if(pendingUpdate)
            {
                // Deferred data is cleared at once. show is tried only if visible is true, and it
                // may still return early for settings or permission.
                pendingUpdate = false;
                if(visible)
                    show();
            }

            // Not shown yet?
            if(null == textView || null == titleView)
                return;

            // Update
            textView.setText(title);
            // textView and titleView stay set after hide, so updates still fill the detached views
            // and restart the timer.
            titleView.setText(text);
            // A null max leaves the hidden view's text unchanged.
            if(null != tMax) { hiddenTextView.setText(tMax); }

            // Delay timeout
            tTimeout.start();
        }

        /**
         * Layout changes that keep the same orientation are ignored. On a rotation, the position
         * saved for the new orientation is loaded, and x and y stay as they are when none is
         * saved.
         */
        private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // Ignore non-orientation changes
            int newOrientation = getResources().getConfiguration().orientation;
            if(orientation == newOrientation)
                return;

            // Changed. Update to new orientation
            orientation = newOrientation;
            orientationSuffix = Configuration.ORIENTATION_LANDSCAPE == newOrientation ? "_landscape" : "";

            // Read position from settings
            try
            {
                parms.x = prefs.getInt("cvtz50WidgetPositionX_" + widgetId + orientationSuffix, parms.x);
                parms.y = prefs.getInt("cvtz50WidgetPositionY_" + widgetId + orientationSuffix, parms.y);
                // Any exception here, such as parms not yet being set, is ignored.
                windowManager.updateViewLayout(this.view, parms);
            }
            catch(Exception ex) {}
        }
    }

    // Handle broadcasts from notification actions
    public static class MyBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Passes the notification's hide or unhide choice to the service handler as what 6 with
         * bData. Any exception, including one when no service instance exists, is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Cvtz50Service instance = Cvtz50Service.getInstance();
                switch(intent.getAction())
                {
                    // A missing bData extra is read as false, which means show all.
                    case "com.zaltavan.zaltavan.cvtz50service.PhVjJHGU": Message msg = instance.handler.obtainMessage(6); android.os.Bundle mBundle = new android.os.Bundle(); mBundle.putBoolean("bData", intent.getBooleanExtra("bData", false)); msg.setData(mBundle); instance.handler.sendMessage(msg); break;
                }
            }
            catch(Exception ex)
            {
            }
        }
    }

    // Main service thread handler
    private final ServiceHandler handler = new ServiceHandler(this);
    /**
     * Wraps the handler, so Messages from bound clients are handled on the handler's thread.
     */
    private final Messenger messenger = new Messenger(handler);

    // Handler of incoming messages from main service thread
    static class ServiceHandler extends Handler
    {
        /**
         * A weak reference, so messages still in the queue never keep a destroyed service alive.
         */
        private final WeakReference serviceRef;

        public ServiceHandler(Cvtz50Service service)
        {
            serviceRef = new WeakReference(service);
        }

        /**
         * Codes: 1 notification text, 2 live sample, 3 show or hide all, 4 reload the list, 5
         * widget timeout, 6 notification hide or unhide.
         */
        public void handleMessage(Message msg)
        {
            Cvtz50Service service = (Cvtz50Service)serviceRef.get();
            if (service == null)
                return;

            switch (msg.what)
            {
                // Live data
                case 2:
                {
                    // Update widgets
                    Cvtz50Fragment.Sample s = (Cvtz50Fragment.Sample)msg.getData().getSerializable("cvtz50widgetData");
                    // A message without the sample key is ignored.
                    if(null != s)
                        service.updateWidgets(s);
                }
                break;

                // Foreground/background notification
                case 1:
                {
                    // A missing key gives null, which updateNotification treats as "keep the last
                    // text".
                    String caption = msg.getData().getString("cvtz50title");
                    String message = msg.getData().getString("cvtz50text");
                    service.updateNotification(caption, message);
                }
                break;

                // Widgets visibility
                case 3:
                {
                    // Show/hide widgets
                    for (WidgetPopup w : (Collection<WidgetPopup>) service.widgets.values())
                    {
                        // Every widget gets the same flag. Hiding also clears hiddenByUser and any
                        // pending data, so a later show starts fresh.
                        w.visible = msg.getData().getBoolean("cvtz50widgetShow");
                        if(!w.visible)
                        {
                            w.hiddenByUser = false;
                            w.clearPending();
                        }
                        w.applyVisibility(w.visible);
                    }
                }
                break;

                // Reload widgets layout from settings
                case 4:
                    // The reloaded widgets start with visible false and stay off screen until
                    // another what 3.
                    service.loadWidgets();
                    break;

                // Timer for widgets
                case 5:
                {
                    String id = msg.getData().getString("cvtz50widgetTimeoutId");
                    try
                    {
                        // The id finds the current widget object. A missing id leaves w null, and
                        // the exception from reset is caught.
                        WidgetPopup w = (WidgetPopup) service.widgets.get(id);
                        w.reset();
                    }
                    catch(Exception ex)
                    {
                    }
                }
                break;

                // Notification "hide-all" visibility
                case 6:
                {
                    // true means hide all and false means show all.
                    boolean b = msg.getData().getBoolean("bData");
                    if(b)
                    {
                        // Hide all widgets, including those waiting for data
                        if(android.os.Build.VERSION.SDK_INT <= 30)
                            service.appContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        // Marking hiddenByUser and clearing pending keeps newly arriving data from
                        // bringing widgets back. The notification is then rebuilt so it offers
                        // "unhide" instead of "hide".
                        for(WidgetPopup w : (Collection<WidgetPopup>) service.widgets.values()) { w.hiddenByUser = true; w.clearPending(); w.applyVisibility(false); }
                        service.updateNotification(null, null);
                    }
                    else
                    {
                        // Show all widgets
                        if(android.os.Build.VERSION.SDK_INT <= 30)
                            service.appContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        // Each show clears hiddenByUser and does not check visible. Widgets with
                        // no data become pending instead.
                        for(WidgetPopup w : (Collection<WidgetPopup>) service.widgets.values())
                            w.applyVisibility(true);
                        service.updateNotification(null, null);
                    }
                }
                break;

                default:
                    // Unknown codes go to the base Handler.
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
