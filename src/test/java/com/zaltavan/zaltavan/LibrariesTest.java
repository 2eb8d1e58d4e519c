package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import app.permission.PermissionsRequestContract;
import app.text.PrecomputedSpannable;
import app.util.ArrayUtils;
import app.util.IterableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {
    static final String LIST = "{\"list\":[{\"id\":7,\"param\":\"[1,2]\",\"name\":\"Main\\nSub\",\"name_ext\":\"\",\"confirmation_question\":\"\",\"for_current_selection\":\"x\"},"
            + "{\"id\":8,\"param\":\"\",\"name\":\"Other\",\"name_ext\":\"Ext\",\"confirmation_question\":\"\",\"for_current_selection\":\"y\"}],\"type\":1,\"current_selected\":\"x\"}";
    static final String REPORT = "{\"text\":\"<b>Hi</b>\",\"buttons\":[{\"id\":1,\"name\":\"Go\"},{\"id\":2,\"name\":\"Tick\",\"button_type\":1},"
            + "{\"id\":3,\"name\":\"Send\",\"for_current_selection\":\"Your text\",\"button_type\":2},{\"id\":4,\"button_type\":-1}],"
            + "\"multisections\":[{\"text\":\"Page 2\",\"buttons\":[{\"id\":5,\"name\":\"More\"}]}]}";

    static <T extends Activity> T start(Class<T> type, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra((String) null, text);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    static ArrayList<View> rows(ActivitySf activity) {
        ListView list = activity.findViewById(R.id.activity_sf_list_items);
        ArrayList<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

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
        assertTrue(first.isChecked());
        assertFalse(second.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_sf_button_apply).getVisibility());
    }

    @Test
    public void selectionListDecodesKeysInAnyOrder() {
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
        ActivitySf activity = start(ActivitySf.class, "not json");
        assertEquals(0, rows(activity).size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reportDecodesItsJsonIntoControlsAndPages() {
        ActivityReportText activity = start(ActivityReportText.class, REPORT);
        assertEquals("<b>Hi</b>", activity.reportData.html);
        android.widget.LinearLayout controls = activity.findViewById(R.id.linearLayoutControlsActivityReportText);
        assertEquals(5, controls.getChildCount());
        assertEquals("Go", ((Button) controls.getChildAt(0)).getText().toString());
        assertTrue(controls.getChildAt(1) instanceof CheckBox);
        assertEquals("Tick", ((CheckBox) controls.getChildAt(1)).getText().toString());
        assertEquals("Your text", ((TextView) controls.getChildAt(2)).getText().toString());
        assertEquals("Send", ((Button) controls.getChildAt(4)).getText().toString());
        assertEquals(Long.valueOf(4), activity.exitItem.id);
        android.widget.LinearLayout pages = activity.findViewById(R.id.scrollViewActivityReportTextInnerLinearLayout);
        assertEquals(4, pages.getChildCount());
        assertEquals("More", ((Button) pages.getChildAt(3)).getText().toString());
    }

    @Test
    public void permissionsContract() {
        PermissionsRequestContract contract = new PermissionsRequestContract();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS};
        assertNull(contract.getSynchronousResult(activity, permissions));
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        ActivityResultContract.SynchronousResult granted = contract.getSynchronousResult(activity, permissions);
        assertEquals(Boolean.TRUE, ((Map) granted.getValue()).get(Manifest.permission.POST_NOTIFICATIONS));

        Intent request = contract.createIntent(activity, permissions);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
        Intent result = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {0, -1});
        Map parsed = (Map) contract.parseResult(Activity.RESULT_OK, result);
        assertEquals(Boolean.TRUE, parsed.get(Manifest.permission.BLUETOOTH_CONNECT));
        assertEquals(Boolean.FALSE, parsed.get(Manifest.permission.POST_NOTIFICATIONS));
        assertTrue(((Map) contract.parseResult(Activity.RESULT_CANCELED, result)).isEmpty());
        assertTrue(((Map) contract.parseResult(Activity.RESULT_OK, new Intent())).isEmpty());
    }

    @Test
    public void precomputedParams() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        PrecomputedSpannable.Params a = new PrecomputedSpannable.Params.Builder(paint).build2();
        PrecomputedSpannable.Params b = new PrecomputedSpannable.Params.Builder(paint).build2();
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        PrecomputedSpannable.Params rtl = new PrecomputedSpannable.Params.Builder(paint).setTextDirection2(TextDirectionHeuristics.RTL).build2();
        assertTrue(a.isSameTextLayout(rtl));
        assertNotEquals(a, rtl);
        PrecomputedSpannable.Params simple = new PrecomputedSpannable.Params.Builder(paint).setBreakStrategy2(0).build2();
        assertFalse(a.isSameTextLayout(simple));
    }

    @Test
    public void arrayAndIterableUtils() {
        assertEquals(java.util.Arrays.asList("a", "b"), ArrayUtils.asList(new Object[] {"a", "b"}));
        try {
            ArrayUtils.asList(null);
            throw new AssertionError("null accepted");
        } catch (NullPointerException | IllegalArgumentException expected) {
        }
        assertNull(IterableUtils.firstOrNull(Collections.emptyList()));
        assertEquals("x", IterableUtils.firstOrNull(java.util.Arrays.asList("x", "y")));
    }
}
