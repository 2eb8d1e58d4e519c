/*
 * Shows a full-screen busy notice while a data exchange runs and lets the user stop it. The live
 * instance is published in the static currentActivity so other screens can tell that an exchange
 * is running. Stop clears that field, sends message 160 with empty parameters through
 * Cvtz50Fragment.M1 and closes the screen.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ActivityInProgress extends Activity {
	/**
	 * Set in onCreate and cleared only by Stop; ActivityReportText polls it to decide whether to
	 * show its progress bar.
	 */
	public static Activity currentActivity;

	private TextView statusText;
	private Button stopButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		currentActivity = this;
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_in_progress);

		statusText = (TextView)findViewById(R.id.textViewDataExchangeOngoing);
		Intent intent = getIntent();
		// The extra is read under a null key; without text the label keeps its layout state.
		String text = intent.getStringExtra(null);
		if(null != text && text.length() > 0) {
			statusText.setText(getString(R.string.data_exchange_ongoing) + " "  + text);
			statusText.setVisibility(View.VISIBLE);
		}

		stopButton = (Button)findViewById(R.id.buttonStop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentActivity = null;
				try {
					Message msg = Cvtz50Fragment.M1.obtainMessage(160);
					Bundle bundle = new Bundle();
					bundle.putInt("param1", 0);
					bundle.putInt("param2", 0);
					bundle.putString("param3", "");
					msg.setData(bundle);
					Cvtz50Fragment.M1.sendMessage(msg);
				} catch (Exception e) {

				}
				finish();
			}
		});
	}

	/**
	 * The empty body makes Back do nothing, so Stop is the only way to leave.
	 */
	@Override
	public void onBackPressed() {

	}
}
