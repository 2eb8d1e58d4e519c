/*
 * Runs the main activity end to end in Robolectric. It covers the first start and permission flow
 * with the service's foreground notification, a WiFi connection to a local socket followed by a
 * USB one, and a sample reaching monitor, chart and trip computer. It also covers moving between
 * monitor and chart, the DTC request, and statistics export, import, merge, save and load through
 * the menu. setUp makes unresolved intents fail and registers a permission screen, so permission
 * requests resolve as on a device, then launches. Connection type and address come from the
 * cvtz50settings preferences and must be written before Connect is pressed.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // as on a device: an intent that no activity answers fails, and the system's permission
        // screen answers a permission request
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Registers an activity in the permission controller package that answers the
        // REQUEST_PERMISSIONS action in the default category; with checkActivities on, the request
        // would otherwise find no activity.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName permissionScreen = new ComponentName(packages.getPermissionControllerPackageName(), "GrantPermissionsActivity");
        shadowOf(packages).addActivityIfNotPresent(permissionScreen);
        IntentFilter request = new IntentFilter("android.content.pm.action.REQUEST_PERMISSIONS");
        request.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packages).addIntentFilterForActivity(permissionScreen, request);
        controller = TestSupport.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.textViewConnectionStatus)).getText().toString();
    }

    private String button() {
        return ((TextView) activity.findViewById(R.id.buttonConnect)).getText().toString();
    }

    /**
     * The last notification the running service put in the foreground, or null if it never did.
     */
    private static Notification foreground() {
        return shadowOf(TestSupport.service.get()).getLastForegroundNotification();
    }

    @Test
    public void firstStartShowsTheMonitorAsksForThePermissionsAndTheAnswerBringsTheNotification() {
        assertEquals("Not connected", status());
        assertEquals("Connect", button());
        assertTrue(activity.monitorFragment.isVisible());
        assertTrue(activity.chartFragment.isHidden());
        assertTrue(activity.statisticsFragment.isHidden());
        // notifications are not allowed yet, so the service is not in the foreground
        assertNull(foreground());

        // One request asks for three permissions. The test grants them all, calls the result
        // handler with three zeros (PERMISSION_GRANTED), and runs TestSupport.startCommands before
        // reading the notification.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0, 0});
        TestSupport.startCommands();
        assertEquals("Reading the car in the background", foreground().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A relaunch with everything already granted asks for nothing, and the service's
        // foreground notification is still there.
        controller.pause().stop().destroy();
        controller = TestSupport.launch();
        activity = controller.get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(foreground());
    }

    @Test
    public void wifiConnectsReceivesAndDisconnects() throws Exception {
        // Port 0 takes any free port, with a backlog of 1 and bound to loopback. Connection type 2
        // with host:port is saved before Connect, and the status then names it WiFi.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            activity.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit()
                    .putInt("cvtz50ConnectionType", 2)
                    .putString("cvtz50ConnectionAddress", "127.0.0.1:" + server.getLocalPort()).commit();
            // Records every status text, because waiting only for the final one would miss the
            // short Connecting… state.
            java.util.List<String> shown = new java.util.ArrayList<>();
            ((TextView) activity.findViewById(R.id.textViewConnectionStatus)).addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { shown.add(s.toString()); }
                public void afterTextChanged(android.text.Editable s) { }
            });
            activity.findViewById(R.id.buttonConnect).performClick();
            // accept blocks until the app opens the socket, so Connect has to be clicked first.
            Socket peer = server.accept();
            assertTrue(TestSupport.waitFor(() -> status().equals("Connected: WiFi")));
            assertEquals("Connecting…", shown.get(0));
            assertEquals("Disconnect", button());

            OutputStream out = peer.getOutputStream();
            // Bytes up to the > prompt are passed to the engine as one line and also appear in the
            // connection log.
            out.write("41 0C 1A F8>".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            TextView log = activity.findViewById(R.id.textViewConnectionLog);
            assertTrue(TestSupport.waitFor(() -> TestSupport.engineLog().equals("41 0C 1A F8>\n")));
            assertTrue(TestSupport.waitFor(() -> log.getText().toString().contains("41 0C 1A F8>")));

            // A second click on the same button disconnects.
            activity.findViewById(R.id.buttonConnect).performClick();
            assertTrue(TestSupport.waitFor(() -> status().equals("Not connected")));
            // Disconnect closes the socket, so the peer's read returns -1 for end of stream.
            assertEquals(-1, peer.getInputStream().read());
        }
        // the next connection, over USB, names no device: the status line names none
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(ConnectionsTest.usbDevice(), false);
        // Type 3 with its address given as two numbers. No system grants USB permission here, so
        // the test sends the permission broadcast itself with the grant flag set.
        activity.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit()
                .putInt("cvtz50ConnectionType", 3).putString("cvtz50ConnectionAddress", "1027:24577").commit();
        activity.findViewById(R.id.buttonConnect).performClick();
        TestSupport.idle();
        activity.sendBroadcast(new Intent("com.zaltavan.zaltavan.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(TestSupport.waitFor(() -> status().startsWith("Connected")));
        // The status starts with Connected but must not carry the WiFi name over from the earlier
        // connection.
        assertFalse(status(), status().contains("WiFi"));
    }

    @Test
    public void sampleReachesMonitorChartAndTripComputer() {
        // The monitor shows rpmText, and the chart value shows rpm because rpm is selected.
        // Delivery gives the sample a trip computer, whose distance is 0 after a single sample.
        Cvtz50Fragment.Sample sample = new Cvtz50Fragment.Sample();
        sample.rpm = 2100;
        sample.rpmText = "2100";
        sample.connectionMode = 1;
        sample.timeMillis = System.currentTimeMillis();
        activity.chartFragment.setSelectedParameter(R.id.textViewRpm);
        TestSupport.deliver(sample);

        assertEquals("2100", ((TextView) activity.findViewById(R.id.textViewRpm)).getText().toString());
        assertEquals("2100", ((TextView) activity.findViewById(R.id.textViewDataValue)).getText().toString());
        assertNotNull(sample.getTripComputer());
        assertEquals(0.0, sample.getTripComputer().totalDistance, 0.0);
    }

    @Test
    public void tappingAValueOpensItsChartAndTheChartReturns() {
        // Tapping a value's label opens the chart for that value: the CVT temperature label
        // selects textViewCvtTemp and hides the monitor. Tapping the chart title brings the
        // monitor back.
        activity.findViewById(R.id.textViewCvtTempLabel).performClick();
        TestSupport.idle();
        assertTrue(activity.chartFragment.isVisible());
        assertTrue(activity.monitorFragment.isHidden());
        assertEquals(R.id.textViewCvtTemp, activity.chartFragment.selectedId);
        activity.findViewById(R.id.textViewChartTitle).performClick();
        assertTrue(activity.monitorFragment.isVisible());
        assertTrue(activity.chartFragment.isHidden());
    }

    @Test
    public void theDtcRequestReachesTheEngine() {
        // A tap on DTC sends the request to the engine as one JSON line.
        activity.findViewById(R.id.textViewDtc).performClick();
        TestSupport.idle();
        assertEquals("{\"request\":\"dtc\"}\n", TestSupport.engineLog());
    }

    @Test
    public void exportImportAndMergeGoThroughTheDocumentPickers() throws Exception {
        // Stores a single row with Distance 10, so merging the export doubles it and importing
        // replaces it.
        StatisticsStore store = new StatisticsStore(activity);
        store.mergeRow(2026, 1, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 10.0, 1.0, 1.0, 0, 0, 0, 0);
        store.close();
        File file = new File(activity.getFilesDir(), "export.csv");
        // the document pickers are the system's, not in this sandbox
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        shadowOf(activity).clickMenuItem(R.id.menuExport);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // receiveResult returns a file Uri as if the user had picked it; the export is then read
        // from that file and must start with the CVTZ000001 header.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String exported = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.startsWith("CVTZ000001"));

        shadowOf(activity).clickMenuItem(R.id.menuMerge);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Merge adds the file's row onto the matching stored row: 10 + 10 = 20.
        assertEquals(20.0, onlyRow().Distance, 1e-6);

        shadowOf(activity).clickMenuItem(R.id.menuImport);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Import replaces all rows, leaving only the file's row with 10.
        assertEquals(10.0, onlyRow().Distance, 1e-6);
    }

    /**
     * Opens and closes a new store on each call; fails unless exactly one row exists.
     */
    private StatisticsStore.StatisticsRow onlyRow() {
        StatisticsStore store = new StatisticsStore(activity);
        java.util.ArrayList rows = store.loadAll();
        store.close();
        assertEquals(1, rows.size());
        return (StatisticsStore.StatisticsRow) rows.get(0);
    }

    @Test
    public void saveAndLoadUseTheStatisticsFile() {
        StatisticsStore store = new StatisticsStore(activity);
        store.mergeRow(2026, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 42.0, 0, 0, 0, 0, 0, 0);
        store.close();
        // Save reports its absolute path in a toast. The store is then emptied through replaceAll
        // with empty text, and Load must restore the row with Distance 42.
        shadowOf(activity).clickMenuItem(R.id.menuSave);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Saved to /"));
        store = new StatisticsStore(activity);
        store.replaceAll("");
        store.close();
        shadowOf(activity).clickMenuItem(R.id.menuLoad);
        assertEquals("Import completed", ShadowToast.getTextOfLatestToast());
        assertEquals(42.0, onlyRow().Distance, 1e-6);
    }
}
