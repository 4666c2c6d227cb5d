/*
 * Builds the braille control for image views. A clickable image becomes a button whose braille has
 * three slots: a fixed code point, its label and a second fixed code point. An image that cannot
 * be clicked keeps the base braille and does not speak its role. The constructor picks the role
 * once, and updateBrailleObjects branches on it on each refresh.
 */
package accessibility.controls;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;

import com.amazon.logan.braille.BrailleObject;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class BrailleImageControl extends AccessibilityNodeInfoControl {

    public BrailleImageControl(@NonNull AccessibilityNodeInfo source, @NonNull LoganCore service) {
        super(source, service);
        // The role comes from clickability at construction, and updateBrailleObjects reads it to
        // choose which braille path runs.
        if (this.isClickable()) {
            this.primaryRole = ControlRole.Button;
        } else {
            this.primaryRole = ControlRole.Image;
            this.speakRole = false;
        }
    }

    @Override
    public synchronized void updateBrailleObjects() {

        if (this.primaryRole == ControlRole.Button)
            this.updateBraille();
        else
            super.updateBrailleObjects();
    }

    public void updateBraille() {

        CharSequence label = this.getLabel();
        StringBuilder brailleBuilder = new StringBuilder();
        BrailleObject atomObject;
        brailleBuilder.appendCodePoint(0x286a);
        // Any slot count other than three rebuilds the slots. The lines below read slots 1 and 2
        // from brailleObjects, so they rely on the list holding three objects after this branch.
        if (this.brailleObjects.size() != 3) {
            this.brailleObjects.clear();
            atomObject = this.createBrailleObject();
            BrailleObject titleObject = this.createBrailleObject();
            BrailleObject keyObject = this.createBrailleObject();
        } else {
            atomObject = this.brailleObjects.get(0);
        }

        atomObject.setDots(brailleBuilder.toString());
        // An empty label clears slot 1.
        if (!TextUtils.isEmpty(label)) {
            this.brailleObjects.get(1).setText(label.toString());
        } else {
            this.brailleObjects.get(1).setText("");
        }
        // The builder is reset and reused for the closing cell, so slot 2 gets exactly one code
        // point.
        brailleBuilder.setLength(0);
        brailleBuilder.appendCodePoint(0x287b);
        this.brailleObjects.get(2).setDots(brailleBuilder.toString());
        // Clearing the flag marks the three slots as current.
        this.brailleDirty = false;
    }

    public static final class ImageFactory implements NodeControlFactory {

        public static final ImageFactory INSTANCE = new ImageFactory();

        @NonNull
        @Override
        public String[] getSupportedClassNames() {
            return new String[] {
                    android.widget.ImageView.class.getName()
            };
        }
        @NonNull
        @Override
        public AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo source,
                                                          @NonNull LoganCore service) {
            return new BrailleImageControl(source, service);
        }
    }
}
