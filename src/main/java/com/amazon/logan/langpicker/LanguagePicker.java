package com.amazon.logan.langpicker;

import static com.amazon.logan.langpicker.LanguagePicker.PromptElement.*;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;

import app.dialogs.BuildUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One language choice of the language picker, with its spoken prompts.
 */

public final class LanguagePicker {
    public static final boolean DEBUG = BuildUtils.isDevBuild;
    /**
     * Null only after the no-arg constructor; the full constructor dereferences it, so a null
     * locale throws there.
     */
    @Nullable public Locale locale = null;
    @Nullable public Locale spokenLocale;
    public boolean active = true;
    @NonNull public final HashMap<PromptElement, String> utterances = new HashMap<>();
    @NonNull public final HashMap<PromptElement, Integer> soundIds = new HashMap<>();
    public boolean useSounds;
    public Resources resources;
    public Context context;

    @Nullable public List<LanguagePicker> candidates;
    /**
     * Set to the tutorial parent; non-null marks a dial node, which changes sound IDs and
     * utterances.
     */
    public LanguagePicker dialParent;

    /** Parts of a spoken prompt. */
    public enum PromptElement {
        ELEMENT_NAME,
        ELEMENT_INTRO,
        ELEMENT_CONFIRM,
        ELEMENT_BACKINFO,
        ELEMENT_CHOSEN,
        ELEMENT_DISABLED,
        ELEMENT_BACK_NAME,
        ELEMENT_BACK_CONFIRM,
        ELEMENT_EXIT_NAME,
        ELEMENT_EXIT_CONFIRM
    }

    public LanguagePicker() {}

    /** Create an instance of LanguagePicker.
     * @param locale Language of this node.
     * @param resources Android resources to get localised strings.
     * @param useSounds If this is true, sound will be played for this node, rather than
     *                  using Java text to voice.
     * @param context Context to find the proper sound resources.
     * @param soundBank Sound repository to load strings into for speech.
     * @param tutorialParent Parent node if this is creating a tutorial node.
     * @param spokenLocale Specific locale that, if provided, will be used for language. Can be null.
     * @param dialName Name to speak when dial is rotated.
     */
    public LanguagePicker(final @Nullable Locale locale, final Resources resources,
                   final boolean useSounds, final Context context, @NonNull final SoundController soundBank,
                   final LanguagePicker tutorialParent, @Nullable final Locale spokenLocale,
                   final String dialName) {
        this();
        this.locale = locale;
        this.resources = resources;
        this.useSounds = useSounds;
        this.context = context;
        this.candidates = null;
        this.dialParent = tutorialParent;
        // Falls back to locale so speech always has a locale when one was given.
        this.spokenLocale = (spokenLocale == null) ? locale : spokenLocale;

        // The name is given in its own language, e.g. Locale.FRENCH gives "français".
        String name = this.locale.getDisplayLanguage(this.locale);
        if (TextUtils.isEmpty(name)) {
            // If the locale doesn't know its language name, at least we can say *something* ...
            name = this.locale.toLanguageTag();
            Log.w("LoganLangChoice", "Locale " + this.locale + " did not return language name, using " + name);
        }
        // Capitalize first letter of language name.
        putUtterance(ELEMENT_NAME, name.substring(0, 1).toUpperCase() + name.substring(1));
        // Back and exit names are set in both modes; the sound branch loads sounds as well.
        putUtterance(ELEMENT_BACK_NAME, resources.getString(R.string.lang_pick_back_name));
        putUtterance(ELEMENT_EXIT_NAME, resources.getString(R.string.lang_pick_exit_name));

        if (useSounds) {
            // Break up sound string IDs by lang-country plus string option.
            String base = String.format("sound_path_%s_%s_", this.locale.getLanguage(), this.locale.getCountry());
            if (tutorialParent != null) {
                base += "dial_";
            }

            loadSound(ELEMENT_NAME, soundBank, base + "name");
            loadSound(ELEMENT_INTRO, soundBank, base + "intro");
            loadSound(ELEMENT_CONFIRM, soundBank, base + "confirm");
            loadSound(ELEMENT_BACKINFO, soundBank, base + "backinfo");
            loadSound(ELEMENT_CHOSEN, soundBank, base + "chosen");
            loadSound(ELEMENT_DISABLED, soundBank, base + "disabled");

            loadSound(ELEMENT_BACK_NAME, soundBank, base + "back_name");
            loadSound(ELEMENT_BACK_CONFIRM, soundBank, base + "back_confirm");

            loadSound(ELEMENT_EXIT_NAME, soundBank, base + "exit_name");
            loadSound(ELEMENT_EXIT_CONFIRM, soundBank, base + "exit_confirm");
        } else {
            if (tutorialParent != null) {
                // Must come before the formatName calls below, which read ELEMENT_NAME and so
                // insert dialName rather than the language name.
                putUtterance(ELEMENT_NAME, dialName);
                String intro = resources.getString(R.string.lang_pick_dial_intro);
                String parentName = tutorialParent.utterances.get(ELEMENT_NAME);
                // The intro names the parent's language; if either string is missing the intro is
                // null.
                if (intro != null && parentName != null) {
                    intro = String.format(intro, parentName);
                } else {
                    intro = null;
                }
                // Dial nodes get no BACK_CONFIRM or EXIT_CONFIRM text, so getSpeech passes null
                // for them.
                putUtterance(ELEMENT_INTRO, intro);
                putUtterance(ELEMENT_CONFIRM, formatName(resources.getString(R.string.lang_pick_dial_confirm)));
                putUtterance(ELEMENT_BACKINFO, formatName(resources.getString(R.string.lang_pick_dial_backinfo)));
                putUtterance(ELEMENT_CHOSEN, formatName(resources.getString(R.string.lang_pick_dial_chosen)));
            } else {
                // Each template has a format slot for the language name, e.g. "%s" with
                // "Français".
                putUtterance(ELEMENT_INTRO, formatName(resources.getString(R.string.lang_pick_intro)));
                putUtterance(ELEMENT_CONFIRM, formatName(resources.getString(R.string.lang_pick_confirm)));
                putUtterance(ELEMENT_BACKINFO, formatName(resources.getString(R.string.lang_pick_backinfo)));
                putUtterance(ELEMENT_CHOSEN, formatName(resources.getString(R.string.lang_pick_chosen)));
                putUtterance(ELEMENT_BACK_CONFIRM, formatName(resources.getString(R.string.lang_pick_back_confirm)));
                putUtterance(ELEMENT_EXIT_CONFIRM, formatName(resources.getString(R.string.lang_pick_exit_confirm)));
            }
        }
    }

