/*
 * Asks the user to pick a typing style from parallel entry and value string arrays. The list shows
 * entries and the OK button stores the value at selectedIndex under "pref_typing_style". The
 * "typing_style_selected" flag is set once the dialog is on screen. If the window cannot be shown,
 * the activity finishes instead.
 */
package com.amazon.logan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;

import app.dialogs.SystemUtils;
import app.dialogs.TypingStyleCancelListener;
import app.dialogs.TypingStyleClickListener;

/**
 * Dialog prompting the user to select a typing style.
 *
 * Note: If the dialog fails to appear, a log will be written out for the failure.
 */
public class TypingStyleAlertDialogActivity extends Activity {

    private static final String TAG = "TypingStyleAlertDialogActivity";

    /**
     * This is the initially checked item, and it is read again when OK is pressed.
     */
    public int selectedIndex = 0;
    public PreferenceSettings prefs;
    public String[] entries;
    public String[] values;
    public AlertDialog dialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new PreferenceSettings(this, Looper.myLooper());

        // prepare the entries that will be listed for the user to choose from
        Resources res = getApplicationContext().getResources();
        entries = res.getStringArray(R.array.pref_typing_style_entries);
        values = res.getStringArray(R.array.pref_typing_style_values);

        // Each entry needs a value because one index is used in both arrays. For example, three
        // entries and two values would let index 2 overflow values.
        if (entries.length != values.length) {
            String entriesLength = "pref_typing_style_entries array";
            String valuesLength = "pref_typing_style_values array";
            throw new IllegalArgumentException(entriesLength + " and " + valuesLength
                    + " lengths do not match. Each entry should have a corresponding value. "
                    + "Cannot display keyboard options to user.");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_select_typing_style)
                .setSingleChoiceItems(entries, selectedIndex, new TypingStyleClickListener(this))
                .setPositiveButton(R.string.ok, buttonListener)
                .setNegativeButton(R.string.cancel, buttonListener)
                .setOnCancelListener(new TypingStyleCancelListener(this));
        dialog = builder.create();
        // Touches outside do not dismiss the dialog, but back still cancels it through
        // TypingStyleCancelListener.
        dialog.setCanceledOnTouchOutside(false);

        SystemUtils.applyOverlayWindowType(dialog.getWindow());

        // On BadTokenException the activity finishes before the flag below is set, so the prompt
        // does not count as shown.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.w(TAG, "Unable to show dialog " + e);
            finish();
            return;
        }
        // This is written when the dialog appears, before any choice, so pressing Cancel still
        // leaves it true.
        prefs.putBoolean("typing_style_selected", true);
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed so its window does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    public final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(@NonNull DialogInterface dialog, int buttonId) {
            // Only the positive button writes a preference. Every button then dismisses the dialog
            // and finishes the activity.
            switch (buttonId) {
                case DialogInterface.BUTTON_POSITIVE:
                    String chosenPref = values[selectedIndex];
                    prefs.putString("pref_typing_style", chosenPref);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    break;
            }
            dialog.dismiss();
            finish();
        }
    };
}
