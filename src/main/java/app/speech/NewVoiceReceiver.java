/*
 * Relaunches a received broadcast intent as TtsNewVoiceActivity in a new task, so the broadcast's
 * extras reach that activity.
 */
package app.speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.speech.TtsNewVoiceActivity;

/**
 * Broadcast receiver for showing alert of new voice upgrade.
 */
public final class NewVoiceReceiver extends BroadcastReceiver {

    @MainThread
    @Override
    public final void onReceive(@NonNull Context context,
                                 @Nullable Intent intent) {
        // Broadcasts without extras start nothing.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        intent.getIntExtra("csp_type", -1);
        intent.setClass(context, TtsNewVoiceActivity.class);
        // setFlags replaces any flags already set, and a receiver's context is not an activity, so
        // NEW_TASK is needed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
