/*
 * Draws a bottom-aligned progress bar over a scrim for the action-progress state. It switches to a
 * ready-to-use drawable and background when that state is also attached. createView builds the
 * frame and bar and reads the scrim. Each later updateView reads the attached states by ID, sets
 * the visibility, drawable, background and progress, and rebuilds the spoken description returned
 * by getDescription.
 */
package amazon.fluid.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.amazon.logan.R;

import java.util.ArrayList;

/**
 * Renders a progress bar for the action progress state.
 */
public final class ProgressStatePresenter extends StatePresenter<FrameLayout, PresenterState> {

  /**
   * Theme attributes set by the factory's bindPresenter. They are resolved lazily in updateView
   * into progressDrawable and readyToUseDrawable.
   */
  public int progressStyleAttr;
  public int readyToUseStyleAttr;

  public int scrimColor;
  /**
   * Read from defStyleAttr in createView. When present, this drawable takes precedence over
   * scrimColor as the background.
   */
  public Drawable scrimDrawable;

  public ProgressBar progressBar;

  public Drawable progressDrawable;
  public Drawable readyToUseDrawable;

  public final ArrayList<CharSequence> utterances = new ArrayList<CharSequence>();

  public Resources resources;
  public String utteranceText = "";

  @Override
  public final CharSequence getDescription() {
    return utteranceText;
  }

  @Override
  public final Object getLayoutParams() {
    // Mutates the shared params object in place on each call so the frame fills its parent. Params
    // of any other type are returned unchanged.
    Object layoutParams = this.layoutParams;
    if (layoutParams instanceof StateLayoutContainer.StateLayoutParams) {
      ((StateLayoutContainer.StateLayoutParams) layoutParams).height = ViewGroup.LayoutParams.MATCH_PARENT;
      ((StateLayoutContainer.StateLayoutParams) layoutParams).width = ViewGroup.LayoutParams.MATCH_PARENT;
    }
    return layoutParams;
  }

  @Override
  public final void createView(Context context) {
    view = new FrameLayout(context);

    scrimDrawable = resolveDrawable(context, defStyleAttr, R.attr.f_scrim_drawable);
    int[] attrs = {R.attr.f_scrim_color};
    // With no AttributeSet, the color comes only from the defStyleAttr style, falling back to
    // transparent. The TypedArray must be recycled after use.
    TypedArray a = context.obtainStyledAttributes(null, attrs, defStyleAttr, 0);
    int scrimColorId = a.getColor(0, android.graphics.Color.TRANSPARENT);
    a.recycle();
    scrimColor = scrimColorId;

    progressBar = new ProgressBar(context, null, defStyleAttr);
    // Full width, wrapped height and bottom gravity keep the bar along the bottom edge of the
    // scrim.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    view.addView(progressBar, lp);

    resources = context.getResources();
  }

  @Override
  public final void updateView(Context context) {
    // obtain and clear the utterances
    utterances.clear();

    // The state stored under the action-progress ID must be a ContentProgressState for this cast
    // to succeed.
    ContentProgressState cpState = (ContentProgressState) states.get(R.id.f_state_action_progress, null);
    PresenterState readyState = states.get(R.id.f_state_ready_to_use, null);

    // Without action progress, the frame is hidden whether or not ready-to-use is attached. Only
    // the log message and its level differ between the two cases.
    if (cpState == null) {
      if (readyState == null) {
        Log.e("amazon.fluid.widget.p", "Cannot update a presenter with no badges.");
      } else {
        Log.w("amazon.fluid.widget.p",
          "You cannot use ready to use without content progress.");
      }
      view.setVisibility(View.GONE);
      return;
    }
    view.setVisibility(View.VISIBLE);

    if (readyState != null) {
      // ready to use
      if (readyToUseDrawable == null) {
        // Cached after the first lookup, so a later change to readyToUseStyleAttr has no effect on
        // this instance.
        readyToUseDrawable = resolveDrawable(context, readyToUseStyleAttr, android.R.attr.progressDrawable);
      }
      progressBar.setProgressDrawable(readyToUseDrawable);
      utterances.add(resources.getString(R.string.f_ready_to_use_state_utterance));

      // In the ready state, the fallback background is transparent and scrimColor is not used. The
      // in-progress branch below falls back to scrimColor instead.
      if (scrimDrawable == null) {
        view.setBackgroundResource(android.R.color.transparent);
      } else {
        view.setBackgroundDrawable(scrimDrawable);
      }
    } else {
      // in progress
      if (progressDrawable == null) {
        progressDrawable = resolveDrawable(context, progressStyleAttr, android.R.attr.progressDrawable);
      }
      progressBar.setProgressDrawable(progressDrawable);

      if (scrimDrawable == null) {
        view.setBackgroundColor(scrimColor);
      } else {
        view.setBackgroundDrawable(scrimDrawable);
      }
    }

    // The float max is truncated to an int, so a max of 99.9 becomes 99.
    progressBar.setMax((int) cpState.max);
    progressBar.setProgress(cpState.progress);

    // The ready utterance, when present, comes first. For example, ready with progress 50 of 100
    // yields "<ready utterance>, 50%".
    utterances.add(cpState.formatPercent() + "%");

    utteranceText = TextUtils.join(", ", utterances);

    super.updateView(context);
  }
}
