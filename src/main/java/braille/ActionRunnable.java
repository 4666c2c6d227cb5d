/*
 * Runs one of several deferred actions chosen by kind, so a single Runnable type can be posted to
 * handlers for display protocols, speech, overlays and tutorial steps. The constructor stores kind
 * and the target object. run switches on kind and casts target to the type that branch expects, so
 * the caller must pair the two correctly or the cast throws ClassCastException. Kinds 0 to 3 write
 * fixed byte sequences to a display protocol's transport. Any kind above 11 or below 0 falls to
 * the last branch, which moves the tutorial to step 9.
 */
package braille;

import android.graphics.PixelFormat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.SpeechPriorityGate;
import com.amazon.logan.speech.Utterance;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;

import app.accessibility2.NavigationEventHandler;
import app.accessibility4.TextOverlayBanner;
import app.magnifier.FullscreenOverlay;
import app.tutorial.GridItemClickListener;
import app.tutorial.IntroductionLesson;

public final class ActionRunnable implements Runnable {
    public final int kind;
    /**
     * The object the chosen branch acts on; its runtime type must match kind, e.g. a protocol
     * object whose transport is written to for kind 0.
     */
    public final Object target;

    public ActionRunnable(final int kind, final Object instance) {
        super();
        this.kind = kind;
        this.target = instance;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final FreedomScientificProtocol p = (FreedomScientificProtocol) target;
                // Four zero bytes, with a length argument equal to the array's; kind 0 is posted
                // one second after connection by the protocol's onConnected.
                p.transport.write(new byte[] { 0, 0, 0, 0 }, 4);
                return;
            }
            case 1: {
                final LoganHandyTechProtocol p = (LoganHandyTechProtocol) target;
                p.transport.write(new byte[] { -1 }, 1);
                return;
            }
            case 2: {
                final HimsProtocol p = (HimsProtocol) target;
                // Sends the protocol's shared static payload and passes its own length, so the
                // whole array goes out.
                p.transport.write(HimsProtocol.emptyPayload, HimsProtocol.emptyPayload.length);
                return;
            }
            case 3: {
                final HumanwareProtocol p = (HumanwareProtocol) target;
                // Init request (command 0x00, no payload), answered by command 0x01 with 3 bytes.
                p.transport.write(new byte[] { 0x1B, 0x00, 0x00 }, 3);
                return;
            }
            case 4:
                final TextOverlayBanner banner = (TextOverlayBanner) target;
                banner.showPages(0, 2);
                return;
            case 5: {
                final PreferenceSettings settings = (PreferenceSettings) target;
                // The listener is optional; defaults are pushed whether or not one is registered,
                // after any listener has been told of the change.
                if (settings.listener != null) {
                    settings.listener.onDatabaseChanged();
                }
                settings.pushDefaults();
                return;
            }
            case 6: {
                final FullscreenOverlay overlay = ((FullscreenOverlay) target);
                // The surface format is set to transparent before the view is attached and shown.
                overlay.surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
                final ViewGroup container = overlay.layout;
                final SurfaceView overlayView = overlay.surfaceView;
                // With no container the view is not attached, but show is still attempted.
                if (container != null) {
                    container.addView(overlayView);
                }
                // Any failure while showing is swallowed, so the posted action never throws into
                // the handler; it is logged only when the overlay's debug flag is on.
                try {
                    overlay.show();
                }
                catch (Exception e) {
                    if (FullscreenOverlay.debug) {
                        Log.e("PictureInPictureOverlay", "Exception caught while showing overlay: ", e);
                    }
                }
                return;
            }
            case 7: {
                final NavigationEventHandler handler = (NavigationEventHandler) target;
                handler.retryFindCursor(0);
                // The refresh flag is cleared only after the retry, so it is still set while
                // retryFindCursor runs.
                handler.needsCursorRefresh = false;
                return;
            }
            case 8: {
                final NavigationEventHandler.SpeechResumeHandler resumeHandler = (NavigationEventHandler.SpeechResumeHandler) target;
                // Does nothing unless speech was muted by a key, and clears that flag afterwards,
                // so a second run of the same handler has no effect.
                if (resumeHandler.mutedByKey) {
                    final NavigationEventHandler handler = resumeHandler.owner;
                    handler.environment.updateMuteState(false);
                    handler.announceCurrentControl();
                    resumeHandler.mutedByKey = false;
                }
                return;
            }
            case 9: {
                final SpeechPriorityGate gate = ((SpeechPriorityGate) target);
                // The three resets happen while holding the gate's monitor, so they take effect as
                // one step for other code that synchronizes on the gate.
                synchronized (gate) {
                    gate.currentPriority = Utterance.Source.Default;
                    gate.handler.removeCallbacks(gate.timeoutTask);
                    gate.pending = false;
                }
                return;
            }
            case 10: {
                final IntroductionLesson.StepTimeout timeout = (IntroductionLesson.StepTimeout) target;
                // Only moves from step 1 to step 2, so a timeout that fires after the lesson has
                // left step 1 changes nothing.
                if (IntroductionLesson.step == 1) {
                    timeout.controller.setStep(2, null, null);
                }
                return;
            }
            case 11: {
                final IntroductionLesson.StepAdvance advance = (IntroductionLesson.StepAdvance) target;
                final IntroductionLesson controller = advance.controller;
                // Steps 2 and 3 jump to step 4 with the done listener; step 4 is advanced to 5 by
                // hand below; any other step leaves the lesson as it is.
                switch (IntroductionLesson.step) {
                    case 2:
                    case 3:
                        controller.setStep(4, null, controller.doneListener);
                        return;
                    case 4: {
                        final GridItemClickListener listener = controller.gridListener;
                        // The step is set directly here rather than through setStep; ongoing
                        // speech, queued messages with what value 1 and the module string are
                        // cleared before the new instructions are shown.
                        IntroductionLesson.step = 5;
                        final AccessibilityTutorialActivity activity = controller.activity;
                        final SpeechManager manager = activity.speechManager;
                        if (manager != null) {
                            manager.stop();
                        }
                        activity.speakHandler.removeMessages(1);
                        activity.moduleStringRes = 0;
                        // The praise string is shown first with the flag false, then step 5's
                        // string with true, and the grid's click listener is put back last.
                        controller.showInstructions(R.string.accessibility_tutorial_good, R.string.accessibility_tutorial_good, false);
                        final int stringRes = IntroductionLesson.getStringRes(5);
                        controller.showInstructions(stringRes, stringRes, true);
                        controller.gridView.setOnItemClickListener(listener);
                    }
                }
                return;
            }
            default: {
                // Every other kind, including negative ones, ends up here and sends the lesson to
                // step 9.
                final IntroductionLesson.ExitAction exitAction = (IntroductionLesson.ExitAction) target;
                exitAction.controller.setStep(9, null, null);
            }
        }
    }
}
