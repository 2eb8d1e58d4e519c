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

/** Helpers the tests share: starting the app, handing in samples, waiting for worker threads. */
final class TestSupport {
    private TestSupport() { }

    /**
     * Starts MainActivity from its launcher intent, with the background service it binds to
     * created the way the system would.
     */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, Cvtz50Service.class);
        Cvtz50Service service = Robolectric.buildService(Cvtz50Service.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or five seconds pass. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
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
        Cvtz50Fragment.M1.sendMessage(msg);
        idle();
    }

    /** Sends message 160 as the engine's screens do. */
    static void answer(String param3) {
        Message msg = Cvtz50Fragment.M1.obtainMessage(160);
        Bundle data = new Bundle();
        data.putInt("param1", 0);
        data.putInt("param2", 0);
        data.putString("param3", param3);
        msg.setData(data);
        Cvtz50Fragment.M1.sendMessage(msg);
        idle();
    }

    /** What the engine stand-in has recorded so far, one text a line. */
    static String engineLog() {
        try {
            File log = new File(System.getenv("CVTZ_LIB_LOG"));
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
