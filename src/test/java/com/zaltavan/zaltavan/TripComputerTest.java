/*
 * Tests TripComputer's accumulation of distance, fuel and time between samples, and the counters
 * it derives from them. Two tests launch the whole app through TestSupport and feed samples
 * through the hub, then check the monthly StatisticsStore row and the stored preferences. The
 * others call onSample on a new TripComputer directly. Every sample comes from at, which stamps it
 * a whole number of seconds after t0, so intervals in the expected values are exact seconds.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TripComputerTest {
    /**
     * One second in hours: a speed in km/h or a rate in L/h times SECOND is the amount for one
     * second, for example 72 × SECOND = 0.02 km.
     */
    private static final double SECOND = 1 / 3600.0;
    private ActivityController<MainActivity> controller;
    /**
     * JUnit builds a new instance for each test, so each test has its own t0.
     */
    private final long t0 = System.currentTimeMillis();

    @After
    public void tearDown() {
        // Only the launched tests set controller. The others build a TripComputer directly and
        // leave nothing to tear down.
        if (null != controller) controller.pause().stop().destroy();
    }

    private Cvtz50Fragment.Sample at(int second) {
        Cvtz50Fragment.Sample s = new Cvtz50Fragment.Sample();
        s.timeMillis = t0 + second * 1000L;
        s.connectionMode = 3;
        s.engineTemperatureText = "90";
        s.fuelVolumeFactor = 1.0;
        s.leverPositionText = "D";
        return s;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
    }

    private static StatisticsStore.StatisticsRow thisMonth() {
        StatisticsStore store = new StatisticsStore(RuntimeEnvironment.getApplication());
        ArrayList rows = store.loadAll();
        store.close();
        for (Object o : rows) {
            StatisticsStore.StatisticsRow row = (StatisticsStore.StatisticsRow) o;
            // Month is compared with Calendar.MONTH, which counts January as 0, so a row keyed any
            // other way gives null here.
            if (row.Year == Calendar.getInstance().get(Calendar.YEAR) && row.Month == Calendar.getInstance().get(Calendar.MONTH)) return row;
        }
        return null;
    }

    @Test
    public void samplesASecondApartAddUpAndEveryThirtySecondsTheMonthIsMerged() {
        controller = TestSupport.launch();
        Cvtz50Fragment.Sample last = null;
        // Thirty-two samples make 31 one-second intervals.
        for (int second = 0; second <= 31; second++) {
            Cvtz50Fragment.Sample s = at(second);
            s.ecuSpeed = 72;
            s.vehicleSpeed = 72;
            s.fuelRate = second == 0 ? 2.0 : 4.0;
            s.cvtTemperature = 80;
            s.ambientPressure = 100;
            TestSupport.deliver(s);
            last = s;
        }
        TripComputer trip = last.getTripComputer();
        // the trapezoid rule: 31 s at 72 km/h, and 3 L/h then 4 L/h
        assertEquals(31 * 72 * SECOND, trip.totalDistance, 1e-9);
        // The first interval averages 2.0 and 4.0 to 3 L/h; the other 30 run at 4 L/h. The total
        // is 123 / 3600 L.
        assertEquals((3.0 + 30 * 4.0) * SECOND, trip.totalLiters, 1e-9);
        assertEquals(31 * SECOND, trip.totalHours, 1e-12);
        // The month row already holds the whole 31 s of distance, so a merge ran after the last
        // interval was added.
        StatisticsStore.StatisticsRow month = thisMonth();
        assertEquals(31 * 72 * SECOND, month.Distance, 1e-9);
        assertEquals(80, month.TemperatureMax);
        assertEquals(1, month.TemperatureAvgPoints);
        assertEquals(1, month.TemperatureOkCount);
    }

    @Test
    public void aBreakInTheLinkAddsNothingAndStoppingTheAppStoresTheTotals() throws Exception {
        controller = TestSupport.launch();
        MainActivity activity = controller.get();
        Cvtz50Fragment.Sample first = moving(0);
        TestSupport.deliver(first);
        TestSupport.deliver(moving(1));
        TripComputer trip = first.getTripComputer();
        assertEquals(72 * SECOND, trip.totalDistance, 1e-9);

        // the link goes down and comes back 20 s later
        TextView status = activity.findViewById(R.id.textViewConnectionStatus);
        // Port 0 takes any free port on the loopback address. The socket accepted next stands for
        // the adapter the app connects to, and closing it breaks the link from the far side.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            prefs().edit().putInt("cvtz50ConnectionType", 2).putString("cvtz50ConnectionAddress", "127.0.0.1:" + server.getLocalPort()).commit();
            activity.findViewById(R.id.buttonConnect).performClick();
            Socket adapter = server.accept();
            assertTrue(TestSupport.waitFor(() -> status.getText().toString().startsWith("Connected")));
            adapter.close();
            assertTrue(TestSupport.waitFor(() -> status.getText().toString().equals("Not connected")));
        }
        // This sample comes 20 s after the one at second 1, across the break, so that interval
        // must add nothing.
        TestSupport.deliver(moving(21));
        assertEquals(72 * SECOND, trip.totalDistance, 1e-9);

        // leaving the app stores the totals and the month; what comes while it is away still counts
        controller.pause().stop();
        // Preferences hold a float, so the expected double is cast to float and compared exactly.
        assertEquals((float) (72 * SECOND), prefs().getFloat("cvtz50totaldistance", 0f), 0f);
        assertEquals(72 * SECOND, thisMonth().Distance, 1e-9);
        for (int second = 22; second <= 31; second++) TestSupport.deliver(moving(second));
        // The interval from 21 to 22 and the nine after it add 10 more, so 1 + 10 = 11 seconds at
        // 72 km/h.
        assertEquals(11 * 72 * SECOND, thisMonth().Distance, 1e-9);
        // Brings the activity back to resumed, so tearDown's pause, stop and destroy run in a
        // valid order.
        controller.restart().resume();
    }

    private Cvtz50Fragment.Sample moving(int second) {
        Cvtz50Fragment.Sample s = at(second);
        s.ecuSpeed = 72;
        return s;
    }

    @Test
    public void gapsOfAMinuteAddNothing() {
        TripComputer trip = new TripComputer(RuntimeEnvironment.getApplication());
        Cvtz50Fragment.Sample a = at(0);
        a.ecuSpeed = 60;
        a.fuelRate = 3;
        Cvtz50Fragment.Sample b = at(60);
        b.ecuSpeed = 60;
        b.fuelRate = 3;
        trip.onSample(a);
        trip.onSample(b);
        // A 60 s gap between samples must add neither distance nor fuel.
        assertEquals(0.0, trip.totalDistance, 0.0);
        assertEquals(0.0, trip.totalLiters, 0.0);
        // standing with the engine off counts to the CVT-only totals
        Cvtz50Fragment.Sample c = at(61);
        c.connectionMode = 1;
        c.vehicleSpeed = 36;
        Cvtz50Fragment.Sample d = at(62);
        d.connectionMode = 1;
        d.vehicleSpeed = 36;
        trip.onSample(c);
        trip.onSample(d);
        // The interval from 60 to 61 uses b's vehicleSpeed of 0 and c's 36, giving 18, then 36
        // from 61 to 62. totalDistance stays 0 even though b had an ecuSpeed of 60.
        assertEquals((18 + 36) * SECOND, trip.totalDistanceCvtOnly, 1e-12);
        assertEquals(0.0, trip.totalDistance, 0.0);
    }

    private Cvtz50Fragment.Sample stepFour(int second, double pressure) {
        Cvtz50Fragment.Sample s = at(second);
        s.cvtTemperature = 60;
        s.clutchEngaged = true;
        s.stepMotor = 4;
        s.linePrs = 0.7;
        s.secPrs = 0.7;
        s.priPrs = pressure;
        return s;
    }

    @Test
    public void stepFourAndStepOneNinetySixCounters() {
        TripComputer trip = new TripComputer(RuntimeEnvironment.getApplication());
        Cvtz50Fragment.Sample moving = at(0);
        moving.vehicleSpeed = 45;
        trip.onSample(moving);
        trip.onSample(stepFour(1, 0.6));
        trip.onSample(stepFour(2, 0.4));
        // The pressures 0.6 and 0.4 give a count of 2, a minimum of 0.4 and a mean of 0.5. The
        // moving sample at second 0 does not count.
        assertEquals(2, trip.countA);
        assertEquals(0.4, trip.minA, 1e-12);
        assertEquals(0.5, trip.meanA, 1e-12);
        assertTrue(trip.sessionChanged);
        // the stop within 10 s of moving counts one shift, a step-4 one
        assertEquals(1, trip.shiftCount);
        assertEquals(1, trip.gearShiftCount);

        // in neutral the test does not run
        Cvtz50Fragment.Sample neutral = stepFour(3, 0.1);
        neutral.leverPositionText = "N";
        trip.onSample(neutral);
        // Were this sample counted, the count would be 3 and the minimum 0.1.
        assertEquals(2, trip.countA);

        // step 196: a run of qualifying samples counts once, and again after the step motor is back
        int[] steps = {196, 196, 196, 150, 196};
        for (int i = 0; i < steps.length; i++) {
            Cvtz50Fragment.Sample s = at(4 + i);
            s.stepMotor = steps[i];
            s.secPrsTarget = 2.0;
            s.secPrs = 1.0;
            s.rpm = 3000;
            s.engineSpeedRaw = 2000;
            trip.onSample(s);
        }
        // Steps 196, 196, 196 count once, 150 ends the run, and the last 196 counts again, which
        // makes 2.
        assertEquals(2, trip.shiftEvents);
        assertTrue(trip.shiftFlag);
    }

    @Test
    public void accelerationTimesAtEachThreshold() {
        TripComputer trip = new TripComputer(RuntimeEnvironment.getApplication());
        int[] speeds = {0, 20, 55, 105, 140, 160, 210};
        for (int i = 0; i < speeds.length; i++) {
            Cvtz50Fragment.Sample s = at(i);
            s.connectionMode = 1;
            s.vehicleSpeed = speeds[i];
            s.acceleratorValue = 8.0;
            trip.onSample(s);
        }
        // the move off zero is at second 1
        assertEquals(1.0, trip.shiftTime50, 1e-9);
        assertEquals(2.0, trip.shiftTime100, 1e-9);
        assertEquals(4.0, trip.shiftTime150, 1e-9);
        assertEquals(5.0, trip.shiftTime200, 1e-9);

        // with the pedal not pressed down the times stay
        TripComputer gentle = new TripComputer(RuntimeEnvironment.getApplication());
        for (int i = 0; i < speeds.length; i++) {
            Cvtz50Fragment.Sample s = at(i);
            s.connectionMode = 1;
            s.vehicleSpeed = speeds[i];
            s.acceleratorValue = 5.0;
            gentle.onSample(s);
        }
        // The same speeds with an accelerator value of 5.0 instead of 8.0 must leave every time at
        // 0.
        assertEquals(0.0, gentle.shiftTime50, 0.0);
    }

    @Test
    public void fuelLevelAveragesAndLinearizes() {
        prefs().edit()
                .putBoolean("cvtz50FuelLevelLinearized", true).commit();
        TripComputer trip = new TripComputer(RuntimeEnvironment.getApplication());
        Cvtz50Fragment.Sample a = at(0);
        a.fuelLevel = 40;
        a.trendText = "ok";
        Cvtz50Fragment.Sample b = at(1);
        b.fuelLevel = 60;
        b.trendText = "ok";
        trip.onSample(a);
        trip.onSample(b);
        // 40 and 60 average to 50, and with linearizing turned on that is shown as 65.
        assertEquals(65, trip.fuelPercent);
        assertEquals("65", trip.fuelPercentText);
        Cvtz50Fragment.Sample reset = at(2);
        reset.fuelLevel = 101;
        trip.onSample(reset);
        // A level of 101 gives the text "*" and must empty the averager.
        assertEquals("*", trip.fuelPercentText);
        assertFalse(trip.averager.size() > 0);
    }
}
