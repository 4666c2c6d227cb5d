/*
 * Shows a non-cancelable dialog asking the user to connect to Wi-Fi. Its only button, OK, is
 * handled by an ActivityFinishListener built with defaultValue.
 */
package com.amazon.logan.utils;

import android.app.Activity;
import android.os.Bundle;

import app.dialogs.ActivityFinishListener;

import dialog.AlertDialog2;
import dialog.AlertController;

import com.amazon.logan.R;

public class ConnectToNetworkActivity extends Activity {
	public static final int defaultValue = 0;

	@Override
	public final void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final AlertDialog2.Builder builder = new AlertDialog2.Builder(this);
		final String title = getString(R.string.connect_to_wifi_title);
		final AlertController.AlertParams params = builder.params;
		params.title = title;
		params.message = getString(R.string.connect_to_wifi_message);
		// Back cannot close this dialog, so the OK button is the only way out of it.
		params.cancelable = false;
		builder.setPositiveButton(getString(R.string.ok), new ActivityFinishListener(this, defaultValue));
		builder.create().show();
	}
}
