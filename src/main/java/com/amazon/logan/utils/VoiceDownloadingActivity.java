/*
 * Shows a non-cancelable wait dialog while a spoken wait message plays, and finishes when a
 * CLOSE_WAIT_ACTIVITY broadcast arrives. onCreate starts the sound, registers the close receiver
 * on the application context and shows the dialog. onDestroy undoes each step, using null checks
 * and receiverRegistered to skip whatever was not set up. The OK button goes to an
 * ActivityFinishListener.
 */
package com.amazon.logan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dialog.AlertDialog2;
import dialog.AlertController;

import com.amazon.logan.R;

import app.dialogs.ActivityFinishListener;
import app.dialogs.SystemUtils;

/**
 *
 * This class displays a dialog with the OK button and plays media to asks the user to wait until a new voice is downloaded.
 *
 */
public class VoiceDownloadingActivity extends Activity {

    private static final String TAG = "VoiceDownloadingActivity";
    /**
     * The player is static and shared by all instances. Each onCreate replaces it, and each
     * onDestroy stops and releases the current one.
     */
    @Nullable
    public static MediaPlayer mediaPlayer = null;
    @Nullable
    public Context context = null;
    public boolean receiverRegistered = false;
    @Nullable
    private Dialog dialog = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // MediaPlayer.create returns null when the player cannot be created, which the null check
        // below handles.
        mediaPlayer = MediaPlayer.create(context, R.raw.wait_msg);

        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else {
                Log.w(TAG, "media could not be played.");
            }
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "The media resource doesn't exist.");
        }

        // The receiver is registered on the application context, so it must be unregistered from
        // that same stored context. RECEIVER_EXPORTED lets the action come from outside this app.
        context.registerReceiver(closeReceiver, new IntentFilter("com.amazon.logan.action.CLOSE_WAIT_ACTIVITY"),
                Context.RECEIVER_EXPORTED);
        // Unregistering a receiver that is not registered throws, so this flag guards onDestroy.
        receiverRegistered = true;

        AlertDialog2.Builder ad = new AlertDialog2.Builder(this);
        String title = getString(R.string.connect_to_wifi_title);
        final String message = SystemUtils.getStringForResource(getApplicationContext(), R.string.tts_voice_download_wait_msg);
        AlertController.AlertParams params = ad.params;
        params.title = title;
        params.message = message;
        // The back key cannot close the dialog.
        params.cancelable = false;
        ActivityFinishListener okListener = new ActivityFinishListener(this, 3);
        params.positiveButtonText = params.context.getText(R.string.ok);
        params.positiveButtonListener = okListener;
        dialog = ad.create();
        // The window type is set before show, while the window has not yet been added.
        SystemUtils.applyOverlayWindowType(dialog.getWindow());

        dialog.show();
    }

    @Override
    public final void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        if (receiverRegistered) {
            context.unregisterReceiver(closeReceiver);
            receiverRegistered = false;
        }
        // After release the player cannot be started again, so a new one is made in each onCreate.
        if (mediaPlayer != null) {
            try {
                Log.w(TAG, "Stopping wait for download message");
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "The media resource doesn't exist.");
            }
        }
        super.onDestroy();
    }

    /**
     * This receiver listens for messages to close this activity.
     */
    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @MainThread
        @Override
        public final void onReceive(@NonNull Context context, @Nullable Intent intent) {
            // Null intents, null actions and other actions are ignored.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.amazon.logan.action.CLOSE_WAIT_ACTIVITY")) {
                finish();
            }
        }
    };
}
