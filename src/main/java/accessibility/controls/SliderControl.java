package accessibility.controls;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RatingBar;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import accessibility.tasks.InputSource;
import app.accessibility3.LoganCore;
import com.amazon.logan.R;
import com.amazon.logan.braille.BrailleObject;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

/** Adapter for any Android slider control. */
public final class SliderControl extends AccessibilityNodeInfoControl {
  /** The current effective progress, or -1 if unknown. */
  public float progress = -1;

  /** The current index (0-based), or -1 if unknown. */
  public float currentIndex = -1;

  /** The number of items to count through, or -1 if unknown. */
  public float itemCount = -1;

  /**
   * nothing
   */
  public SliderControl(@NonNull AccessibilityNodeInfo nodeInfo, @NonNull LoganCore service) {
    super(nodeInfo, service, ControlRole.Slider);
  }

  /** Tracks the selected item of a slider that reports no range info. */
  @Override
  public final void processViewSelectedEvent(@NonNull AccessibilityEvent event) {
    // Only sliders without RangeInfo take their position from selection events; when RangeInfo
    // exists the braille position comes from getRangeInfo and these fields stay untouched.
    if (getRangeInfo() == null) {
      currentIndex = event.getCurrentItemIndex();
      itemCount = event.getItemCount();

      // A negative index means the event carried none, so progress keeps its earlier value, -1 at
      // first.
      if (currentIndex >= 0) {
        progress = 0;
      }

      // Report the change of this control
      cache.postCallback(9, this, null);
    }
  }

  @Override
  public final void addUsageHints() {
    autoUsageHints.put(
      InputSource.Touch, service.getString(R.string.touch_auto_usage_hint_slider));
  }

  /**
   * Always produces two braille objects. The first represents the label, and the second represents
   * the position of the slider on a scale from 0 to 10.
   */
  @Override
  public final synchronized void updateBrailleObjects() {
    // Both objects are recreated whenever the count differs, so indexes 0 and 1 below always
    // exist.
    if (brailleObjects.size() != 2) {
      brailleObjects.clear();
      createBrailleObject();
      createBrailleObject();
    }

    // Update label text
    {
      final BrailleObject brailleObject = brailleObjects.get(0);
      CharSequence label = getLabel();
      if (!TextUtils.isEmpty(label)) {
        brailleObject.setText(label.toString());
      } else {
        brailleObject.setText(null);
      }
    }

    // Update position dots
    {
      final BrailleObject brailleObject = brailleObjects.get(1);
      final AccessibilityNodeInfo.RangeInfo rangeInfo = getRangeInfo();
      if (rangeInfo != null) {
        // Example: min 0, max 100, current 45 gives 4.5, truncated to 4, which marks cell index 3.
        // A position of 0, or anything outside 1..10, marks no cell.
        int position =
          (int)
            (((rangeInfo.getCurrent() - rangeInfo.getMin()) / (rangeInfo.getMax() - rangeInfo.getMin())) * 10);
        final StringBuilder sb = new StringBuilder();
        // 10240 is U+2800, the blank cell of the Unicode braille block, and the offsets are dot
        // bit patterns. One opening cell, ten track cells and one closing cell are emitted.
        sb.appendCodePoint(10240 + 71);
        for (int i = 0; i < 10; ++i) {
          if (i == position - 1) {
            sb.appendCodePoint(10240 + 255);
          } else {
            sb.appendCodePoint(10240);
          }
        }
        sb.appendCodePoint(10240 + 184);
        brailleObject.setDots(sb.toString());
      } else {
        brailleObject.setDots(null);
      }
    }

    // Cleared only after both objects have been updated.
    brailleDirty = false;
  }

  public static final class SliderControlFactory implements NodeControlFactory {
    public static final SliderControlFactory INSTANCE = new SliderControlFactory();

    @NonNull
    @Override
    public final AccessibilityNodeInfoControl createControl(
      @NonNull AccessibilityNodeInfo nodeInfo, @NonNull LoganCore service) {
      return new SliderControl(nodeInfo, service);
    }

    @NonNull
    @Override
    public final String[] getSupportedClassNames() {
      return new String[] {
        // AOSP slider classes
        SeekBar.class.getName(),
        RatingBar.class.getName(),
      };
    }
  }
}
