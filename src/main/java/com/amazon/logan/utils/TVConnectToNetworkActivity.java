/*
 * Tells the user to connect to a network, using a dialog and an audio clip, and receives key
 * events from the accessibility service's InputService while open. onCreate finishes at once when
 * the service, its components or the intent extras are missing. Otherwise it registers as an event
 * callback, plays the clip and shows a dialog naming DISPLAY_NAME. onKeyEvent handles back by
 * restoring the speech engine's locale and finishing. onDestroy stops and releases the clip and
 * unregisters the callback.
 */
package com.amazon.logan.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dialog.AlertDialog2;
import dialog.AlertController;

import com.amazon.logan.InputService;
import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;

import accessibility.tasks.ServiceLifecycleTask;

import app.accessibility3.LoganCore;

import app.dialogs.ActivityFinishListener;
import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;

import app.speech.AndroidSpeechEngine;

import java.util.Objects;

public class TVConnectToNetworkActivity extends Activity implements InputService.EventCallback {

	@Nullable
	public LoganAccessibilityService service;

	@Nullable
	public LoganAccessibilityService serviceContext;

	@Nullable
	public LoganCore serviceHolder;

	/**
	 * Static, so the playing clip is not tied to one instance; it is released by the onDestroy of
	 * a registered instance.
	 */
	@Nullable public static MediaPlayer mediaPlayer;

	/**
	 * True only while this activity is in InputService's callback list. onDestroy checks it to
	 * decide whether to clean up.
	 */
	public boolean registered = false;

	@Override
	public final void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		service = LoganAccessibilityService.instance;
		if (service != null) {
			serviceHolder = service.components;
			if (serviceHolder != null) {
				serviceContext = serviceHolder.service;
				// Register to receive KeyEvent callbacks from the InputService
				serviceHolder.inputService.addEventCallback(this);
				// Set before the extras check, so even the early finish below leads onDestroy to
				// remove the callback.
				registered = true;

				final Intent intent = getIntent();
				if (intent == null || intent.getExtras() == null) {
					Log.w("TVConnectToNetworkActivity", "Intent is null");
					finish();
					return;
				}
				/*
				 * Insert audio message.
				 */
				mediaPlayer = MediaPlayer.create(serviceContext, R.raw.connect_to_network_msg);
				try {
					if (mediaPlayer != null) {
						mediaPlayer.start();
					} else  {
						Log.w("TVConnectToNetworkActivity", "media could not be played.");
					}
				} catch (Resources.NotFoundException e) {
					Log.w("TVConnectToNetworkActivity", "The media resource doesn't exist.");
				}

				final String displayName = intent.getStringExtra("DISPLAY_NAME");
				final AlertDialog2.Builder builder = new AlertDialog2.Builder(this);
				final String title = getString(R.string.connect_to_wifi_title);
				final AlertController.AlertParams params = builder.params;
				params.title = title;
				// The display name fills both placeholders of the message.
				params.message = getString(R.string.new_connect_to_wifi_message, displayName, displayName);
				params.cancelable = true;
				// Back or a touch outside cancels the dialog, which ends the activity too.
				params.onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				};
				builder.setPositiveButton(getString(R.string.ok), new ActivityFinishListener(this, 2));
				builder.create().show();

				return;
			}
		}

		// Reached when either the service instance or its components are null; nothing was
		// registered, so onDestroy has nothing to undo.
		Log.w("TVConnectToNetworkActivity", "LoganAccessibilityService is null");
		finish();
	}

	@Override
	public final void onDestroy () {
		if (registered) {
			if (mediaPlayer != null) {
				try {
					Log.w("TVConnectToNetworkActivity", "Stopping connect to network message");
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				} catch (Resources.NotFoundException e) {
					Log.w("TVConnectToNetworkActivity", "The media resource doesn't exist.");
				}
			}
			if (serviceHolder != null) {
				serviceHolder.inputService.removeEventCallback(this);
				registered = false;
			}
		}
		super.onDestroy();
	}

	@Override
	public final void onInterrupt () {

	}

	@Override
	public final void onTouchInteractionStart () {
		// This callback isn't used by the Activity
	}

	@Override
	public final boolean onKeyEvent (@NonNull final KeyEvent event) {
		// Only back key-down events are handled, and only while the service reference is non-null.
		// Every other event returns false.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& service != null) {
			// During setup, post lifecycle task 4 on the service handler after timeoutMillis.
			if (!PlatformSettings.isSetupComplete(getContentResolver())) {
				final LoganAccessibilityService currentService = service;
				currentService.handler.postDelayed(new ServiceLifecycleTask(currentService, 4),
						LoganAccessibilityService.timeoutMillis);
			}

			if (serviceHolder != null) {
				final AndroidSpeechEngine speechEngine =
						(AndroidSpeechEngine) serviceHolder.speechManager.getDefaultSpeechEngine();
				if (speechEngine != null) {
					Objects.toString(speechEngine.locale);
					// Before leaving, the system locale and the speech engine are set back to the
					// engine's own current locale.
					SystemUtils.setSystemLocale(speechEngine.context, speechEngine.locale);
					speechEngine.applyLocale(speechEngine.locale);
					speechEngine.refresh();
				}
			}
			finish();
			// Returns false while setup is still running, the same as for unhandled keys, and true
			// once setup is complete.
			return PlatformSettings.isSetupComplete(getContentResolver());
		}
		return false;
	}

	@Override
	public final boolean onGesture (final int gestureId) {
		// Gestures are never handled by this activity.
		return false;
	}
}
