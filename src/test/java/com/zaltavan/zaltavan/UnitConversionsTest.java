package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitConversionsTest {

    @Test
    public void interpolationTableBothWaysAndItsLimits() {
        assertEquals(-16, UnitConversions.lookupInterpolated(10, true));
        assertEquals(-30, UnitConversions.lookupInterpolated(4, true));
        assertEquals(200, UnitConversions.lookupInterpolated(243, true));
        assertEquals(500, UnitConversions.lookupInterpolated(244, true));
        assertEquals(-50, UnitConversions.lookupInterpolated(3, true));
        assertEquals(50, UnitConversions.lookupInterpolated(22, false));
        assertEquals(243, UnitConversions.lookupInterpolated(200, false));
        assertEquals(-50, UnitConversions.lookupInterpolated(-31, false));
        assertEquals(-50, UnitConversions.lookupInterpolated(201, false));
        assertEquals(500, UnitConversions.lookupInterpolated(250, false));
    }

    @Test
    public void conversionsAndLabels() {
        UnitConversions.UnitFormatter metric = new UnitConversions.UnitFormatter(RuntimeEnvironment.getApplication(), false);
        UnitConversions.UnitFormatter imperial = new UnitConversions.UnitFormatter(RuntimeEnvironment.getApplication(), true);
        assertEquals("37°C", metric.formatTemperatureWithUnit(37));
        assertEquals("99°F", imperial.formatTemperatureWithUnit(37));
        assertEquals("62", imperial.formatDistanceInt(100));
        assertEquals("29.4", imperial.formatConsumption(8));
        assertEquals("8.0", metric.formatConsumption(8));
        assertEquals("2.6", imperial.formatVolume(10));
        assertEquals(14.504, imperial.toDisplayPressure(1), 1e-9);
        assertEquals("74", imperial.formatTorqueInt(100));
        assertEquals("mph", imperial.getSpeedLabel());
        assertEquals("km/h", metric.getSpeedLabel());
        assertEquals("", new UnitConversions.UnitFormatter(null, true).getVolumeLabel());
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", UnitConversions.md5Hex(""));
    }

    @Test
    public void rollingAveragesExpireAndKeepTheirMax() throws Exception {
        UnitConversions.RollingAverage average = new UnitConversions().new RollingAverage(3);
        assertEquals(-10000.0, average.average(), 0.0);
        assertEquals(0.0, average.max(), 0.0);
        average.add(5);
        average.add(9);
        average.add(1);
        assertEquals(9.0, average.max(), 0.0);
        average.add(2);
        // the 5 went out: 9, 1, 2
        assertEquals(4.0, average.average(), 1e-12);
        average.add(3);
        // the 9 went out: 1, 2, 3
        assertEquals(3.0, average.max(), 0.0);

        UnitConversions.DualRollingAverage ratio = new UnitConversions().new DualRollingAverage(10);
        assertEquals(0.0, ratio.getRatio(), 0.0);
        ratio.addSamples(3, 60);
        assertEquals(5.0, ratio.getRatio(), 1e-12);
        Thread.sleep(300);
        ratio.addSamples(1, 40);
        assertEquals(4.0, ratio.expireAndGetRatio(60000), 1e-12);
        assertEquals(2.5, ratio.expireAndGetRatio(150), 1e-12);
    }
}
