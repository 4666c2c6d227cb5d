/*
 * Shows a non-cancelable confirmation dialog once the feature is switched on. If the user does not
 * press its single neutral button within TIMEOUT_MILLIS, it asks the toggle service to switch the
 * feature back off and closes. onCreate builds the dialog, registers a content observer on the
 * enabled accessibility services setting and posts the timeout. onStart then adjusts the dialog's
 * spoken text and focus, and onDestroy unregisters the observer. The dialog field is read by
 * timeoutRunnable and onStart, so onCreate must create it before either runs.
 */
package com.amazon.logan.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.speech.SpeechManager;

import app.dialogs.VoiceViewConfirmListener;
import app.dialogs.VoiceViewSettingObserver;

import app.accessibility3.LoganCore;

import dialog.AlertDialog2;
import dialog.AlertController;

/**
 * Prompts the user to decide whether they really want to turn on VoiceView or to cancel.
 */
public class ConfirmEnableVoiceViewActivity extends Activity {
	/** Interval to wait before automatically turning VoiceView back off */
	private static final int TIMEOUT_MILLIS = 21000;

	/**
	 * Replaced with a new instance on every onCreate, so all instances of this activity share the
	 * most recently created one.
	 */
	public static AccessibilityToggleService toggleService;

	@Nullable
	public LoganAccessibilityService service;

	public AlertDialog2 dialog;

	public Handler handler;

	public Runnable timeoutRunnable;

	public SpeechManager speechManager;

	public VoiceViewSettingObserver settingsObserver;

	public ContentResolver contentResolver;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null when the accessibility service is not running, in which case speechManager also
		// stays null.
		service = LoganAccessibilityService.instance;
		toggleService = new AccessibilityToggleService();

		if (service != null) {
			final LoganCore components = service.components;
			if (components != null) {
				speechManager = components.speechManager;
			}
		}

		handler = new Handler();

		// Observe changes to the enabled accessibility services on the main looper.
		contentResolver = getApplicationContext().getContentResolver();
		settingsObserver = new VoiceViewSettingObserver(this,
				new Handler(Looper.getMainLooper()));
		contentResolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
				false, settingsObserver);

		// Runs 21000 ms after onCreate if the dialog exists. It requests a toggle only when
		// canShowFeedback allows it, then always dismisses the dialog and finishes.
		// startForegroundService returns null when no matching service is found, which is logged.
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					final Context context = getApplicationContext();
					if (toggleService.canShowFeedback(context)) {
						if (startForegroundService(
								new Intent("com.amazon.logan.settings.TOGGLE_ON_OFF")
									.setPackage("com.amazon.logan")) == null) {
							Log.wtf("ConfirmEnableVoiceViewActivity",
									"Couldn't find service for turning VoiceView off after confirmation timeout");
						}
					}
					dialog.dismiss();
					finish();
				}
			}
		};

		final AlertDialog2.Builder builder = new AlertDialog2.Builder(this);
		final String message = getString(R.string.confirm_enable_text);
		final AlertController.AlertParams params = builder.params;
		params.message = message;
		params.cancelable = false;
		final String buttonText = getString(R.string.confirm_enable_button);
		final VoiceViewConfirmListener confirmListener = new VoiceViewConfirmListener(this);
		params.neutralButtonText = buttonText;
		params.neutralButtonListener = confirmListener;

		dialog = builder.create();
		dialog.show();

		handler.postDelayed(timeoutRunnable, TIMEOUT_MILLIS);
	}

	@Override
	public final void onStart() {
		super.onStart();

		// The id is looked up by name at runtime. getIdentifier returns 0 when no such id exists,
		// which skips the spoken-text changes.
		final int resourceId = getResources().getIdentifier("f_message", "id", "com.amazon.logan");
		if (resourceId > 0) {
			final TextView textView = dialog.findViewById(resourceId);
			if (textView != null) {
				final String msg = getString(R.string.confirm_enable_content_description);
				// The description is the message, a break string and the message again, so a
				// screen reader speaks it twice. SimpleSpeakDelegate then tags the node for simple
				// speech.
				textView.setContentDescription(msg + getString(R.string.html_3000_ms_break) + msg);
				textView.setAccessibilityDelegate(new SimpleSpeakDelegate());
			}
		}

		final View button = dialog.controller.neutralButton;
		if (button != null) {
			// Without this, requestFocus would not take effect in touch mode. With it, focus lands
			// on the only button that confirms.
			button.setFocusableInTouchMode(true);
			button.requestFocus();
		}
	}

	@Override
	public final void onDestroy() {
		// Pairs with the registration in onCreate so the observer does not outlive the activity.
		contentResolver.unregisterContentObserver(settingsObserver);
		super.onDestroy();
	}
}
