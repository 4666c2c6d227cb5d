/*
 * Builds the fixed list of thirteen searchable accessibility settings for the settings-search base
 * class. Each entry pairs a key, a localized title, a localized detail string and the action of
 * the control panel that holds the setting. Strings are read from the application context's
 * resources on every call. The result is an unmodifiable list in array order: eight screen reader
 * entries followed by five text banner entries.
 */
package com.amazon.logan.settingssearch;

import android.content.Context;

import com.amazon.logan.R;

import search.SearchItem;
import search.SettingsSearchProviderBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AccessibilitySettingsSearchProvider extends SettingsSearchProviderBase {
    @Override
    public final List<SearchItem> getSearchItems() {
        Context applicationContext = getApplicationContext();
        // The size 13 matches indices 0 to 12 filled below, and the list capacity further down
        // uses the same number. Adding an entry means changing both sizes and filling the new
        // slot. All thirteen keys are distinct.
        SearchItem[] items = new SearchItem[13];
        String title = applicationContext.getResources().getString(R.string.accessibility_screen_reader_title);
        // Only titles are checked. A null title throws NullPointerException with this message,
        // while detail strings are passed through unchecked.
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        // Entries at indices 0 to 7 all carry the screen reader control panel action string as
        // their fourth argument.
        items[0] = new SearchItem("voiceview", title, applicationContext.getResources().getString(R.string.detail_pref_screen_reader), "com.amazon.logan.settings.TV_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.title_pref_reading_speed);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        items[1] = new SearchItem("reading_speed", title, applicationContext.getResources().getString(R.string.detail_pref_reading_speed), "com.amazon.logan.settings.TV_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.title_pref_verbosity);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        items[2] = new SearchItem("verbosity", title, applicationContext.getResources().getString(R.string.detail_pref_verbosity), "com.amazon.logan.settings.TV_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.title_pref_speech_volume);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        items[3] = new SearchItem("speech_volume", title, applicationContext.getResources().getString(R.string.detail_pref_speech_volume), "com.amazon.logan.settings.TV_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.title_pref_soundback_volume);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        // The key is "sounds_volume" even though the resources are named soundback; the item
        // carries the key string, not the resource name.
        items[4] = new SearchItem("sounds_volume", title, applicationContext.getResources().getString(R.string.detail_pref_soundback_volume), "com.amazon.logan.settings.TV_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.title_pref_key_echo);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        items[5] = new SearchItem("key_echo", title, applicationContext.getResources().getString(R.string.detail_pref_key_echo), "com.amazon.logan.settings.TV_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.title_pref_punctuation_level);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        items[6] = new SearchItem("punctuation_level", title, applicationContext.getResources().getString(R.string.detail_pref_punctuation_level), "com.amazon.logan.settings.TV_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.title_pref_screen_reader_tutorial);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        // The tutorial entry takes its detail from screen_reader_tutorial_detail rather than from
        // a detail_pref resource like the entries before it.
        items[7] = new SearchItem("voiceview_tutorial", title, applicationContext.getResources().getString(R.string.screen_reader_tutorial_detail), "com.amazon.logan.settings.TV_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.accessibility_banner_title);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        // Entries at indices 8 to 12 switch to the text banner control panel action.
        items[8] = new SearchItem("text_banner", title, applicationContext.getResources().getString(R.string.accessibility_banner_summary), "com.amazon.logan.settings.TEXT_BANNER_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.title_pref_banner_appearance);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        items[9] = new SearchItem("font_size_and_color", title, applicationContext.getResources().getString(R.string.detail_pref_banner_appearance), "com.amazon.logan.settings.TEXT_BANNER_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.title_pref_banner_more_options);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        items[10] = new SearchItem("banner_size_timing_more", title, applicationContext.getResources().getString(R.string.detail_pref_banner_more_options), "com.amazon.logan.settings.TEXT_BANNER_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.banner_tutorial_title);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        items[11] = new SearchItem("banner_tutorial", title, applicationContext.getResources().getString(R.string.banner_tutorial_detail), "com.amazon.logan.settings.TEXT_BANNER_CONTROL_PANEL");
        title = applicationContext.getResources().getString(R.string.banner_restore_defaults_title);
        if (title == null) {
            throw new NullPointerException("title is marked non-null but is null");
        }
        items[12] = new SearchItem("restore_default_settings", title, applicationContext.getResources().getString(R.string.banner_restore_defaults_detail), "com.amazon.logan.settings.TEXT_BANNER_CONTROL_PANEL");
        List<SearchItem> list = new ArrayList<>(13);
        // requireNonNull stops at any array slot left unfilled, so every element in the returned
        // list is non-null.
        for (SearchItem item : items) {
            Objects.requireNonNull(item);
            list.add(item);
        }
        // Callers get a read-only view; add, remove or set on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(list);
    }
}
