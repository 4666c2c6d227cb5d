/*
 * Builds and drives a TV settings screen for a screen reader on top of BaseSettingsActivity's menu
 * model. buildMenu creates one top group holding a screen-reader toggle (id 1) and
 * panelContentProvider, whose build() adds the speech settings only while isScreenReaderActive()
 * holds. Each choice group maps stored preference strings to numeric ids by position plus a block
 * offset (100s reading speed, 200s speech volume, 300s soundback volume, 400s key echo, 500s
 * punctuation). resolveChoiceId and onPreferenceChanged read these values into fields, and
 * onValueSelected writes them back through preferenceStore. Verbosity toggles 600 to 606 mirror
 * entries of a JSON array held by VerbosityPrefsHelper: onCreate loads them, and each toggle saves
 * the array under "pref_verbosity". Listeners are added in onResume and removed in onPause and
 * onDestroy, and every change ends in refreshState, which reposts the presenter's refresh task.
 */
package com.amazon.logan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;

import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.tutorial.FireTVTouchExperienceDialog;
import com.amazon.logan.utils.AccessibilityToggleService;

import app.dialogs.AnalyticsCounter;
import app.dialogs.BuildUtils;
import app.dialogs.JapaneseHelper;
import app.dialogs.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import k0.BaseSettingsActivity;
import k0.MenuModel;
import k0.MenuRefresher;

import org.json.JSONException;
import org.json.JSONObject;

import app.accessibility5.VerbosityPrefsHelper;

