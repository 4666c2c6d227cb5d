/*
 * Builds the tutorial lesson that lists further gestures as plain text. The constructor resolves
 * each description through the activity's resources and fills a ListView through a
 * NonSelectableAdapter. Some rows depend on the device: Fire tablets on Android 14 or later get
 * the three-finger and four-finger swipe texts and lose the jog wheel row. The two-finger
 * triple-tap row appears only when braille is supported. onShown then shows the lesson title
 * followed by its first instruction text.
 */
package app.tutorial;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.amazon.logan.R;
import com.amazon.logan.braille.BrailleManager;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;

import app.dialogs.SystemUtils;

import java.util.ArrayList;

public final class MoreGesturesLesson extends TutorialLesson {

    /** A non-selectable list adapter for the "More Gestures" list.  */
    public static final class NonSelectableAdapter extends ArrayAdapter<String> {
        public NonSelectableAdapter(@NonNull final Context context,
                @NonNull final ArrayList<String> elements) {
            super(context, android.R.layout.simple_list_item_1, elements);
        }

        /**
         * Returning false here and in isEnabled means the list treats no row as selectable or
         * clickable, so the rows act as read-only text.
         */
        @Override
        public final boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public final boolean isEnabled(final int position) {
            return false;
        }
    }

    public MoreGesturesLesson(@NonNull final AccessibilityTutorialActivity tutorialActivity) {
        super(tutorialActivity, R.layout.tutorial_lesson_more_gestures,
                R.string.accessibility_tutorial_lesson_more_gestures_title);

        final ListView gesturesList = findViewById(R.id.more_gestures_list);
        // Rows appear in the list in the order they are added here.
        final ArrayList<String> elements = new ArrayList<>();

        elements.add(resolveString(R.string.two_finger_single_tap_description));
        // Fire tablets on Android 14 or later get the three-finger text and other devices the
        // two-finger one; the next row follows the same choice.
        elements.add(resolveString((SystemUtils.isAndroid14FireTablet()?
                R.string.three_finger_swipe_down_description_sl :
                R.string.two_finger_swipe_down_description)));
        elements.add(resolveString(SystemUtils.isAndroid14FireTablet()?
                R.string.three_finger_swipe_up_description_sl :
                R.string.two_finger_swipe_up_description));
        elements.add(resolveString(R.string.two_finger_double_tap_description));

        // Braille support is checked against the lesson's context each time the lesson is built.
        if (BrailleManager.isBrailleSupported(getContext())) {
            elements.add(resolveString(R.string.two_finger_triple_tap_description));
        }

        elements.add(resolveString(R.string.two_finger_double_tap_and_hold_description));
        /* Fire tablets on Android 14 or later do not display this description. */
        if(!SystemUtils.isAndroid14FireTablet()) {
            // Both jog wheel strings make up a single row, joined by a period and a space.
            elements.add(resolveString(
                    R.string.jogwheel_end_description) + ". " + resolveString(
                    R.string.jogwheel_gesture_instruction));
        }
        elements.add(resolveString(R.string.continuous_reading_gesture_tutorial_text));

        elements.add(resolveString(R.string.swipe_up_or_down_description));
        elements.add(resolveString(R.string.three_finger_single_tap_description));
        elements.add(resolveString(R.string.text_selection_tutorial_text));
        elements.add(resolveString(R.string.three_finger_triple_tap_description));
        // On Android 14 Fire tablets the two four-finger rows describe swipes up and down;
        // elsewhere they use the upper and lower single-tap descriptions.
        elements.add(resolveString(SystemUtils.isAndroid14FireTablet()?
                R.string.four_finger_swipe_up_description:
                R.string.four_finger_single_tap_upper_description));
        elements.add(resolveString(SystemUtils.isAndroid14FireTablet()?
                R.string.four_finger_swipe_down_description:
                R.string.four_finger_single_tap_lower_description));
        elements.add(resolveString(R.string.three_finger_double_tap_description));
        elements.add(resolveString(R.string.four_finger_double_tap_description));

        // The activity serves as the adapter's context.
        gesturesList.setAdapter(new NonSelectableAdapter(tutorialActivity, elements));
    }

    @Override
    public final void onShown() {
        /* Show the basic instructions for this lesson. */
        showInstructions(R.string.accessibility_tutorial_lesson_more_gestures_title,
                R.string.accessibility_tutorial_lesson_more_gestures_title, false);
        showInstructions(R.string.accessibility_tutorial_lesson_more_gestures_text_1,
                R.string.accessibility_tutorial_lesson_more_gestures_text_1, true);
    }

    @NonNull
    public final String resolveString(@StringRes final int resId) {
        // Strings are resolved from the activity's resources each time this is called.
        return activity.getResources().getString(resId);
    }
}
