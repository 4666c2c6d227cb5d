/*
 * Shows a dark-themed, non-cancelable notice about device encryption. When OK is pressed, it
 * reports RESULT_OK to the caller and finishes.
 */
package com.amazon.logan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.amazon.logan.R;

/**
 * Dialog informing the user about device encryption.
 */
public class DeviceEncryptionDialogActivity extends Activity {
	@Override
	public final void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Fluid_Dark_Dialog_Alert)
				.setTitle(getString(R.string.device_encryption_informing_title))
				.setMessage(getString(R.string.device_encryption_informing_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick (final DialogInterface dialog, final int which) {
						// A caller that used startActivityForResult sees RESULT_OK only after OK
						// is pressed. Any other exit leaves the default result, RESULT_CANCELED.
						setResult(RESULT_OK);
						finish();
					}
				});
		builder.create().show();
	}
}
