/*
 * Shows a report received as the launching intent's text and sends the user's choices back as
 * JSON. Text that starts with "{" is parsed as a JsonReportText: its buttons become buttons, check
 * boxes or text inputs, a type -1 item is kept and sent when the screen is destroyed, and pages
 * turn the display into a scrolling stack of web views. Any other text, or JSON without pages, is
 * shown in one web view. Every action passes through sendOrConfirm, which may ask for
 * confirmation, and then sendItem, which sends message 160 through Cvtz50Fragment.M1. New intents
 * add text, and a one-second timer shows the progress bar while ActivityInProgress is open and
 * there is no exit item.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dslplatform.json.DslJson;
import com.dslplatform.json.runtime.Settings;

public class ActivityReportText extends Activity {
	/**
	 * One control or action from the JSON. id and param are sent back by sendItem, and a non-empty
	 * message triggers a confirmation dialog first.
	 */
	public static class JsonButtonItem {
		public Long id;
		public int type = 0; // -1: exit action | 0: button | 1: check box | 2: text input
		public String label = "";
		public String tag = "";
		public String message = "";
		public String description = "";
		public String param = ""; // used for send string input
	}

	public static class JsonReportText {
		public String html;
		public JsonButtonItem[] buttons;
		/**
		 * Pages have the same shape, but on each page only type 0 buttons are rendered.
		 */
		public JsonReportText[] pages;
	}

	private TextView reportTextView;
	private ScrollView scrollView;
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * True once the single web view shows the report; onNewIntent then reloads HTML instead of
	 * appending plain text.
	 */
	private boolean fallbackHtml = false;
	private String reportHtml;

	JsonReportText reportData;
	/**
	 * Set from a type -1 item, and a later one replaces an earlier one. onDestroy sends it, and
	 * while it is set the progress bar stays hidden.
	 */
	JsonButtonItem exitItem = null;

	private void onButtonClick(JsonButtonItem item, View view) {
		sendOrConfirm(item);
	}

	private void onCheckClick(JsonButtonItem item, View view) {
		sendOrConfirm(item);
	}

	private void onInnerButtonClick(JsonButtonItem item, View view) {
		sendOrConfirm(item);
	}

	private void onTextSubmit(EditText editText, JsonButtonItem item, View view) {
		// escape for the JSON string value, quotes are dropped
		String text = editText.getText().toString().replace("\\", "\\\\").replace("\n", "\\n").replaceAll("\"", "");
		// The JSON object is stored on the item, so it also goes with later sends. Typing say
		// "hi", a line break and ok gives {"entered_text":"say hi\nok"}.
		item.param = "{\"entered_text\":\"" + text + "\"}";
		sendOrConfirm(item);
	}

	private void onConfirmYes(JsonButtonItem item, DialogInterface dialog, int which) {
		sendItem(item);
	}

	private void onBackClick(View view) {
		finish();
	}

	private void scrollToBottom() {
		scrollView.smoothScrollTo(0, reportTextView.getBottom());
	}

	private void scrollLater() {
		final ActivityReportText self = this;
		// Posting to the view's queue runs the scroll after the current work, such as setting new
		// text, has been handled.
		scrollView.post(() -> self.scrollToBottom());
	}

	protected void sendOrConfirm(final JsonButtonItem item) {
		// A non-empty message requires a Yes before sending. Cancel drops the action, and
		// setCancelable(false) stops Back or an outside tap from dismissing the dialog.
		if(null != item.message && !item.message.isEmpty()) {
			final ActivityReportText self = this;
			new AlertDialog.Builder(this)
					.setMessage(item.message).setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.button_yes), (dialog, which) -> self.onConfirmYes(item, dialog, which))
					.setNegativeButton(getString(R.string.button_cancel), null)
					.setCancelable(false).show();
		} else {
			sendItem(item);
		}
	}

	protected void sendItem(final JsonButtonItem item) {
		try {
			Message msg = Cvtz50Fragment.M1.obtainMessage(160);
			Bundle bundle = new Bundle();
			bundle.putInt("param1", 0);
			bundle.putInt("param2", 0);
			// E.g. id 7 with param {"entered_text":"ok"} gives
			// {"id":7,"param":{"entered_text":"ok"}}, and id 7 with an empty param gives {"id":7}.
			// Any failure while sending is ignored.
			bundle.putString("param3", "{\"id\":" + item.id + (item.param.length() > 0 ? ",\"param\":" + item.param : "") + "}");
			msg.setData(bundle);
			Cvtz50Fragment.M1.sendMessage(msg);
		} catch(Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_text);

		progressBar = (ProgressBar)findViewById(R.id.progressBarActivityReportText);
		scrollView = (ScrollView)findViewById(R.id.scrollViewActivityReportText);
		reportTextView = (TextView)findViewById(R.id.textViewActivityReportText);
		webView = this.findViewById(R.id.webViewActivityReportText);
		Intent intent = getIntent();
		// With no text the display setup is skipped, and only the back button and the timer are
		// set up.
		String html = intent.getStringExtra(null);
		if(null != html && html.length() > 0) {
			this.reportHtml = html;
			boolean useFallbackMode = true;
			// Only text starting with { is tried as JSON. reportHtml then becomes the JSON's html
			// field, or an empty string if that is absent.
			if(html.startsWith("{")) {
				reportData = new JsonReportText();
				try {
					byte[] bytes = html.getBytes();
					DslJson jsonMapper = new DslJson(Settings.basicSetup());
					reportData = (JsonReportText) jsonMapper.deserialize(JsonReportText.class, bytes, bytes.length);
					this.reportHtml = reportData != null && reportData.html != null ? reportData.html : "";
					if(null != reportData && null != reportData.buttons && reportData.buttons.length > 0) {
						LinearLayout linearLayoutControls = (LinearLayout)findViewById(R.id.linearLayoutControlsActivityReportText);
						for(JsonButtonItem item : reportData.buttons) {
							// Items are added to the controls area in array order. Type 0 gives a
							// button and 1 a check box, while 2 gives a description label, an
							// input field and a submit button. Type -1 adds nothing visible, and
							// other types are skipped.
							if (0 == item.type) {
								Button button = new Button(this);
								button.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
								button.setText(item.label);
								linearLayoutControls.addView(button);
								final ActivityReportText self = this;
								button.setOnClickListener(view -> self.onButtonClick(item, view));
							} else {
								if (1 == item.type) {
									CheckBox checkBox = new CheckBox(this);
									checkBox.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
									checkBox.setText(item.label);
									linearLayoutControls.addView(checkBox);
									final ActivityReportText self = this;
									checkBox.setOnClickListener(view -> self.onCheckClick(item, view));
								} else if (-1 == item.type) {
									exitItem = item;
								} else if (2 == item.type) {
									TextView textView = new TextView(this);
									textView.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
									textView.setText(item.description);
									linearLayoutControls.addView(textView);
									EditText editText = new EditText(this);
									editText.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
									linearLayoutControls.addView(editText);
									Button button = new Button(this);
									button.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
									button.setText(item.label);
									linearLayoutControls.addView(button);
									final ActivityReportText self = this;
									button.setOnClickListener(view -> self.onTextSubmit(editText, item, view));
								}
							}
						}
					}
					// Pages switch to the scrolling layout: the top-level html goes into the first
					// inserted web view, followed by each page's web view and its buttons, while
					// the single web view and text view are hidden.
					if(null != reportData && null != reportData.pages && reportData.pages.length > 0) {
						useFallbackMode = false;
						LinearLayout linearLayout = (LinearLayout) findViewById(R.id.scrollViewActivityReportTextInnerLinearLayout);
						scrollView.setVisibility(View.VISIBLE);
						reportTextView.setVisibility(View.GONE);
						webView.setVisibility(View.GONE);
						WebView insertedWebView = new WebView(this);
						insertedWebView.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
						insertedWebView.loadDataWithBaseURL(null, reportData.html, "text/html", "utf-8", null);
						linearLayout.addView(insertedWebView);
						for(JsonReportText reportText : reportData.pages) {
							insertedWebView = new WebView(this);
							insertedWebView.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
							insertedWebView.loadDataWithBaseURL(null, reportText.html, "text/html", "utf-8", null);
							linearLayout.addView(insertedWebView);
							if(null != reportText.buttons && reportText.buttons.length > 0) {
								for(JsonButtonItem item : reportText.buttons) {
									if (0 == item.type) {
										Button button = new Button(this);
										button.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
										button.setText(item.label);
										linearLayout.addView(button);
										final ActivityReportText self = this;
										button.setOnClickListener(view -> self.onInnerButtonClick(item, view));
									}
								}
							}
						}
					}
				} catch(Exception e) {
					// Failures are only logged. If parsing itself fails, reportHtml still holds
					// the raw JSON text, which the fallback then shows.
					Log.d("zaltavan", e.getMessage());
				}
			}
			// In fallback the layout's own web view shows reportHtml with JavaScript enabled.
			if(useFallbackMode) {
				fallbackHtml = true;
				scrollView.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				WebSettings ws = this.webView.getSettings();
				ws.setJavaScriptEnabled(true);
				this.webView.loadDataWithBaseURL(null, reportHtml, "text/html", "utf-8", null);
			}
			scrollLater();
		}

		View buttonBack = findViewById(R.id.buttonActivityReportTextBack);
		final ActivityReportText self = this;
		buttonBack.setOnClickListener(view -> self.onBackClick(view));

		// Rechecks the progress bar every second; the runnable schedules itself again until the
		// activity is destroyed.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if(null != ActivityInProgress.currentActivity && null == exitItem) {
						progressBar.setVisibility(View.VISIBLE);
					} else {
						progressBar.setVisibility(View.GONE);
					}
					if (!isDestroyed()) handler.postDelayed(this, 1000);
				} catch (Exception e) {
				}
			}
		}, 1000);

	}

	@Override
	protected void onDestroy() {
		// The exit action is sent on every destruction, whether it comes from Back or from the
		// system.
		if(null != exitItem) {
			sendItem(exitItem);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String text = intent.getStringExtra(null);
		if(null != text && text.length() > 0) {
			// In HTML mode new text is appended after a <br/>, or it replaces the whole report
			// when it starts with <!--REPLACE-->, marker included; then the page is reloaded.
			if(fallbackHtml) {
				if(!text.startsWith("<!--REPLACE-->")) {
					reportHtml = reportHtml + "\n<br/>" + text;
				} else {
					reportHtml = text;
				}
				webView.loadDataWithBaseURL(null, reportHtml, "text/html", "utf-8", null);
			} else {
				// Otherwise the text is appended on a new line and the whole text view is reset.
				reportHtml = reportHtml + "\n" + text;
				reportTextView.setText(reportHtml);
			}
			scrollLater();
		}
	}
}
