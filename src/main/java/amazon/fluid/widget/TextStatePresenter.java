/*
 * Renders the readable, audible and content-progress states as one text badge. createView resolves
 * one background resource for each combination from the style attributes the factory sets.
 * updateView picks the text and background from the attached states and rebuilds the spoken
 * description. The description is returned by getDescription.
 */
package amazon.fluid.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.TextView;

import com.amazon.logan.R;

import java.util.ArrayList;

/**
 * This class displays text instead of an icon. If no text is shown, then no default badge is shown. However, if text 
 * is shown, a default badge backing is shown.
 */
public final class TextStatePresenter extends StatePresenter<TextView, PresenterState> {
  public Resources resources;

  /**
   * Stay -1 until createView resolves them. updateView relies on createView having run first.
   */
  public int readableBackground = -1;
  public int audibleBackground = -1;

  public int readableProgressBackground = -1;
  public int audibleProgressBackground = -1;
  public int progressBackground = -1;

  public final ArrayList<CharSequence> utterances = new ArrayList<CharSequence>();

  public int audiblePresentationStyle = -1;
  public int readablePresentationStyle = -1;
  public int contentProgressPresentationStyle = -1;

  public String utteranceText = "";

  @Override
  public final CharSequence getDescription() {
    return utteranceText;
  }

  @Override
  public final void createView(Context context) {
    view = new TextView(context, null, defStyleAttr);
    
    // Reads android:src from each presentation style as the badge shown without content progress.
    readableBackground = resolveResourceId(context, readablePresentationStyle, android.R.attr.src);
    audibleBackground = resolveResourceId(context, audiblePresentationStyle, android.R.attr.src);

    // no text or badge backing if there is no content progress
    readableProgressBackground = resolveResourceId(context, contentProgressPresentationStyle, R.attr.f_readableAndContentProgressDrawable);
    audibleProgressBackground = resolveResourceId(context, contentProgressPresentationStyle, R.attr.f_audibleAndContentProgressDrawable);
    progressBackground = resolveResourceId(context, contentProgressPresentationStyle, R.attr.f_contentProgressDrawable);

    resources = context.getResources();
  }

  @Override
  public final void updateView(Context context) {
    utterances.clear();

    // Readable takes precedence over audible in both branches. For example, progress 1 of 4 with
    // readable shows "25" plus the percent-sign string, uses the readable-progress background and
    // speaks "25<percent sign>, <readable utterance>".
    if (hasState(R.id.f_state_content_progress)) {
      // The state stored under the content-progress ID must be a ContentProgressState for this
      // cast to succeed.
      ContentProgressState cpState = (ContentProgressState) states.get(R.id.f_state_content_progress, null);

      // show the progress as a percentage
      String progressText = cpState.formatPercent() + resources.getString(R.string.f_state_container_percent_sign);
      view.setText(progressText);
      utterances.add(progressText);

      if (hasState(R.id.f_state_readable)) {
        view.setBackgroundResource(readableProgressBackground);
        utterances.add(resources.getString(R.string.f_readable_state_utterance));
      } else if (hasState(R.id.f_state_audible)) {
        view.setBackgroundResource(audibleProgressBackground);
        utterances.add(resources.getString(R.string.f_audible_state_utterance));
      } else {
        view.setBackgroundResource(progressBackground);
      }
    } else {
      // no content progress, so no text
      view.setText(null);

      // With neither readable nor audible, no badge background is shown.
      if (hasState(R.id.f_state_readable)) {
        view.setBackgroundResource(readableBackground);
        utterances.add(resources.getString(R.string.f_readable_state_utterance));
      } else if (hasState(R.id.f_state_audible)) {
        view.setBackgroundResource(audibleBackground);
        utterances.add(resources.getString(R.string.f_audible_state_utterance));
      } else {
        view.setBackgroundResource(0);
      }
    }

    // With neither readable, audible nor content progress attached, the description becomes an
    // empty string.
    utteranceText = TextUtils.join(", ", utterances);

    super.updateView(context);
  }
}
