package com.amazon.logan.speech;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * Activity that sets the TTS default voice for a newly added voice and, once that is done,
 * broadcasts the language of the new voice. Does not have UI components.
 */
public class TtsNewVoiceActivity extends Activity {

    private static final int REQ_DEFAULT_VOICES = 1;
    private static final String TAG = "TtsNewVoiceActivity";

    public Locale locale; // holds the language the new voice is being changed to

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null || intent.getExtras() == null) {
            finish();
            return;
        }

        // The value is split on "-", so "en-US" gives language "en" and country "US". A value with
        // fewer than two tokens leaves locale null, and nothing is started.
        String localeName = intent.getStringExtra("csp_language");
        String[] localeTokens = localeName != null ? localeName.split("-") : new String[0]; // format is language-country
        if (localeTokens.length >= 2) {
            locale = new Locale(localeTokens[0], localeTokens[1]);
        } else {
            locale = null;
        }
        String cspName = intent.getStringExtra("csp_name");
        if (locale != null && cspName != null) {
            Locale androidLocale = new Locale(locale.getLanguage(), locale.getCountry(), cspName);

            // The language-only key and the language-country key both map to the same locale. That
            // locale carries csp_name as its variant, so either form of lookup resolves to the new
            // voice.
            HashMap<Locale, Locale> defaultVoices = new HashMap<>();

            // Language-only entry
            defaultVoices.put(new Locale(locale.getLanguage()), androidLocale);

            // Language-country entry
            defaultVoices.put(new Locale(locale.getLanguage(), locale.getCountry()), androidLocale);


            intent = new Intent("com.ivona.tts.oem.action.DEFAULT_VOICES");
            intent.putExtra("set_default_voices", defaultVoices);

            try {
                startActivityForResult(intent, REQ_DEFAULT_VOICES);
                return;
            } catch (ActivityNotFoundException ex) {
                Log.e(TAG, "Failed to set TTS default voice, no activity found for " + intent);
            }
        }
        // No result will come to finish this unseen activity.
        finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code triggers the broadcast as long as the request code matches. The activity
        // finishes in every case.
        if (requestCode == REQ_DEFAULT_VOICES) {
            Intent i = new Intent("com.amazon.logan.SET_TTS_LANGUAGE");
            i.putExtra("language_of_new_voice", locale.getLanguage());
            sendBroadcast(i);
        }
        finish();
    }


}
