/*
 * Stores the dialog's which value in selectedIndex and does nothing else, so the dialog stays open
 * after a click.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.amazon.logan.utils.TypingStyleAlertDialogActivity;

public final class TypingStyleClickListener implements DialogInterface.OnClickListener {

    public TypingStyleClickListener(TypingStyleAlertDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        final TypingStyleAlertDialogActivity activity = this.activity;
        activity.selectedIndex = which;
    }

    public final TypingStyleAlertDialogActivity activity;
}
