/*
 * Confirms that Screen Magnifier should stay on. Only the OK button sets confirmed, and onPause
 * turns magnification off through AccessibilityToggleService whenever the activity is left without
 * it. Cancel, dismissal, a 120-second timeout and leaving the screen all finish the activity. The
 * static isFinished flag keeps these paths from calling finish twice. instance holds the most
 * recently created activity.
 */
package com.amazon.logan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;

import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;

/**
 * Prompts the user to decide whether they really want to turn on Screen Magnifier or to cancel.
 */
public class ScreenMagnifierActivity extends Activity {

	@Nullable
	public static ScreenMagnifierActivity instance = null;
	/**
	 * Shared across instances: onCreate sets it false, and whichever path finishes first sets it
	 * true.
	 */
	public static boolean isFinished = true;

	public boolean confirmed;

	public AlertDialog dialog;

	private static final int TIMEOUT_MSG = 1;
	private static final long TIMEOUT_MSecs = 120 * 1000;
	/**
	 * Created while field initializers run on the activity's main thread, so timeout messages are
	 * handled there.
	 */
	public final Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage (@NonNull final Message msg) {
			switch (msg.what) {
				case TIMEOUT_MSG: {
					if (!isFinished) {
						isFinished = true;
						finish();
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	};

	@Override
	public final void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFinished = false;

		confirmed = false;
		// Example: with no answer after 120000 ms, finish runs, onPause follows with confirmed
		// still false, and magnification is switched off.
		timeoutHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, TIMEOUT_MSecs);

		// The touch note is appended only when both the device type and the board check match.
		final boolean showTouchNote = SystemUtils.DeviceType.FireTV == SystemUtils.deviceType
				&& SystemUtils.matchesBoardHash("dbe509e9b94695d938a7d3390c9f0b138908f8f3");

		String message = getString(R.string.screen_magnifier_on_message);
		if (showTouchNote) {
			message += "\n\n" + getString(R.string.screen_magnifier_touch_note);
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Fluid_Dark_Dialog_Alert)
			.setMessage(message)
			.setCancelable(true)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss (final DialogInterface dialog) {
					if (!isFinished) {
						isFinished = true;
						finish();
					}
				}
			})
			.setNegativeButton(
					getString(R.string.screen_magnifier_cancel_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick (final DialogInterface dialog, final int which) {
							isFinished = true;
							finish();
						}
					}
			)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (final DialogInterface dialog, final int which) {
					confirmed = true;
					isFinished = true;
					finish();
				}
			});
		instance = this;
		dialog = builder.create();
		dialog.show();
		// Focus starts on Cancel, so pressing select straight away does not confirm.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
	}

	@Override
	public final void onPause () {
		super.onPause();
		timeoutHandler.removeMessages(TIMEOUT_MSG);
		// Dismissing fires the dismiss listener, which finishes the activity only if no other path
		// has finished it already.
		dialog.dismiss();

		// Covers Cancel, back, timeout and switching away. The toggle is sent only when
		// magnification is currently on, because the action toggles the state rather than setting
		// it.
		if (!confirmed) {
			if (PlatformSettings.isMagnificationEnabled(getContentResolver())) {
				final Intent toggleIntent = new Intent(
						"com.amazon.screenmagnifier.settings.TOGGLE_ON_OFF", null,
						this, AccessibilityToggleService.class);
				if (startForegroundService(toggleIntent) == null) {
					Log.wtf("ScreenMagnifierActivity", "Couldn't find service for turning Screen Magnifier off");
				}
			}
		}
		if (!isFinished) {
			isFinished = true;
			finish();
		}
	}
}
