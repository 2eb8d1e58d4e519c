/*
 * Checks UnitConversions' two rolling averages; both are inner classes, so an outer instance is
 * built first. An empty RollingAverage reports -10000 as its average and 0 as its max.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitConversionsTest {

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
        // The ratio is the sum of the first values over the sum of the second, times 100: 3/60
        // gives 5, and (3+1)/(60+40) gives 4. After the 300 ms sleep a 150 ms window keeps only
        // the second pair, so 1/40 gives 2.5.
        assertEquals(0.0, ratio.getRatio(), 0.0);
        ratio.addSamples(3, 60);
        assertEquals(5.0, ratio.getRatio(), 1e-12);
        Thread.sleep(300);
        ratio.addSamples(1, 40);
        assertEquals(4.0, ratio.expireAndGetRatio(60000), 1e-12);
        assertEquals(2.5, ratio.expireAndGetRatio(150), 1e-12);
    }
}
