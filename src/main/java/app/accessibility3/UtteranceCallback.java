/*
 * When the attached lock or screen-off utterance finishes, tells the player's host to update its
 * mute state with true.
 */
package app.accessibility3;

import com.amazon.logan.speech.Utterance;

public final class UtteranceCallback implements Utterance.Listener {

    public final SoundAlertPlayer alerts;

    public UtteranceCallback(SoundAlertPlayer alerts) {
        this.alerts = alerts;
    }

    @Override
    public final void onFinished() {
        alerts.host.updateMuteState(true);
    }
}
