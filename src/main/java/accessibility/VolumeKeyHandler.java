/*
 * Intercepts the volume up and down keys in every package and turns each press into a one-step
 * change of the speech manager's audio volume. The key does not pass on to other listeners.
 */
package accessibility;

import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility2.BaseScriptingListener;
import app.accessibility2.NavigationEventHandler;

import com.amazon.logan.speech.SpeechManager;

public final class VolumeKeyHandler extends BaseScriptingListener {
    @NonNull
    public final SpeechManager speechManager;

    public VolumeKeyHandler(@NonNull final NavigationEventHandler navigationEventHandler) {
        super(navigationEventHandler);
        speechManager =  navigationEventHandler.environment.speechManager;
    }

    @Override
    public boolean isActiveInPackage(@Nullable final CharSequence packageName) {
        return true;
    }

    @Override
    @Nullable
    public Boolean onKeyEvent(@NonNull final KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        switch  (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    speechManager.adjustAudioVolume(1);
                }
                // Both the down and up events return true, so the whole press is claimed. Only the
                // down event changes the volume, so one press moves it exactly one step.
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    speechManager.adjustAudioVolume(-1);
                }
                return true;

            // Returning null rather than false leaves every other key for other listeners to
            // decide.
            default:
                return null;
        }
    }
}
