package k0;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One level of a TV settings menu: groups open a list of their children or of their choices,
 * toggles flip, actions run. Providers stand in a group for items built again on each refresh.
 */
public class MenuModel {
    public final ArrayList<Item> items = new ArrayList<>();

    public final void add(final Item item) {
        items.add(item);
    }

    /** What a row shows. */
    public static final class Info {
        public String title;
        public String detail;
        public Drawable icon;
        public CheckedProvider checkedProvider;
    }

    public static class Item {
        public final int id;
        public Group parent;
        public final Info info = new Info();

        public Item(final int id) {
            this.id = id;
        }

        /** Fills an item's info from resources; the typed item is in each subclass's field. */
        public static class ItemBuilder {
            public final Resources resources;
            public final Item base;

            public ItemBuilder(final Item base, final Resources resources) {
                this.base = base;
                this.resources = resources;
            }

            public final ItemBuilder setTitle(final int titleRes) {
                base.info.title = resources.getString(titleRes);
                return this;
            }

            public final ItemBuilder setDetail(final int detailRes) {
                return setDetailText(resources.getString(detailRes));
            }

            public final ItemBuilder setDetailText(final String detail) {
                base.info.detail = detail;
                return this;
            }
        }
    }

    /** Opens a list of its children, or of its choices once setChoices is called. */
    public static class Group extends Item {
        public final ArrayList<Item> children = new ArrayList<>();
        public Choices choices;

        public Group(final int id) {
            super(id);
        }

        public final void add(final Item item) {
            item.parent = this;
            children.add(item);
        }

        public final void setChoices(final Choices choices) {
            choices.parent = this;
            this.choices = choices;
        }

        public static final class GroupBuilder extends ItemBuilder {
            public final Group item;

            public GroupBuilder(final int id, final Resources resources) {
                super(new Group(id), resources);
                item = (Group) base;
            }
        }
    }

    /** Mutually exclusive values; values[i] is the id reported for labels[i]. */
    public static final class Choices extends Item {
        public final String[] labels;
        public final String[] details;
        public final int[] values;
        public final boolean hasSelection;
        public final int selectedValue;

        public Choices(final String[] labels, final String[] details, final int[] values,
                       final boolean hasSelection, final int selectedValue) {
            super(-1);
            this.labels = labels;
            this.details = details;
            this.values = values;
            this.hasSelection = hasSelection;
            this.selectedValue = selectedValue;
        }

        public static final class ChoicesBuilder {
            public final ArrayList<String> labels;
            public final ArrayList<String> details;
            public final ArrayList<Integer> values;
            public boolean hasSelection;
            public int selectedValue;

            /** capacity only sizes the lists; any number of choices may be added. */
            public ChoicesBuilder(final int capacity) {
                labels = new ArrayList<>(capacity);
                details = new ArrayList<>(capacity);
                values = new ArrayList<>(capacity);
            }

            public final void add(final String label, final int value, final String detail) {
                labels.add(label);
                values.add(value);
                details.add(detail);
            }

            public final Choices build() {
                final int[] ids = new int[values.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = values.get(i);
                }
                return new Choices(labels.toArray(new String[0]), details.toArray(new String[0]), ids, hasSelection, selectedValue);
            }
        }
    }

    /**
     * An on/off row whose state comes from info.checkedProvider. With hasDialog and dialogMode 2,
     * turning it off asks first with dialogMessage.
     */
    public static final class Toggle extends Item {
        public boolean hasDialog;
        public int dialogMode;
        public String dialogMessage;
        public boolean dialogCancelable = true;

        public Toggle(final int id) {
            super(id);
        }

        public static final class ToggleBuilder extends ItemBuilder {
            public final Toggle item;

            public ToggleBuilder(final int id, final Resources resources) {
                super(new Toggle(id), resources);
                item = (Toggle) base;
            }
        }
    }

    /** A row that runs something; one built with an intent has id -2. */
    public static final class Action extends Item {
        public final Intent intent;

        public Action(final int id, final Intent intent) {
            super(id);
            this.intent = intent;
        }

        public static final class ActionBuilder extends ItemBuilder {
            public final Action item;

            public ActionBuilder(final int id, final Resources resources) {
                super(new Action(id, null), resources);
                item = (Action) base;
            }

            public ActionBuilder(final Resources resources, final Intent intent) {
                super(new Action(-2, intent), resources);
                item = (Action) base;
            }
        }
    }

    /** Reports a toggle's state; notifyChanged redraws the rows that show it. */
    public abstract static class CheckedProvider {
        public Runnable observer;

        public abstract boolean isChecked();

        public final void notifyChanged() {
            if (observer != null) {
                observer.run();
            }
        }
    }

    /** Items built on each display; the menu sets presenter when it first shows them. */
    public abstract static class Provider extends Item {
        public Presenter presenter;

        public Provider() {
            super(-1);
        }

        public abstract MenuModel build();
    }

    /** What rebuilds a provider's items. */
    public interface Presenter {
    }

    /** The highlight moved to position in the list of item. */
    public static final class SelectionEvent {
        public final Item item;
        public final int position;

        public SelectionEvent(final Item item, final int position) {
            this.item = item;
            this.position = position;
        }
    }
}
