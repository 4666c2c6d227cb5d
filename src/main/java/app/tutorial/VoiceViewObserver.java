/*
 * A content observer that closes the touch-experience dialog as soon as feedback can no longer be
 * shown. The Handler passed in decides the thread on which onChange runs.
 */
package app.tutorial;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.amazon.logan.tutorial.FireTVTouchExperienceDialog;

public final class VoiceViewObserver extends ContentObserver
{

    public VoiceViewObserver(FireTVTouchExperienceDialog activity, Handler handler)
    {
        super(handler);
        this.activity = activity;
    }

    @Override
    public final void onChange(boolean selfChange)
    {
        super.onChange(selfChange);

        Context c = activity.getApplicationContext();
        // canShowFeedback is checked on every change notification, not just toggles; the dialog
        // finishes only when it returns false.
        if (!FireTVTouchExperienceDialog.accessibilityToggleService.canShowFeedback(c))
        {
            Log.i("FireTVTouchExperienceDialog", "VoiceView toggle off detected, closing touch tutorial dialog");
            activity.finish();
        }
    }

    /**
     * The dialog to close when VoiceView is turned off.
     */
    public final FireTVTouchExperienceDialog activity;
}
