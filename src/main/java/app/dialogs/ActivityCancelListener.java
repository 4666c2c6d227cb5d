/*
 * Cancel handler shared by two dialogs, chosen by mode. Mode 0 casts the activity to
 * ConfirmLocaleChangeActivity and calls applyFromLocale. Any other mode casts it to
 * TextBannerTutorialActivity and closes it with the banner turned off. The activity passed in must
 * match the mode, or the cast throws ClassCastException on cancel.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.amazon.logan.utils.ConfirmLocaleChangeActivity;

public final class ActivityCancelListener implements DialogInterface.OnCancelListener {

    public ActivityCancelListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        Activity activity;
        switch (this.mode) {
            case 0:
                ConfirmLocaleChangeActivity locale = (ConfirmLocaleChangeActivity) this.activity;
                int localeDefaultFlag = ConfirmLocaleChangeActivity.defaultFlag;
                locale.applyFromLocale();
                break;
            default:
                activity = this.activity;
                TextBannerTutorialActivity textBannerTutorialActivity = (TextBannerTutorialActivity) activity;
                // The dismissed check lets only the first close path act; the dismiss listener and
                // onPause test the same flag.
                if (!textBannerTutorialActivity.dismissed) {
                    textBannerTutorialActivity.dismissed = true;
                    textBannerTutorialActivity.disableTextBanner(textBannerTutorialActivity.getApplicationContext());
                    textBannerTutorialActivity.finish();
                }
        }

    }

    public final int mode;
    public final Activity activity;
}
