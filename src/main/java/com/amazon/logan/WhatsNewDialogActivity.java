/*
 * Shows a dialog after an update, with cancelable turned off and three buttons. The neutral button
 * opens UpdateSummaryActivity, the negative one opens the platform's basic-gestures tutorial, and
 * the positive one closes. Each button finishes the activity after acting.
 */
package com.amazon.logan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import dialog.AlertDialog2;
import dialog.AlertController;

import app.dialogs.SystemUtils;

/**
 * Activity for a Dialog showing what's new or changed after update.
 */
public class WhatsNewDialogActivity extends Activity {

    @Override
    public final void onCreate(final Bundle args) {
        super.onCreate(args);

        AlertDialog2.Builder builder = new AlertDialog2.Builder(this);
        String dialogTitle = getString(R.string.whats_new_title);
        AlertController.AlertParams params = builder.params;
        params.title = dialogTitle;

        String dialogDescription = getString(R.string.whats_new_description);
        params.message = dialogDescription;
        params.cancelable = false;

        String updateSummaryTitle = getString(R.string.update_summary_title);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Explicit intent within this app; finishing afterwards leaves the summary screen
                // in place of this dialog.
                Intent updateSummaryActivity = new Intent(WhatsNewDialogActivity.this,
                        UpdateSummaryActivity.class);
                startActivity(updateSummaryActivity);
                finish();
            }
        };
        params.neutralButtonText = updateSummaryTitle;
        params.neutralButtonListener = dialogListener;

        String tutorialButtonTitle = getString(R.string.voice_view_tutorial_title);
        DialogInterface.OnClickListener dialogListener2 = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.accessibility.BASIC_GESTURES");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        };
        params.negativeButtonText = tutorialButtonTitle;
        params.negativeButtonListener = dialogListener2;

        // Add close button
        DialogInterface.OnClickListener dialogListener3 = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        // Unlike the other two buttons, the close button is added through the builder setter
        // instead of params.
        builder.setPositiveButton(getString(R.string.close_title), dialogListener3);

        Dialog dialog = builder.create();
        // The window type is changed after create(), once the window exists, and before show()
        // attaches it.
        SystemUtils.applyOverlayWindowType(dialog.getWindow());
        dialog.show();

        // Looked up only after show(), once the dialog's content is in place; the null check
        // covers a layout without f_message, in which case no description is set.
        TextView title = dialog.findViewById(R.id.f_message);
        if (title != null) {
            title.setContentDescription(getResources()
                    .getString(R.string.whats_new_content_description));
        }
    }
}
