/*
 * Defers one of four calls until run: the int arg is forwarded to the payload object, and kind
 * picks which type run casts that payload to. Kind 0 hands arg to the service's input service as a
 * gesture, and kind 1 shows that page of the banner. Kind 2 turns arg into a message id and posts
 * a UI update to the practice activity's handler, and any other kind passes arg as an action to
 * the list view's instrumentation. A payload whose type does not match its kind ends in
 * ClassCastException.
 */
package accessibility.tasks;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.tutorial.GesturePracticeActivity;
import com.amazon.logan.tutorial.InstrumentedListView;

import app.tutorial.GesturePracticeSpeechCallback;
import app.accessibility4.TextOverlayBanner;
import app.accessibility4.UiUpdateTask;
import app.dialogs.Deadline;

import java.util.HashMap;

public final class DispatchTask implements Runnable {
    public final int arg;
    /**
     * 0, 1 and 2 pick their own branches; every other value, negatives included, takes the
     * list-view branch.
     */
    public final int kind;
    public final Object payload;

    public DispatchTask(int arg, int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
        this.arg = arg;
    }

    @Override
    public final void run() {
        int arg = this.arg;
        Object payload = this.payload;
        switch (this.kind) {
            case 0:
                LoganAccessibilityService loganAccessibilityService = (LoganAccessibilityService) payload;
                // debug is read once, so the Deadline is created and checked under the same value;
                // when it is false, the return after onGesture keeps check from being called on
                // null.
                boolean debug = LoganAccessibilityService.debug;
                Deadline deadline = null;
                if (debug) {
                    loganAccessibilityService.getClass();
                    deadline = new Deadline();
                }
                loganAccessibilityService.components.inputService.onGesture(arg);
                if (!debug) {
                    return;
                }
                deadline.check();
                return;
            case 1:
                TextOverlayBanner textOverlayBanner = (TextOverlayBanner) payload;
                boolean bannerDebug = TextOverlayBanner.DEBUG;
                textOverlayBanner.showPage(arg);
                return;
            case 2:
                GesturePracticeActivity gesturePracticeActivity = (GesturePracticeActivity) payload;
                HashMap<Integer, Integer> hashMap = GesturePracticeActivity.messageIds;
                gesturePracticeActivity.getClass();
                // An arg missing from messageIds makes get return null and intValue throw
                // NullPointerException.
                int intValue = GesturePracticeActivity.messageIds.get(arg).intValue();
                GesturePracticeSpeechCallback gesturePracticeSpeechCallback = null;
                // Only these two arg values get a speech callback; arg 7, for example, posts the
                // update with a null callback.
                if (arg == 5402 || arg == 38) {
                    gesturePracticeSpeechCallback = new GesturePracticeSpeechCallback(gesturePracticeActivity);
                }
                // The update runs later on the handler's thread, not inside this run.
                gesturePracticeActivity.handler.post(new UiUpdateTask(gesturePracticeActivity, intValue, gesturePracticeSpeechCallback, 1));
                return;
            default:
                InstrumentedListView instrumentedListView = (InstrumentedListView) payload;
                int i = InstrumentedListView.NONE;
                // Throws NullPointerException on a null payload. The action goes to the list's
                // instrumentation, when one is set.
                instrumentedListView.getClass();
                if (instrumentedListView.instrumentation != null) {
                    instrumentedListView.instrumentation.onAccessibilityAction(arg);
                }
                return;
        }
    }
}
