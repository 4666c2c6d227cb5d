/*
 * Shows one centered, parent-sized TextView inside a FrameLayout. The label is styled by
 * sashTextStyle, and the frame by defStyleAttr.
 */
package amazon.fluid.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SashStatePresenter extends StatePresenter<FrameLayout, PresenterState> {
  public int sashTextStyle;
  public TextView sashText;

  @Override
  public final void createView(Context context) {
    view = new FrameLayout(context, null, defStyleAttr);
    sashText = new TextView(context, null, sashTextStyle);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams.gravity = Gravity.CENTER;
    view.addView(sashText, layoutParams);
    context.getResources();
  }

  @Override
  public final void updateView(Context context) {
    super.updateView(context);
    final SparseArray<PresenterState> attachedStates = states;
    // The base update runs first. The label is then cleared whenever any state is attached, and
    // left unchanged when none is.
    if (attachedStates.size() > 0) {
      sashText.setText(null);
    }
  }

}
