/*
 * Turns voice-related broadcast intents into callbacks on its listener list. Two action names each
 * mark the start of a voice interaction and two its end. The speak action carries a boolean extra
 * telling whether speech is on.
 */
package feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.amazon.logan.LoganAccessibilityService;

import java.util.ArrayList;

public final class VoiceBroadcastReceiver extends BroadcastReceiver {
  public boolean mActive;
  @NonNull public final Context mContext;
  @NonNull public ArrayList<VoiceInteractionListener> listeners = new ArrayList<>();

  public VoiceBroadcastReceiver(@NonNull LoganAccessibilityService db) {
    mContext = db;
  }

  @Override
  public final void onReceive(Context context, @NonNull Intent intent) {
    boolean isListening;
    String action = intent.getAction();
    // A switch on a null String throws NullPointerException, so intents without an action are
    // dropped first.
    if (action == null) {
      return;
    }
    // Actions not listed match no case and produce no callbacks.
    switch (action) {
      case "com.amazon.logan.action.VOICE_INTERACTION":
      case "amazon.speech.VOICE_INTERACTION":
        for (VoiceInteractionListener listener : listeners) {
          listener.onInteractionChanged(true);
        }
      break;
      case "com.amazon.logan.action.VOICE_INTERACTION_COMPLETE":
      case "amazon.speech.VOICE_INTERACTION_COMPLETE":
        for (VoiceInteractionListener listener : listeners) {
          listener.onInteractionChanged(false);
        }
      break;
      case "com.amazon.speech.ALEXA_SPEAK":
        // When the extra is missing the default false is used, so such a broadcast is delivered as
        // speech having ended.
        isListening = intent.getBooleanExtra("com.amazon.speech.EXTRA_IS_SPEAKING", false);
        for (VoiceInteractionListener listener : listeners) {
          listener.onSpeakingChanged(isListening);
        }
      break;
    }
  }
}
