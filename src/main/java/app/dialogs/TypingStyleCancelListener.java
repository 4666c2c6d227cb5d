/*
 * Cancelling the typing-style dialog finishes its activity and leaves selectedIndex unchanged.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.amazon.logan.utils.TypingStyleAlertDialogActivity;

public final class TypingStyleCancelListener implements DialogInterface.OnCancelListener {

    public TypingStyleCancelListener(TypingStyleAlertDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        final TypingStyleAlertDialogActivity activity = this.activity;
        activity.finish();
    }

    public final TypingStyleAlertDialogActivity activity;
}
