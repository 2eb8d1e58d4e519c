/*
 * Shows one message passed in the launching intent, with an OK button that closes the screen.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ActivityMessageBox extends Activity {
	private TextView messageText;
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message_box);

		messageText = (TextView)findViewById(R.id.textViewActivityMessageBoxMessage);
		Intent intent = getIntent();
		// The text is read from the extra stored under a null key.
		String text = intent.getStringExtra(null);
		// A missing or empty extra leaves the layout's own text unchanged.
		if(null != text && text.length() > 0) {
			messageText.setText(text);
		}

		okButton = (Button)findViewById(R.id.buttonActivityMessageBoxOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
