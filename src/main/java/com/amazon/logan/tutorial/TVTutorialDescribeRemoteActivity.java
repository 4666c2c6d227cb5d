/*
 * Picks the instruction text for the describe-remote step by remote type and device model, then
 * clears the base activity's instructionsEnabled flag. Holding play/pause for 200 ms stops the
 * current speech through a delayed handler message, and a release before then cancels that
 * message. Every key apart from select then goes on to the base activity.
 */
package com.amazon.logan.tutorial;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.amazon.logan.R;

import base.BaseTutorialActivity;

import app.dialogs.SystemUtils;

import java.util.concurrent.TimeUnit;

/**
 * Tutorial step that describes the remote. Select moves to the explore-remote step.
 */
public class TVTutorialDescribeRemoteActivity extends BaseTutorialActivity {
    /**
     * TimeUnit.MILLISECONDS.toMillis(200) is simply 200, the time play/pause must stay down before
     * speech stops.
     */
    public static final long HOLD_DELAY_MS = TimeUnit.MILLISECONDS.toMillis(200);
    
    // Holding play/pause stops the current speech.
    public final Handler keyHandler = new Handler() {
        @Override
        public final void handleMessage(@NonNull Message message) {
            // Message 1 is the only one posted. If speechManager is null, the hold does nothing.
            if (message.what == 1 && TVTutorialDescribeRemoteActivity.this.speechManager != null) {
                TVTutorialDescribeRemoteActivity.this.speechManager.stop();
            }
        }
    };
    
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int i;
        // Checked in order: the 2.1.8 remote comes first, then a Fire TV whose model hash equals
        // one of three listed values, and otherwise the generic 2.1.7 text.
        if (SystemUtils.isButtons218Remote()) {
            i = R.string.buttons_2_1_8_tutorial_describe_remote_instructions;
        } else if ((SystemUtils.deviceType == SystemUtils.DeviceType.FireTV && SystemUtils.hashWithPrefix(Build.MODEL).equals("2d4a53b2c77f36dff922288755de8ba2f1f4e94d")) || ((SystemUtils.deviceType == SystemUtils.DeviceType.FireTV && SystemUtils.hashWithPrefix(Build.MODEL).equals("2bc0dff043ec269bab21c1e1a1d0642f8dd98db3")) || (SystemUtils.deviceType == SystemUtils.DeviceType.FireTV && SystemUtils.hashWithPrefix(Build.MODEL).equals("8a7c9e6c525d8aa185546d0531969ac255b22159")))) {
            i = R.string.tv_tutorial_describe_remote_instructions;
        } else {
            i = R.string.buttons_2_1_7_generic_tutorial_describe_remote_instructions;
        }
        setStepText(R.string.tv_tutorial_describe_remote_title, i);
        instructionsEnabled = false;
    }
    
    @Override
    public final boolean onKeyEvent(@NonNull KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Action 0 is ACTION_DOWN, so the step changes on the press; the release is still
            // consumed.
            if (keyEvent.getAction() == 0) {
                goToStep(TVTutorialExploreRemoteActivity.class);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // A down event queues the stop. Any other action, such as the release, removes it, so
            // a tap shorter than 200 ms leaves speech playing.
            if (keyEvent.getAction() == 0) {
                this.keyHandler.sendEmptyMessageDelayed(1, HOLD_DELAY_MS);
            } else {
                this.keyHandler.removeMessages(1);
            }
        }
        // Play/pause, after the timer handling, and all keys other than select reach the base
        // handler.
        return super.onKeyEvent(keyEvent);
    }
}
