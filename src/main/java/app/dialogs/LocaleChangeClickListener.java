/*
 * Button handler for the locale-change confirmation. Mode 0 calls applyFromLocale and does not
 * finish the activity itself. Any other mode enables the screen reader through
 * AccessibilityServiceHelper and then finishes the activity. The pressed button index is not used.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.amazon.logan.utils.ConfirmLocaleChangeActivity;

public final class LocaleChangeClickListener implements DialogInterface.OnClickListener {

    public LocaleChangeClickListener(ConfirmLocaleChangeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                int localeDefaultFlag = ConfirmLocaleChangeActivity.defaultFlag;
                (this.activity).applyFromLocale();
                break;
            default:
                localeDefaultFlag = ConfirmLocaleChangeActivity.defaultFlag;
                AccessibilityServiceHelper.enableScreenReader(this.activity);
                this.activity.finish();
        }
    }

    public final int mode;
    public final ConfirmLocaleChangeActivity activity;
}