    /** Formats the passed string with the language name. */
    public String formatName(@Nullable final String s) {
        if (s != null) {
            final String name = utterances.get(ELEMENT_NAME);
            if (name != null) {
                return String.format(s, name);
            }
        }
        return null;
    }

    /** Get the sound ID for the specified prompt. */
    public int getSoundId(final PromptElement type) {
        // Unboxing throws NullPointerException if no sound was stored for this type.
        return soundIds.get(type);
    }
    /** Get a suitable {@link SoundController.SoundItem} object for the prompt element. */
    @NonNull
    public SoundController.SoundItem getSpeech(final PromptElement type) {
        if (useSounds) {
            // A missing entry is logged only in dev builds; the null lookup is still passed on.
            if (DEBUG && !soundIds.containsKey(type)) {
                Log.e("LoganLangChoice", locale + " no sound for type " + type);
            }
            return new SoundController.SoundItem(spokenLocale, soundIds.get(type));
        } else {
            if (DEBUG && !utterances.containsKey(type)) {
                Log.e("LoganLangChoice", locale + " no utterance for type " + type);
            }
            return new SoundController.SoundItem(spokenLocale, utterances.get(type));
        }
    }
    /**
     * Associate the passed sound ID with the specified type of prompt.
     * @param type Type of prompt.
     * @param soundId Integer returned by {@link SoundController#load(String)}.
     */
    public void putSoundId(final PromptElement type, final int soundId) {
        soundIds.put(type, soundId);
    }
    /**
     * Look up the localized sound path based on the string ID, load that sound into the
     * sound bank and store the integer that the bank returns.
     * @param elementType Type of prompt element.
     * @param soundBank Bank to load the sound into.
     * @param id String identifier of sound file.
     */
    public void loadSound(final PromptElement elementType, @NonNull final SoundController soundBank, final String id) {
        // Retrieve the corresponding path from the resource using the "id" and then
        // load the sound from that path.
        final Resources res = context.getResources();
        // getIdentifier returns 0 when no string of that name exists, and the path is then null.
        // The ID comes from the context's resources but is read from the resources field, so both
        // must belong to this package.
        final int stringId = res.getIdentifier(id, "string", context.getPackageName());
        final String path = stringId != 0 ? resources.getString(stringId) : null;
        final int soundId = soundBank.load(path);
        putSoundId(elementType, soundId);
    }

    /**
     * Associate the passed text with the specified type of prompt.
     * @param type Type of prompt.
     * @param utterance Full text of prompt.
     */
    public void putUtterance(final PromptElement type, String utterance) {
        utterances.put(type, utterance);
    }

    @Override
    @NonNull
    public String toString() {
        // Sound IDs are only printed when sounds are in use.
        return new StringBuilder()
                .append(locale).append(" ").append(spokenLocale).append(" ")
                .append(utterances.toString()).append(" ").append(useSounds).append(" ")
                .append((useSounds ? soundIds.toString() : "")).toString();
    }
}
