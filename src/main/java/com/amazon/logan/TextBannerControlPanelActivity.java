/*
 * Builds the settings screen for the text banner: a master on/off toggle and, only while the
 * banner is on, grouped switch and choice settings, tutorial and restore-defaults actions, plus a
 * customer feedback entry that is always present. buildMenu fills each setting's title, labels,
 * values and default from its BannerSetting resources, and each value is stored in
 * PreferenceSettings under the setting's key. Each choice item owns a block of menu ids (itemId,
 * then one id per value), so callbacks can map an id back to an item and a value index.
 * Accessibility, touch-exploration, database and preference events all re-post the menu refresh.
 * Highlighting a choice previews it by writing the preference, and back or destroy puts back the
 * last confirmed value.
 */
package com.amazon.logan;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;

import c0.TutorialLauncher;

import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.utils.AccessibilityToggleService;

import app.dialogs.SystemUtils;

import accessibility.tasks.BannerSetting;
import k.RestoreDefaultsListener;

import k0.BaseSettingsActivity;
import k0.MenuModel;
import k0.MenuRefresher;

public class TextBannerControlPanelActivity extends BaseSettingsActivity implements AccessibilityManager.AccessibilityStateChangeListener, AccessibilityManager.TouchExplorationStateChangeListener, PreferenceSettings.PreferenceListener {
    public AccessibilityManager accessibilityManager;
    @NonNull
    public final PreferenceSettings preferences = new PreferenceSettings(this, Looper.myLooper());
    @NonNull
    public final TextBannerControlPanelActivity self = this;
    /**
     * The master toggle id 0 and the action ids 1 and 2 all stay below nextId's start of 3, so
     * they can never equal an item id.
     */
    public final int tutorialId = 1;
    /**
     * Each SwitchItem and ChoiceItem adds 100 to this counter when it is constructed and takes the
     * result as its itemId, so field order fixes the ids. indicatorItem gets 103 and the sixth
     * switch gets 603. The choice items then get 703 (maxWidth) through 1703 (verticalPosition). A
     * choice's value ids start at itemId+1, so a choice with more than 99 values would run into
     * the next item's block.
     */
    public int nextId = 3;
    public final int restoreDefaultsId = 2;
    @NonNull
    public final SwitchItem indicatorItem = new SwitchItem(BannerSetting.SHOW_INDICATOR);
    @NonNull
    public final SwitchItem forceMaxDimensionsItem = new SwitchItem(BannerSetting.FORCE_MAX_DIMENSIONS);
    @NonNull
    public final SwitchItem describedByItem = new SwitchItem(BannerSetting.SHOW_DESCRIBEDBY);
    @NonNull
    public final SwitchItem staticTextItem = new SwitchItem(BannerSetting.SHOW_STATIC_TEXT);
    @NonNull
    public final SwitchItem usageHintsItem = new SwitchItem(BannerSetting.SHOW_USAGE_HINTS);
    @NonNull
    public final SwitchItem orientationTextItem = new SwitchItem(BannerSetting.SHOW_ORIENTATION_TEXT);
    @NonNull
    public final ChoiceItem maxWidthItem = new ChoiceItem(BannerSetting.MAX_WIDTH);
    @NonNull
    public final ChoiceItem maxHeightItem = new ChoiceItem(BannerSetting.MAX_HEIGHT);
    @NonNull
    public final ChoiceItem delayItem = new ChoiceItem(BannerSetting.DELAY);
    @NonNull
    public final ChoiceItem titleJustificationItem = new ChoiceItem(BannerSetting.TITLE_JUSTIFICATION);
    @NonNull
    public final ChoiceItem bodyJustificationItem = new ChoiceItem(BannerSetting.BODY_JUSTIFICATION);
    @NonNull
    public final ChoiceItem textSizeItem = new ChoiceItem(BannerSetting.TEXT_SIZE);
    @NonNull
    public final ChoiceItem textColorItem = new ChoiceItem(BannerSetting.TEXT_COLOR);
    @NonNull
    public final ChoiceItem backgroundColorItem = new ChoiceItem(BannerSetting.BACKGROUND_COLOR);
    @NonNull
    public final ChoiceItem backgroundOpacityItem = new ChoiceItem(BannerSetting.BACKGROUND_OPACITY);
    @NonNull
    public final ChoiceItem horizontalPositionItem = new ChoiceItem(BannerSetting.HORIZONTAL_POSITION);
    @NonNull
    public final ChoiceItem verticalPositionItem = new ChoiceItem(BannerSetting.VERTICAL_POSITION);
    @NonNull
    public final SwitchItem[] switchItems = {this.indicatorItem, this.forceMaxDimensionsItem, this.describedByItem, this.staticTextItem, this.usageHintsItem, this.orientationTextItem};
    /**
     * onDestroy and onBackPressed walk this array in order, and they revert only the first item
     * whose stored value differs from its confirmed selection.
     */
    @NonNull
    public final ChoiceItem[] choiceItems = {this.maxWidthItem, this.maxHeightItem, this.delayItem, this.titleJustificationItem, this.bodyJustificationItem, this.textSizeItem, this.textColorItem, this.backgroundColorItem, this.backgroundOpacityItem, this.horizontalPositionItem, this.verticalPositionItem};
    /**
     * Reads the master banner flag, treating an unset flag as false. menuProvider checks it on
     * every build to decide whether the detailed groups appear.
     */
    public final MenuModel.CheckedProvider bannerOnCheck = new MenuModel.CheckedProvider() {
        @Override
        public final boolean isChecked() {
            return TextBannerControlPanelActivity.this.preferences.getBoolean("text_banner_on", false);
        }
    };
    @NonNull
    public final MenuModel.Provider menuProvider = new MenuModel.Provider() {
        @Override
        @NonNull
        public final MenuModel build() {
            Resources resources = TextBannerControlPanelActivity.this.getResources();
            MenuModel menuModel = new MenuModel();
            // When the banner is off, the only entry built is the feedback action at the end. The
            // listeners below re-post a refresh so the groups appear after the flag changes.
            if (TextBannerControlPanelActivity.this.bannerOnCheck.isChecked()) {
                MenuModel.Group.GroupBuilder appearanceBuilder = new MenuModel.Group.GroupBuilder(-1, resources);
                appearanceBuilder.setTitle(R.string.title_pref_banner_appearance);
                MenuModel.Group appearance = ((MenuModel.Group.GroupBuilder) appearanceBuilder.setDetail(R.string.detail_pref_banner_appearance)).item;
                MenuModel.Group.GroupBuilder menuTextBuilder = new MenuModel.Group.GroupBuilder(-1, resources);
                menuTextBuilder.setTitle(R.string.title_pref_banner_menu_text);
                MenuModel.Group menuText = ((MenuModel.Group.GroupBuilder) menuTextBuilder.setDetail(R.string.detail_pref_banner_menu_text)).item;
                menuText.add(TextBannerControlPanelActivity.this.textSizeItem);
                menuText.add(TextBannerControlPanelActivity.this.textColorItem);
                // Nested groups get their parent link and children entry set by hand. Top-level
                // groups get a null parent before they go into menuModel.items.
                menuText.parent = appearance;
                appearance.children.add(menuText);
                MenuModel.Group.GroupBuilder backgroundBuilder = new MenuModel.Group.GroupBuilder(-1, resources);
                backgroundBuilder.setTitle(R.string.title_pref_banner_menu_background);
                MenuModel.Group background = ((MenuModel.Group.GroupBuilder) backgroundBuilder.setDetail(R.string.detail_pref_banner_menu_background)).item;
                background.add(TextBannerControlPanelActivity.this.backgroundColorItem);
                background.add(TextBannerControlPanelActivity.this.backgroundOpacityItem);
                background.parent = appearance;
                appearance.children.add(background);
                appearance.parent = null;
                menuModel.items.add(appearance);
                MenuModel.Group.GroupBuilder moreOptionsBuilder = new MenuModel.Group.GroupBuilder(-1, resources);
                moreOptionsBuilder.setTitle(R.string.title_pref_banner_more_options);
                MenuModel.Group moreOptions = ((MenuModel.Group.GroupBuilder) moreOptionsBuilder.setDetail(R.string.detail_pref_banner_more_options)).item;
                moreOptions.add(TextBannerControlPanelActivity.this.indicatorItem);
                moreOptions.add(TextBannerControlPanelActivity.this.maxWidthItem);
                moreOptions.add(TextBannerControlPanelActivity.this.maxHeightItem);
                moreOptions.add(TextBannerControlPanelActivity.this.forceMaxDimensionsItem);
                moreOptions.add(TextBannerControlPanelActivity.this.verticalPositionItem);
                moreOptions.add(TextBannerControlPanelActivity.this.horizontalPositionItem);
                moreOptions.add(TextBannerControlPanelActivity.this.titleJustificationItem);
                moreOptions.add(TextBannerControlPanelActivity.this.bodyJustificationItem);
                moreOptions.add(TextBannerControlPanelActivity.this.delayItem);
                moreOptions.add(TextBannerControlPanelActivity.this.describedByItem);
                moreOptions.add(TextBannerControlPanelActivity.this.staticTextItem);
                moreOptions.add(TextBannerControlPanelActivity.this.orientationTextItem);
                moreOptions.add(TextBannerControlPanelActivity.this.usageHintsItem);
                moreOptions.parent = null;
                menuModel.items.add(moreOptions);
                // The tutorial and restore-defaults actions carry the fixed ids that onAction
                // compares against.
                MenuModel.Action.ActionBuilder tutorial = new MenuModel.Action.ActionBuilder(TextBannerControlPanelActivity.this.tutorialId, resources);
                tutorial.setTitle(R.string.banner_tutorial_title);
                menuModel.add(((MenuModel.Action.ActionBuilder) tutorial.setDetail(R.string.banner_tutorial_detail)).item);
                MenuModel.Action.ActionBuilder restoreDefaults = new MenuModel.Action.ActionBuilder(TextBannerControlPanelActivity.this.restoreDefaultsId, resources);
                restoreDefaults.setTitle(R.string.banner_restore_defaults_title);
                menuModel.add(((MenuModel.Action.ActionBuilder) restoreDefaults.setDetail(R.string.banner_restore_defaults_detail)).item);
            }
            boolean isFireTvUsa = SystemUtils.isUsa(TextBannerControlPanelActivity.this.getApplicationContext());
            MenuModel.Action.ActionBuilder builder = new MenuModel.Action.ActionBuilder(resources, null);
            builder.setTitle(R.string.title_customer_feedback_pref);
            // The subtext switches to the USA variant only when SystemUtils.isUsa reports true.
            int i = R.string.subtext_customer_feedback_pref_fire_tv;
            if (isFireTvUsa) {
                i = R.string.subtext_customer_feedback_pref_fire_tv_usa;
            }
            menuModel.add(((MenuModel.Action.ActionBuilder) builder.setDetail(i)).item);
            return menuModel;
        }
    };

