/*
 * Asks whether to keep a locale change, loading every string in the previous locale passed in the
 * FROM_LOCALE extra. The dialog has OK and Cancel listeners and ignores touches outside it.
 * applyFromLocale sets the system locale back to fromLocale when the screen reader is on, then
 * ends the activity. onPause calls it when the activity is left while not already finishing.
 */
package com.amazon.logan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import app.dialogs.AccessibilityServiceHelper;
import app.dialogs.ActivityCancelListener;
import app.dialogs.LocaleChangeClickListener;
import app.dialogs.SystemUtils;

import accessibility3.LocaleUtils;

import dialog.AlertDialog2;
import dialog.AlertController;

import com.amazon.logan.R;

import java.util.Locale;

public class ConfirmLocaleChangeActivity extends Activity {
	public static final int defaultFlag = 0;

	public Locale fromLocale;

	/**
	 * Restores the original locale if the screen reader is enabled, then closes the activity.
	 */
	public final void applyFromLocale () {
		if (AccessibilityServiceHelper.isScreenReaderEnabled(this)) {
			SystemUtils.setSystemLocale(getBaseContext(), fromLocale);
		}
		finish();
	}

	@Override
	public final void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Locale current = LocaleUtils.getCurrentLocale(getApplicationContext());
		// Expected to hold a Locale; it is read before any string is built.
		fromLocale = (Locale) getIntent().getSerializableExtra("com.amazon.logan.FROM_LOCALE");

		final Configuration configuration = new Configuration();
		configuration.setLocale(fromLocale);
		// Resources from this context load in the previous language, so the prompt reads in the
		// language the user was using before the change.
		final Context fromContext = createConfigurationContext(configuration);

		String message = fromContext.getString(R.string.confirm_locale_change_message);

		// Both names are rendered in the previous language. Example: going from English to French
		// gives "French" for the first placeholder and "English" for the second.
		message = String.format(
				message,
				current.getDisplayLanguage(fromLocale),
				fromLocale.getDisplayLanguage(fromLocale));

		final AlertDialog2.Builder builder = new AlertDialog2.Builder(this);
		final AlertController.AlertParams params = builder.params;
		params.title = fromContext.getString(R.string.confirm_locale_change_title);
		params.message = message;
		params.cancelable = false;
		params.negativeButtonText = fromContext.getString(R.string.cancel);
		params.negativeButtonListener = new LocaleChangeClickListener(this, 0);
		params.onCancelListener = new ActivityCancelListener(this, 0);
		builder.setPositiveButton(fromContext.getString(R.string.ok), new LocaleChangeClickListener(this, 1));
		final Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);

		final Window window = dialog.getWindow();
		SystemUtils.applyOverlayWindowType(window);

		// show throws BadTokenException when the window cannot be added. The activity then
		// finishes without any dialog having appeared.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.w("ConfirmLocaleChangeActivity", "Caught exception " + e);
			finish();
		}
	}

	@Override
	public final void onPause () {
		super.onPause();

		// Leaving the prompt unanswered restores the old locale. After OK or Cancel the activity
		// is already finishing, and OK's new locale must stay.
		if (!isFinishing()) {
			applyFromLocale();
		}
	}
}
