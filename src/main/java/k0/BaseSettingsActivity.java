/*
 * Shows a MenuModel built by the subclass as one list level at a time. showLevel fills rows from
 * the root or from the innermost entry of openGroups, expanding providers in place and hooking
 * them to refresher and checked providers to redraw. MenuAdapter draws either rows or
 * shownChoices. Clicks push groups, flip toggles or report actions and chosen values through the
 * overridable hooks, and back pops one level. openGroups, rows and shownChoices are shared by all
 * of these, so a level change goes through showLevel to keep the adapter in step.
 */
package k0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.logan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A TV settings screen: a pane title beside the list of one menu level. Choosing a group opens
 * its level, and back returns to the level above or, at the root, closes the screen.
 */
public abstract class BaseSettingsActivity extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    public TextView paneTitle;
    public ListView listView;
    /**
     * Built once in onCreate; listed whenever no group is open.
     */
    public MenuModel root;
    /** The groups opened from the root, innermost last. */
    public final ArrayList<MenuModel.Group> openGroups = new ArrayList<>();
    /** The rows of the shown level, or the choices when the innermost group has them. */
    public final ArrayList<MenuModel.Item> rows = new ArrayList<>();
    /**
     * Set when the innermost open group has choices; the adapter and click handling then index the
     * choices instead of rows.
     */
    public MenuModel.Choices shownChoices;
    public final MenuAdapter adapter = new MenuAdapter();
    /**
     * Providers receive this as their presenter; running its task reruns showLevel on the main
     * thread, so provider items are built again.
     */
    public final MenuRefresher refresher = new MenuRefresher(new Handler(Looper.getMainLooper()), new Runnable() {
        @Override
        public void run() {
            showLevel();
        }
    });

    /** Draws the rows again when a toggle's state changes. */
    public final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Called once from onCreate, after the list is wired and before the first showLevel.
     */
    public abstract MenuModel buildMenu();

    /**
     * The hooks do nothing by default; a subclass overrides only those it needs.
     */
    public void onAction(final MenuModel.Action action) {
    }

    public void onToggle(final MenuModel.Toggle toggle) {
    }

    public void onValueSelected(final MenuModel.Choices choices, final int value) {
    }

    public void onSelectionChanged(final MenuModel.SelectionEvent event) {
    }

    public void onGroupFocused(final MenuModel.Group group) {
    }

    public final void setLeftPaneTitle(final int titleRes) {
        paneTitle.setText(titleRes);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_panes);
        paneTitle = findViewById(R.id.settings_pane_title);
        listView = findViewById(R.id.settings_menu_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemSelectedListener(this);
        // The list and adapter must exist first, because showLevel ends with notifyDataSetChanged.
        root = buildMenu();
        showLevel();
    }

    /** Lists the innermost open group again, building its providers' items anew. */
    public final void showLevel() {
        // Resetting shownChoices makes a level without choices fall back to its rows.
        rows.clear();
        shownChoices = null;
        if (openGroups.isEmpty()) {
            addRows(root.items);
        } else {
            final MenuModel.Group group = openGroups.get(openGroups.size() - 1);
            // Children are still added to rows, but while choices are set they are neither drawn
            // nor clicked.
            shownChoices = group.choices;
            addRows(group.children);
        }
        adapter.notifyDataSetChanged();
    }

    public final void addRows(final List<MenuModel.Item> items) {
        for (final MenuModel.Item item : items) {
            if (item instanceof MenuModel.Provider) {
                final MenuModel.Provider provider = (MenuModel.Provider) item;
                // Each provider is replaced by its freshly built items, expanded recursively, so
                // the provider itself never becomes a row.
                provider.presenter = refresher;
                addRows(provider.build().items);
                continue;
            }
            final MenuModel.CheckedProvider checkedProvider = item.info.checkedProvider;
            if (checkedProvider != null) {
                // notifyChanged then only redraws the check marks, without rebuilding rows.
                checkedProvider.observer = redraw;
            }
            rows.add(item);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (shownChoices != null) {
            // The reported value comes from values, not the position; with values {10, 20}, a
            // click on the second row reports 20.
            onValueSelected(shownChoices, shownChoices.values[position]);
            return;
        }
        final MenuModel.Item item = rows.get(position);
        if (item instanceof MenuModel.Group) {
            final MenuModel.Group group = (MenuModel.Group) item;
            // Pushing before showLevel makes the group the innermost level, so onGroupFocused runs
            // with its children already listed.
            openGroups.add(group);
            showLevel();
            onGroupFocused(group);
        } else if (item instanceof MenuModel.Toggle) {
            final MenuModel.Toggle toggle = (MenuModel.Toggle) item;
            final MenuModel.CheckedProvider checked = toggle.info.checkedProvider;
            // Confirmation is asked only for a dialog toggle in mode 2 that is currently checked,
            // so only turning it off asks; Cancel leaves it unchanged.
            if (toggle.hasDialog && toggle.dialogMode == 2 && checked != null && checked.isChecked()) {
                new AlertDialog.Builder(this)
                        .setMessage(toggle.dialogMessage)
                        .setCancelable(toggle.dialogCancelable)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                onToggle(toggle);
                            }
                        })
                        .show();
            } else {
                onToggle(toggle);
            }
        } else if (item instanceof MenuModel.Action) {
            onAction((MenuModel.Action) item);
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // With choices shown, the event carries the Choices item itself rather than one row.
        onSelectionChanged(new MenuModel.SelectionEvent(shownChoices != null ? shownChoices : rows.get(position), position));
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    @Override
    public void onBackPressed() {
        // At the root, back closes the screen; deeper, it pops the innermost group and lists its
        // parent again, rebuilding provider items.
        if (openGroups.isEmpty()) {
            super.onBackPressed();
            return;
        }
        openGroups.remove(openGroups.size() - 1);
        showLevel();
    }

    /** One row per item, or per choice; a check mark shows a toggle's state or the chosen value. */
    public final class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The count follows the same switch as clicks and drawing, so positions always index
            // the same array.
            return shownChoices != null ? shownChoices.values.length : rows.size();
        }

        @Override
        public Object getItem(final int position) {
            return shownChoices != null ? shownChoices.labels[position] : rows.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Rows are inflated each time, since a row without state drops its check mark.
            final View row = getLayoutInflater().inflate(R.layout.settings_menu_row, parent, false);
            final CheckedTextView title = row.findViewById(android.R.id.text1);
            final TextView detail = row.findViewById(android.R.id.text2);
            if (shownChoices != null) {
                title.setText(shownChoices.labels[position]);
                // A choice is checked only when a selection exists and its value matches; with
                // values {10, 20} and selectedValue 20, the second row is checked.
                title.setChecked(shownChoices.hasSelection && shownChoices.values[position] == shownChoices.selectedValue);
                detail.setText(shownChoices.details[position]);
                return row;
            }
            final MenuModel.Info info = rows.get(position).info;
            title.setText(info.title);
            title.setCompoundDrawablesWithIntrinsicBounds(info.icon, null, null, null);
            if (info.checkedProvider != null) {
                title.setChecked(info.checkedProvider.isChecked());
            } else {
                // Rows without a state provider lose the check mark drawable entirely instead of
                // showing it unchecked.
                title.setCheckMarkDrawable(null);
            }
            detail.setText(info.detail);
            return row;
        }
    }
}
