/*
 * Shows a dialog that offers to open a web page in a browser. The browse button, the cancel
 * button, back and an outside touch each finish the activity, so the activity lasts only as long
 * as its dialog.
 */
package com.amazon.logan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import dialog.AlertDialog2;
import dialog.AlertController;

/**
 * Activity for a Subscribe To Newsletter Dialog.
 */
public class SubscribeToNewsletterDialogActivity extends Activity {
    @Override
    public final void onCreate(final Bundle args) {
        super.onCreate(args);

        // The dialog is configured by writing fields on the builder's params, so every assignment
        // below must come before create().
        AlertDialog2.Builder builder = new AlertDialog2.Builder(this);
        String dialogTitle = getString(R.string.subscribe_to_newsletter_title);
        AlertController.AlertParams params = builder.params;
        params.title = dialogTitle;

        String dialogDescription = getString(R.string.subscribe_to_newsletter_description);
        params.message = dialogDescription;

        String launchNewWebBrowserButtonTitle = getString(R.string.launch_subscribe_to_newsletter_website_button);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Open the newsletter page in a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The page address comes from a string resource and opens with a plain VIEW
                // intent, so whichever app handles it is chosen by the system.
                intent.setData(Uri.parse(getString(R.string.newsletter_subscription_url)));
                startActivity(intent);
                // Close this dialog.
                finish();
            }
        };
        // The browse action takes the negative button slot, and cancel takes the positive one.
        params.negativeButtonText = launchNewWebBrowserButtonTitle;
        params.negativeButtonListener = dialogListener;

        // Add cancel button.
        DialogInterface.OnClickListener dialogListener2 = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        // The cancel label is read through params.context instead of getString.
        params.positiveButtonText = params.context.getText(R.string.cancel);
        params.positiveButtonListener = dialogListener2;

        // Back or a touch outside cancels the dialog, which ends the activity too.
        params.onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };
        Dialog dialog = builder.create();
        dialog.show();
    }
}
