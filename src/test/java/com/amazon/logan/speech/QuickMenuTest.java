/*
 * Starts the accessibility service with the TV device type and a text-to-speech engine that
 * reports success, then sends key-down events and checks what the quick menu stores and speaks.
 * Work moves between the service's worker looper and the main looper, so each step idles both in
 * turn. The test seeds volume, rate and the selected item through the service's PreferenceSettings
 * and opens the menu with play/pause. The up arrow then steps the value and the right arrow steps
 * to the next item.
 */
package com.amazon.logan.speech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import accessibility.tasks.ReadingSpeedDefaults;

import app.dialogs.SystemUtils;
import app.speech.AndroidSpeechEngine;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.provider.PreferenceSettings;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** On a TV, play/pause held with the arrow keys steps speech volume and rate, saves and speaks them. */
@RunWith(RobolectricTestRunner.class)
public class QuickMenuTest {
    private SystemUtils.DeviceType deviceType;
    private ServiceController<LoganAccessibilityService> controller;
    private LoganAccessibilityService service;
    private AndroidSpeechEngine engine;

    @Before
    public void setUp() {
        // Kept so tearDown can put the shared static back for other tests.
        deviceType = SystemUtils.deviceType;
        // Defaults read from the device type once are read first, so other tests keep them.
        assertEquals(ReadingSpeedDefaults.soundVolumeDefault, ReadingSpeedDefaults.speechVolumeDefault);
        SystemUtils.deviceType = SystemUtils.DeviceType.FireTV;
        // Makes the default locale available so the engine can accept it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        controller = Robolectric.buildService(LoganAccessibilityService.class);
        service = controller.create().get();
        settle();
        engine = (AndroidSpeechEngine) service.components.speechManager.getDefaultSpeechEngine();
        // The engine's init callback is fired by hand with success so that speech can be spoken.
        shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
    }

    @After
    public void tearDown() {
        controller.destroy();
        SystemUtils.deviceType = deviceType;
    }

    /**
     * Ten rounds of idling both loopers let work posted from one to the other, and back, run to
     * the end.
     */
    private void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(service.worker.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void press(int keyCode) {
        // Only the down event is sent; no up event follows.
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        settle();
    }

    @Test
    public void playPauseWithArrowsStepsVolumeAndRate() {
        PreferenceSettings prefs = service.components.preferences;
        prefs.putInt("pref_speech_volume", 60);
        prefs.putInt("pref_reading_speed", 100);
        prefs.putString("quick_menu_selected_item", "pref_speech_volume");

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        press(KeyEvent.KEYCODE_DPAD_UP);
        // Up raises the volume from 60 to 70, a step of 10, and speaks the new value.
        assertEquals(70, prefs.getInt("pref_speech_volume", -1));
        assertEquals("70", shadowOf(engine.tts).getLastSpokenText());

        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right moves the selection from volume to speech rate and speaks the item's name.
        assertEquals("pref_reading_speed", prefs.getStringOrDefault("quick_menu_selected_item", ""));
        assertEquals("Speech rate", shadowOf(engine.tts).getLastSpokenText());

        press(KeyEvent.KEYCODE_DPAD_UP);
        // The rate steps by 25: 100 becomes 125, spoken with the word percent.
        assertEquals(125, prefs.getInt("pref_reading_speed", -1));
        assertEquals("125 percent", shadowOf(engine.tts).getLastSpokenText());
    }
}
