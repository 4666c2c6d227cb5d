/*
 * Tests that voice-data download status, a system language change and a content-installed
 * broadcast change the default AndroidSpeechEngine. setUp builds the service, settles both
 * loopers, takes the engine and completes its TTS setup with SUCCESS. Status intents are passed
 * straight to DownloadVoiceDataService.onStartCommand. The assertions then read the engine's
 * download fields and locale, the shadow TTS language, the activities started and the broadcasts
 * sent. The new-voice test also drives TtsNewVoiceActivity through the result request it makes.
 */
package com.amazon.logan.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import app.speech.AndroidSpeechEngine;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.utils.TVConnectToNetworkActivity;
import com.amazon.logan.utils.VoiceDownloadingActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Voice download status and a newly installed voice change the speech engine's language. */
@RunWith(RobolectricTestRunner.class)
public class VoiceDownloadTest {
    /**
     * Action carried by every status intent built below.
     */
    private static final String ACTION = "com.amazon.devicea11y.action.ACTION_DOWNLOAD_VOICE_DATA";

    private Application app;
    private ServiceController<LoganAccessibilityService> controller;
    private LoganAccessibilityService service;
    private AndroidSpeechEngine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        controller = Robolectric.buildService(LoganAccessibilityService.class);
        service = controller.create().get();
        settle();
        engine = (AndroidSpeechEngine) service.components.speechManager.getDefaultSpeechEngine();
        shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Alternates the worker and main loopers ten times so work that one posts to the other gets
     * run.
     */
    private void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(service.worker.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds a status intent carrying the locale and the status name as extras.
     */
    private Intent status(Locale locale, String status) {
        // The action comes from another process, so it is not the same String object.
        return new Intent(new String(ACTION.toCharArray()))
                .putExtra(DownloadVoiceDataService.LOCALE_FOR_DOWNLOAD_EXTRA, locale)
                .putExtra(DownloadVoiceDataService.DOWNLOAD_STATUS_EXTRA, status);
    }

    @Test
    public void downloadStatusWaitsForTheVoiceThenAppliesItsLocale() {
        Locale german = Locale.GERMANY;
        // A German locale with a variant is registered, so after the install the engine is
        // expected to use that exact voice rather than plain GERMANY.
        Locale installed = new Locale("de", "DE", "24");
        ShadowTextToSpeech.addLanguageAvailability(installed);
        DownloadVoiceDataService download = Robolectric.buildService(DownloadVoiceDataService.class).create().get();

        // DOWNLOAD_STARTED marks a download in progress for the locale and opens the waiting
        // screen.
        download.onStartCommand(status(german, "DOWNLOAD_STARTED"), 0, 1);
        assertTrue(engine.downloadInProgress);
        assertEquals(german, engine.downloadLocale);
        assertEquals(VoiceDownloadingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // INSTALL_SUCCEEDED clears the download state, moves the engine and its TTS to the
        // installed locale, and closes the waiting screen by broadcast.
        download.onStartCommand(status(german, "INSTALL_SUCCEEDED"), 0, 2);
        assertNull(engine.downloadLocale);
        assertFalse(engine.downloadInProgress);
        assertEquals(installed, engine.getLocale());
        assertEquals(installed, shadowOf(engine.tts).getCurrentLanguage());
        assertTrue(engine.voiceAvailable);
        assertTrue(waitPromptClosed());
    }

    private boolean waitPromptClosed() {
        boolean closed = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // ORs over every broadcast sent so far, so one matching close action is enough.
            closed |= "com.amazon.logan.action.CLOSE_WAIT_ACTIVITY".equals(sent.getAction());
        }
        return closed;
    }

    @Test
    public void withoutANetworkTheWaitPromptMakesWayForTheNetworkPrompt() {
        DownloadVoiceDataService download = Robolectric.buildService(DownloadVoiceDataService.class).create().get();
        download.onStartCommand(status(Locale.GERMANY, "DOWNLOAD_STARTED"), 0, 1);
        // Consumes the waiting screen so that the next started activity is the one caused by the
        // network status.
        shadowOf(app).getNextStartedActivity();
        download.onStartCommand(status(Locale.GERMANY, "WIFI_NOT_CONNECTED"), 0, 2);
        assertTrue(waitPromptClosed());
        assertEquals(TVConnectToNetworkActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewSystemLanguageIsSpokenAfterTheChange() {
        // The configuration now reports German, and the broadcast tells the service the
        // configuration changed.
        RuntimeEnvironment.setQualifiers("de-rDE");
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        settle();
        // The change leads to another TTS setup, which is completed here in the same way as in
        // setUp.
        shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
        assertEquals(Locale.GERMANY, shadowOf(engine.tts).getCurrentLanguage());
    }

    @Test
    public void newVoiceBecomesTheDefaultAndTheEngineSpeaksItsLanguage() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        // Announces an installed voice with a language tag, a name and a type; the service is
        // expected to respond by starting TtsNewVoiceActivity.
        app.sendBroadcast(new Intent("com.amazon.kindle.CONTENT_SUPPORT_INSTALLED")
                .putExtra("csp_language", "fr-FR")
                .putExtra("csp_name", "voice2")
                .putExtra("csp_type", 1));
        settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TtsNewVoiceActivity.class.getName(), started.getComponent().getClassName());

        // Started as Android starts it, through resume, it waits for the engine's answer.
        TtsNewVoiceActivity activity = Robolectric.buildActivity(TtsNewVoiceActivity.class, started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.ivona.tts.oem.action.DEFAULT_VOICES", request.intent.getAction());
        // In a new task the result would come back cancelled at once.
        assertEquals(0, request.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(activity.isFinishing());
        // An OK result is what lets the activity apply the new language and finish.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle();

        assertEquals("fr", engine.getLocale().getLanguage());
        assertEquals("fr", shadowOf(engine.tts).getCurrentLanguage().getLanguage());
        assertTrue(activity.isFinishing());

        // A language without a country asks nothing and closes at once.
        TtsNewVoiceActivity mistaken = Robolectric.buildActivity(TtsNewVoiceActivity.class,
                new Intent(started).putExtra("csp_language", "german")).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(mistaken).getNextStartedActivityForResult();
        // Passes if no request was made or if it used a different action.
        assertFalse(asked != null && request.intent.getAction().equals(asked.intent.getAction()));
        assertTrue(mistaken.isFinishing());
    }
}
