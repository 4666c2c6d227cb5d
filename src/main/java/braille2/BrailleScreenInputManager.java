/*
 * Opens a full-screen braille input overlay for the accessibility service and routes its results.
 * The constructor builds the overlay, renderer, motion director and editor, announces the mode,
 * turns touch exploration off and shows the surface. closeInput reverses this, nulls the shared
 * references and notifies the listener. BrailleMotionDirector calls back into this object directly
 * for its renderer, sound player, speech and receiveDots, which forwards masks to the editor and
 * speaks an echo. A screen-off broadcast is posted to handler, so closing runs on the handler's
 * thread.
 */
package braille2;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.ConfigChangeReceiver;
import app.accessibility3.SoundAlertPlayer;
import accessibility.controls.AccessibilityControl;
import app.dialogs.BuildUtils;
import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.braille.BrailleInput;
import com.amazon.logan.braille.BrailleManager;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

import java.util.ArrayList;

/**
 * Builds and operates an overlay that provides Braille input from dots on the screen.
 */
public final class BrailleScreenInputManager implements TouchOverlay.OverlayListener, BrailleMotionDirector.DirectorCallback, Handler.Callback {

    public static final boolean DEBUG = BuildUtils.isDevBuild;

    public AccessibilityControl view;

    public final int orientation;
    /**
     * Passed to the renderer and director as their mirrored flag, and chooses which mode name is
     * spoken.
     */
    public boolean tabletopMode = true;
    @Nullable
    public LoganAccessibilityService service;
    public String statusText;
    @Nullable
    public DotOverlayRenderer renderer;
    @Nullable
    public BrailleScreenInputManager2 editor;
    @Nullable
    public SpeechManager speech;
    @Nullable
    public SoundAlertPlayer soundAlertPlayer;
    @Nullable
    public BrailleMotionDirector director;
    @Nullable
    public TouchOverlay overlay;
    @NonNull
    public final BrailleInputListener listener;

    // receive when the screen turns off
    public final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();

    /**
     * Created with this object as its callback on the constructing thread's looper.
     */
    @NonNull
    public final Handler handler;
    /**
     * True until the constructor finishes and again after closeInput; receiveDots drops dots while
     * it is set.
     */
    public boolean closed = true;

    // Callbacks for braille key presses and for closing the input.
    public interface BrailleInputListener {
        void onCloseBrailleScreenInput();
        void onBrailleKeysPressed(int brailleBits);
    }

    public BrailleScreenInputManager(@NonNull LoganAccessibilityService service,
                                     @NonNull SpeechManager speechManager,
                                     @NonNull SoundAlertPlayer soundAlertPlayer,
                                     @NonNull BrailleManager brailleManager,
                                     @NonNull BrailleInput brailleBuffer,
                                     @NonNull BrailleInputListener listener,
                                     @NonNull ConfigChangeReceiver configChangeReceiver,
                                     @NonNull WindowManager windowManager,
                                     @NonNull PreferenceSettings settings) {
        Log.i("BrailleScreenInputManager", "Initializing Braille Screen Input");
        this.service = service;
        this.speech = speechManager;
        this.soundAlertPlayer = soundAlertPlayer;
        this.listener = listener;
        handler = new Handler(this);

        // One millimetre in pixels.
        int touchTargetSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM, 1.0f, this.service.getResources().getDisplayMetrics());

        // Maps the display rotation to the orientation codes the renderer and director share: 0°
        // gives 1, 180° gives 9, 270° gives 8, and any other value gives 0.
        int displayRotation = windowManager.getDefaultDisplay().getRotation();
        int newOrientation;
        switch (displayRotation) {
            case Surface.ROTATION_0:
                newOrientation = 1;
                break;
            case Surface.ROTATION_180:
                newOrientation = 9;
                break;
            case Surface.ROTATION_270:
                newOrientation = 8;
                break;
            default:
                newOrientation = 0;
                break;
        }
        this.orientation = newOrientation;

        SurfaceView surfaceView = new SurfaceView(service);
        this.overlay = new TouchOverlay(this.service, this, configChangeReceiver, windowManager, surfaceView);
        this.renderer = new DotOverlayRenderer(surfaceView.getHolder(), touchTargetSize, tabletopMode, newOrientation);
        this.director = new BrailleMotionDirector(this, touchTargetSize, tabletopMode, newOrientation);
        this.editor = new BrailleScreenInputManager2(service, this, brailleManager,
                soundAlertPlayer, speechManager, brailleBuffer, settings);

        ArrayList<Utterance> utterances = new ArrayList<Utterance>();

