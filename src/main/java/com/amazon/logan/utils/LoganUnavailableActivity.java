/*
 * Shows a non-cancelable dialog saying the feature is unavailable, naming the device's primary
 * language. Its OK button is handled by an ActivityFinishListener built with code 1.
 */
package com.amazon.logan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import app.dialogs.ActivityFinishListener;
import app.dialogs.SystemUtils;

import accessibility3.LocaleUtils;

import dialog.AlertDialog2;
import dialog.AlertController;

import com.amazon.logan.R;

import java.util.Locale;

public class LoganUnavailableActivity extends Activity {
	public static final int defaultValue = 0;

	@Override
	public final void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final AlertDialog2.Builder builder = new AlertDialog2.Builder(this);

		final String title = getString(R.string.voice_view_unavailable_title);
		final Configuration configuration = getResources().getConfiguration();
		final Locale primaryLocale = LocaleUtils.getPrimaryLocale(configuration);
		// getDisplayLanguage with no argument names the language in the default locale, such as
		// "German" on an English-language device.
		final String language = primaryLocale.getDisplayLanguage();
		final Context context = getApplicationContext();
		// The same language name fills both placeholders of the message.
		final String msg = String.format(
				SystemUtils.getStringForResource(context, R.string.voice_view_unavailable_message),
				language,
				language);
		final AlertController.AlertParams params = builder.params;
		params.title = title;
		params.message = msg;
		params.cancelable = false;
		final ActivityFinishListener finishListener = new ActivityFinishListener(this, 1);
		params.positiveButtonText = params.context.getText(R.string.ok);
		params.positiveButtonListener = finishListener;

		final Dialog dialog = builder.create();
		final Window window = dialog.getWindow();
		// The window type is set through SystemUtils after the dialog is created but before it is
		// shown.
		SystemUtils.applyOverlayWindowType(window);

		dialog.show();
	}
}
