/*
 * Drives the app under Robolectric the way the system would. launch stores the service controller
 * in the static service field, and startCommands and deliver depend on it, so launch must run
 * first in each test. Every step that posts work ends by idling the main looper, so its effects
 * are visible once the call returns. The engine log file named by CVTZ_LIB_LOG is deleted in
 * launch and read back by engineLog.
 */
package com.zaltavan.zaltavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Helpers the tests share: starting the app, handing in samples, waiting for worker threads. */
final class TestSupport {
    private TestSupport() { }

    /**
     * Replaced on every launch, so it always refers to the service of the most recent launch.
     */
    static ServiceController<Cvtz50Service> service;

    /**
     * Starts MainActivity from its launcher intent, with the background service it binds to
     * created, and started as the app asks, the way the system would. The engine's log starts
     * empty.
     */
    static ActivityController<MainActivity> launch() {
        // CVTZ_LIB_LOG must be set; new File(null) throws NullPointerException.
        new File(System.getenv("CVTZ_LIB_LOG")).delete();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, Cvtz50Service.class);
        service = Robolectric.buildService(Cvtz50Service.class, bind).create();
        // Registers the created service's binder for this intent, so the activity's bindService
        // connects to this same instance and not a separate one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // the system delivers the start the app asks for in onCreate before the bind it asks for next
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
        startCommands();
        // Idling afterwards runs whatever the lifecycle callbacks posted before launch returns the
        // controller.
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        idle();
        return controller;
    }

    /**
     * Hands the service each start the app has asked for, as the system does (Robolectric lists
     * the bind among them; a bind is no start).
     */
    static void startCommands() {
        // getNextStartedService removes each intent as it returns it, so the loop drains the queue
        // and stops at null.
        for (Intent start; null != (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); ) {
            // The bind intent built in launch has no action, and this check is what skips it.
            // startId is always 1.
            if (null != start.getAction()) service.withIntent(start).startCommand(0, 1);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or five seconds pass. */
    static boolean waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. The looper is idled before each check, so callbacks
        // posted by worker threads run on the main thread before the condition is read.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt counts as a timeout.
                return false;
            }
        }
        return false;
    }

    /** Hands a sample to the hub the way the engine does. */
    static void deliver(Cvtz50Fragment.Sample sample) {
        Message msg = Cvtz50Fragment.M1.obtainMessage(2);
        Bundle data = new Bundle();
        data.putSerializable("cvtz50widgetData", sample);
        msg.setData(data);
        // Idling runs the handler at once, so the hub has processed the sample when deliver
        // returns.
        Cvtz50Fragment.M1.sendMessage(msg);
        idle();
    }

    /** What the engine stand-in has recorded since the app was launched, one text a line. */
    static String engineLog() {
        try {
            File log = new File(System.getenv("CVTZ_LIB_LOG"));
            // A log that was never written reads as empty text. Read errors become AssertionError,
            // so callers need no throws clause.
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
