package app.speech;

import android.text.TextUtils;
import android.view.ViewGroup;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlHelper;
import accessibility.controls.ControlTracker;
import accessibility.controls.ControlTraversal;
import accessibility.controls.PipWindowTextControl;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import app.dialogs.SystemUtils;

import com.amazon.logan.speech.Utterance;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rule for reporting the non-interactive text that follows the control with accessibility focus.
 *
 * Focus is first advanced until a control with text is found. If a clickable control with
 * children is reached on the way, nothing is collected.
 */

public final class AccessibilityTextCollector extends Rule {

    public final ArrayList<Utterance> utterances = new ArrayList<>();
    public AccessibilityControl currentControl;

    public AccessibilityTextCollector(@NonNull final LoganCore core) {
        super(core);
    }

    @NonNull
    @Override
    public final String getName() {
        return "context";
    }

    @NonNull
    @Override
    public final List<Utterance> buildUtterances(@NonNull final AccessibilityControl target) {
        if (currentControl == target) {
            // This is the completed result set so don't bother recomputing it.
            return utterances;
        } else {
            // This is an interim set of utterances so don't return the final collection,
            // that will end up adding duplicates.
            return Collections.emptyList();
        }
    }

    /**
     * Collects all up the text traversed from the current control when stepping forward.
     *
     * @param target The control that currently has accessibility focus
     * @param items List to add the collected utterances to
     */
    public final void collect(AccessibilityControl target, @NonNull ArrayList<Utterance> items) {
        // Nothing is collected while the accessibility tutorial is active
        if(AccessibilityTutorialActivity.isResumed){
            return;
        }

        ControlTracker tracker = new ControlTracker();
        // PiP window text controls are collected from directly, other targets start at the next focusable control
        if (!(target instanceof PipWindowTextControl)) {
            target = ControlTraversal.getNextFocusable(target, null, false);
        }

        // Move to the first sign of life
        while (null != target &&
                TextUtils.isEmpty(target.getText()) &&
                (!(target.isInstanceOfClass(ViewGroup.class)) || TextUtils.isEmpty(target.getContentDescription()))) {

            if (!tracker.addControl(target)) {
                // We've somehow encountered a recursive loop while we were traversing so just bail
                return;
            }

            if (target.getChildCount() > 0 && ControlHelper.isInteractive(target)) {
                return;
            }
            target = ControlTraversal.getNextFocusable(target, null, false);
        }

        // Everything after here is an item that we want to have collected
        tracker.clearControls();      // reset tracker since we don't care about previously visited controls

        while (null != target &&
                target != currentControl &&
                tracker.addControl(target) &&
                !ControlHelper.isInteractive(target)) {
            CharSequence text = target.getContentDescription();
            if (TextUtils.isEmpty(text)) {
                text = target.getText();
            }

            if (!TextUtils.isEmpty(text)) {
                if (SystemUtils.isFireTV() && TextUtils.equals("com.amazon.tv.launcher:id/hint", target.getViewIdResourceName())) {
                    // Hint controls on Fire TV are discarded
                } else {
                    SpeechMarkup.addSpeechSegments(items, text, target);
                }
            }

            // Go to the next item to see if we should consume it
            target = ControlTraversal.getNextFocusable(target, null, false);

            if (target != null &&
                    target.getChildCount() <= 0 &&
                    !ControlHelper.isInteractive(target) &&
                    (!TextUtils.isEmpty(target.getText()) || !TextUtils.isEmpty(target.getContentDescription()))) {
                // Need to keep collecting information
                continue;
            }

            // Non-interactive text has ended
            break;
        }
    }
}
