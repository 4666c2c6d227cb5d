/*
 * When the tutorial dialog is dismissed by any route, finishes the activity unless a button,
 * cancel or pause path already set dismissed. The flag is set first, so finish runs at most once
 * from here.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class TextBannerDismissListener implements DialogInterface.OnDismissListener {

    public TextBannerDismissListener(TextBannerTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        TextBannerTutorialActivity tutorial = this.activity;
        if (!tutorial.dismissed) {

            tutorial.dismissed = true;
            tutorial.finish();
        }


    }

    public final TextBannerTutorialActivity activity;
}
