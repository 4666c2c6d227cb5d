/*
 * Hands a received intent to one of three receivers on the speech manager's current default
 * engine: taskId 0 uses intentReceiver, 1 uses broadcastReceiver and any other value uses
 * eventReceiver. The engine is looked up when run executes, not when the task is built. When that
 * engine is not an AndroidSpeechEngine, null included, the intent is dropped without effect.
 */
package accessibility.tasks;

import android.content.Intent;

import com.amazon.logan.LoganAccessibilityService;

import app.speech.AndroidSpeechEngine;
import app.speech.SpeechEngine;

public final class SpeechReceiverTask implements Runnable {
    public final Intent intent;
    public final LoganAccessibilityService service;
    public final int taskId;

    public SpeechReceiverTask(LoganAccessibilityService loganAccessibilityService, Intent intent, int i) {
        this.taskId = i;
        this.service = loganAccessibilityService;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                // components must already be set on the service, or this lookup throws
                // NullPointerException.
                SpeechEngine defaultSpeechEngine = this.service.components.speechManager.getDefaultSpeechEngine();
                if (defaultSpeechEngine instanceof AndroidSpeechEngine) {
                    ((AndroidSpeechEngine) defaultSpeechEngine).intentReceiver.onReceive(this.service, this.intent);
                    return;
                }
                return;
            case 1:
                SpeechEngine defaultSpeechEngine2 = this.service.components.speechManager.getDefaultSpeechEngine();
                if (defaultSpeechEngine2 instanceof AndroidSpeechEngine) {
                    ((AndroidSpeechEngine) defaultSpeechEngine2).broadcastReceiver.onReceive(this.service, this.intent);
                    return;
                }
                return;
            default:
                SpeechEngine defaultSpeechEngine3 = this.service.components.speechManager.getDefaultSpeechEngine();
                if (defaultSpeechEngine3 instanceof AndroidSpeechEngine) {
                    ((AndroidSpeechEngine) defaultSpeechEngine3).eventReceiver.onReceive(this.service, this.intent);
                    return;
                }
                return;
        }
    }
}
