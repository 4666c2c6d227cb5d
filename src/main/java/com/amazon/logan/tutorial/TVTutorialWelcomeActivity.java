/*
 * First tutorial step. It shows touch or non-touch welcome text and sets gestureMode to 1. Gesture
 * 11 or 15, or a back press, ends the tutorial early: firstTimeUse is stored as true when a
 * service is attached, the activity finishes and the tutorial is marked inactive. Releasing
 * play/pause moves to the intro step, and other keys go to the base activity.
 */
package com.amazon.logan.tutorial;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.utils.AccessibilityToggleService;

import base.BaseTutorialActivity;

import app.dialogs.SystemUtils;

public class TVTutorialWelcomeActivity extends BaseTutorialActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStepText(R.string.tv_tutorial_welcome_title, SystemUtils.isTvTouchSupported() ? R.string.tv_touch_tutorial_welcome_instructions : R.string.tv_tutorial_welcome_instructions);
        gestureMode = 1;
    }

    @Override
    public final boolean onGesture(int i) {
        if (i != 11 && i != 15) {
            return false;
        }
        LoganAccessibilityService service = accessibilityService;
        if (service != null) {
            // Skipped when no accessibility service is attached; the activity still finishes and
            // the tutorial is still marked inactive.
            service.components.preferences.putBoolean("firstTimeUse", true);
        }
        finish();
        AccessibilityToggleService.setTutorialActive(this, false);
        return true;
    }

    @Override
    public final boolean onKeyEvent(@NonNull KeyEvent keyEvent) {
        int i = keyEvent.getKeyCode();
        if (i != KeyEvent.KEYCODE_BACK) {
            if (i != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                return super.onKeyEvent(keyEvent);
            }
            if (keyEvent.getAction() == 1) {
                goToStep(TVTutorialIntroActivity.class);
            }
            return true;
        }
        // Back acts on the down event, while play/pause waits for the release; both consume the
        // events they do not act on.
        if (keyEvent.getAction() == 0) {
            LoganAccessibilityService service = accessibilityService;
            if (service != null) {
                service.components.preferences.putBoolean("firstTimeUse", true);
            }
            finish();
            AccessibilityToggleService.setTutorialActive(this, false);
        }
        return true;
    }
}
