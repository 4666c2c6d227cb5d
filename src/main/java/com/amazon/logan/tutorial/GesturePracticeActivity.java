/*
 * Runs a gesture practice screen in which a user performs gestures and each recognised one is
 * passed on with its description. Gestures reported by the input service arrive through onGesture,
 * are looked up in the static messageIds table and handed to a DispatchTask on the main-thread
 * handler. Raw touches on the activity go to a GestureDetector, whose flings are turned into a
 * direction and posted as a UiUpdateTask. onResume and onPause form a pair: onResume detaches the
 * current script environment and subscribes to input, and onPause undoes both. They also override
 * the immersive mode confirmation setting and restore it afterwards, and a screen-off broadcast
 * ends the activity.
 */
package com.amazon.logan.tutorial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.IntConstants;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.InputService;
import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

import amazon.fluid.widget.IntEnums;

import app.accessibility3.LoganCore;
import app.accessibility3.SoundAlertPlayer;
import app.accessibility4.UiUpdateTask;
import app.dialogs.SystemUtils;
import app.tutorial.BaseVoiceViewActivity;

import accessibility.tasks.DispatchTask;

import java.util.HashMap;

public class GesturePracticeActivity extends BaseVoiceViewActivity implements InputService.EventCallback {
    // Maps gesture ids to the string resource that describes them
    public static final HashMap<Integer, Integer> messageIds = new HashMap<>();
    /**
     * Null until onCreate finds a running accessibility service; onPause and onResume check it
     * before touching input or script state.
     */
    @Nullable
    public LoganCore core;
    /**
     * Taken from core in onCreate. The fling listener and onGesture use it without a null check,
     * so they rely on onCreate having got past its early finish.
     */
    public SoundAlertPlayer soundAlertPlayer;
    public GestureDetector gestureDetector;
    public TextView instructionView;
    @Nullable
    public SpeechManager speechManager;
    /**
     * Value of the immersive_mode_confirmations secure setting read in onResume, kept so onPause
     * can write it back; it is null when the setting does not exist.
     */
    public String confirmation;
    public TextView feedbackView;
    /**
     * Bound to the main looper, so tasks posted from gesture callbacks run on the UI thread after
     * the current event.
     */
    public Handler handler;
    /**
     * True from the first finger down until a second finger lands; while false, onTouchEvent stops
     * feeding the detector, so multi-finger touches are not read as one-finger flings.
     */
    public boolean touchActive = true;
    // Leaves the practice screen when the screen turns off
    public final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            GesturePracticeActivity.this.finish();
        }
    };

    static {
        // Arguments are evaluated before the call, so the innermost putAndReturn runs first and
        // its result feeds the call around it.
        Integer doubleTapKey = IntConstants.putAndReturn(R.string.single_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_right_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_left_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_up_description, messageIds, IntConstants.putAndReturn(R.string.swipe_down_description, messageIds, 2, 1), 3), 4), 101),
                102);
        Integer doubleTapDescription = R.string.double_tap_description;
        messageIds.put(doubleTapKey, doubleTapDescription);
        // Id 17 gets the same double tap description as the key built above, so either id finds a
        // message.
        messageIds.put(17, doubleTapDescription);
        Integer doubleTapAndHoldKey = 103;
        Integer doubleTapAndHoldDescription = R.string.double_tap_and_hold_description;
        messageIds.put(doubleTapAndHoldKey, doubleTapAndHoldDescription);
        // Id 18 shares the double tap and hold description with 103.
        messageIds.put(18, doubleTapAndHoldDescription);
        // The result feeds the innermost call of the long chain below, alongside the left-up
        // description, which SystemUtils.isKnightVariant() chooses once, when the class loads.
        Integer swipeLeftUpKey = IntConstants.putAndReturn(R.string.swipe_up_left_description, messageIds, 13, 9);
        messageIds.put(IntConstants.putAndReturn(R.string.four_finger_double_tap_and_hold_description, messageIds,
                IntConstants.putAndReturn(R.string.four_finger_double_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.four_finger_double_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.four_finger_swipe_down_description, messageIds,
                IntConstants.putAndReturn(R.string.four_finger_single_tap_lower_description, messageIds,
                IntConstants.putAndReturn(R.string.four_finger_swipe_up_description, messageIds,
                IntConstants.putAndReturn(R.string.four_finger_single_tap_upper_description, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_triple_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_triple_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_double_tap_and_hold_description, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_double_tap_and_hold_description, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_double_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_double_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_swipe_left_description_sl, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_swipe_down_description_sl, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_swipe_right_description_sl, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_swipe_up_description_sl, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_single_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.three_finger_single_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_double_tap_and_hold_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_double_tap_and_hold_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_double_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_double_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_swipe_right_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_swipe_right_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_swipe_left_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_swipe_left_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_swipe_down_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_swipe_down_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_swipe_up_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_swipe_up_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_single_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.two_finger_single_tap_description, messageIds,
                IntConstants.putAndReturn(R.string.jogwheel_end_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_left_right_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_right_left_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_down_up_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_up_down_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_down_right_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_right_down_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_down_left_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_left_down_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_right_up_description, messageIds,
                IntConstants.putAndReturn(R.string.swipe_up_right_description, messageIds,
                IntConstants.putAndReturn(SystemUtils.isKnightVariant() ? R.string.swipe_left_up_home_description : R.string.swipe_left_up_recents_description,
                messageIds, swipeLeftUpKey, 14), 11), 10), 15), 12), 16), 7), 8), 6), 5), 5104), 5201), 19), 5204), 25), 5205), 26),
                5206), 27), 5207), 28), 5202), 20), 5203), 40), 5301), 22), 29), 32), 30), 31), 5302), 23), 5303), 41),
                5308), 24), 5409), 33), 5410), 34), 5402), 38), 5403), 42),
                R.string.four_finger_double_tap_and_hold_description);
        // Written after the chain, so on this variant it replaces any earlier value stored for
        // 5404.
        if (SystemUtils.isKnightVariant()) {
            messageIds.put(5404, Integer.valueOf((int) R.string.four_finger_swipe_up_description_show));
        }
    }

    /**
     * Empty: nothing happens on interrupt or at the start of a touch interaction.
     */
    @Override
    public final void onInterrupt() {
    }

    @Override
    public final void onTouchInteractionStart() {
    }

    // Feeds a cancel event so the detector drops the gesture in progress
    public final void cancelGestureDetection() {
        // Action code 3 is MotionEvent.ACTION_CANCEL; the times, coordinates and meta state are
        // all zero.
        this.gestureDetector.onTouchEvent(MotionEvent.obtain(0L, 0L, 3, 0.0f, 0.0f, 0));
    }

    /**
     * Speaks the string resource resId, attaching the listener to the queued text. A value of -1
     * means no resource and does nothing, as does a null speechManager.
     */
    public final void speakResource(int resourceType, @Nullable Utterance.Listener listener) {
        int resId = resourceType;
        if (resourceType != -1 && this.speechManager != null) {
            String description = getString(resId);
            if (description != null) {
                this.speechManager.stop();
                this.speechManager.addText(description, listener);
                this.speechManager.speak();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler(Looper.getMainLooper());
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
        // Registered before the core check, so the early finish below still leaves a registration
        // for onDestroy to remove; unregisterReceiver throws if the receiver was never registered.
        registerReceiver(this.screenOffReceiver, filter);
        LoganAccessibilityService service = LoganAccessibilityService.instance;
        LoganCore core = service != null ? service.components : null;
        // With no service instance or no components, the activity finishes before the layout,
        // views and detector are set up, and those fields stay null.
        if (core == null) {
            finish();
            return;
        }
        this.core = core;
        this.speechManager = core.speechManager;
        setContentView(R.layout.gesture_practice);
        this.soundAlertPlayer = core.soundAlertPlayer;
        this.instructionView = findViewById(R.id.gesture_practice_instruction_textview);
        this.feedbackView = findViewById(R.id.gesture_practice_feedback_textview);
        this.instructionView.setText(R.string.gesture_practice_instruction);
        // The detector uses the service as its Context and overrides only onFling, so taps and
        // scrolls on this screen produce no feedback.
        this.gestureDetector = new GestureDetector(core.service, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onFling(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                // Fling angle in degrees, in the range 0 to 360
                double doubleVal = ((Math.atan2(e1.getY() - e2.getY(), e2.getX() - e1.getX()) + 3.141592653589793d) * 180.0d / 3.141592653589793d
                        + 180.0d) % 360.0d;
                // The start Y minus the end Y is used because screen y grows downward. An upward
                // swipe gives atan2 = π/2, then (π/2 + π)·180/π = 270, plus 180 is 450, and mod
                // 360 is 90; right gives 0, left 180, down 270. Angles from 45 to 135 give code 1,
                // from 225 to 315 code 2, near 0 or 360 code 4, and the rest, around 180, code 3.
                // IntEnums.ordinal maps that code to the switch value.
                int direction = IntEnums.ordinal(IntConstants.inRange(doubleVal, 45.0f, 135.0f) ? 1
                        : !IntConstants.inRange(doubleVal, 0.0f, 45.0f) && !IntConstants.inRange(doubleVal, 315.0f, 360.0f) ? IntConstants.inRange(doubleVal, 225.0f, 315.0f) ? 2 : 3
                        : 4);
                // Stays -1 if the switch matches none of its cases.
                int feedbackId = -1;
                switch (direction) {
                    case 0:
                        // The device check chooses the two-finger _sl description when true and
                        // the three-finger one otherwise; cases 1 to 3 repeat this pattern for the
                        // other directions.
                        if (SystemUtils.isAndroid14FireTablet()) {
                            feedbackId = R.string.two_finger_swipe_up_description_sl;
                            break;
                        } else {
                            feedbackId = R.string.three_finger_swipe_up_description;
                            break;
                        }
                    case 1:
                        if (SystemUtils.isAndroid14FireTablet()) {
                            feedbackId = R.string.two_finger_swipe_down_description_sl;
                            break;
                        } else {
                            feedbackId = R.string.three_finger_swipe_down_description;
                            break;
                        }
                    case 2:
                        if (SystemUtils.isAndroid14FireTablet()) {
                            feedbackId = R.string.two_finger_swipe_left_description_sl;
                            break;
                        } else {
                            feedbackId = R.string.three_finger_swipe_left_description;
                            break;
                        }
                    case 3:
                        if (SystemUtils.isAndroid14FireTablet()) {
                            feedbackId = R.string.two_finger_swipe_right_description_sl;
                            break;
                        } else {
                            feedbackId = R.string.three_finger_swipe_right_description;
                            break;
                        }
                }
                // An unmatched direction plays sound alert 12 instead of posting feedback.
                if (feedbackId == -1) {
                    GesturePracticeActivity.this.soundAlertPlayer.announce(12);
                } else {
                    // Posted rather than run inline, so the UI update happens after this touch
                    // event has been handled.
                    GesturePracticeActivity.this.handler.post(new UiUpdateTask(GesturePracticeActivity.this, feedbackId, null, 1));
                }
                return true;
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the start of onCreate, which runs even when onCreate
        // finishes early.
        unregisterReceiver(this.screenOffReceiver);
    }

    @Override
    public final boolean onGesture(int type) {
        // Types 5101 to 5104 each play their own sound alert, 18 to 21, before the description
        // lookup; other types go straight to the lookup.
        if (type == 5101) {
            this.soundAlertPlayer.announce(18);
        } else if (type == 5102) {
            this.soundAlertPlayer.announce(19);
        } else if (type == 5103) {
            this.soundAlertPlayer.announce(20);
        } else if (type == 5104) {
            this.soundAlertPlayer.announce(21);
        }
        // Only ids present in messageIds are dispatched, but every type is still reported as
        // handled by returning true.
        if (messageIds.get(Integer.valueOf(type)) != null) {
            this.handler.post(new DispatchTask(type, 2, this));
        }
        return true;
    }

    @Override
    public final boolean onKeyEvent(@NonNull KeyEvent event) {
        // Key events are never consumed here.
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Restore the immersive mode confirmation setting saved in onResume
        if (!TextUtils.equals(this.confirmation, "confirmed")) {
            Settings.Secure.putString(getContentResolver(), "immersive_mode_confirmations", this.confirmation);
        }
        LoganCore core = this.core;
        if (core != null) {
            // Stops gesture callbacks while paused and gives the gestures back to the screen
            // reader's navigation. onResume takes them again.
            core.inputService.removeEventCallback(this);
            LoganCore core2 = this.core;
            if (core2 != null) {
                core2.getScriptManager().getCurrentEnvironment().register();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Suppress the immersive mode confirmation while practicing
        this.confirmation = Settings.Secure.getString(getContentResolver(), "immersive_mode_confirmations");
        // Skips the write when the setting already reads confirmed, which also tells onPause there
        // is nothing to restore.
        if (!TextUtils.equals(this.confirmation, "confirmed")) {
            Settings.Secure.putString(getContentResolver(), "immersive_mode_confirmations", "confirmed");
        }
        LoganCore core = this.core;
        if (core != null) {
            LoganCore core2 = this.core;
            if (core2 != null) {
                core2.getScriptManager().getCurrentEnvironment().unregister();
            }
            // Added once the navigation has let go of the gestures, so each gesture reaches the
            // practice instead of moving the screen reader.
            this.core.inputService.addEventCallback(this);
        }
        // The fixed flag set is applied on every resume, after the input callback is attached, and
        // the instruction is then spoken again each time the screen returns.
        getWindow().getDecorView().setSystemUiVisibility(5895);
        speakResource(R.string.gesture_practice_instruction, null);
    }

    @Override
    public final boolean onTouchEvent(@NonNull MotionEvent event) {
        // 0 is ACTION_DOWN, 3 is ACTION_CANCEL and 5 is ACTION_POINTER_DOWN. For example, the
        // sequence down, pointer-down, move, up feeds the detector only the first down, then
        // resets it, so a two-finger swipe never completes as a fling.
        int masked = event.getActionMasked();
        if (masked != 0) {
            if (masked == 3) {
                cancelGestureDetection();
            } else if (masked == 5) {
                this.touchActive = false;
                cancelGestureDetection();
            }
        } else {
            this.touchActive = true;
        }
        // Every event is reported as consumed, whether or not it reached the detector.
        if (this.touchActive) {
            this.gestureDetector.onTouchEvent(event);
            return true;
        }
        return true;
    }
}
