/*
 * Maps voice callbacks onto the feature's cursorMode: speech starting sets 3, an interaction
 * starting sets 2, and either one ending sets 1.
 */
package cursor;

import feature.VoiceInteractionListener;

public final class CursorVoiceListener implements VoiceInteractionListener {
  public final CursorPositioningFeature feature;

  public CursorVoiceListener(CursorPositioningFeature feature) {
    this.feature = feature;
  }

  @Override
  public final void onSpeakingChanged(boolean newState) {
    feature.cursorMode = newState? 3 : 1;
    // Only the end of speech repositions the cursor; the end of an interaction just returns the
    // mode to idle.
    if (!newState) {
      feature.repositionCursor();
    }
  }

  @Override
  public final void onInteractionChanged(boolean newState) {
    feature.cursorMode = newState? 2 : 1;
  }
}
