/*
 * Rewrites utterance text so that symbols are spoken by name, using spoken forms read from
 * string-array resources. The constructor loads the symbol and phonetic maps through
 * loadCharacterMap. onUtterance then names a single character and marks a capital, either with a
 * spoken template or with a separate voice, depending on capitalMode. In longer text it instead
 * replaces each regex match. Nothing is rewritten until pattern has been assigned, because
 * onUtterance returns early while it is null.
 */
package com.amazon.logan.speech;

import androidx.annotation.NonNull;

import com.amazon.logan.R;

import accessibility3.LocaleUtils;
import app.dialogs.BuildUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PunctuationProcessor implements Utterance.UtteranceConsumer {
    static {
        boolean debug = BuildUtils.isDevBuild;
    }

    /**
     * Values of capitalMode: MODE_ALL switches a lone capital to capitalVoice, and
     * MODE_IGNORE_PHONETICS speaks it through the identify_caps template; any other value leaves
     * capitals unmarked.
     */
    private static final int MODE_ALL = 1;
    private static final int MODE_IGNORE_PHONETICS = 2;
    @NonNull
    public final SpeechManager speechManager;
    @NonNull
    public final HashMap<String, String> symbolMap = new HashMap<>();
    @NonNull
    public final HashMap<String, String> phoneticMap = new HashMap<>();
    @NonNull
    public final Voice capitalVoice;
    /**
     * Symbols that are kept after their spoken name, so the engine can still use them for
     * intonation.
     */
    public String prosodyPreservedChars;
    public String[] punctuationModes;
    public int capitalMode = MODE_ALL;
    public int punctuationLevel = 0;
    public Pattern pattern;
    public boolean hasEnglishVoice;

    public PunctuationProcessor(@NonNull SpeechManager speechManager) {
        this.speechManager = speechManager;
        speechManager.createVoice("charp_lower");
        capitalVoice = speechManager.createVoice("charp_upper");

        // Mappings are loaded after speechManager is assigned, because loading reads resources
        // through its context.
        loadMappings();
    }

    /**
     * Reads entries whose first code point is the symbol and whose remainder is its spoken form.
     */
    public final void loadCharacterMap(@NonNull Map<String, String> map, int resId) {
        String[] symbolMappings =
                this.speechManager.getContext().getResources().getStringArray(resId);
        for (String mapping : symbolMappings) {
            // Splitting by code point keeps a surrogate-pair symbol whole; an empty entry would
            // throw IndexOutOfBoundsException, and a later entry for the same symbol replaces the
            // earlier one.
            int offset = mapping.offsetByCodePoints(0, 1);
            String symbol = mapping.substring(0, offset);
            String pronunciation = mapping.substring(offset);
            map.put(symbol, pronunciation);
        }
    }

    public final void loadMappings() {
        symbolMap.clear();
        loadCharacterMap(symbolMap, R.array.charp);
        // The supplement is loaded second, so its entries override charp for the same symbol.
        loadCharacterMap(symbolMap, R.array.charp_supplement);

        phoneticMap.clear();
        loadCharacterMap(phoneticMap, R.array.charp_phonetic);

        punctuationModes = speechManager.getContext().getResources().getStringArray(R.array.punctModes);
        prosodyPreservedChars =
                speechManager.getContext().getString(R.string.punct_preserve_prosody);

        Locale englishLocale = Locale.ENGLISH;
        Locale currentLocale = LocaleUtils.getCurrentLocale(speechManager.getContext());
        int compare = amazon.fluid.widget.IntEnums.ordinal(LocaleUtils.compareLocales(englishLocale, currentLocale));
        // True when the ordinal of the English-versus-current locale comparison result is 1 or
        // more.
        hasEnglishVoice = compare >= 1;
    }

    @Override
    public final void onUtterance(@NonNull Utterance utterance) {
        if (this.pattern == null) return;
        String text = utterance.getText() != null ? utterance.getText().toString() : null;
        if (text == null) return;
        int count = text.codePointCount(0, text.length());
        HashMap<String, String> m = this.symbolMap;
        if (count == 1) {
            // Single character - replaced by its spoken name when one is known
            String v = m.get(text);
            if (v != null) {
                utterance.setText(v);
            }
            // The capital check reads the original text, so it still applies after the name
            // replacement; with MODE_IGNORE_PHONETICS the template wraps the spoken name rather
            // than the letter.
            if (Character.isUpperCase(text.codePointAt(0))) {
                switch (capitalMode) {
                    case MODE_IGNORE_PHONETICS:
                        utterance.setText(
                                String.format(this.speechManager.getContext().getString(R.string.identify_caps),
                                        utterance.getText()));
                        break;
                    case MODE_ALL:
                        synchronized (utterance) {
                            utterance.voice = capitalVoice;
                        }
                        break;
                }
            }
            return;
        }

        StringBuffer buffer = new StringBuffer();
        // In longer text, each match with a known name becomes that name between spaces, for
        // example a match "#" named "hash" becomes " hash ", and matches without a name are copied
        // back unchanged.
        Matcher matcher = this.pattern.matcher(text);
        while (matcher.find()) {
            String sym = matcher.group();
            if (sym.isEmpty()) {
                // Skip empty matches
                continue;
            }
            String descriptor = m.get(sym);
            if (descriptor != null) {
                // the descriptor is surrounded by spaces; prosody-preserving symbols are kept after it
                if (this.prosodyPreservedChars.contains(sym)) {
                    sym = String.format(" %1$s%2$s ", descriptor, sym);
                } else {
                    sym = String.format(" %1$s ", descriptor);
                }
            }
            matcher.appendReplacement(buffer, sym);
        }
        matcher.appendTail(buffer);
        utterance.setText(buffer.toString());
    }
}
