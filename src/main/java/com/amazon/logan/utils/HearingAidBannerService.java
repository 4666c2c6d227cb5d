/*
 * A foreground service that switches a hearing aid banner on when the first hearing aid connects
 * and off when the last one disconnects, driven by the two action strings. onStartCommand does not
 * act directly; it queues MSG_ENABLE after DELAY_MS, or MSG_DISABLE, on handler, and handleMessage
 * does the work. Enabling registers a MediaSessionListener with the media session manager.
 * Disabling removes that listener, hides the banner through hearingAidHelper and stops the
 * service. onCreate must run first, since it sets sessionManager, componentName and
 * hearingAidHelper, which the messages use.
 */
package com.amazon.logan.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.amazon.logan.R;

import app.accessibility4.HearingAidToast;

import app.accessibility3.MediaSessionListener;

import app.dialogs.BuildUtils;
import app.dialogs.NotificationHelper;

@RequiresApi
public class HearingAidBannerService extends Service implements Handler.Callback {

	private static final boolean debug = BuildUtils.isDevBuild;

	private static final String TAG = "ASHAHearingAidBannerService";

	private static final String ACTION_HEARING_AID_FIRST_CONNECTED =
			"com.amazon.logan.settings.FIRST_HEARING_AID_CONNECTED";

	private static final String ACTION_HEARING_AID_FINAL_DISCONNECTED =
			"com.amazon.logan.settings.FINAL_HEARING_AID_DISCONNECTED";

	public MediaSessionManager sessionManager;

	@Nullable
	public MediaSessionListener sessionListener;

	private static final int DELAY_MS = 5000;
	private static final int MSG_STOP = 0;
	private static final int MSG_ENABLE = 1;
	private static final int MSG_DISABLE = 2;

	@NonNull
	public final Handler handler = new Handler(this);

	public ComponentName componentName;

	public HearingAidToast hearingAidHelper;

	@Override
	public final boolean handleMessage (@NonNull final Message msg) {

		switch (msg.what) {
			// Enables Hearing Aid Banner
			case MSG_ENABLE:
				Log.i(TAG, "Enabled displaying Hearing Aid Banner");
				// Add session listener
				sessionListener = new MediaSessionListener(hearingAidHelper, this);
				sessionManager.addOnActiveSessionsChangedListener(sessionListener, componentName);

				break;
			case MSG_DISABLE:
				Log.i(TAG, "Disabled Hearing Aid Banner and is shutting service down");
				// Remove Session Listener
				if (sessionListener != null) {
					sessionManager.removeOnActiveSessionsChangedListener(sessionListener);
				}
				// Drop the pending show message and hide the banner
				hearingAidHelper.handler.removeMessages(1);
				hearingAidHelper.handler.sendEmptyMessage(2);
				stopSelf();
				break;
			case MSG_STOP:
				Log.i(TAG, "Stopping Hearing Aid Banner Service...");
				stopSelf();
				break;
			default:
				break;

		}
		// Returning false from a Handler.Callback lets the Handler's own handleMessage run too,
		// which does nothing for a plain Handler.
		return false;
	}

	@Nullable
	@Override
	public final IBinder onBind (final Intent intent) {
		return null;
	}

	@Override
	public final void onCreate () {
		super.onCreate();

		sessionManager = (MediaSessionManager) getApplicationContext()
				.getSystemService(Context.MEDIA_SESSION_SERVICE);

		componentName = new ComponentName(this, HearingAidBannerService.class);

		// Create the hearing aid banner helper
		final Context context = getApplicationContext();
		hearingAidHelper = new HearingAidToast(context);

	}

	@Override
	public final void onDestroy () {
		super.onDestroy();
		if (sessionListener != null) {
			sessionManager.removeOnActiveSessionsChangedListener(sessionListener);
		}
	}

	@Override
	public final int onStartCommand (@Nullable final Intent intent, final int flags, final int startId) {
		Log.i(TAG, "Received intent=" + intent);

		final String action = intent != null ? intent.getAction() : null;
		final String action_label = action != null ? action : "";

		// Runs on every start command, before the action is checked, using notification id 1. A
		// service started with startForegroundService must call startForeground promptly.
		startForeground(
				1,
				NotificationHelper.createServiceNotification(
						"Enabling Hearing Aid Helper Service",
						getString(R.string.hearing_aid_notification_title), this, null));

		if (action_label.equals(ACTION_HEARING_AID_FINAL_DISCONNECTED)) {
			// Example: a connect at 0 s schedules enable for 5 s. A disconnect at 2 s finds that
			// enable still pending, drops it and schedules disable for 7 s. With no pending
			// enable, the banner is disabled at once.
			if (handler.hasMessages(MSG_ENABLE)) {
				handler.removeMessages(MSG_ENABLE);
				handler.sendEmptyMessageDelayed(MSG_DISABLE, DELAY_MS);
			} else {
				handler.sendEmptyMessage(MSG_DISABLE);
			}

		} else if (action_label.equals(ACTION_HEARING_AID_FIRST_CONNECTED)) {
			// A pending disable exists only after a cancelled enable. Dropping it means a quick
			// disconnect-then-reconnect keeps the service alive; the new enable still waits 5000
			// ms.
			if (handler.hasMessages(MSG_DISABLE)) {
				handler.removeMessages(MSG_DISABLE);
			}
			handler.sendEmptyMessageDelayed(MSG_ENABLE, DELAY_MS);
		} else {
			// A null intent or any unknown action lands here, logged as an empty or unrecognized
			// action.
			Log.wtf(TAG, "Intent has invalid action. Action = " + action_label);
		}

		// The system does not recreate the service after killing it unless new start requests
		// arrive.
		return START_NOT_STICKY;
	}

}
