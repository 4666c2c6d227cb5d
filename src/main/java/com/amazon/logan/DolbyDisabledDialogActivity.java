/*
 * Shows a dialog as soon as the activity is created, asking whether to turn Dolby audio output
 * off, and finishes the activity whichever way the dialog closes. Confirming asks the HDMI system
 * service to set the Dolby output device to None, but only when the device reports that service
 * feature. A non-OK status is only logged, and the activity still finishes. The message text
 * depends on the device type and a board hash check.
 */
package com.amazon.logan;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import dialog.AlertController;
import dialog.AlertDialog2;

import com.amazon.android.service.hdmi.AmazonHdmiServiceManager;

import accessibility3.FeatureChecker;

import app.dialogs.SystemUtils;

public class DolbyDisabledDialogActivity extends Activity {
    public static final int NONE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog2.Builder builder = new AlertDialog2.Builder(this);
        String title = getString(R.string.dolby_disabled_dialog_title);
        AlertController.AlertParams params = builder.params;
        params.title = title;
        String description;
        // The alternate description is used only on a FireTV whose board matches the fixed hash.
        // Every other device, including other FireTV boards, gets the default text.
        if (SystemUtils.DeviceType.FireTV == SystemUtils.deviceType
                && SystemUtils.matchesBoardHash("1ef9868d6a9a0eda0f0baaf286b3b590aeef75be")) {
            description = getString(R.string.dolby_disabled_dialog_description_fos7);
        } else {
            description = getString(R.string.dolby_disabled_dialog_description_default);
        }
        params.message = description;
        builder.setNegativeButton(getString(R.string.do_not_disable_dolby_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DolbyDisabledDialogActivity.this.finish();
            }
        });
        params.positiveButtonText = getString(R.string.disable_dolby_button);
        params.positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without the HDMI service feature the button only closes the activity. The system
                // service is looked up only after this check, so the cast below runs only when the
                // feature is reported.
                if (FeatureChecker.hasFeature(DolbyDisabledDialogActivity.this.getApplicationContext(), "com.fireos.sdk.amazon_hdmi_service")) {
                    AmazonHdmiServiceManager hdmiService = (AmazonHdmiServiceManager) DolbyDisabledDialogActivity.this.getSystemService("AmazonHdmiService");
                    AmazonHdmiServiceManager.AudioOutputDevice device = AmazonHdmiServiceManager.AudioOutputDevice.None;
                    // A status other than AUDIO_STATUS_OK is only logged. Nothing is retried or
                    // shown to the user.
                    if (hdmiService.setDolby(device) != AmazonHdmiServiceManager.AUDIO_STATUS_OK) {
                        Log.e("DolbyDisabledDialogActivity", "Error disabling dolby");
                    }
                }
                DolbyDisabledDialogActivity.this.finish();
            }
        };
        params.onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DolbyDisabledDialogActivity.this.finish();
            }
        };
        AlertDialog2 dialog = builder.create();
        // The window type is set before show(), because show() adds the window using its current
        // attributes.
        SystemUtils.applyOverlayWindowType(dialog.getWindow());
        dialog.show();
        // Focus starts on the disable button, so one confirm press disables Dolby.
        dialog.controller.positiveButton.requestFocus();
    }
}
