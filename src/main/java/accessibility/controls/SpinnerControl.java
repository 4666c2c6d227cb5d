/*
 * Builds controls for platform Spinner nodes: the factory turns an editable spinner node into an
 * EditTextControl2 and any other into a SpinnerControl with the Spinner role.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

/** This class is used to describe a SpinnerControl. */
public final class SpinnerControl extends AccessibilityNodeInfoControl {
  public SpinnerControl(@NonNull AccessibilityNodeInfo nodeInfo, @NonNull LoganCore service) {
    super(nodeInfo, service, ControlRole.Spinner);
  }

  /**
   * Factory for spinner controls; editable spinners become edit text controls.
   */
  public static final class SpinnerControlFactory implements NodeControlFactory {
    @NonNull
    public static final SpinnerControlFactory INSTANCE = new SpinnerControlFactory();

    @NonNull
    @Override
    public final AccessibilityNodeInfoControl createControl(
      @NonNull AccessibilityNodeInfo nodeInfo, @NonNull LoganCore service) {
      // The check runs on each call, so the one registered class name can yield either control
      // type depending on the node passed in.
      return nodeInfo.isEditable()
        ? new EditTextControl2(nodeInfo, service)
        : new SpinnerControl(nodeInfo, service);
    }

    @NonNull
    @Override
    public final String[] getSupportedClassNames() {
      // A new array is returned on each call; its single entry is the class name that the factory
      // is registered under.
      return new String[]{
        Spinner.class.getName(),
      };
    }
  }
}
