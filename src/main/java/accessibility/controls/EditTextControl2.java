/*
 * Wraps an EditText accessibility node as an editable-text control and builds its braille output
 * from three braille objects: a start marker, the text body and an end marker. The constructor
 * creates the three objects up front. updateBrailleObjects rebuilds them if the count has changed,
 * then fills them according to focus. The control also supplies its own touch usage hint and label
 * lookup. The nested Factory maps the EditText class name to this control.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;
import accessibility.tasks.InputSource;
import app.accessibility3.LoganCore;
import com.amazon.logan.braille.BrailleObject;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class EditTextControl2 extends AccessibilityNodeInfoControl {
    public EditTextControl2(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
        super(node, service, ControlRole.EditableText);
        // Three objects are created here so updateBrailleObjects can use indices 0, 1 and 2
        // without rebuilding on its first call.
        this.createBrailleObject();
        this.createBrailleObject();
        this.createBrailleObject();
    }

    @Override
    public final void addUsageHints() {
        this.autoUsageHints.put(InputSource.Touch, this.service.getString(R.string.touch_auto_usage_hint_edit_text));
        this.addCustomActionsHint();
    }

    @Override
    public final boolean isEditable() {
        // Editability follows node validity alone; no separate editable flag is consulted.
        return this.checkValid();
    }


    // Uses the content description, falling back to the label of the labelling control.
    @Override
    @Nullable
    public final CharSequence getLabel() {
        CharSequence label = getContentDescription();
        if (label == null) {
            // Reached only when there is no content description; a labelling control whose own
            // label is null still yields null.
            AccessibilityControl labeledByControl = getLabeledBy();
            if (labeledByControl != null)
                label = labeledByControl.getLabel();
        }

        return label;
    }


    /*
     Editable text controls show a start dots block, the text body and an end dots block.
     While unfocused, the dot blocks are shown and the body is limited to the first 10 chars of text.
    */
    @Override
    public final synchronized void updateBrailleObjects() {
        // Any count other than three, including an empty list, is rebuilt from scratch so the
        // fixed indices below stay valid.
        if (this.brailleObjects.size() != 3) {
            this.brailleObjects.clear();
            this.createBrailleObject();
            this.createBrailleObject();
            this.createBrailleObject();
        }

        // Start block
        BrailleObject startBlock = this.brailleObjects.get(0);
        StringBuilder builder = new StringBuilder();
        boolean focused = this.isFocused();

        if (!focused) {
            builder.appendCodePoint(10487);
            startBlock.setDots(builder.toString());
        } else {
            // A focused field drops the start marker, leaving the whole line for the text.
            startBlock.setDots(null);
        }

        // Text body
        int maxTextLen = 10;
        int textLen = this.getText() != null ? this.getText().length() : 0;
        // Only show up to 10 chars while unfocused
        if (!focused && textLen > maxTextLen)
            textLen = maxTextLen;

        // The builder still holds the start marker, so it is reset before the text goes in.
        builder.setLength(0);
        // Empty or null text clears the body object.
        if (textLen > 0) {
            builder.append(this.getText().subSequence(0, textLen));
            this.brailleObjects.get(1).setText(builder.toString());
        } else {
            this.brailleObjects.get(1).setText(null);
        }

        // End block
        BrailleObject endBlock = this.brailleObjects.get(2);
        if (!this.isFocused()) {
            builder.setLength(0);
            builder.appendCodePoint(10494);
            endBlock.setDots(builder.toString());
        } else {
            // As with the start block, focus removes the end marker.
            endBlock.setDots(null);
        }

        // Cleared only after all three objects have been set.
        this.brailleDirty = false;
    }


    /**
     * Stateless shared factory for the EditText class name; each call builds a new control around
     * the given node.
     */
    public static final class Factory implements NodeControlFactory {
        public static final Factory INSTANCE = new Factory();

        @Override
        @NonNull
        public final String[] getSupportedClassNames() {
            return new String[] { EditText.class.getName() };
        }

        @Override
        @NonNull
        public final AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
            return new EditTextControl2(node, service);
        }
    }
}
