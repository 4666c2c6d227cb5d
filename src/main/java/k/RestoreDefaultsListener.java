/*
 * On confirmation, stores each choice item's default string and each switch item's default boolean
 * in the activity's preferences. It then recomputes each choice item's committed value, and
 * finally queues one rebuild of the submenus through the menu presenter when one is set.
 */
package k;

import android.content.DialogInterface;

import com.amazon.logan.TextBannerControlPanelActivity;

import k0.MenuModel;
import k0.MenuRefresher;

/**
 * OK in the restore-defaults dialog writes every banner setting's default, makes it the
 * committed choice, and rebuilds the banner submenus.
 */
public final class RestoreDefaultsListener implements DialogInterface.OnClickListener {
    public final TextBannerControlPanelActivity activity;

    public RestoreDefaultsListener(final TextBannerControlPanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        for (final TextBannerControlPanelActivity.ChoiceItem item : activity.choiceItems) {
            activity.preferences.putString(item.preferenceKey, item.defaultValue);
            final int selectedIndex = item.getSelectedIndex();
            // The committed value is firstValueId offset by the selected index, read after the
            // default is stored; index 2 with firstValueId 100 gives 102, and no selection gives
            // -1.
            item.selectedValue = selectedIndex != -1 ? item.firstValueId + selectedIndex : -1;
        }
        for (final TextBannerControlPanelActivity.SwitchItem item : activity.switchItems) {
            activity.preferences.putBoolean(item.preferenceKey, item.defaultValue);
        }
        final MenuModel.Presenter presenter = activity.menuProvider.presenter;
        if (presenter != null) {
            final MenuRefresher refresher = (MenuRefresher) presenter;
            // Dropping any pending refresh before posting leaves only one rebuild queued, however
            // often OK is pressed.
            refresher.handler.removeCallbacks(refresher.refreshTask);
            refresher.handler.post(refresher.refreshTask);
        }
    }
}
