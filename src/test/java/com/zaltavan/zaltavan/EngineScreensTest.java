/*
 * Drives the engine's dialog screens in Robolectric and checks what each one sends back: the
 * message box, the progress screen, the selection list and the HTML report. setUp launches the
 * main activity and then wraps the static handler Cvtz50Fragment.M1. Each message with what 160 is
 * copied into answers before the previous handler receives it. Screens open from intents that
 * carry their text under a null extra key. Every step that posts work is followed by
 * TestSupport.idle, so the main looper has delivered the answer before a test reads it.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EngineScreensTest {
    /**
     * A report with HTML text, four controls and one extra page. By the assertions below, controls
     * children 0, 1, 3 and 4 are the plain button, the button_type 1 button, an edit box and the
     * send button of the button_type 2 entry. The unnamed button_type -1 entry, id 4, is sent only
     * when the report closes.
     */
    private static final String REPORT = "{\"text\":\"<b>Hi</b>\",\"buttons\":[{\"id\":1,\"name\":\"Go\"},{\"id\":2,\"name\":\"Tick\",\"button_type\":1},"
            + "{\"id\":3,\"name\":\"Send\",\"for_current_selection\":\"Your text\",\"button_type\":2},{\"id\":4,\"button_type\":-1}],"
            + "\"multisections\":[{\"text\":\"Page 2\",\"buttons\":[{\"id\":5,\"name\":\"More\"}]}]}";
    /**
     * Launched first, so the fragment's handler exists before the hook replaces it; destroyed
     * after each test.
     */
    private ActivityController<MainActivity> main;
    /**
     * Bundles sent by the screens, in send order; each is a copy, so later changes to a message's
     * data do not alter the record.
     */
    private final List<Bundle> answers = new ArrayList<>();

    @Before
    public void setUp() {
        main = TestSupport.launch();
        // keep a copy of every answer on its way to the engine
        Handler hub = Cvtz50Fragment.M1;
        // The static field keeps the wrapper after the test, so each setUp wraps whatever handler
        // the field holds after its own launch.
        Cvtz50Fragment.M1 = new Handler(Looper.getMainLooper(), msg -> {
            if (160 == msg.what) answers.add(new Bundle(msg.getData()));
            // Forwards a fresh copy, so the earlier handler gets a message of its own that it can
            // keep or re-send after the looper is done with msg.
            hub.dispatchMessage(android.os.Message.obtain(msg));
            // Returning true means the wrapping Handler never also calls its own handleMessage.
            return true;
        });
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /**
     * setup() takes the activity through create, start and resume; idling afterwards runs anything
     * posted during that, so views are final when the test reads them.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // A null text leaves the extra out entirely, which the message box answers with its
        // default text.
        if (null != text) intent.putExtra((String) null, text);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        TestSupport.idle();
        return controller;
    }

    /**
     * Idles first so a send posted from a click has reached the hook; throws an index error if
     * nothing was sent.
     */
    private String lastAnswer() {
        TestSupport.idle();
        return answers.get(answers.size() - 1).getString("param3");
    }

    @Test
    public void messageBoxShowsItsTextAndOkCloses() {
        ActivityMessageBox box = open(ActivityMessageBox.class, "Codes cleared").get();
        assertEquals("Codes cleared", ((TextView) box.findViewById(R.id.textViewActivityMessageBoxMessage)).getText().toString());
        box.findViewById(R.id.buttonActivityMessageBoxOk).performClick();
        assertTrue(box.isFinishing());
        // No text: the box falls back to "Message".
        ActivityMessageBox empty = open(ActivityMessageBox.class, null).get();
        assertEquals("Message", ((TextView) empty.findViewById(R.id.textViewActivityMessageBoxMessage)).getText().toString());
    }

    @Test
    public void inProgressStopsTheExchangeAndShowsOnTheReport() {
        ActivityInProgress progress = open(ActivityInProgress.class, "reading codes").get();
        assertEquals("Data exchange ongoing reading codes", ((TextView) progress.findViewById(R.id.textViewDataExchangeOngoing)).getText().toString());
        // While the exchange runs, back is swallowed and the screen stays open.
        progress.onBackPressed();
        assertFalse(progress.isFinishing());

        ActivityReportText report = open(ActivityReportText.class, "<p>working</p>").get();
        // After a little over a second, the report's repeating check has seen the open exchange
        // and shown its progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, report.findViewById(R.id.progressBarActivityReportText).getVisibility());

        progress.findViewById(R.id.buttonStop).performClick();
        TestSupport.idle();
        assertTrue(progress.isFinishing());
        // Stop sends zeros in param1 and param2 and an empty param3, which reaches the engine as
        // one empty line.
        Bundle stop = answers.get(answers.size() - 1);
        assertEquals(0, stop.getInt("param1", -1));
        assertEquals(0, stop.getInt("param2", -1));
        assertEquals("", stop.getString("param3"));
        assertEquals("\n", TestSupport.engineLog());
        // One more period lets the report's check see that the exchange ended and hide the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, report.findViewById(R.id.progressBarActivityReportText).getVisibility());
    }

    /**
     * Asks the adapter for a new row view instead of reading the ListView's children, so it works
     * before the list has been laid out.
     */
    private static View row(ActivitySf activity, int position) {
        ListView list = activity.findViewById(R.id.activity_sf_list_items);
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ActivitySf activity, int position) {
        ListView list = activity.findViewById(R.id.activity_sf_list_items);
        // performItemClick needs a row view; the position also serves as the row id.
        list.performItemClick(row(activity, position), position, position);
        TestSupport.idle();
    }

    @Test
    public void selectionListSendsATapAtOnceInModeZero() {
        // Type 0 shows no radio buttons and a tap answers at once. The param given as the string
        // "[1,2]" is sent back as a raw JSON array, and a row without param sends only its id.
        ActivitySf list = open(ActivitySf.class, "{\"list\":[{\"id\":7,\"param\":\"[1,2]\",\"name\":\"Read\"},{\"id\":8,\"name\":\"Clear\\n\"}],\"type\":0}").get();
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.activity_sf_list_item_radioButton).getVisibility());
        // a name that ends with its line break has an empty extended name
        assertEquals("Clear", ((TextView) row(list, 1).findViewById(R.id.activity_sf_list_item_name)).getText().toString());
        tap(list, 0);
        assertEquals("{\"id\":7,\"param\":[1,2]}", lastAnswer());
        tap(list, 1);
        assertEquals("{\"id\":8}", lastAnswer());
        // Each answer reaches the engine as its own line, in send order.
        assertEquals("{\"id\":7,\"param\":[1,2]}\n{\"id\":8}\n", TestSupport.engineLog());
    }

    @Test
    public void selectionListAppliesTheCheckedRowInModeOne() {
        // Type 1: a tap only checks a row and apply sends the checked one; apply with nothing
        // checked sends nothing.
        ActivitySf list = open(ActivitySf.class, "{\"list\":[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\"}],\"type\":1}").get();
        list.findViewById(R.id.activity_sf_button_apply).performClick();
        TestSupport.idle();
        assertTrue(answers.isEmpty());
        tap(list, 1);
        assertTrue(answers.isEmpty());
        list.findViewById(R.id.activity_sf_button_apply).performClick();
        TestSupport.idle();
        assertEquals("{\"id\":2}", lastAnswer());
        list.findViewById(R.id.activity_sf_button_cancel).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aConfirmationQuestionSendsOnlyOnYes() {
        // A row with a confirmation question asks first. No drops the tap, so the second tap has
        // to open a fresh dialog before Yes can send.
        ActivitySf list = open(ActivitySf.class, "{\"list\":[{\"id\":3,\"name\":\"Reset\",\"confirmation_question\":\"Reset the learned values?\"}],\"type\":0}").get();
        tap(list, 0);
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(answers.isEmpty());
        tap(list, 0);
        question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("{\"id\":3}", lastAnswer());
    }

    @Test
    public void reportShowsHtmlAddsToItAndReplacesIt() {
        // Each new intent appends to the kept HTML after a newline and a <br/>. Text that starts
        // with the REPLACE marker replaces everything instead and keeps the marker in the content.
        ActivityController<ActivityReportText> controller = open(ActivityReportText.class, "<p>first</p>");
        ActivityReportText report = controller.get();
        WebView web = report.findViewById(R.id.webViewActivityReportText);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("<p>first</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        controller.newIntent(new Intent().putExtra((String) null, "<p>second</p>"));
        assertEquals("<p>first</p>\n<br/><p>second</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        controller.newIntent(new Intent().putExtra((String) null, "<!--REPLACE--><p>only</p>"));
        assertEquals("<!--REPLACE--><p>only</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        report.findViewById(R.id.buttonActivityReportTextBack).performClick();
        assertTrue(report.isFinishing());

        // once the report is gone, its progress check runs no more
        controller.pause().stop().destroy();
        View progress = report.findViewById(R.id.progressBarActivityReportText);
        for (int i = 0; i < 2; i++) {
            progress.setVisibility(View.INVISIBLE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void reportControlsSendTheirIdsAndTheExitItemOnClose() {
        // Each control sends its own id when clicked.
        ActivityController<ActivityReportText> controller = open(ActivityReportText.class, REPORT);
        ActivityReportText report = controller.get();
        LinearLayout controls = report.findViewById(R.id.linearLayoutControlsActivityReportText);
        controls.getChildAt(0).performClick();
        assertEquals("{\"id\":1}", lastAnswer());
        controls.getChildAt(1).performClick();
        assertEquals("{\"id\":2}", lastAnswer());
        ((EditText) controls.getChildAt(3)).setText("say \"hi\"\nnow\\");
        controls.getChildAt(4).performClick();
        assertEquals("{\"id\":3,\"param\":{\"entered_text\":\"say hi\\nnow\\\\\"}}", lastAnswer());
        // Each multisection adds a WebView with its text after the main content, followed by its
        // buttons; here they sit at children 2 and 3.
        LinearLayout pages = report.findViewById(R.id.scrollViewActivityReportTextInnerLinearLayout);
        assertEquals("Page 2", shadowOf((WebView) pages.getChildAt(2)).getLastLoadDataWithBaseURL().data);
        pages.getChildAt(3).performClick();
        assertEquals("{\"id\":5}", lastAnswer());
        // Closing the report sends the button_type -1 entry, id 4, as the last answer.
        controller.pause().stop().destroy();
        assertEquals("{\"id\":4}", lastAnswer());
    }
}
