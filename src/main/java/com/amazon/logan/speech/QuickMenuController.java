/*
 * Steps the quick-menu setting selected in preferences, either reading speed or speech volume,
 * through its list of allowed values and speaks the result. adjust cancels any pending hint and
 * moves one step from the stored value. A changed value is saved and spoken with
 * QuickMenuResetCallback attached; when nothing changed, the hint is scheduled directly. The hint
 * arrives two seconds later as message 0 on handler, unmutes speech and queues two QuickSettings
 * utterances that name the setting and explain how to cycle it. The value lists are filled from
 * resources on first use and kept in fields for later calls.
 */
package com.amazon.logan.speech;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;

import app.accessibility3.LoganCore;
import app.accessibility3.SoundAlertPlayer;
import app.accessibility2.NavigationEventHandler;
import accessibility.tasks.ReadingSpeedDefaults;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class QuickMenuController {
    public static final long MESSAGE_DELAY_MS = TimeUnit.SECONDS.toMillis(2);
    public static final long SOURCE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);
    @NonNull
    public final Handler handler =
            new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    // Only message 0 is handled; it speaks the hint for whichever setting is
                    // selected when it runs, not when it was posted.
                    if (msg.what == 0) {
                        QuickMenuController.this.core.updateMuteState(false);
                        // Name of the currently selected quick menu element.
                        String quickMenuElement =
                                QuickMenuController.this.core.preferences.getStringOrDefault("quick_menu_selected_item",
                                        "pref_speech_volume");
                        int resID;
                        switch (quickMenuElement) {
                            case "pref_reading_speed":
                                resID = R.string.quick_menu_speech_rate;
                                break;
                            case "pref_speech_volume":
                                resID = R.string.title_pref_speech_volume;
                                break;
                            // An unknown selection is logged and nothing is spoken, although
                            // speech has already been unmuted.
                            default:
                                Log.e("LoganQuickSpeechMenu", "Unknown quick menu setting: " + quickMenuElement);
                                return;
                        }
                        Utterance hint = new Utterance(1,
                                String.format(QuickMenuController.this.service.getString(R.string.quick_speech_usage_hint),
                                        QuickMenuController.this.service.getString(resID)));
                        synchronized (hint) {
                            hint.source = Utterance.Source.QuickSettings;
                        }
                        Utterance usage = new Utterance(1,
                                QuickMenuController.this.service.getString(R.string.press_left_or_right_to_cycle));
                        synchronized (usage) {
                            usage.source = Utterance.Source.QuickSettings;
                        }
                        // Both utterances are queued before speak is called, so the hint is
                        // followed by the cycling instructions.
                        QuickMenuController.this.speechManager.addUtterance(hint);
                        QuickMenuController.this.speechManager.addUtterance(usage);
                        QuickMenuController.this.speechManager.speak(Utterance.Source.QuickSettings);
                    }
                }
            };
    @NonNull
    public final SoundAlertPlayer soundAlertPlayer;
    @NonNull
    public final ArrayList<Integer> volumeValues = new ArrayList<>();
    @NonNull
    public final LoganCore core;
    @NonNull
    public final LoganAccessibilityService service;
    /**
     * Allowed reading speeds, filled once from resources on the first reading-speed adjustment and
     * reused afterwards.
     */
    @NonNull
    public final ArrayList<Integer> readingSpeedValues = new ArrayList<>();
    @NonNull
    public final SpeechManager speechManager;
    /**
     * Set on every adjustment of the matching setting and never cleared in this class.
     */
    public boolean readingSpeedChanged;
    public boolean volumeChanged;
    /**
     * Spoken labels for reading speeds, loaded on the first change; index i labels
     * readingSpeedValues index i.
     */
    @Nullable
    public String[] readingSpeedEntries;

    public QuickMenuController(@NonNull NavigationEventHandler navigationEvents) {
        this.core = navigationEvents.environment;
        this.service = core.service;
        this.speechManager = core.speechManager;
        this.soundAlertPlayer = core.soundAlertPlayer;

    }

    public final void adjust(boolean isNext) {
        // Removing message 0 first keeps a hint from an earlier adjustment from being spoken over
        // this one.
        handler.removeMessages(0);
        PreferenceSettings preferences = core.preferences;
        String quickAdjustSettingName = preferences.getStringOrDefault("quick_menu_selected_item",
                "pref_speech_volume");
        // -1 marks a missing value; it is replaced by the setting's default below, as is any value
        // that is not in the list.
        int storedValue = preferences.getInt(quickAdjustSettingName, -1);
        int currentValue = storedValue;

        // For a setting name that matches neither case, this list stays empty, indexOf gives -1
        // and adjust returns without any change.
        ArrayList<Integer> loadableValues = new ArrayList<>();
        switch (quickAdjustSettingName) {
            case "pref_reading_speed":

                loadableValues = readingSpeedValues;

                if (loadableValues.isEmpty()) {
                    for (String defaultValue : service.getResources().getStringArray(R.array.pref_reading_speed_values)) {
                        loadableValues.add(Integer.parseInt(defaultValue));
                    }
                }

                if (currentValue == -1 || !loadableValues.contains(currentValue)) {
                    currentValue = 100; // default reading speed
                }

                readingSpeedChanged = true;
                break;
            case "pref_speech_volume":

                loadableValues = volumeValues;

                if (loadableValues.isEmpty()) {
                    for (String defaultValue : service.getResources().getStringArray(R.array.tv_pref_speech_volume_values)) {
                        loadableValues.add((Integer.parseInt(defaultValue)));
                    }
                }

                if (currentValue == -1 || !loadableValues.contains(currentValue)) {
                    currentValue = ReadingSpeedDefaults.speechVolumeDefault;
                }
                // The direction is reversed for volume, so next moves toward the start of the
                // volume list.
                isNext = !isNext;
                volumeChanged = true;
        }

        int currentIndex = loadableValues.indexOf(currentValue);

        if (currentIndex < 0) {
            return;
        } else {
            // At either end the index is kept and an alert sound plays; for example, with values
            // 50, 100 and 150 and a current value of 100, next gives 150, and a second next stays
            // at 150 and plays the alert.
            if (isNext && currentIndex < loadableValues.size() - 1) {
                currentIndex += 1;
            } else if (!isNext && currentIndex > 0) {
                currentIndex -= 1;
            } else {
                soundAlertPlayer.announce(13);
            }
        }

        currentValue = loadableValues.get(currentIndex);

        // Only a changed value is saved and spoken; its listener schedules the hint once it has
        // been spoken. Otherwise the hint is scheduled directly, two seconds later.
        if (storedValue != currentValue) {
            // A missing or invalid stored value always differs from the chosen one, so the first
            // press saves a value even at a list end.
            preferences.putInt(quickAdjustSettingName, currentValue);
            String textOfAdjustedSetting = "";
            switch (quickAdjustSettingName) {
                case "pref_reading_speed":
                    if (readingSpeedEntries == null) {
                        readingSpeedEntries = service.getResources().getStringArray(R.array.pref_reading_speed_entries);

                    }
                    // The label is taken by index, so the entries array has to stay aligned with
                    // the values array.
                    textOfAdjustedSetting = readingSpeedEntries[currentIndex];
                    break;
                case "pref_speech_volume":
                    // Volume is spoken as its number.
                    textOfAdjustedSetting = volumeValues.get(currentIndex).toString();
                    break;
            }


            Utterance adjustedSetting = new Utterance(1,
                    textOfAdjustedSetting);
            synchronized (adjustedSetting) {
                adjustedSetting.source = Utterance.Source.QuickSettings;
            }
            adjustedSetting.setListener(new QuickMenuResetCallback(
                    this));
            speechManager.addUtterance(adjustedSetting);
            speechManager.speak(Utterance.Source.QuickSettings);
        } else {
            handler.sendEmptyMessageDelayed(0, MESSAGE_DELAY_MS);
        }
    }


}
