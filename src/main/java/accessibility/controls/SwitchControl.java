/*
 * Represents platform Switch nodes as controls with the Switch role and renders their state for
 * braille. updateBrailleObjects keeps exactly one braille object and sets its dots to three code
 * points.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Switch;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.braille.BrailleObject;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

/** Control for the switch widgets. */
public final class SwitchControl extends AccessibilityNodeInfoControl {
  public SwitchControl(@NonNull AccessibilityNodeInfo nodeInfo, @NonNull LoganCore service) {
    super(nodeInfo, service, ControlRole.Switch);
  }

  @Override
  public final synchronized void updateBrailleObjects() {
    final StringBuilder sb = new StringBuilder();
    sb.appendCodePoint(10240 + 106);
    // Only the middle code point depends on isChecked; the two around it are fixed.
    if (isChecked()) {
      sb.appendCodePoint(10240 + 255);
    } else {
      sb.appendCodePoint(10240);
    }
    sb.appendCodePoint(10240 + 123);

    final BrailleObject brailleObject;
    // Any count other than one, including an empty list, resets the list so that exactly one
    // object remains. Otherwise the existing object is reused and only its dots are replaced.
    if (brailleObjects.size() != 1) {
      brailleObjects.clear();
      brailleObject = createBrailleObject();
    } else {
      brailleObject = brailleObjects.get(0);
    }
    brailleObject.setDots(sb.toString());

    brailleDirty = false;
  }

  public static final class SwitchControlFactory implements NodeControlFactory {
    public static final SwitchControlFactory INSTANCE = new SwitchControlFactory();

    @NonNull
    @Override
    public final AccessibilityNodeInfoControl createControl(
      @NonNull AccessibilityNodeInfo nodeInfo, @NonNull LoganCore service) {
      return new SwitchControl(nodeInfo, service);
    }

    @NonNull
    @Override
    public final String[] getSupportedClassNames() {
      return new String[] {Switch.class.getName()};
    }
  }
}
