/*
 * Checks the selection list screen's decoding of its JSON and what that decoding produces on
 * screen. A name is split at its line break into name and extended name, and a non-empty name_ext
 * is shown as the extended name. The row whose for_current_selection equals current_selected
 * starts checked. Type 1 shows radio buttons and the apply button. The helpers start an activity
 * with the JSON under the null extra key and build every adapter row as a detached view, so no
 * layout pass is needed.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** dsl-json with the app's converters: the selection list decodes its JSON. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {
    /**
     * Row 0 has an empty name_ext, so its extended name comes from the text after the line break
     * in name. Row 1's name has no break, so its name_ext "Ext" is shown. param "[1,2]" is a JSON
     * string here, not an array.
     */
    static final String LIST = "{\"list\":[{\"id\":7,\"param\":\"[1,2]\",\"name\":\"Main\\nSub\",\"name_ext\":\"\",\"confirmation_question\":\"\",\"for_current_selection\":\"x\"},"
            + "{\"id\":8,\"param\":\"\",\"name\":\"Other\",\"name_ext\":\"Ext\",\"confirmation_question\":\"\",\"for_current_selection\":\"y\"}],\"type\":1,\"current_selected\":\"x\"}";

    static <T extends Activity> T start(Class<T> type, String text) {
        // The extra is always put, so a null text becomes an explicit null string extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra((String) null, text);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idles so work posted while the activity was set up has run before rows are built.
        TestSupport.idle();
        return activity;
    }

    static ArrayList<View> rows(ActivitySf activity) {
        ListView list = activity.findViewById(R.id.activity_sf_list_items);
        ArrayList<View> rows = new ArrayList<>();
        // getView without a convertView inflates a new row on each call; the list never has to be
        // laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /**
     * Fails with a ClassCastException if the view with that id is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void selectionListDecodesItsJson() {
        ActivitySf activity = start(ActivitySf.class, LIST);
        ArrayList<View> rows = rows(activity);
        assertEquals(2, rows.size());
        assertEquals("Main", text(rows.get(0), R.id.activity_sf_list_item_name));
        assertEquals("Sub", text(rows.get(0), R.id.activity_sf_list_item_extended_name));
        assertEquals("Other", text(rows.get(1), R.id.activity_sf_list_item_name));
        assertEquals("Ext", text(rows.get(1), R.id.activity_sf_list_item_extended_name));
        RadioButton first = rows.get(0).findViewById(R.id.activity_sf_list_item_radioButton);
        RadioButton second = rows.get(1).findViewById(R.id.activity_sf_list_item_radioButton);
        assertEquals(View.VISIBLE, first.getVisibility());
        // current_selected "x" matches row 0's for_current_selection, so only that row starts
        // checked.
        assertTrue(first.isChecked());
        assertFalse(second.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_sf_button_apply).getVisibility());
    }

    @Test
    public void selectionListDecodesKeysInAnyOrder() {
        // Keys in a different order from LIST, and no name_ext or confirmation_question at all.
        // The decoded object's fields are compared directly below, with the id as a Long.
        String reordered = "{\"current_selected\":\"y\",\"type\":1,\"list\":[{\"for_current_selection\":\"y\",\"name\":\"Only\",\"id\":9,\"param\":\"\"}]}";
        ActivitySf activity = start(ActivitySf.class, reordered);
        assertEquals(1, activity.data.a);
        assertEquals("y", activity.data.b);
        assertEquals(Long.valueOf(9), activity.data.c[0].a);
        assertEquals("Only", activity.data.c[0].c);
        assertTrue(((RadioButton) rows(activity).get(0).findViewById(R.id.activity_sf_list_item_radioButton)).isChecked());
    }

    @Test
    public void selectionListWithTextThatIsNotJsonStaysOpenAndEmpty() {
        // Text that fails to decode leaves the list empty and does not finish the screen.
        ActivitySf activity = start(ActivitySf.class, "not json");
        assertEquals(0, rows(activity).size());
        assertFalse(activity.isFinishing());
    }
}
