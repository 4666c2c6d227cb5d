/*
 * Runnable for two kinds of posted UI work, with target and extra cast per kind. Kind 0 moves a
 * TextOverlayBanner to a page and records a forward or rewind metric only if the page changed. Any
 * other kind shows a string resource on a practice activity's feedback view and speaks it with the
 * given listener.
 */
package app.accessibility4;

import app.metrics2.SystemMetrics;

public final class UiUpdateTask implements java.lang.Runnable {
  public final int kind;

  public final com.amazon.logan.provider.PreferenceSettings.PreferenceListener target;

  public final int position;

  public final java.lang.Object extra;

  public UiUpdateTask(com.amazon.logan.provider.PreferenceSettings.PreferenceListener target, int position, java.lang.Object extra, int kind) {
    this.kind = kind;
    this.target = target;
    this.position = position;
    this.extra = extra;
  }

  @java.lang.Override
  public final void run() {
    switch (kind) {
      case 0: {
        TextOverlayBanner banner = ((TextOverlayBanner) (target));
        TextOverlayBanner.ScrollDirection direction = ((TextOverlayBanner.ScrollDirection) (extra));
        // currentPage is read before showPage runs and compared with its return value, so a call
        // that leaves the page unchanged records no metric.
        if ((banner.currentPage) != (banner.showPage(position))) {
          switch (direction) {
            case SCROLL_FORWARD :
              SystemMetrics.recordEventValue("ForwardText", 1L);
              break;
            case SCROLL_BACKWARD :
              SystemMetrics.recordEventValue("RewindText", 1L);
              break;
          }
        }
        break;
      }
      default: {
        com.amazon.logan.tutorial.GesturePracticeActivity activity = ((com.amazon.logan.tutorial.GesturePracticeActivity) (target));
        com.amazon.logan.speech.Utterance.Listener listener = ((com.amazon.logan.speech.Utterance.Listener) (extra));
        // -1 means there is no resource, so both the text update and the speech are skipped.
        if (position != (-1)) {
          activity.feedbackView.setText(position);
          activity.speakResource(position, listener);
        }
        break;
      }
    }
  }
}
