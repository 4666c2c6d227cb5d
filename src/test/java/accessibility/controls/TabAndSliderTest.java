/*
 * Drives one service, started as Android does, through two paths that share its core and the
 * settle helper. First, a selection event whose source is a selected tab goes through
 * onAccessibilityEvent to the core and is spoken by the default engine. Second, a slider with a
 * range of 10 to 20 becomes a SliderControl that navigation gestures act on. FocusShadow stands in
 * for the system's accessibility focus, so the slider is put in its static field before the
 * gestures and taken out after. Speech needs the feedback preference stored before the service
 * starts and the engine's TTS init reported as successful.
 */
package accessibility.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.RangeInfo;

import app.accessibility2.NavigationEventHandler;
import app.accessibility3.LoganCore;
import app.speech.AndroidSpeechEngine;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.provider.PreferenceSettings;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * A tab that becomes selected is announced when the selection event reaches the core; swipes up
 * and down on a focused slider step it through the scroll actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabAndSliderTest.FocusShadow.class)
public class TabAndSliderTest {

    /** The system's accessibility focus, which the service asks for with findFocus. */
    @Implements(AccessibilityService.class)
    public static class FocusShadow extends ShadowAccessibilityService {
        /**
         * Static so the shadow instance Robolectric makes sees what the test sets; it stays set
         * until cleared, which is why the test resets it at its end.
         */
        static AccessibilityNodeInfo focused;

        @Implementation
        protected AccessibilityNodeInfo findFocus(int focus) {
            // Hands out a copy made with obtain, so the caller works on its own node and not the
            // test's one; null means nothing has focus.
            return focused == null ? null : AccessibilityNodeInfo.obtain(focused);
        }
    }

    private static void settle(LoganAccessibilityService service) {
        // Five rounds because work run on one looper can post to another; each round drains the
        // worker, the event processor and the main looper in turn.
        for (int i = 0; i < 5; i++) {
            shadowOf(service.worker.thread.getLooper()).idle();
            shadowOf(service.components.eventProcessor.looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static AccessibilityNodeInfo node(View host, int id, String className, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // Each node is a virtual child of the same host told apart by its id, so the tab (2) and
        // the slider (3) are different nodes.
        node.setSource(host, id);
        node.setClassName(className);
        // Same package name as the selection event below is given.
        node.setPackageName("com.example");
        node.setText(text);
        node.setVisibleToUser(true);
        return node;
    }

    @Test
    public void selectedTabIsSpokenAndSwipesStepTheSlider() {
        // Makes the shadow TTS report the default locale as available, so the engine can use it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        new PreferenceSettings(RuntimeEnvironment.getApplication(), Looper.getMainLooper())
                .putBoolean("pref_toggle_speech_feedback", true);
        LoganAccessibilityService service = StartedService.create();
        LoganCore core = service.components;
        AndroidSpeechEngine engine = (AndroidSpeechEngine) core.speechManager.getDefaultSpeechEngine();
        // The shadow does not call the init listener on its own; reporting SUCCESS here is what
        // lets the engine speak.
        shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle(service);
        View host = new View(service);

        AccessibilityNodeInfo tab = node(host, 2, "android.app.ActionBar$Tab", "Home");
        assertTrue(core.getControl(tab, true) instanceof TabControl);
        // The copy marked selected becomes the event's source, so the core sees the tab in its
        // selected state while the first node stays unselected.
        AccessibilityNodeInfo selected = AccessibilityNodeInfo.obtain(tab);
        selected.setSelected(true);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SELECTED);
        event.setPackageName("com.example");
        shadowOf(event).setSourceNode(selected);
        service.onAccessibilityEvent(event);
        settle(service);
        // The spoken list is the failure message, so a failure shows what was said instead.
        assertTrue(shadowOf(engine.tts).getSpokenTextList().toString(),
                shadowOf(engine.tts).getSpokenTextList().contains("Home tab selected"));

        AccessibilityNodeInfo slider = node(host, 3, "android.widget.SeekBar", null);
        // Value 15 is halfway between 10 and 20, the middle that the braille check below looks
        // for.
        slider.setRangeInfo(RangeInfo.obtain(RangeInfo.RANGE_TYPE_INT, 10, 20, 15));
        slider.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        slider.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        slider.setAccessibilityFocused(true);
        // From here the service's findFocus returns a copy of the slider.
        FocusShadow.focused = slider;
        AccessibilityControl control = core.getControl(slider, true);
        assertTrue(control instanceof SliderControl);
        // On a braille display the track marks the middle of its range, after the opening cell.
        ((SliderControl) control).updateBrailleObjects();
        assertEquals('\u28ff', ((SliderControl) control).brailleObjects.get(1).getDots().charAt(5));
        NavigationEventHandler handler = core.getScriptManager().getCurrentEnvironment();
        // Puts the navigation cursor on the slider, so the two gestures go to it.
        handler.cursor.focusControl(control);
        handler.onGesture(1);
        handler.onGesture(2);
        // Gesture 1 must give exactly one forward scroll and gesture 2 one backward scroll, in
        // that order.
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD),
                shadowOf(slider).getPerformedActions());
        // Clears the static focus so later tests start with none.
        FocusShadow.focused = null;
    }
}
