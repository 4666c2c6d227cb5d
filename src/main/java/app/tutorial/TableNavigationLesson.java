/*
 * Builds the tutorial lesson on table navigation. The constructor fills a ListView with seven
 * fixed description strings through a NonSelectableAdapter, and onShown shows the lesson title and
 * then its first text.
 */
package app.tutorial;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.amazon.logan.R;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;

import java.util.ArrayList;

public final class TableNavigationLesson extends TutorialLesson {

    /**
     * Both enabled checks return false, so the list treats no row as selectable or clickable and
     * the rows act as read-only text.
     */
    public static final class NonSelectableAdapter extends ArrayAdapter<String> {
        public NonSelectableAdapter(@NonNull final Context context,
                @NonNull final ArrayList<String> elements) {
            super(context, android.R.layout.simple_list_item_1, elements);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public final boolean isEnabled(final int position) {
            return false;
        }
    }

    public TableNavigationLesson(@NonNull final AccessibilityTutorialActivity tutorialActivity) {
        super(tutorialActivity, R.layout.tutorial_lesson_table_navigation,
                R.string.accessibility_tutorial_lesson_table_navigation_title);

        final ListView tableNavigationList = findViewById(R.id.table_navigation_list);

        // Rows appear in the order they are added, and unlike the gestures lesson the list does
        // not depend on the device.
        final ArrayList<String> elements = new ArrayList<>();
        elements.add(resolveString(
                R.string.accessibility_tutorial_lesson_table_navigation_vertical_navigation));
        elements.add(resolveString(R.string.accessibility_tutorial_lesson_table_navigation_row));
        elements.add(resolveString(R.string.accessibility_tutorial_lesson_table_navigation_column));
        elements.add(
                resolveString(R.string.accessibility_tutorial_lesson_table_navigation_announce));
        elements.add(
                resolveString(R.string.accessibility_tutorial_lesson_table_navigation_three_finger));
        elements.add(resolveString(R.string.accessibility_tutorial_lesson_table_navigation_blank));
        elements.add(resolveString(
                R.string.accessibility_tutorial_lesson_table_navigation_navigate_tables));

        // The activity serves as the adapter's context.
        tableNavigationList.setAdapter(new NonSelectableAdapter(tutorialActivity, elements));
    }

    @Override
    public final void onShown() {
        // The title is shown with false and the body text with true, and each resource id is
        // passed as both arguments.
        showInstructions(R.string.accessibility_tutorial_lesson_table_navigation_title,
                R.string.accessibility_tutorial_lesson_table_navigation_title, false);
        showInstructions(R.string.accessibility_tutorial_lesson_table_navigation_text1,
                R.string.accessibility_tutorial_lesson_table_navigation_text1, true);
    }

    @NonNull
    public final String resolveString(@StringRes final int resId) {
        // Strings are resolved from the activity's resources each time this is called.
        return activity.getResources().getString(resId);
    }
}
