/*
 * Exercises static helpers and a text-layout parameter class that only outside callers use: table
 * interpolation in both directions, an MD5 hex digest, an array-backed list view, a first-element
 * lookup and the equality rules of precomputed-text parameters. Each test builds its own inputs,
 * so the tests share no state and may run in any order.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import app.text.PrecomputedSpannable;
import app.util.ArrayUtils;
import app.util.IterableUtils;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public calls that a caller makes and nothing in the app calls. */
@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    @Test
    public void lookupInterpolatedConvertsBothWaysWithinTheTable() {
        // raw 10 lies between 8 (-20 °C) and 13 (-10 °C): -20 + 10 * 2 / 5, truncated
        assertEquals(-16, UnitConversions.lookupInterpolated(10, true));
        // 22 °C lies between 20 (raw 47) and 25 (raw 55): 47 + 8 * 2 / 5, truncated
        assertEquals(50, UnitConversions.lookupInterpolated(22, false));
        // These two pin the conversion for raw 2 and raw 244 outright, so any change to the table
        // rows they fall on shows up here.
        assertEquals(-50, UnitConversions.lookupInterpolated(2, true));
        assertEquals(500, UnitConversions.lookupInterpolated(244, true));
    }

    @Test
    public void md5HexGivesThe32DigitDigest() {
        // The digest is lowercase hex, two digits for each of the 16 bytes of the hash.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UnitConversions.md5Hex("abc"));
        // every byte of a text whose characters take more than one byte each
        assertEquals("deaf6a1e9612a4d8c221e68ee23d58d2", UnitConversions.md5Hex("\u00e9t\u00e9"));
    }

    @Test
    public void asListIsBackedByTheArrayAndFirstOrNullTakesTheFirst() {
        String[] array = {"a", "b"};
        List list = ArrayUtils.asList(array);
        // The list must show this change, which proves it wraps the array instead of copying it.
        array[1] = "c";
        assertEquals("c", list.get(1));
        // The view's size is fixed to the array's length, so adding throws instead of growing.
        assertThrows(UnsupportedOperationException.class, () -> list.add("d"));
        assertEquals("a", IterableUtils.firstOrNull(list));
        // An empty iterable yields null rather than throwing.
        assertNull(IterableUtils.firstOrNull(Collections.emptyList()));
    }

    @Test
    public void paramsCompareTheirLayoutAndTheirDirection() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        // Two parameter objects built from the same paint and break strategy must be equal and
        // must hash alike.
        PrecomputedSpannable.Params first = new PrecomputedSpannable.Params.Builder(paint).setBreakStrategy2(0).build2();
        PrecomputedSpannable.Params same = new PrecomputedSpannable.Params.Builder(paint).setBreakStrategy2(0).build2();
        assertEquals(first, same);
        assertEquals(first.hashCode(), same.hashCode());

        PrecomputedSpannable.Params rtl = new PrecomputedSpannable.Params.Builder(paint).setBreakStrategy2(0)
                .setTextDirection2(TextDirectionHeuristics.RTL).build2();
        // Text direction takes part in equals but not in isSameTextLayout, so the RTL parameters
        // lay out the same yet are not equal.
        assertTrue(first.isSameTextLayout(rtl));
        assertNotEquals(first, rtl);

        // The copy constructor leaves the original paint at size 20, so the text size is the only
        // difference, and that alone must make the layouts differ.
        TextPaint larger = new TextPaint(paint);
        larger.setTextSize(30);
        assertFalse(first.isSameTextLayout(new PrecomputedSpannable.Params.Builder(larger).setBreakStrategy2(0).build2()));
    }
}
