/*
 * Prepares presenters for a row container. bindPresenter reads width, height and gravity from the
 * theme's anchor layout attributes. It then wraps them, with centered child gravity, in
 * RowStateParams. createPresenter builds nothing, so presenters reach bindPresenter from
 * elsewhere.
 */
package amazon.fluid.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.accessibility.AccessibilityUtils;

import com.amazon.logan.R;

/**
 * Convenience class for quickly setting up a set of views used for rendering container states.
 */
public final class RowStateFactory extends BaseStatePresenterFactory {
  public RowStateFactory(StateIdMapping stateIdMap) {
    super(stateIdMap);
  }

  @Override
  public final StatePresenter createPresenter(Context context) {
    return null;
  }

  @Override
  public final void bindPresenter(Context context, StatePresenter presenter) {
    if (presenter instanceof ProgressStatePresenter) {
      ((ProgressStatePresenter) presenter).progressStyleAttr =
          R.attr.f_progressPresentationStyle;
      ((ProgressStatePresenter) presenter).readyToUseStyleAttr =
          R.attr.f_readyToUsePresentationStyle;
    }

    if (presenter instanceof ProgressStatePresenter) {
      ((ProgressStatePresenter) presenter).progressStyleAttr =
          R.attr.f_progressPresentationStyle;
      ((ProgressStatePresenter) presenter).readyToUseStyleAttr =
          R.attr.f_readyToUsePresentationStyle;
    }

    presenter.defStyleAttr = 0;
    // With no AttributeSet and no default style, only theme values count. Index 0 is the width and
    // index 1 is the height, each defaulting to WRAP_CONTENT.
    TypedArray a = context.obtainStyledAttributes(null, AccessibilityUtils.anchorLayoutAttrs, 0, 0);
    int iconWidth = a.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT);
    int iconHeight = a.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT);
    int gravity = a.getInt(6, 0);
    // The raw gravity integer, read from index 6 with a default of 0, is used as an index into the
    // array from IntEnums.values(3).
    int directedGravity = IntEnums.values(3)[gravity];
    a.recycle();

    // The child is centered within its own cell, while directedGravity goes to RowStateParams for
    // the row itself.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
    layoutParams.gravity = Gravity.CENTER;
    presenter.layoutParams = new RowStateContainer.RowStateParams(directedGravity, layoutParams);
  }
}
