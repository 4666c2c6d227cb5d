/*
 * Groups state IDs into two related sets in the shared StateIdMapping. StateContainer then reuses
 * one presenter for every state in a set. bindPresenter sets the theme style attributes that match
 * the presenter's type, then gives each presenter a zero defStyleAttr and fresh StateLayoutParams.
 */
package amazon.fluid.widget;

import android.content.Context;

import com.amazon.logan.R;

/**
 * Convenience class for quickly setting up a set of views used for rendering container states.
 */
public final class MultiStateFactory extends BaseStatePresenterFactory {
  public MultiStateFactory(StateIdMapping stateIdMap) {
    super(stateIdMap);

    final int[] progressStates = {
      R.id.f_state_sample,
      R.id.f_state_saved,
      R.id.f_state_new,
    };
    // Every ID in the group maps to the same array, and that array includes the ID itself. For
    // example, adding the saved state while sample is already mapped makes StateContainer reuse
    // sample's presenter.
    for (int progressState : progressStates) {
      stateIdMap.relatedStateIds.put(progressState, progressStates);
    }

    final int[] otherStates = {
      R.id.f_state_readable,
      R.id.f_state_audible,
      R.id.f_state_content_progress,
    };
    // TextStatePresenter checks all three of these states in one view, so they share a presenter.
    for (int otherState : otherStates) {
      stateIdMap.relatedStateIds.put(otherState, otherStates);
    }
  }

  @Override
  public final StatePresenter createPresenter(Context context) {
    // No presenter is built here. StateContainer.applyPendingStates binds only a non-null result,
    // and it throws IllegalStateException when no mapped or pooled presenter is found either.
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

    // Only one branch applies per presenter. The values are theme attribute IDs, which the
    // presenters later resolve into drawables, resource IDs or styles.
    if (presenter instanceof ProgressStatePresenter) {
      ((ProgressStatePresenter) presenter).progressStyleAttr =
        R.attr.f_progressPresentationStyle;
      ((ProgressStatePresenter) presenter).readyToUseStyleAttr =
        R.attr.f_readyToUsePresentationStyle;
    } else if (presenter instanceof TextStatePresenter) {
      ((TextStatePresenter) presenter).audiblePresentationStyle =
        R.attr.f_audiblePresentationStyle;
      ((TextStatePresenter) presenter).readablePresentationStyle =
        R.attr.f_readablePresentationStyle;
      ((TextStatePresenter) presenter).contentProgressPresentationStyle =
        R.attr.f_contentProgressPresentationStyle;
    } else if (presenter instanceof SashStatePresenter) {
      ((SashStatePresenter) presenter).sashTextStyle = R.attr.f_sashTextPresentationStyle;
    }

    // Every presenter gets a new StateLayoutParams. ProgressStatePresenter later forces that
    // object to MATCH_PARENT in both dimensions.
    presenter.defStyleAttr = 0;
    presenter.layoutParams = new StateLayoutContainer.StateLayoutParams(context, 0);
  }
}