    @Override
    public final void onResume() {
        super.onResume();
        // Listeners are added here and removed in onPause, so outside changes refresh the menu
        // only while the screen is in front. The manager is kept in a field so that it can be
        // removed later.
        setLeftPaneTitle(R.string.banner_control_panel_left_pane_title);
        AccessibilityManager a11yMgr = (AccessibilityManager) getSystemService("accessibility");
        this.accessibilityManager = a11yMgr;
        // getSystemService may return null. In that case no accessibility listener is added, and
        // the null check in onPause skips the removal.
        if (a11yMgr != null) {
            a11yMgr.addAccessibilityStateChangeListener(this);
            this.accessibilityManager.addTouchExplorationStateChangeListener(this);
        }
        this.preferences.registerListener(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        AccessibilityManager accessibilityManager2 = this.accessibilityManager;
        if (accessibilityManager2 != null) {
            accessibilityManager2.removeAccessibilityStateChangeListener(this);
            this.accessibilityManager.removeTouchExplorationStateChangeListener(this);
        }
        this.preferences.unregisterListener();
    }

    @Override
    public final void onAccessibilityStateChanged(boolean enabled) {
        // The checked provider is notified before the refresh is queued, so the rebuilt menu reads
        // the current banner flag.
        this.bannerOnCheck.notifyChanged();
        // Repost the pending menu refresh
        MenuModel.Presenter listener = this.menuProvider.presenter;
        if (listener != null) {
            MenuRefresher refreshHandler = (MenuRefresher) listener;
            Handler handler = refreshHandler.handler;
            Runnable refreshRunnable = refreshHandler.refreshTask;
            // Removing the task before posting it keeps at most one copy of refreshTask queued. A
            // burst of events then causes one rebuild, at the end of the handler's queue.
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        // Uses the same notify-then-repost sequence as onAccessibilityStateChanged.
        this.bannerOnCheck.notifyChanged();
        MenuModel.Presenter listener = this.menuProvider.presenter;
        if (listener != null) {
            MenuRefresher refreshHandler = (MenuRefresher) listener;
            Handler handler = refreshHandler.handler;
            Runnable refreshRunnable = refreshHandler.refreshTask;
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    }

    @Override
    public final void onDatabaseChanged() {
        // Uses the same refresh sequence for a database change reported by PreferenceSettings.
        this.bannerOnCheck.notifyChanged();
        MenuModel.Presenter listener = this.menuProvider.presenter;
        if (listener != null) {
            // The listener is assumed to be a MenuRefresher. Any other type throws here.
            MenuRefresher refreshHandler = (MenuRefresher) listener;
            Handler handler = refreshHandler.handler;
            Runnable refreshRunnable = refreshHandler.refreshTask;
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    }

    @Override
    public final void onPreferenceChanged(String key, String value) {
        // The key and value are ignored. Any reported preference change refreshes the whole menu
        // the same way.
        this.bannerOnCheck.notifyChanged();
        MenuModel.Presenter listener = this.menuProvider.presenter;
        if (listener != null) {
            MenuRefresher refreshHandler = (MenuRefresher) listener;
            Handler handler = refreshHandler.handler;
            Runnable refreshRunnable = refreshHandler.refreshTask;
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // An unconfirmed preview is undone before teardown. Example: textSizeItem has itemId 1203
        // and firstValueId 1204. If the confirmed selectedValue is 1205 (index 1) and the stored
        // preference was previewed to index 3, currentId is 1207. The values differ, so
        // applySelection(1205) writes values[1] back and the loop stops.
        for (ChoiceItem item : this.choiceItems) {
            int currentId = -1;
            int selectedIndex = item.getSelectedIndex();
            if (selectedIndex != -1) {
                currentId = item.firstValueId + selectedIndex;
            }
            if (currentId != item.selectedValue.intValue()) {
                item.applySelection(item.selectedValue);
                break;
            }
        }
        // Listeners are removed here as well as in onPause, under the same null check.
        AccessibilityManager accessibilityManager2 = this.accessibilityManager;
        if (accessibilityManager2 != null) {
            accessibilityManager2.removeAccessibilityStateChangeListener(this);
            this.accessibilityManager.removeTouchExplorationStateChangeListener(this);
        }
        this.preferences.unregisterListener();
    }

    @Override
    public final void onBackPressed() {
        // Revert a previewed choice that was not confirmed
        for (ChoiceItem item : this.choiceItems) {
            int currentId = -1;
            int selectedIndex = item.getSelectedIndex();
            if (selectedIndex != -1) {
                currentId = item.firstValueId + selectedIndex;
            }
            // currentId stays -1 when the stored string matches no entry in values, so it differs
            // from any confirmed id that is not -1.
            if (currentId != item.selectedValue.intValue()) {
                item.applySelection(item.selectedValue);
                break;
            }
        }
        // The revert is written before the base class handles back.
        super.onBackPressed();
    }

    /**
     * A single-choice setting. Its value ids run from firstValueId = itemId+1 upward, one for each
     * entry, so an id maps back to values[id - firstValueId]. selectedValue holds the last
     * confirmed id, set by buildMenu and applySelection, and it is the baseline that previews are
     * reverted to.
     */
    public final class ChoiceItem extends MenuModel.Provider {
        public final int firstValueId;
        public final int itemId = (TextBannerControlPanelActivity.this.nextId += 100);
        public String[] labels;
        public String preferenceKey;
        public String summary;
        public String[] values;
        public Integer selectedValue;
        public final BannerSetting setting;
        public String defaultValue;
        public String title;

        public ChoiceItem(BannerSetting setting2) {
            this.setting = setting2;
            // itemId is assigned by its field initializer before this constructor body runs, so
            // firstValueId here is always itemId+1.
            this.firstValueId = this.itemId + 1;
        }

        /**
         * labels and values are parallel arrays. They are null until buildMenu fills them.
         */
        @Override
        @NonNull
        public final MenuModel build() {
            MenuModel.Choices.ChoicesBuilder choice = new MenuModel.Choices.ChoicesBuilder(this.labels.length);
            for (int i = 0; i < this.labels.length; i++) {
                // Each entry gets the id firstValueId+i and shares the item's summary text.
                choice.add(this.labels[i], this.firstValueId + i, this.summary);
            }
            MenuModel menu = new MenuModel();
            // The group is created with itemId, which is what lets onGroupFocused match the
            // focused group back to this item.
            MenuModel.Group.GroupBuilder borderGroup = new MenuModel.Group.GroupBuilder(this.itemId, TextBannerControlPanelActivity.this.getResources());
            borderGroup.item.info.title = this.title;
            MenuModel.Group group = ((MenuModel.Group.GroupBuilder) borderGroup.setDetailText(this.summary)).item;
            // The builder's selected id is the stored value's id, or -1 when the stored string
            // matches no value. hasSelection is set in both cases.
            int selectedId = -1;
            int selectedIndex = getSelectedIndex();
            if (selectedIndex != -1) {
                selectedId = this.firstValueId + selectedIndex;
            }
            choice.hasSelection = true;
            choice.selectedValue = selectedId;
            group.setChoices(choice.build());
            group.parent = null;
            menu.items.add(group);
            return menu;
        }

        public final int getSelectedIndex() {
            // Does a linear search of values for the stored string, falling back to defaultValue
            // when the key is unset, and returns the first matching index or -1. Example: with
            // values of length 4 and the stored string equal to values[2], the result is 2.
            String selection = TextBannerControlPanelActivity.this.preferences.getStringOrDefault(this.preferenceKey, this.defaultValue);
            int index = 0;
            while (index < this.values.length) {
                if (!this.values[index].equals(selection)) {
                    index++;
                } else {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Takes a value id, not an index, and derives the index as selectedId - firstValueId. For
         * textSizeItem (firstValueId 1204), id 1206 writes values[2]. The id is also recorded as
         * the confirmed selection.
         */
        public final void applySelection(int selectedId) {
            this.selectedValue = selectedId;
            Log.i("TextBannerControlPanelActivity", "Setting " + this.preferenceKey + " to " + this.values[selectedId - this.firstValueId]);
            TextBannerControlPanelActivity.this.preferences.putString(this.preferenceKey, this.values[selectedId - this.firstValueId]);
        }
    }

    @Override
    public final void onValueSelected(@NonNull MenuModel.Choices choice, int selectedId) {
        // Finds the item whose id range [firstValueId, firstValueId + labels.length) holds the id.
        // Example: if maxWidthItem (firstValueId 704) has 5 labels, it covers ids 704 to 708.
        for (ChoiceItem item : this.choiceItems) {
            boolean itemContainsChoice = true;
            if (selectedId < item.firstValueId || selectedId >= item.firstValueId + item.labels.length) {
                itemContainsChoice = false;
            }
            if (itemContainsChoice) {
                item.applySelection(selectedId);
                break;
            }
        }
        // Calls super.onBackPressed rather than this class's override. The choice has just been
        // confirmed, so skipping the revert loop changes nothing, and the screen backs out after a
        // confirm.
        super.onBackPressed();
    }

    @Override
    public final void onSelectionChanged(@NonNull MenuModel.SelectionEvent selectionEvent) {
        MenuModel.Item menuItem = selectionEvent.item;
        if (menuItem instanceof MenuModel.Choices) {
            // The Choices values are the ids given in ChoiceItem.build, so the highlighted
            // position maps to a value id.
            int selectedId = ((MenuModel.Choices) menuItem).values[selectionEvent.position];
            for (ChoiceItem item : this.choiceItems) {
                boolean itemContainsChoice = true;
                if (selectedId < item.firstValueId || selectedId >= item.firstValueId + item.labels.length) {
                    itemContainsChoice = false;
                }
                if (itemContainsChoice) {
                    // A preview writes the preference directly and leaves selectedValue unchanged,
                    // so back or destroy can still revert it.
                    TextBannerControlPanelActivity.this.preferences.putString(item.preferenceKey, item.values[selectedId - item.firstValueId]);
                    return;
                }
            }
        }
    }

    @Override
    public final void onGroupFocused(@NonNull MenuModel.Group group) {
        for (ChoiceItem item : this.choiceItems) {
            // The group's id is the ChoiceItem's itemId, as set in build. The list selection moves
            // to the stored value's index, which is -1 when the stored value matches none.
            if (item.itemId == group.id) {
                int selectedIndex = item.getSelectedIndex();
                listView.setSelection(selectedIndex);
                return;
            }
        }
    }

    @Override
    public final void onAction(@NonNull MenuModel.Action action) {
        if (action.id == this.tutorialId) {
            // The tutorial timeout flag is written as false before the tutorial is launched.
            this.preferences.putBoolean("shouldTutorialTimeout", false);
            TutorialLauncher.launch(this);
        } else if (action.id == this.restoreDefaultsId) {
            // Only OK runs RestoreDefaultsListener. Cancel and dismissing the dialog have no
            // listener.
            new AlertDialog.Builder(this, R.style.Theme_Fluid_Dark_Dialog_Alert).setMessage(getString(R.string.text_banner_restore_default_settings_confirmation_message)).setCancelable(true).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.ok), new RestoreDefaultsListener(this)).show();
        }
    }

    @Override
    public final void onToggle(@NonNull MenuModel.Toggle menuSwitch) {
        int switchId = menuSwitch.id;
        // Id 0 is the master switch. It is flipped by starting AccessibilityToggleService with the
        // toggle action, not by writing the preference here.
        if (switchId == 0) {
            // The tutorial timeout flag is cleared only when the banner is currently off, that is,
            // when this press turns it on.
            if (!this.preferences.getBoolean("text_banner_on", false)) {
                this.preferences.putBoolean("shouldTutorialTimeout", false);
            }
            // startForegroundService returns null when no matching service exists, and that case
            // is logged.
            if (startForegroundService(new Intent("com.amazon.logan.settings.TOGGLE_TEXT_BANNER_ON_OFF", null, this.self, AccessibilityToggleService.class)) == null) {
                Log.wtf("TextBannerControlPanelActivity", "Couldn't find service for toggling Text Banner when switch was clicked");
            }
            return;
        }
        SwitchItem[] switchItemArr = this.switchItems;
        int length = switchItemArr.length;
        int i = 0;
        while (i < length) {
            SwitchItem item = switchItemArr[i];
            if (item.itemId == switchId) {
                // valueSource is set in buildMenu, so that method must have run first. The value
                // it reads is the stored preference, or the resource default when none is stored,
                // and the inverse is then written.
                boolean value = item.valueSource.isChecked();
                TextBannerControlPanelActivity.this.preferences.putBoolean(item.preferenceKey, !value);
                // Only the toggled item's own presenter is refreshed, using the same
                // remove-then-post step as the listeners above. An id that matches no switch item
                // changes nothing.
                MenuModel.Presenter listener = item.presenter;
                if (listener != null) {
                    MenuRefresher refreshHandler = (MenuRefresher) listener;
                    Handler handler = refreshHandler.handler;
                    Runnable refreshRunnable = refreshHandler.refreshTask;
                    handler.removeCallbacks(refreshRunnable);
                    handler.post(refreshRunnable);
                }
                break;
            }
            i++;
        }
    }

    @Override
    @NonNull
    public final MenuModel buildMenu() {
        // This must run before any item's build or before the callbacks read item fields, because
        // it fills all of those fields from BannerSetting resources.
        Resources resources = getResources();
        // Load titles, values and current selection of every setting
        for (ChoiceItem item : this.choiceItems) {
            Resources itemResources = getResources();
            BannerSetting setting = item.setting;
            item.title = itemResources.getString(setting.titleRes.intValue());
            item.summary = itemResources.getString(setting.summaryRes.intValue());
            item.labels = itemResources.getStringArray(setting.labelsRes);
            item.values = itemResources.getStringArray(setting.valuesRes);
            item.preferenceKey = setting.prefKey;
            item.defaultValue = itemResources.getString(setting.defaultValueRes.intValue());
            // selectedValue starts as the stored value's id, or -1 when that value is not among
            // values. This is the baseline that back and destroy revert to.
            int selectedId = -1;
            int selectedIndex = item.getSelectedIndex();
            if (selectedIndex != -1) {
                selectedId = item.firstValueId + selectedIndex;
            }
            item.selectedValue = selectedId;
        }
        for (SwitchItem item : this.switchItems) {
            Resources itemResources = getResources();
            BannerSetting setting = item.setting;
            item.title = itemResources.getString(setting.titleRes.intValue());
            item.summary = itemResources.getString(setting.summaryRes.intValue());
            item.preferenceKey = setting.prefKey;
            // Switch defaults come from a boolean resource, while choice defaults come from a
            // string resource.
            item.defaultValue = itemResources.getBoolean(setting.defaultValueRes);
            // A new value source is created on each buildMenu call, tied to this item's key and
            // default.
            item.valueSource = new SwitchItemValueSource(item);
        }
        MenuModel menuModel = new MenuModel();
        MenuModel.Group group = new MenuModel.Group(-1);
        Drawable drawable = resources.getDrawable(R.drawable.icon_accessibility);
        group.info.icon = drawable;
        group.info.title = resources.getString(R.string.banner_control_panel_title);
        resources.getString(R.string.banner_control_panel_summary);
        // Id 0 is the master switch handled separately in onToggle.
        MenuModel.Toggle.ToggleBuilder bannerSwitchBuilder = new MenuModel.Toggle.ToggleBuilder(0, resources);
        bannerSwitchBuilder.item.info.title = resources.getString(R.string.accessibility_banner_title);
        MenuModel.Toggle bannerSwitch = ((MenuModel.Toggle.ToggleBuilder) bannerSwitchBuilder.setDetail(R.string.accessibility_banner_summary)).item;
        // The master toggle's checked state comes from bannerOnCheck, the same provider that the
        // listeners notify.
        bannerSwitch.info.checkedProvider = this.bannerOnCheck;
        group.add(bannerSwitch);
        group.add(this.menuProvider);
        group.parent = null;
        menuModel.items.add(group);
        return menuModel;
    }

    /**
     * A boolean setting shown as a single toggle. onToggle matches its itemId from the shared
     * counter to flip the stored preference.
     */
    public final class SwitchItem extends MenuModel.Provider {
        public String preferenceKey;
        public String summary;
        public String title;
        public boolean defaultValue;
        public final int itemId = (TextBannerControlPanelActivity.this.nextId += 100);
        public SwitchItemValueSource valueSource;
        public final BannerSetting setting;

        public SwitchItem(BannerSetting setting2) {
            this.setting = setting2;
        }

        @Override
        @NonNull
        public final MenuModel build() {
            MenuModel menu = new MenuModel();
            MenuModel.Toggle.ToggleBuilder switchItem = new MenuModel.Toggle.ToggleBuilder(this.itemId, TextBannerControlPanelActivity.this.getResources());
            switchItem.item.info.title = this.title;
            MenuModel.Toggle menuSwitch = ((MenuModel.Toggle.ToggleBuilder) switchItem.setDetailText(this.summary)).item;
            // The checked state is read through valueSource each time it is asked for, not copied
            // into the toggle.
            menuSwitch.info.checkedProvider = this.valueSource;
            menu.add(menuSwitch);
            return menu;
        }
    }

    /**
     * A switch item's state: its stored preference, or the resource default when nothing is
     * stored.
     */
    public final class SwitchItemValueSource extends MenuModel.CheckedProvider {
        public final SwitchItem item;

        public SwitchItemValueSource(SwitchItem item) {
            this.item = item;
        }

        @Override
        public final boolean isChecked() {
            return TextBannerControlPanelActivity.this.preferences.getBoolean(this.item.preferenceKey, this.item.defaultValue);
        }
    }
}
