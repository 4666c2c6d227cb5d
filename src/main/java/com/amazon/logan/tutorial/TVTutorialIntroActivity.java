/*
 * Intro tutorial step. It sets touch or non-touch instruction text and sets gestureMode to 1.
 * Gesture 11 or 15, or pressing fast-forward, exits the tutorial, and releasing play/pause moves
 * to the describe-remote step. Other keys go to the base activity.
 */
package com.amazon.logan.tutorial;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.amazon.logan.R;

import base.BaseTutorialActivity;

import app.dialogs.SystemUtils;

public class TVTutorialIntroActivity extends BaseTutorialActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStepText(R.string.tv_tutorial_intro_title, SystemUtils.isTvTouchSupported() ? R.string.tv_touch_tutorial_intro_instructions : R.string.tv_tutorial_intro_instructions);
        gestureMode = 1;
    }
    
    @Override
    public final boolean onGesture(int i) {
        // Only gesture ids 11 and 15 exit; returning false leaves every other gesture unhandled
        // here.
        if (i == 11 || i == 15) {
            exitTutorial();
            return true;
        }
        return false;
    }
    
    @Override
    public final boolean onKeyEvent(@NonNull KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Action 1 is ACTION_UP, so advancing waits for the release; the down event is
            // consumed with no effect.
            if (keyEvent.getAction() == 1) {
                goToStep(TVTutorialDescribeRemoteActivity.class);
            }
            return true;
        } else if (keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            return super.onKeyEvent(keyEvent);
        } else {
            if (keyEvent.getAction() == 0) {
                exitTutorial();
            }
            return true;
        }
    }
}
