package com.amazon.logan.langpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import com.amazon.logan.provider.PreferenceSettings;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The language picker: lists the languages, moves by gestures, and a choice turns the screen reader on. */
@RunWith(RobolectricTestRunner.class)
public class LangPickerActivityTest {

    /**
     * A choice leaves "enable_logan_from_lang_picker" in the settings store, which outlives the
     * test; no service connects here to take it, so the next test's service would.
     */
    @After
    public void tearDown() {
        RuntimeEnvironment.getApplication().getContentResolver().delete(PreferenceSettings.prefsUri,
                "key=?", new String[] {"enable_logan_from_lang_picker"});
    }

    private static LangPickerActivity startPicker() {
        LangPickerActivity picker = Robolectric.buildActivity(LangPickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LangPickerActivity.class)).setup().get();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TextToSpeech tts = picker.speechQueue.speechManager.tts;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Loading polls the speech queue every 10 ms until it is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return picker;
    }

    private static MotionEvent event() {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
    }

    @Test
    public void choosingALanguageTurnsTheScreenReaderOn() {
        LangPickerActivity picker = startPicker();
        // Six spoken and two sounded languages, then the exit row.
        assertEquals(9, picker.choiceViews.size());
        assertTrue(picker.speechQueue.isReady());
        // Each language's prompts are in that language.
        assertEquals("Toque dos veces para elegir Español.", picker.choiceViews.get(1).choice.utterances
                .get(LanguagePicker.PromptElement.ELEMENT_CONFIRM));

        // A one-finger fling right selects the first row and names it.
        picker.pointerCount = 1;
        picker.onFling(event(), event(), 1000f, 0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Locale.forLanguageTag("en-US"), picker.selectedView.choice.locale);
        assertTrue(shadowOf(picker.speechQueue.speechManager.tts).getSpokenTextList().contains("English"));

        // A double tap opens its variants; choosing the first sets the locale and starts the screen reader.
        picker.onDoubleTap(event());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7 + 2, picker.choiceViews.size());
        picker.pointerCount = 1;
        picker.onFling(event(), event(), 1000f, 0f);
        shadowOf(Looper.getMainLooper()).idle();
        picker.onDoubleTap(event());
        shadowOf(Looper.getMainLooper()).idle();
        // The picker leaves once the choice has been spoken.
        // On an Android 14 Fire tablet (the device type here) the picker turns the screen reader on itself.
        assertEquals(1, Settings.Secure.getInt(picker.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0));
        assertTrue(Settings.Secure.getString(picker.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).contains("LoganAccessibilityService"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void idleTimeSignsOff() {
        LangPickerActivity picker = startPicker();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(LangPickerActivity.exiting);
        // The picker closes once the sign-off has been spoken.
        assertEquals(picker.getString(com.amazon.logan.R.string.signoff_message),
                shadowOf(picker.speechQueue.speechManager.tts).getLastSpokenText());
        assertTrue(picker.isFinishing());
        // Closing releases the picker's own speech engine.
        picker.onDestroy();
        assertTrue(shadowOf(picker.speechQueue.speechManager.tts).isShutdown());
    }

    @Test
    public void twoFingerFlingGoesBack() {
        LangPickerActivity picker = startPicker();
        picker.pointerCount = 1;
        picker.onFling(event(), event(), 1000f, 0f);
        shadowOf(Looper.getMainLooper()).idle();
        picker.onDoubleTap(event());
        // Opening and leaving the variants each start one prompt chain, at the first prompt.
        assertEquals(0, picker.speechItems.cursor);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picker.history.size());
        picker.pointerCount = 2;
        picker.onFling(event(), event(), -1000f, 0f);
        assertEquals(0, picker.speechItems.cursor);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.history.isEmpty());
        assertEquals(9, picker.choiceViews.size());
        // Vertical flings are not row moves.
        picker.pointerCount = 1;
        picker.onFling(event(), event(), 0f, 1000f);
        assertEquals(-1, picker.choiceViews.cursor);
    }
}
