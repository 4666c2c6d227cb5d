/*
 * Handles the text-banner tutorial buttons. Mode 0, the OK button, marks the tutorial dismissed
 * and finishes it without touching the banner. Any other mode, the turn-off button, also disables
 * the text banner before finishing. Setting dismissed first stops the dismiss listener and onPause
 * from repeating the finish.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class TextBannerButtonListener implements DialogInterface.OnClickListener {

    public TextBannerButtonListener(TextBannerTutorialActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                this.activity.dismissed = true;
                this.activity.finish();
                break;
            default:
                TextBannerTutorialActivity textBannerTutorialActivity = this.activity;
                textBannerTutorialActivity.dismissed = true;
                textBannerTutorialActivity.disableTextBanner(textBannerTutorialActivity.getApplicationContext());
                textBannerTutorialActivity.finish();
        }
    }

    public final int mode;
    public final TextBannerTutorialActivity activity;
}