        Log.i("BrailleScreenInputManager", "Opening Braille Screen Input");
        // closeInput undoes this registration inside a try block, so a failed unregister does not
        // stop closing.
        service.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF),
                Context.RECEIVER_EXPORTED);

        // The editor is loaded from the buffer before its table name becomes statusText, which is
        // spoken only when non-empty.
        editor.brailleBuffer = brailleBuffer;
        editor.loadDotsFromBuffer();
        statusText = editor.updateTableName();

        // Switch the director to six dots and clear its points.
        if (director.pointCount != 6) {
            director.pointCount = 6;
            director.anchorPoints = new float[3][2];
            director.targetPoints = new float[director.pointCount / 2][2];
            director.points = null;
            DotOverlayRenderer pointRenderer = ((BrailleScreenInputManager) director.callback).renderer;
            pointRenderer.dotPositions = null;
            pointRenderer.draw();
        }

        utterances.add(new Utterance(1, service.getString(R.string.braille_screen_input)));
        if (!TextUtils.isEmpty(statusText)) {
            utterances.add(new Utterance(1, statusText));
        }
        String welcome = tabletopMode ?
                service.getString(R.string.tabletop_mode_power_button_right) :
                service.getString(R.string.screen_away_mode_power_button_up);
        utterances.add(new Utterance(1, welcome));
        utterances.add(new Utterance(1, service.getString(R.string.swipe_four_for_help)));
        Utterance[] uttArr = utterances.toArray(new Utterance[0]);
        // speak stops any current speech first, so these three or four utterances replace it.
        speak(uttArr);

        AccessibilityServiceInfo info = service.getServiceInfo();
        info.flags &= -5;  // Clears FLAG_REQUEST_TOUCH_EXPLORATION_MODE 
        service.setServiceInfo(info);

        // Unlocks orientation and rebuilds the layout params before updating the view; on the
        // first open, the window is offset by the status bar height, and laidOut records that.
        overlay.orientationLocked = false;
        overlay.layoutParams = overlay.createLayoutParams();
        int[] unused = new int[2];
        overlay.overlayLayout.getLocationOnScreen(unused);

        if (!overlay.laidOut) {
            overlay.layoutParams.y = overlay.statusBarOffset;
            overlay.laidOut = true;
        }

        overlay.windowManager.updateViewLayout(overlay.overlayLayout, overlay.layoutParams);
        overlay.surfaceView.setVisibility(View.VISIBLE);

        // Only from here on does receiveDots accept dots.
        closed = false;
    }

    // Closes the overlay and releases its resources.
    public void closeInput() {
        Log.i("BrailleScreenInputManager", "Closing Braille Screen Input");
        // Unregistering a receiver that is not registered throws, so a failure is logged instead
        // of aborting the close.
        try {
            service.unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
            Log.e("BrailleScreenInputManager", "Error unregistering receiver in closeInput: " + e);
        }

        // The goodbye is spoken only for an open overlay, and before speech is cleared below.
        if (!closed) {
            speak(new Utterance(1, service.getString(R.string.closing_braille_input)));
        }

        // Restores the touch-exploration flag that the constructor cleared.
        AccessibilityServiceInfo info = service.getServiceInfo();
        info.flags |= 4;  // FLAG_REQUEST_TOUCH_EXPLORATION_MODE
        service.setServiceInfo(info);

        overlay.orientationLocked = true;
        if (overlay.windowManager != null) {
            overlay.layoutParams = overlay.createLayoutParams();
            overlay.windowManager.updateViewLayout(overlay.overlayLayout, overlay.layoutParams);
        }
        overlay.laidOut = false;
        overlay.surfaceView.setVisibility(View.GONE);

        // From here on the shared references are nulled, so this method can run only once per
        // instance; a second call would dereference these null fields.
        service = null;
        speech = null;
        soundAlertPlayer = null;

        // The layout listener is removed while overlayLayout is still set, before the view leaves
        // the window manager.
        overlay.overlayLayout.getViewTreeObserver().removeOnGlobalLayoutListener(overlay.layoutListener);
        overlay.windowManager.removeView(overlay.overlayLayout);
        overlay.windowManager = null;
        overlay.overlayLayout = null;
        overlay.surfaceView = null;
        overlay.listener = null;
        overlay = null;

        renderer.holder.removeCallback(renderer.callback);
        renderer = null;

        // The director's and editor's references back to this object are cut, so closed components
        // cannot reach it.
        director.callback = null;
        director.config = null;
        director = null;

        editor.brailleManager = null;
        editor.speechManager = null;
        editor.inputManager = null;
        editor = null;

        // The listener is notified only after every resource is released.
        listener.onCloseBrailleScreenInput();
        closed = true;
    }

    // Receives dots from the touch overlay and passes them to the postprocess director.
    public final void receiveDots(int keyMask) {
        if (closed) {
            Log.e("BrailleScreenInputManager", "Ignoring dots because overlay is closed");
            return;
        }

        // A missing buffer closes the whole input through the editor's back reference, rather than
        // dropping only this mask.
        if (editor.brailleBuffer == null) {
            Log.e("PostProcessDirector", "Tried to receive dots when mBrailleEditor was null");
            editor.inputManager.closeInput();
            return;
        }

        switch (keyMask) {
            case 56:
                if (editor.active) {
                    editor.handleDots(64, false);
                    editor.active = false;
                    keyMask = 63;
                } else {
                    editor.active = true;
                }
                break;
            default:
                editor.active = false;
                break;
        }

        editor.handleDots(keyMask, true);
        if (keyMask != 256 && keyMask != 64 && editor.echoMode == 0) {
            String translatedText = editor.translateKey(keyMask);
            if (translatedText != null) {
                editor.speak(translatedText);
                return;
            }
            editor.speak(BrailleScreenInputManager2.dotsToNumbers(keyMask));
        }
    }

    // Stops current speech and speaks the given utterances.
    public void speak(@NonNull Utterance... utterances) {
        SpeechManager speechManager = speech;
        if (speechManager != null) {
            speechManager.stop();
            for (Utterance utterance : utterances) {
                speech.addUtterance(utterance);
            }
            speech.speak();
        }
    }

    // Closes the input when the screen-off message arrives.
    @Override
    public final synchronized boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case 0:
                closeInput();
                return true;
            default:
                return false;
        }
    }

    /**
     * Posts message 0 instead of closing directly, so closing happens on the handler's thread
     * rather than inside the broadcast callback.
     */
    private final class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, @NonNull Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                handler.sendEmptyMessage(0);
            }
        }
    }
}
