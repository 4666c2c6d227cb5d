/*
 * Reacts to content changes by asking the toggle service whether feedback can still be shown. If
 * it cannot, the observer cancels the activity's timeout, dismisses its confirmation dialog and
 * finishes it. Changes that leave feedback available are ignored. Callbacks arrive on the Handler
 * passed to the constructor.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.amazon.logan.utils.ConfirmEnableVoiceViewActivity;

/**
 * Observer for the VoiceView toggle. This observer is used to dismiss the confirmation
 * dialog when VoiceView is turned off.
 */
public final class VoiceViewSettingObserver extends ContentObserver {

    public VoiceViewSettingObserver(ConfirmEnableVoiceViewActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);

        final ConfirmEnableVoiceViewActivity activity = this.activity;
        Context applicationContext = activity.getApplicationContext();
        // Every change triggers a fresh check, so selfChange plays no part in the decision.
        if (!ConfirmEnableVoiceViewActivity.toggleService.canShowFeedback(applicationContext)) {
            Log.i("ConfirmEnableVoiceViewActivity", "VoiceView toggle off detected, closing confirmation dialog");

            activity.handler.removeCallbacks(activity.timeoutRunnable);

            final Dialog dialog = activity.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }

            activity.finish();
        }
    }

    public final ConfirmEnableVoiceViewActivity activity;
}
