/*
 * On confirmation, cancels the activity's pending timeout and stops any speech. It then launches
 * the touch-experience dialog activity in a new task and, on TV variants with a live service,
 * clears the first-time touch preference. Finally it dismisses the confirmation dialog and
 * finishes. It reads and changes state owned by ConfirmEnableVoiceViewActivity: handler,
 * timeoutRunnable, speechManager, service and dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.tutorial.FireTVTouchExperienceDialog;
import com.amazon.logan.utils.ConfirmEnableVoiceViewActivity;

/**
 * Handles user confirmation for enabling VoiceView
 */
public final class VoiceViewConfirmListener implements DialogInterface.OnClickListener {

    public VoiceViewConfirmListener(ConfirmEnableVoiceViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Stops speech, starts the {@link FireTVTouchExperienceDialog} and closes the confirmation.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id) {

        // The timeout runnable is removed first so it cannot fire while the next screen is being
        // started.
        activity.handler.removeCallbacks(activity.timeoutRunnable);

        Log.i("ConfirmEnableVoiceViewActivity", "User confirmed they want to continue with VoiceView");

        final SpeechManager speechManager = activity.speechManager;
        if (speechManager != null) {
            speechManager.stop();
        }


        // The touch-experience activity is started before this activity finishes, and
        // FLAG_ACTIVITY_NEW_TASK places it in a new task.
        final Intent touch = new Intent(activity, FireTVTouchExperienceDialog.class);
        touch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(touch);

        final LoganAccessibilityService service = activity.service;
        if (service != null && SystemUtils.isFireTVVariant()) {
            service.components.preferences.putBoolean("firstTimeFireTVTouchUse", false);
        }

        activity.handler.removeCallbacks(activity.timeoutRunnable);

        final Dialog confirmDialog = activity.dialog;
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }

        activity.finish();
    }

    public final ConfirmEnableVoiceViewActivity activity;
}
