/*
 * Shows the text-banner tutorial as a full-width alert at the top of the screen and finishes as
 * soon as the user answers, cancels, dismisses or leaves it. The listener classes and onPause
 * share the public dismissed flag, so only the first of those paths acts. onCreate also schedules
 * a delayed message that turns the banner off after two minutes, and finish removes it. The
 * settings field is assigned in onCreate and read by disableTextBanner.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.utils.AccessibilityToggleService;

import java.util.concurrent.TimeUnit;

public final class TextBannerTutorialActivity extends Activity {

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity. Message
     * 0 carries a Context in obj and disables the banner; the missing break only falls into an
     * empty default.
     */
    public TextBannerTutorialActivity() {

        this.timeoutHandler = new Handler() {
            @Override
            public final void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case 0:
                        Context ctx = (Context) msg.obj;
                        TextBannerTutorialActivity.this.disableTextBanner(ctx);
                    default:
                }
            }
        };
    }

    /**
     * Must run after onCreate, because settings is assigned there and dereferenced here.
     */
    public final void disableTextBanner(@NonNull Context ctx) {

        // Acts only when the service instance exists and text_banner_on is stored as true. The
        // intent asks AccessibilityToggleService to toggle the banner, so a banner that is already
        // off is left alone.
        if (LoganAccessibilityService.instance != null && settings.getBoolean("text_banner_on", false)) {
            ComponentName maybeComponent = ctx.startForegroundService(new Intent(
                    "com.amazon.logan.settings.TOGGLE_TEXT_BANNER_ON_OFF", null, ctx, AccessibilityToggleService.class));
            // startForegroundService returns null when no matching service exists; that case is
            // logged with Log.wtf.
            if (maybeComponent == null) {
                Log.wtf("TextBannerTutorialActivity", "Couldn't find service for disabling Text Banner");
            }
        }

        // The activity finishes whether or not the banner was turned off.
        this.finish();
    }

    @Override
    public final void finish() {
        // Drops a pending timeout message so it cannot disable the banner after the activity has
        // finished.
        this.timeoutHandler.removeMessages(0);
        super.finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        String text = this.getString(R.string.text_banner_tutorial_message);

        // The touch note is prepended only for the TV device type on a board matching the fixed
        // hash.
        boolean isFireTV = SystemUtils.DeviceType.FireTV == SystemUtils.deviceType && SystemUtils.matchesBoardHash("dbe509e9b94695d938a7d3390c9f0b138908f8f3");

        if (isFireTV) {

            text = this.getString(R.string.text_banner_tutorial_touch_note) + "\n\n" + text;
        }

        final AlertDialog dialog = (new AlertDialog.Builder(this, R.style.Theme_Fluid_Dark_Dialog_Alert))
                .setTitle(this.getString(R.string.text_banner_tutorial_title))
                .setMessage(text)
                .setCancelable(true)
                .setOnDismissListener((new TextBannerDismissListener(this)))
                .setOnCancelListener(new ActivityCancelListener(this, 1))
                .setPositiveButton(this.getString(R.string.ok), new TextBannerButtonListener(this, 0))
                .setNegativeButton(this.getString(R.string.text_banner_turn_off_button), new TextBannerButtonListener(this, 1)).show();
        // Initial focus goes to the turn-off button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // -1 is MATCH_PARENT and 48 is Gravity.TOP, so the dialog spans the screen width and sits
        // at the top.
        windowParams.width = -1;
        windowParams.gravity = 48;
        window.setAttributes(windowParams);
        PreferenceSettings prefs = this.settings = new PreferenceSettings(this.getApplicationContext(), Looper.getMainLooper());
        // The timeout is skipped only when the preference is stored as false. Because it is reset
        // to true just below, a false value suppresses the timeout for one launch only.
        if (prefs.getBoolean("shouldTutorialTimeout", true)) {
            // Turn the text banner off if the tutorial is left open too long
            Context ctx = this.getApplicationContext();
            Handler handler = this.timeoutHandler;
            Message message = handler.obtainMessage(0, ctx);
            // After timeoutMillis the message reaches handleMessage with case 0, which calls
            // disableTextBanner with the application context.
            handler.sendMessageDelayed(message, timeoutMillis);
        }

        settings.putBoolean("shouldTutorialTimeout", true);
    }

    @Override
    public final void onPause() {

        super.onPause();
        // Going to the background finishes the tutorial once; the flag keeps dismiss handling from
        // finishing again.
        if (!this.dismissed) {
            this.dismissed = true;
            this.finish();
        }


    }

    /**
     * Set by whichever close path runs first and checked by ActivityCancelListener,
     * TextBannerDismissListener and onPause.
     */
    public boolean dismissed;

    public PreferenceSettings settings;
    public final Handler timeoutHandler;
    public static final long timeoutMillis;

    static {

        // Two minutes, that is 120000 ms.
        timeoutMillis = TimeUnit.MINUTES.toMillis(2L);
    }
}
