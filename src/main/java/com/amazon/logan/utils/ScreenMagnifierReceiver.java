/*
 * Logs a deprecation warning, then forwards each broadcast to AccessibilityToggleService as the
 * magnifier toggle action, starting it in the foreground. A null context is only logged.
 */
package com.amazon.logan.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Toggles Screen Magnifier feature on/off.
 */
public class ScreenMagnifierReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(@Nullable final Context context, final Intent intent) {
		Log.w("ScreenMagnifierReceiver", "The ScreenMagnifierReceiver is deprecated. Please use the AccessibilityToggleService instead!");

		if (context != null) {
			context.startForegroundService(
					new Intent("com.amazon.screenmagnifier.settings.TOGGLE_ON_OFF", null,
							context, AccessibilityToggleService.class));
		} else {
			Log.w("ScreenMagnifierReceiver", "Context was null");
		}
	}
}
