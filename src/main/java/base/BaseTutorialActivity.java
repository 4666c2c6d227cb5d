package base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.amazon.logan.InputService;
import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;
import com.amazon.logan.utils.AccessibilityToggleService;

import app.accessibility2.NavigationEventHandler;

import java.util.concurrent.TimeUnit;

/**
 * Base of the TV tutorial steps. While resumed it takes the remote's keys and the touch gestures
 * from the screen reader ahead of its other listeners; each step shows and speaks its text and
 * handles the keys it needs.
 */
public abstract class BaseTutorialActivity extends Activity implements InputService.EventCallback {
    /**
     * Delay before the instructions are spoken again once speech has finished.
     */
    public static final long REPEAT_DELAY_MS = TimeUnit.SECONDS.toMillis(8);

    @Nullable
    public LoganAccessibilityService accessibilityService;
    @Nullable
    public SpeechManager speechManager;
    /**
     * Set by the steps that also answer the touch gestures 11 and 15.
     */
    public int gestureMode;
    /**
     * Whether the instructions are spoken again after speech has finished.
     */
    public boolean instructionsEnabled = true;
    @StringRes
    public int instructionsRes = -1;
    public final Handler repeatHandler = new Handler(Looper.getMainLooper());
    public final Runnable repeatInstructions = () -> speak(instructionsRes);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_tutorial);
        accessibilityService = LoganAccessibilityService.instance;
        if (accessibilityService != null && accessibilityService.components != null) {
            speechManager = accessibilityService.components.speechManager;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (accessibilityService != null && accessibilityService.components != null) {
            // First in line, so the step sees the keys before the screen reader acts on them.
            accessibilityService.components.inputService.eventCallbacks.add(0, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        repeatHandler.removeCallbacks(repeatInstructions);
        if (accessibilityService != null && accessibilityService.components != null) {
            accessibilityService.components.inputService.removeEventCallback(this);
        }
    }

    /**
     * Show the step's title and instructions and speak them.
     *
     * @param titleRes The title.
     * @param instructionsRes The instructions, or -1 for none.
     */
    public final void setStepText(@StringRes int titleRes, @StringRes int instructionsRes) {
        this.instructionsRes = instructionsRes;
        ((TextView) findViewById(R.id.title)).setText(titleRes);
        TextView instructions = findViewById(R.id.instructions);
        if (instructionsRes == -1) {
            instructions.setVisibility(View.GONE);
        } else {
            instructions.setText(instructionsRes);
        }
        if (speechManager != null) {
            speechManager.stop();
        }
        speak(titleRes);
        speak(instructionsRes);
    }

    /**
     * Speak a string; -1 speaks nothing. Once it has been spoken, onUtteranceComplete runs.
     */
    public final void speak(@StringRes int stringRes) {
        if (stringRes == -1 || speechManager == null) {
            return;
        }
        Utterance utterance = new Utterance(getString(stringRes));
        utterance.setListener(new Utterance.Listener() {
            @Override
            public void onFinished() {
                onUtteranceComplete();
            }
        });
        speechManager.addUtterance(utterance);
        speechManager.speak();
    }

    /**
     * Speech has finished: the instructions are spoken again after a pause while enabled.
     */
    public void onUtteranceComplete() {
        repeatHandler.removeCallbacks(repeatInstructions);
        if (instructionsEnabled && instructionsRes != -1) {
            repeatHandler.postDelayed(repeatInstructions, REPEAT_DELAY_MS);
        }
    }

    /**
     * Leave the tutorial. As when leaving the welcome screen, firstTimeUse is set, so the tutorial
     * is offered again at the next start.
     */
    public final void exitTutorial() {
        LoganAccessibilityService service = accessibilityService;
        if (service != null && service.components != null) {
            service.components.preferences.putBoolean("firstTimeUse", true);
        }
        finish();
        AccessibilityToggleService.setTutorialActive(this, false);
    }

    /**
     * Go on to another step.
     */
    public final void goToStep(@NonNull Class<? extends BaseTutorialActivity> step) {
        startActivity(new Intent(this, step));
        finish();
    }

    /**
     * Let the screen reader's cursor follow the step's content, or stop it.
     *
     * @return The provider of the cursor while active, else null.
     */
    @Nullable
    public final NavigationEventHandler setCursorActive(boolean active) {
        LoganAccessibilityService service = accessibilityService;
        if (!active || service == null || service.components == null) {
            return null;
        }
        return service.components.getScriptManager().getCurrentEnvironment();
    }

    /**
     * Keys a step does not handle go on to the screen reader and the system.
     */
    @Override
    public boolean onKeyEvent(@NonNull KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onGesture(int gesture) {
        return false;
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onTouchInteractionStart() {
    }
}
