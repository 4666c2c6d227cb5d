/*
 * Lets the user press remote keys to hear what each one does. Every key-down stops the current
 * speech and, when the key code is in keyDescriptions, speaks its description and reports the end
 * through onUtteranceComplete. Select also works as a hold control: keeping it down for two
 * seconds fires a delayed message that moves to the tips step. Every key event is consumed here,
 * so none reach the base activity's key handling.
 */
package com.amazon.logan.tutorial;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.amazon.logan.R;
import com.amazon.logan.speech.Utterance;

import base.BaseTutorialActivity;

import java.util.concurrent.TimeUnit;

public class TVTutorialExploreRemoteActivity extends BaseTutorialActivity {
    /**
     * 2000 ms, the time select must be held before the step moves on.
     */
    public static final long HOLD_DELAY_MS = TimeUnit.SECONDS.toMillis(2);
    // Holding select moves on to the tips step.
    @NonNull
    public final Handler keyHandler = new Handler() {
        @Override
        public final void handleMessage(@NonNull Message message) {
            if (message.what == 0) {
                goToStep(TVTutorialTipsActivity.class);
            }
        }
    };

    /**
     * Maps key codes to string resource ids. It is filled in onCreate and read with -1 as the
     * not-found value.
     */
    public final SparseIntArray keyDescriptions = new SparseIntArray();

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStepText(R.string.tv_tutorial_explore_remote_title, R.string.tv_tutorial_explore_remote_instructions);
        keyDescriptions.put(KeyEvent.KEYCODE_DPAD_UP, R.string.remote_key_description_up);
        keyDescriptions.put(KeyEvent.KEYCODE_DPAD_CENTER, R.string.remote_key_description_select);
        keyDescriptions.put(KeyEvent.KEYCODE_DPAD_LEFT, R.string.remote_key_description_left);
        keyDescriptions.put(KeyEvent.KEYCODE_DPAD_RIGHT, R.string.remote_key_description_right);
        keyDescriptions.put(KeyEvent.KEYCODE_DPAD_DOWN, R.string.remote_key_description_down);
        keyDescriptions.put(KeyEvent.KEYCODE_BACK, R.string.remote_key_description_back);
        keyDescriptions.put(KeyEvent.KEYCODE_HOME, R.string.remote_key_description_home);
        keyDescriptions.put(KeyEvent.KEYCODE_MENU, R.string.remote_key_description_menu);
        keyDescriptions.put(KeyEvent.KEYCODE_MEDIA_REWIND, R.string.remote_key_description_rewind);
        keyDescriptions.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, R.string.remote_key_description_play);
        keyDescriptions.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, R.string.remote_key_description_fast_forward);
    }

    @Override
    public final boolean onKeyEvent(@NonNull KeyEvent keyEvent) {
        // Key-up events, and any event while speechManager is null, skip the description; the
        // select hold timer below still runs.
        if (keyEvent.getAction() == 0 && speechManager != null) {
            speechManager.stop();
            // For example, KEYCODE_BACK gives remote_key_description_back. A key not put in
            // onCreate gives -1, so speech is stopped and nothing new is spoken.
            int i = keyDescriptions.get(keyEvent.getKeyCode(), -1);
            if (i != -1) {
                String string = getString(i);
                if (string != null) {
                    Utterance utterance = new Utterance(string);
                    // The listener passes the end of the spoken description to the base activity's
                    // onUtteranceComplete.
                    utterance.setListener(new Utterance.Listener() {
                        @Override
                        public final void onFinished() {
                            onUtteranceComplete();
                        }
                    });
                    speechManager.addUtterance(utterance);
                    speechManager.speak();
                }
            }
        }

        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Removed on both down and up events. A release cancels a pending move, and a repeated
            // down restarts the two-second wait instead of stacking messages.
            keyHandler.removeMessages(0);
            if (keyEvent.getAction() == 0) {
                keyHandler.sendEmptyMessageDelayed(0, HOLD_DELAY_MS);
            }
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Drops a pending hold message, so the step cannot jump to tips while the activity is
        // paused.
        keyHandler.removeMessages(0);
    }
}
