/*
 * Shows the text-entry tutorial lesson, whose onShown displays the title and then a body text
 * chosen by device type, with Knight devices getting their own text.
 */
package app.tutorial;

import android.view.View;

import androidx.annotation.NonNull;

import com.amazon.logan.R;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;

import app.dialogs.SystemUtils;

public final class TextEntryLesson extends TutorialLesson {

    public TextEntryLesson(@NonNull final AccessibilityTutorialActivity tutorialActivity) {
        super(tutorialActivity, R.layout.tutorial_lesson_text_entry,
                R.string.accessibility_tutorial_lesson_text_entry_title);
    }

    @Override
    public final void onShown() {
        showInstructions(R.string.accessibility_tutorial_lesson_text_entry_title,
                R.string.accessibility_tutorial_lesson_text_entry_title, false);
        // The chosen id is passed as both arguments, as with the title.
        final int textId = SystemUtils.isKnightDevice() ?
                R.string.knight_accessibility_tutorial_lesson_text_entry_text_1 :
                R.string.accessibility_tutorial_lesson_text_entry_text_1;
        showInstructions(textId, textId, true);
    }

    @Override
    public void onClick(@NonNull final View view) {
        // Defers to the base lesson's click handling and adds nothing of its own.
        super.onClick(view);
    }
}
