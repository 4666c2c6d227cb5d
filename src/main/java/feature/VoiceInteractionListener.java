/*
 * Callback pair that VoiceBroadcastReceiver calls with true when speech or a voice interaction
 * starts and with false when it ends.
 */
package feature;

public interface VoiceInteractionListener {
    void onSpeakingChanged(boolean isSpeaking);
    void onInteractionChanged(boolean isInteracting);
}