public class TVLoganControlPanelActivity extends BaseSettingsActivity
    implements AccessibilityManager.AccessibilityStateChangeListener,
    AccessibilityManager.TouchExplorationStateChangeListener, PreferenceSettings.PreferenceListener
{
    /**
     * Cached result of isScreenReaderActive(), recomputed in buildMenu, onDatabaseChanged and
     * refreshState. It decides whether build() adds the speech groups and what screenReaderChecked
     * reports.
     */
    public boolean accessibilityActive;
    /**
     * This and the next four fields hold the selected choice id of each group: the block offset
     * plus the stored value's position in its values array. For example, 102 means the third entry
     * of pref_reading_speed_values.
     */
    public int readingSpeedChoiceId;
    public int speechVolumeChoiceId;
    public int soundbackVolumeChoiceId;
    public int keyEchoChoiceId;
    public int punctuationChoiceId;
    /**
     * Created in onCreate from preferenceStore. onToggle and onAction(607) use it, so it must be
     * set before any menu event arrives.
     */
    public VerbosityPrefsHelper verbosityHelper;
    @NonNull
    public final PreferenceSettings preferenceStore = new PreferenceSettings(this, Looper.myLooper());
    /**
     * Reports accessibilityActive for the screen-reader toggle. refreshState updates the field
     * before calling notifyChanged, so the toggle redraws with the new value.
     */
    public final MenuModel.CheckedProvider screenReaderChecked = new MenuModel.CheckedProvider()
    {
        @Override
        public final boolean isChecked()
        {
            return accessibilityActive;
        }
    };
    /**
     * Keys are the toggle ids 600 to 606. TreeMap iteration is in ascending key order, which fixes
     * the order of the verbosity toggles in the menu. The JSON key of an entry is prefKey without
     * its five-character "pref_" prefix ("pref_role" becomes "role"), except
     * pref_speak_state_before_label, which maps to "state". defaultChecked is used when the JSON
     * lookup fails and on reset (607).
     */
    public final TreeMap<Integer, PrefItem> prefItems = new TreeMap<Integer, PrefItem>()
    {{
        put(600, new PrefItem(R.string.pref_context_title, R.string.pref_context_summary, "pref_context", true));
        put(601, new PrefItem(R.string.pref_role_title, R.string.pref_role_summary, "pref_role", true));
        put(602, new PrefItem(R.string.pref_index_title, R.string.pref_index_summary, "pref_index", true));
        put(603, new PrefItem(R.string.pref_usage_hints_title, R.string.pref_usage_hints_summary, "pref_usage_hints", true));
        put(604, new PrefItem(R.string.pref_orientation_text_title, R.string.pref_orientation_text_summary, "pref_orientation_text", false));
        put(605, new PrefItem(R.string.pref_verbosity_speak_described_by_title, R.string.pref_verbosity_speak_described_by_summary, "pref_described_by", true));
        put(606, new PrefItem(R.string.pref_speak_state_before_label_title, R.string.pref_speak_state_before_label_summary, "pref_speak_state_before_label", false));
    }};

    /**
     * One verbosity toggle: string resources, preference key, default, and current checked state.
     * checked is written only by onCreate, onToggle and the 607 reset action.
     */
    public final class PrefItem
    {
        public final int titleRes;
        public final int summaryRes;
        public final String prefKey;
        public final boolean defaultChecked;
        public boolean checked;
        /**
         * Each item owns one provider. Every toggle built for the item shares it, so a
         * notifyChanged here redraws that toggle.
         */
        public final PrefItemChecked checkedProvider = new PrefItemChecked(this);

        public PrefItem(final int titleRes, final int summaryRes,
                 final String prefKey, final boolean defaultChecked)
        {
            this.titleRes = titleRes;
            this.summaryRes = summaryRes;
            this.prefKey = prefKey;
            this.defaultChecked = defaultChecked;
        }

        /**
         * Exposes owner.checked to the menu model. It reads the field on every isChecked call, so
         * callers only need to change checked and then notify.
         */
        public final class PrefItemChecked extends MenuModel.CheckedProvider
        {
            public final PrefItem owner;

            public PrefItemChecked(final PrefItem owner)
            {
                this.owner = owner;
            }


            @Override
            public final boolean isChecked()
            {
                return owner.checked;
            }
        }
    }

    @NonNull
    public final MenuModel.Provider panelContentProvider = new MenuModel.Provider()
    {
        @NonNull
        @Override
        public final MenuModel build()
        {
            final Resources resources = getResources();
            final MenuModel menu = new MenuModel();

            // When the screen reader is inactive, only the feedback entry at the end is added.
            if (accessibilityActive)
            {
                // The punctuation group below reads indexes 0 to 3, so this array needs at least
                // four entries.
                final String[] punctuationLevelEntries = resources.getStringArray(R.array.punctuation_level_entries);

                final MenuModel.Group.GroupBuilder readingSpeedBuilder = new MenuModel.Group.GroupBuilder(-1, resources);
                readingSpeedBuilder.setTitle(R.string.title_pref_reading_speed);
                final MenuModel.Group grpReadingSpeed = ((MenuModel.Group.GroupBuilder) readingSpeedBuilder.setDetail(R.string.detail_pref_reading_speed)).item;
                final MenuModel.Choices.ChoicesBuilder readingSpeedChoices = new MenuModel.Choices.ChoicesBuilder(9);
                // Ids 100 to 109 are added in the same order as pref_reading_speed_values.
                // onValueSelected finds the chosen id's position and uses it as the index into
                // that array, so the two orders must match.
                readingSpeedChoices.add(getString(R.string.value_reading_speed_1), 100, getString(R.string.detail_pref_reading_speed));
                readingSpeedChoices.add(getString(R.string.value_reading_speed_2), 101, getString(R.string.detail_pref_reading_speed));
                readingSpeedChoices.add(getString(R.string.value_reading_speed_3), 102, getString(R.string.detail_pref_reading_speed));
                readingSpeedChoices.add(getString(R.string.value_reading_speed_4), 103, getString(R.string.detail_pref_reading_speed));
                readingSpeedChoices.add(getString(R.string.value_reading_speed_5), 104, getString(R.string.detail_pref_reading_speed));
                readingSpeedChoices.add(getString(R.string.value_reading_speed_6), 105, getString(R.string.detail_pref_reading_speed));
                readingSpeedChoices.add(getString(R.string.value_reading_speed_7), 106, getString(R.string.detail_pref_reading_speed));
                readingSpeedChoices.add(getString(R.string.value_reading_speed_8), 107, getString(R.string.detail_pref_reading_speed));
                readingSpeedChoices.add(getString(R.string.value_reading_speed_9), 108, getString(R.string.detail_pref_reading_speed));
                readingSpeedChoices.add(getString(R.string.value_reading_speed_10), 109, getString(R.string.detail_pref_reading_speed));
                readingSpeedChoices.hasSelection = true;
                // selectedValue is an id from resolveChoiceId, so it matches one of the ids added
                // above whenever the stored value is listed.
                readingSpeedChoices.selectedValue = readingSpeedChoiceId;
                grpReadingSpeed.setChoices(readingSpeedChoices.build());
                // A null parent places the group at the top level of menu.items.
                grpReadingSpeed.parent = null;
                final ArrayList<MenuModel.Item> items = menu.items;
                items.add(grpReadingSpeed);

                final MenuModel.Group.GroupBuilder verbosityBuilder = new MenuModel.Group.GroupBuilder(-1, resources);
                verbosityBuilder.setTitle(R.string.title_pref_verbosity);
                final MenuModel.Group grpVerbosity = ((MenuModel.Group.GroupBuilder) verbosityBuilder.setDetail(R.string.detail_pref_verbosity)).item;
                // Adds one toggle per PrefItem, in ascending id order, under the toggle's own id
                // (600 to 606). onToggle dispatches on these ids.
                for (final Map.Entry<Integer, PrefItem> entry: prefItems.entrySet())
                {
                    final PrefItem item = entry.getValue();
                    final int id = entry.getKey();
                    final MenuModel.Toggle.ToggleBuilder toggleBuilder = new MenuModel.Toggle.ToggleBuilder(id, resources);
                    toggleBuilder.item.info.title = getString(item.titleRes);
                    final MenuModel.Toggle toggle = ((MenuModel.Toggle.ToggleBuilder) toggleBuilder.setDetailText(getString(item.summaryRes))).item;
                    // Sharing the item's provider makes the toggle show PrefItem.checked, so
                    // onToggle and onAction only have to flip or reset that field and notify.
                    toggle.info.checkedProvider = item.checkedProvider;
                    grpVerbosity.add(toggle);
                }
                // Id 607 is handled in onAction, which restores every verbosity item to its
                // default.
                final MenuModel.Action.ActionBuilder resetBuilder = new MenuModel.Action.ActionBuilder(607, resources);
                resetBuilder.setTitle(R.string.pref_reset_to_default_verbosity_title);
                grpVerbosity.add(((MenuModel.Action.ActionBuilder) resetBuilder.setDetail(R.string.pref_reset_to_default_verbosity_summary)).item);
                grpVerbosity.parent = null;
                items.add(grpVerbosity);

                final MenuModel.Group.GroupBuilder speechVolumeBuilder = new MenuModel.Group.GroupBuilder(-1, resources);
                speechVolumeBuilder.setTitle(R.string.title_pref_speech_volume);
                final MenuModel.Group grpSpeechVolume = ((MenuModel.Group.GroupBuilder) speechVolumeBuilder.setDetail(R.string.detail_pref_speech_volume)).item;
                final MenuModel.Choices.ChoicesBuilder speechVolumeChoices = new MenuModel.Choices.ChoicesBuilder(9);
                // Ids 200 to 208 follow the order of tv_pref_speech_volume_values. Position 5, for
                // example, gives 205.
                speechVolumeChoices.add(getString(R.string.value_volume_100_percent), 200, getString(R.string.detail_pref_speech_volume));
                speechVolumeChoices.add(getString(R.string.value_volume_90_percent), 201, getString(R.string.detail_pref_speech_volume));
                speechVolumeChoices.add(getString(R.string.value_volume_80_percent), 202, getString(R.string.detail_pref_speech_volume));
                speechVolumeChoices.add(getString(R.string.value_volume_70_percent), 203, getString(R.string.detail_pref_speech_volume));
                speechVolumeChoices.add(getString(R.string.value_volume_60_percent), 204, getString(R.string.detail_pref_speech_volume));
                speechVolumeChoices.add(getString(R.string.value_volume_50_percent), 205, getString(R.string.detail_pref_speech_volume));
                speechVolumeChoices.add(getString(R.string.value_volume_40_percent), 206, getString(R.string.detail_pref_speech_volume));
                speechVolumeChoices.add(getString(R.string.value_volume_30_percent), 207, getString(R.string.detail_pref_speech_volume));
                speechVolumeChoices.add(getString(R.string.value_volume_20_percent), 208, getString(R.string.detail_pref_speech_volume));
                speechVolumeChoices.hasSelection = true;
                speechVolumeChoices.selectedValue = speechVolumeChoiceId;
                grpSpeechVolume.setChoices(speechVolumeChoices.build());
                grpSpeechVolume.parent = null;
                items.add(grpSpeechVolume);

                final MenuModel.Group.GroupBuilder soundbackVolumeBuilder = new MenuModel.Group.GroupBuilder(-1, resources);
                soundbackVolumeBuilder.setTitle(R.string.title_pref_soundback_volume);
                final MenuModel.Group grpSoundbckVolume = ((MenuModel.Group.GroupBuilder) soundbackVolumeBuilder.setDetail(R.string.detail_pref_soundback_volume)).item;
                final MenuModel.Choices.ChoicesBuilder soundbackVolumeChoices = new MenuModel.Choices.ChoicesBuilder(10);
                // Ids 300 to 309 follow the order of tv_pref_soundback_volume_values. The mute
                // choice is last, at 309.
                soundbackVolumeChoices.add(getString(R.string.value_volume_100_percent), 300, getString(R.string.detail_pref_soundback_volume));
                soundbackVolumeChoices.add(getString(R.string.value_volume_90_percent), 301, getString(R.string.detail_pref_soundback_volume));
                soundbackVolumeChoices.add(getString(R.string.value_volume_80_percent), 302, getString(R.string.detail_pref_soundback_volume));
                soundbackVolumeChoices.add(getString(R.string.value_volume_70_percent), 303, getString(R.string.detail_pref_soundback_volume));
                soundbackVolumeChoices.add(getString(R.string.value_volume_60_percent), 304, getString(R.string.detail_pref_soundback_volume));
                soundbackVolumeChoices.add(getString(R.string.value_volume_50_percent), 305, getString(R.string.detail_pref_soundback_volume));
                soundbackVolumeChoices.add(getString(R.string.value_volume_40_percent), 306, getString(R.string.detail_pref_soundback_volume));
                soundbackVolumeChoices.add(getString(R.string.value_volume_30_percent), 307, getString(R.string.detail_pref_soundback_volume));
                soundbackVolumeChoices.add(getString(R.string.value_volume_20_percent), 308, getString(R.string.detail_pref_soundback_volume));
                soundbackVolumeChoices.add(getString(R.string.value_volume_mute), 309, getString(R.string.detail_pref_soundback_volume));
                soundbackVolumeChoices.hasSelection = true;
                soundbackVolumeChoices.selectedValue = soundbackVolumeChoiceId;
                grpSoundbckVolume.setChoices(soundbackVolumeChoices.build());
                grpSoundbckVolume.parent = null;
                items.add(grpSoundbckVolume);

                final MenuModel.Group.GroupBuilder keyEchoBuilder = new MenuModel.Group.GroupBuilder(-1, resources);
                keyEchoBuilder.setTitle(R.string.key_echo);
                final MenuModel.Group grpKeyEcho = ((MenuModel.Group.GroupBuilder) keyEchoBuilder.setDetail(R.string.detail_pref_key_echo)).item;
                final MenuModel.Choices.ChoicesBuilder keyEchoChoices = new MenuModel.Choices.ChoicesBuilder(4);
                // Ids 400 to 403 follow the order of key_echo_values, which resolveChoiceId also
                // uses with offset 400.
                keyEchoChoices.add(getString(R.string.key_echo_none), 400, getString(R.string.detail_pref_key_echo));
                keyEchoChoices.add(getString(R.string.key_echo_characters), 401, getString(R.string.detail_pref_key_echo));
                keyEchoChoices.add(getString(R.string.key_echo_words), 402, getString(R.string.detail_pref_key_echo));
                keyEchoChoices.add(getString(R.string.key_echo_both), 403, getString(R.string.detail_pref_key_echo));
                keyEchoChoices.hasSelection = true;
                keyEchoChoices.selectedValue = keyEchoChoiceId;
                grpKeyEcho.setChoices(keyEchoChoices.build());
                grpKeyEcho.parent = null;
                items.add(grpKeyEcho);

                final MenuModel.Group.GroupBuilder punctuationBuilder = new MenuModel.Group.GroupBuilder(-1, resources);
                punctuationBuilder.setTitle(R.string.punctuation_level);
                final MenuModel.Group grpPunctuation = ((MenuModel.Group.GroupBuilder) punctuationBuilder.setDetail(R.string.detail_pref_punctuation_level)).item;
                final MenuModel.Choices.ChoicesBuilder punctuationChoices = new MenuModel.Choices.ChoicesBuilder(4);
                // Ids 500 to 503 pair with positions 0 to 3 of punctuation_level_values, which
                // onValueSelected and resolveChoiceId read. The labels come from the separate
                // entries array, so both arrays must list levels in the same order.
                punctuationChoices.add(punctuationLevelEntries[0], 500, getString(R.string.detail_pref_punctuation_level));
                punctuationChoices.add(punctuationLevelEntries[1], 501, getString(R.string.detail_pref_punctuation_level));
                punctuationChoices.add(punctuationLevelEntries[2], 502, getString(R.string.detail_pref_punctuation_level));
                punctuationChoices.add(punctuationLevelEntries[3], 503, getString(R.string.detail_pref_punctuation_level));
                punctuationChoices.hasSelection = true;
                punctuationChoices.selectedValue = punctuationChoiceId;
                grpPunctuation.setChoices(punctuationChoices.build());
                grpPunctuation.parent = null;
                items.add(grpPunctuation);

                final MenuModel.Item.ItemBuilder tutorialBuilder;
                // When touch is supported, two tutorial entries are added: one firing the tutorial
                // intro action and one opening the touch dialog. Otherwise a single entry is
                // added, whose intent is chosen below.
                if (SystemUtils.isTvTouchSupported()) {
                    // This is built from an intent with no explicit id. onAction starts intents
                    // only for actions whose id is -2.
                    final MenuModel.Action.ActionBuilder remoteTutorialBuilder = new MenuModel.Action.ActionBuilder(resources, new Intent("com.amazon.logan.action.TV_TUTORIAL_INTRO"));
                    remoteTutorialBuilder.setTitle(R.string.screen_reader_remote_tutorial_title);
                    menu.add(((MenuModel.Action.ActionBuilder) remoteTutorialBuilder.setDetail(R.string.screen_reader_remote_tutorial_detail)).item);
                    final MenuModel.Action.ActionBuilder touchTutorialBuilder = new MenuModel.Action.ActionBuilder(resources, new Intent(getApplicationContext(), FireTVTouchExperienceDialog.class));
                    touchTutorialBuilder.setTitle(R.string.screen_reader_tv_touch_tutorial_title);
                    tutorialBuilder = touchTutorialBuilder.setDetail(R.string.screen_reader_tv_touch_tutorial_detail);
                } else {
                    // The single entry opens the touch dialog only on a FireTV where
                    // SystemUtils.matchesBoardHash accepts this hash. Everywhere else it fires the
                    // tutorial intro action.
                    final boolean developOrBuildsWithInternalTutorial = SystemUtils.DeviceType.FireTV == SystemUtils.deviceType &&
                            SystemUtils.matchesBoardHash("42aa87fc988e6bf70c487276cacdd738293608aa");
                    MenuModel.Action.ActionBuilder actionBuilder;
                    if (developOrBuildsWithInternalTutorial) {
                        actionBuilder = new MenuModel.Action.ActionBuilder(resources, new Intent(getApplicationContext(), FireTVTouchExperienceDialog.class));
                    } else {
                        actionBuilder = new MenuModel.Action.ActionBuilder(resources, new Intent("com.amazon.logan.action.TV_TUTORIAL_INTRO"));
                    }
                    actionBuilder.setTitle(R.string.screen_reader_tutorial_title);
                    tutorialBuilder = actionBuilder.setDetail(R.string.screen_reader_tutorial_detail);
                }
                // setDetail returns the base ItemBuilder type, so the cast restores the
                // ActionBuilder. Both branches assign an ActionBuilder, so the cast holds either
                // way.
                menu.add(((MenuModel.Action.ActionBuilder) tutorialBuilder).item);
            }

            // The feedback entry is added whether or not the screen reader is active. Only its
            // subtext depends on the region check.
            final boolean isUsa = SystemUtils.isUsa(getApplicationContext());
            final MenuModel.Action.ActionBuilder feedbackBuilder = new MenuModel.Action.ActionBuilder(resources, null);
            feedbackBuilder.setTitle(R.string.title_customer_feedback_pref);
            menu.add(((MenuModel.Action.ActionBuilder) feedbackBuilder.setDetail(isUsa?
                    R.string.subtext_customer_feedback_pref_fire_tv_usa :
                    R.string.subtext_customer_feedback_pref_fire_tv)).item);

            return menu;
        }
    };

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        // super.onCreate runs first. Loading the items afterwards sets checked before any menu
        // event can read it.
        super.onCreate(savedInstanceState);
        verbosityHelper = new VerbosityPrefsHelper(preferenceStore);
        // Loads each item's checked state from the helper's JSON, keeping defaultChecked when the
        // entry or field is missing.
        for (final PrefItem item: prefItems.values())
        {
            boolean checked;
            checked = item.defaultChecked;
            final VerbosityPrefsHelper helper = verbosityHelper;
            final String prefKey = item.prefKey;
            final String key;
            if (prefKey.equals("pref_speak_state_before_label"))
            {
                key = "state";
            }
            else
            {
                // For example, "pref_described_by" becomes "described_by", the key looked up in
                // indexByTitle.
                key = prefKey.substring(5);
            }
            try
            {
                // An unknown key yields index -1, and getJSONObject(-1) on a JSONArray throws
                // JSONException. That lands in the catch, so the item keeps its default.
                final JSONObject obj = helper.verbosityJson.getJSONObject(helper.indexByTitle.getOrDefault(key, -1));
                // The state item has no checked flag of its own. It counts as checked when its
                // order equals the first entry of JapaneseHelper.stateFirstOrders.
                if (prefKey.equals("pref_speak_state_before_label"))
                {
                    // This also sets the helper's flag for "state" to true, whatever the order
                    // check below finds.
                    helper.setFlag(key, true);
                    final int order = obj.getInt("order");
                    checked = order == JapaneseHelper.stateFirstOrders[0];
                }
                else
                {
                    checked = obj.getBoolean("checked");
                }
            }
            catch (final JSONException e)
            {
                // the default stays
            }

            // The value is assigned whether it came from the JSON or from the default.
            item.checked = checked;
        }
    }

    @Override
    public final void onAction(@NonNull final MenuModel.Action action)
    {
        // The base handling runs first, then this method adds its own behaviour by action id.
        super.onAction(action);
        switch (action.id)
        {
        case 607:
            // The helper is reset first. Then each item is set back to its default and notified,
            // so every verbosity toggle redraws with the default.
            verbosityHelper.resetToDefaults();
            for (final PrefItem item: prefItems.values()) {
                item.checked = item.defaultChecked;
                item.checkedProvider.notifyChanged();
            }
            break;
        // Actions that carry an intent are started here.
        case -2:
            final Intent intent = action.intent;
            final MenuModel.Info info = action.info;
            if (intent != null) {
                // A missing target activity only logs the action's title, so the screen stays
                // open.
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    Log.e("TVLoganControlPanelActivity", "intent for (" + info.title + ") not found:", e);
                }
            } else {
                Log.e("TVLoganControlPanelActivity", "null intent for: " + info.title);
            }
            break;
        }
    }

    @Override
    public final void onToggle(@NonNull final MenuModel.Toggle toggle)
    {
        // The base handling runs first. Ids 600 to 606 are verbosity toggles, and 1 is the
        // screen-reader toggle.
        super.onToggle(toggle);
        final int id = toggle.id;
        switch (id)
        {
        case 600:
        case 601:
        case 602:
        case 603:
        case 604:
        case 605:
        case 606:
            // Every id 600 to 606 is a key in prefItems, so get() finds an item here.
            final PrefItem item = prefItems.get(id);
            // The flag is flipped before notifyChanged, so the provider already reports the new
            // state when the toggle redraws.
            item.checked = !item.checked;
            item.checkedProvider.notifyChanged();
            final boolean checked = item.checked;
            final VerbosityPrefsHelper helper = verbosityHelper;
            final String prefKey = item.prefKey;
            if (prefKey.equals("pref_speak_state_before_label")) {
                // reorder every entry so the state is spoken before or after the label
                final int[] orders = checked ? JapaneseHelper.stateFirstOrders : JapaneseHelper.stateLastOrders;
                int index = 0;
                // Orders are taken by position in KEYS order, so both order arrays must
                // have at least as many entries as KEYS.
                for (final String key : VerbosityPrefsHelper.VERBOSITY_KEYS) {
                    // Example: with checked true, the first key gets stateFirstOrders[0], the
                    // second stateFirstOrders[1], and so on.
                    final int order = orders[index++];
                    try {
                        // A key missing from indexByTitle makes getJSONObject(-1) throw. That key
                        // is logged and skipped, and the loop moves on to the rest.
                        helper.verbosityJson.getJSONObject(helper.indexByTitle.getOrDefault(key, -1)).put("order", order);
                    } catch (final JSONException e) {
                        Log.e("VerbosityJSONHelper", BuildUtils.stackTraceToString(e));
                    }
                }
                if (VerbosityPrefsHelper.DEBUG) {
                    Objects.toString(helper.verbosityJson);
                }
            } else {
                // substring(5) drops "pref_", matching the key mapping in onCreate. "pref_index",
                // for example, sets flag "index".
                helper.setFlag(prefKey.substring(5), checked);
            }
            // The whole array is saved after every verbosity toggle, so the stored value tracks
            // the in-memory JSON one change at a time.
            helper.store.putString("pref_verbosity", helper.verbosityJson.toString());
            return;
        // The screen-reader toggle only sends the toggle intent. Its displayed state follows
        // accessibilityActive, which the accessibility callbacks update through refreshState.
        case 1:
        {
            AccessibilityToggleService.sendToggleIntent(this, true);
            return;
        }
        }
    }

    /**
     * Requires all four: an accessibility manager, accessibility enabled, touch exploration
     * enabled, and the feedback-disabled setting equal to 0 (0 is also its default when unset).
     */
    public final boolean isScreenReaderActive()
    {
        // "accessibility" is the value of Context.ACCESSIBILITY_SERVICE.
        final AccessibilityManager accesibilityManager = (AccessibilityManager) getSystemService("accessibility");

        return accesibilityManager != null && accesibilityManager.isEnabled() && accesibilityManager.isTouchExplorationEnabled() && preferenceStore.getInt("com.amazon.logan.feedback.disabled", 0) == 0;
    }

    @Override
    public final void onDatabaseChanged()
    {
        accessibilityActive = isScreenReaderActive();
        readingSpeedChoiceId = resolveChoiceId(R.string.pref_reading_speed, R.array.pref_reading_speed_values, 100, 102);
        // The default is the third speech-volume entry (202) when SystemUtils.isFireTVVariant() is
        // true, otherwise the seventh (206).
        speechVolumeChoiceId = resolveChoiceId(R.string.pref_speech_volume, R.array.tv_pref_speech_volume_values, 200,
            SystemUtils.isFireTVVariant() ? 202 : 206);
        soundbackVolumeChoiceId = resolveChoiceId(R.string.pref_soundback_volume, R.array.tv_pref_soundback_volume_values, 300, 306);
        keyEchoChoiceId = resolveChoiceId(R.string.pref_key_echo, R.array.key_echo_values, 400, 401);
        punctuationChoiceId = resolveChoiceId(R.string.pref_punctuation_level, R.array.punctuation_level_values, 500, 501);
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        final AccessibilityManager manager = (AccessibilityManager) getSystemService("accessibility");
        if (manager != null) {
            manager.removeAccessibilityStateChangeListener(this);
            manager.removeTouchExplorationStateChangeListener(this);
        }
        preferenceStore.unregisterListener();
    }

    @Override
    public final void onPause()
    {
        // Stops accessibility and preference callbacks while the screen is in the background.
        // onResume adds them again.
        super.onPause();
        final AccessibilityManager manager = (AccessibilityManager) getSystemService("accessibility");
        if (manager != null) {
            manager.removeAccessibilityStateChangeListener(this);
            manager.removeTouchExplorationStateChangeListener(this);
        }
        preferenceStore.unregisterListener();
    }

    @Override
    public final void onPreferenceChanged(@NonNull final String key, final String value)
    {
        if (key.equals("quick_menu_selected_item")) {
            return;
        }

        final Resources resources = getResources();
        if (key.equals(resources.getString(R.string.pref_reading_speed))) {
            final List<String> entryValues = Arrays.asList(resources.getStringArray(R.array.pref_reading_speed_values));
            final int index = entryValues.indexOf(value);
            // An unlisted value leaves the id unchanged, whereas resolveChoiceId falls back to the
            // default.
            if (index != -1) {
                readingSpeedChoiceId = 100 + index;
            }
        } else if (key.equals(resources.getString(R.string.pref_speech_volume))) {
            final List<String> entryValues = Arrays.asList(resources.getStringArray(R.array.tv_pref_speech_volume_values));
            final int index = entryValues.indexOf(value);
            if (index != -1) {
                speechVolumeChoiceId = 200 + index;
            }
        } else if (key.equals(resources.getString(R.string.pref_soundback_volume))) {
            final List<String> entryValues = Arrays.asList(resources.getStringArray(R.array.tv_pref_soundback_volume_values));
            final int index = entryValues.indexOf(value);
            if (index != -1) {
                soundbackVolumeChoiceId = 300 + index;
            }
        } else if (key.equals(resources.getString(R.string.pref_key_echo))) {
            final List<String> entryValues = Arrays.asList(resources.getStringArray(R.array.key_echo_values));
            final int index = entryValues.indexOf(value);
            if (index != -1) {
                keyEchoChoiceId = 400 + index;
            }
        } else if (key.equals(resources.getString(R.string.pref_punctuation_level))) {
            final List<String> entryValues = Arrays.asList(resources.getStringArray(R.array.punctuation_level_values));
            final int index = entryValues.indexOf(value);
            if (index != -1) {
                punctuationChoiceId = 500 + index;
            }
        }
        // Also re-reads the screen-reader state, then schedules a menu rebuild so build() picks up
        // the new choice ids.
        refreshState();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // Listeners are added here and removed in onPause, so callbacks arrive only while the
        // screen is in the foreground.
        setLeftPaneTitle(R.string.logan_control_panel_left_pane_title);
        final AccessibilityManager manager = (AccessibilityManager) getSystemService("accessibility");
        if (manager != null) {
            manager.addAccessibilityStateChangeListener(this);
            manager.addTouchExplorationStateChangeListener(this);
        }
        preferenceStore.registerListener(this);
    }

    @Override
    public final void onTouchExplorationStateChanged(final boolean enabled)
    {
        refreshState();
    }

    @Override
    public final void onAccessibilityStateChanged(final boolean enabled)
    {
        refreshState();
    }

    /**
     * removeCallbacks before post leaves at most one pending refresh on the handler, so a burst of
     * changes triggers one rebuild. The presenter is cast to MenuRefresher, so it must be one.
     */
    public final void refreshState()
    {
        accessibilityActive = isScreenReaderActive();
        screenReaderChecked.notifyChanged();
        // Before a presenter is attached, only the cached state and the screen-reader toggle are
        // updated.
        final MenuModel.Presenter presenter = panelContentProvider.presenter;
        if (presenter != null)
        {
            final MenuRefresher refresher = (MenuRefresher) presenter;
            final Handler handler = refresher.handler;
            final Runnable refreshTask = refresher.refreshTask;
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
        }
    }

    @Override
    @NonNull
    public final MenuModel buildMenu()
    {
        final Resources resources = getResources();

        accessibilityActive = isScreenReaderActive();

        readingSpeedChoiceId = resolveChoiceId(R.string.pref_reading_speed,
            R.array.pref_reading_speed_values,
            100,
            102);

        speechVolumeChoiceId = resolveChoiceId(R.string.pref_speech_volume,
            R.array.tv_pref_speech_volume_values,
            200,
            SystemUtils.isFireTVVariant() ? 202 : 206);

        soundbackVolumeChoiceId = resolveChoiceId(R.string.pref_soundback_volume,
            R.array.tv_pref_soundback_volume_values,
            300,
            306);

        keyEchoChoiceId = resolveChoiceId(R.string.pref_key_echo,
            R.array.key_echo_values,
            400,
            401);

        punctuationChoiceId = resolveChoiceId(R.string.pref_punctuation_level,
            R.array.punctuation_level_values,
            500,
            501);

        final MenuModel menu = new MenuModel();

        final MenuModel.Group grpPanel = new MenuModel.Group(-1);
        final Drawable drawable = resources.getDrawable(R.drawable.icon_accessibility);
        final MenuModel.Info panelInfo = grpPanel.info;
        panelInfo.icon = drawable;
        panelInfo.title = resources.getString(R.string.logan_control_panel_title);
        resources.getString(R.string.logan_control_panel_summary);

        final MenuModel.Toggle.ToggleBuilder screenReaderBuilder = new MenuModel.Toggle.ToggleBuilder(1, resources);
        final String screenReaderTitle = resources.getString(R.string.accessibility_screen_reader_title);
        final MenuModel.Info screenReaderInfo = screenReaderBuilder.item.info;
        screenReaderInfo.title = screenReaderTitle;
        // The toggle reads accessibilityActive through screenReaderChecked rather than keeping its
        // own state.
        screenReaderInfo.checkedProvider = screenReaderChecked;
        final MenuModel.Toggle.ToggleBuilder detailedBuilder = (MenuModel.Toggle.ToggleBuilder) screenReaderBuilder.setDetail(R.string.detail_pref_screen_reader);
        final String dialogMessage = getString(R.string.accessibility_screen_reader_alert_dialog_message);
        final MenuModel.Toggle screenReaderToggle = detailedBuilder.item;
        // Switching the screen reader shows a confirmation dialog with the given message, and the
        // dialog cannot be cancelled.
        screenReaderToggle.hasDialog = true;
        screenReaderToggle.dialogMode = 2;
        screenReaderToggle.dialogMessage = dialogMessage;
        screenReaderToggle.dialogCancelable = false;
        // The parent is set and the child appended directly, rather than through grpPanel.add.
        screenReaderToggle.parent = grpPanel;
        grpPanel.children.add(screenReaderToggle);

        // The provider's items are produced by its build() and follow the screen-reader toggle
        // within this group.
        grpPanel.add(panelContentProvider);

        grpPanel.parent = null;
        menu.items.add(grpPanel);

        return menu;
    }

    @Override
    public final void onValueSelected(@NonNull final MenuModel.Choices choices, final int value)
    {
        String key;
        String newValue;
        int title;
        final Resources resources = getResources();

        int i;
        // The search is linear and stops at the first match. i is the position within the group's
        // own values, not the id minus its offset.
        for (i = 0; i < choices.values.length; i++)
        {
            if (choices.values[i] == value)
            {
                break;
            }
        }

        // When the loop finds no match, i is set to -1.
        if (i == choices.values.length)
        {
            i = -1;
        }

        switch (value)
        {
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
        {
            final String[] values = resources.getStringArray(R.array.pref_reading_speed_values);
            key = getString(R.string.pref_reading_speed);
            title = R.string.pref_reading_speed;
            newValue = values[i];

            break;
        }
        case 200:
        case 201:
        case 202:
        case 203:
        case 204:
        case 205:
        case 206:
        case 207:
        case 208:
        {
            final String[] values = resources.getStringArray(R.array.tv_pref_speech_volume_values);
            key = getString(R.string.pref_speech_volume);
            title = R.string.pref_speech_volume;
            newValue = values[i];

            break;
        }
        case 300:
        case 301:
        case 302:
        case 303:
        case 304:
        case 305:
        case 306:
        case 307:
        case 308:
        case 309:
        {
            final String[] values = resources.getStringArray(R.array.tv_pref_soundback_volume_values);
            key = getString(R.string.pref_soundback_volume);
            title = R.string.pref_soundback_volume;
            newValue = values[i];

            break;
        }
        case 400:
        case 401:
        case 402:
        case 403:
        {
            final String[] values = resources.getStringArray(R.array.key_echo_values);
            key = getString(R.string.pref_key_echo);
            title = R.string.pref_key_echo;
            newValue = values[i];

            break;
        }
        case 500:
        case 501:
        case 502:
        case 503:
        {
            final String[] values = resources.getStringArray(R.array.punctuation_level_values);
            key = getString(R.string.pref_punctuation_level);
            title = R.string.pref_punctuation_level;
            newValue = values[i];

            break;
        }
        default:
            onBackPressed();

            return;
        }

        final PreferenceSettings preferenceStore = this.preferenceStore;
        // The new value is written under the resolved preference key, then reported to
        // AnalyticsCounter with that key's resource string.
        preferenceStore.putString(key, newValue);

        AnalyticsCounter.logPreferenceChange(this, preferenceStore, getString(title));
        // The screen goes back whether the value was stored here or the id matched no block.
        onBackPressed();
    }

    /**
     * Maps a stored preference string to a choice id: its position in the entry-values array plus
     * valuesOffset, or defaultChoiceId when the string is unset or not listed. For example, a key
     * echo value at position 2 gives 402, and a value not in the array gives 401.
     */
    public final int resolveChoiceId(final int prefKey, final int entryValuesKey, final int valuesOffset, final int defaultChoiceId)
    {
        // Arrays and the stored value are read fresh on every call, with nothing cached. An unset
        // preference gives a string not found in the list, so the default id is returned.
        final List<String> entryValues = Arrays.asList(getResources().getStringArray(entryValuesKey));
        final String currentPreference = preferenceStore.getString(getString(prefKey));
        final int index = entryValues.indexOf(currentPreference);

        return index != -1 ? valuesOffset + index : defaultChoiceId;
    }
}
