/*
 * Runs a paged tutorial. onCreate builds a ViewAnimator of lesson views, choosing which lessons to
 * add by device checks, and marks the last one as lastLesson. onResume shows startModule, which
 * comes from saved state or an intent extra, and registers a receiver for speech started and
 * stopped broadcasts. Two Handlers drive the timing with message 1: SpeakHandler speaks
 * moduleStringRes again through the service's SpeechManager, and TimeoutHandler finishes the
 * activity if no user interaction arrives within five minutes of creation. The end of the slide-in
 * animation activates the newly shown lesson.
 */
package com.amazon.logan.tutorial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.dialogs.BuildUtils;
import app.dialogs.SystemUtils;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

import app.tutorial.BaseVoiceViewActivity;
import app.tutorial.BasicNavigationLesson;
import app.tutorial.DeviceNavigationLesson;
import app.tutorial.IntroductionLesson;
import app.tutorial.MoreGesturesLesson;
import app.tutorial.TableNavigationLesson;
import app.tutorial.TextEntryLesson;
import app.tutorial.TutorialLesson;

import java.util.concurrent.TimeUnit;

public class AccessibilityTutorialActivity extends BaseVoiceViewActivity {

  /**
   * Holds one child per lesson, in the order they are added in onCreate; its displayed-child index
   * is the module index used by showModule, the saved "active_module" value and startModule.
   */
  public ViewAnimator viewAnimator;

  static {
    boolean debug = BuildUtils.isDevBuild;
  }

  /**
   * 8 s, i.e. 8000 ms: the wait after a speech-stopped broadcast before the module prompt is
   * spoken again.
   */
  public static final long INACTIVITY_TIMEOUT_MS =
          TimeUnit.SECONDS.toMillis(8);

  // Set this to false when the app is not in the foreground.
  public static boolean isResumed = false;

  // Delay in ms between resuming the tutorial and speaking the hint.
  public static final long RESUME_DELAY_MS = TimeUnit.MILLISECONDS.toMillis(1500);

  /**
   * Assigned in onCreate; showModule dereferences it without a null check, so showModule must only
   * run after onCreate.
   */
  @Nullable public AccessibilityManager accessibilityManager = null;

  // Finishes the tutorial if no user interaction happens within five minutes.
  public static final class TimeoutHandler extends Handler {
    /**
     * 5 minutes, i.e. 300000 ms, counted from onCreate.
     */
    public static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
    @NonNull public final AccessibilityTutorialActivity activity;

    public TimeoutHandler(@NonNull final AccessibilityTutorialActivity activity) {
      this.activity = activity;
    }

    @Override
    public final void handleMessage(@NonNull Message message) {
      switch (message.what) {
        case 1: // Close the tutorial.
          // Sets firstTimeUse to true only when the service instance exists; the activity finishes
          // either way.
          final LoganAccessibilityService service = LoganAccessibilityService.instance;
          if (service != null) service.components.preferences.putBoolean("firstTimeUse", true);
          activity.finish();
          break;
      }
    }
  }

  /**
   * Created in onCreate; message 1 is posted there and removed on the first user interaction.
   */
  public TimeoutHandler timeoutHandler;

  public static void hideKeyboard(@NonNull final View sourceView) {
    // Relies on the static inputMethodManager assigned in onCreate, so it must not be called
    // before some instance has been created.
    inputMethodManager.hideSoftInputFromWindow(sourceView.getWindowToken(), 0);
  }

  @Nullable public SpeechManager speechManager;

  @Nullable public static InputMethodManager inputMethodManager;

  /**
   * Set in onCreate to the most recently created instance.
   */
  @Nullable public static AccessibilityTutorialActivity current;

  public static final class SpeakHandler extends Handler {
    @NonNull public final AccessibilityTutorialActivity activity;

    public SpeakHandler(@NonNull final AccessibilityTutorialActivity activity) {
      this.activity = activity;
    }

    @Override public final void handleMessage(@NonNull Message message) {
      switch (message.what) {
        case 1: // Speak the stringId specified for the current module.
          // When the activity is not in the foreground, the prompt is skipped and any other
          // pending message 1 is dropped, so nothing is spoken in the background.
          if (!AccessibilityTutorialActivity.isResumed)  {
            activity.speakHandler.removeMessages(1);
          } else {
            activity.speakString(activity.moduleStringRes);
          }
          break;
      }
    }
  }
  public SpeakHandler speakHandler;

  // Finishes showing a module once its slide-in animation ends.
  private final class ModuleUpdater implements Animation.AnimationListener {
    @Override public final void onAnimationStart(Animation animation) {}
    @Override public final void onAnimationRepeat(Animation animation) {}
    @Override public final void onAnimationEnd(Animation animation) {
      // Reads the displayed child at the end of the animation, so it sets up whichever lesson
      // setDisplayedChild has just switched to.
      final AccessibilityTutorialActivity activity = AccessibilityTutorialActivity.this;
      final int idx = activity.viewAnimator.getDisplayedChild();
      final TutorialLesson lesson = (TutorialLesson) activity.viewAnimator.getChildAt(idx);
      // showModule marks the outgoing lesson inactive before switching; the incoming one becomes
      // active only here, after its animation ends.
      lesson.active = true;
      lesson.instructionsView.setVisibility(View.GONE);
      // On the last lesson the next button is hidden, on the others the finish button.
      lesson.activity.setTitle(lesson.titleResId);
      (lesson.lastLesson ? lesson.nextButton : lesson.finishButton).setVisibility(View.GONE);
      lesson.activity.getWindow().getDecorView()
              .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      // Called last, after the active flag, title, buttons and immersive flags are in place.
      lesson.onShown();
    }
  }

  public final Animation.AnimationListener moduleReseter = new ModuleUpdater();

  /**
   * Captured in onResume before it is overwritten, so onPause can write the earlier value back.
   */
  public String immersiveModeConfirmations;

  public final void showModule(int idx) {
    // Out-of-range indices are logged and ignored; for example, with 4 lessons only 0 to 3 are
    // accepted, and 4 is rejected.
    if (idx < 0 || idx >= viewAnimator.getChildCount()) {
      Log.w("LoganTutorialActivityAccessibility", "Bad tutorial module index: " + idx);
      return;
    }
    // Interrupt anything.
    if (accessibilityManager.isEnabled()) accessibilityManager.interrupt();
    if (null != speechManager) speechManager.stop();
    // Captured before setDisplayedChild, so this is the lesson being left.
    final TutorialLesson lastLesson =
            (TutorialLesson) viewAnimator.getChildAt(viewAnimator.getDisplayedChild());
    if (accessibilityManager.isEnabled())  {
      accessibilityManager.interrupt();
    }
    if (null != speechManager) {
      speechManager.stop();
    }
    // Cancels a pending prompt for the old module, so it cannot be spoken over the new one.
    speakHandler.removeMessages(1);
    viewAnimator.setOnKeyListener(null);
    lastLesson.active = false;
    // Starts the out and in animations; ModuleUpdater completes the new lesson's setup when the
    // slide-in ends.
    viewAnimator.setDisplayedChild(idx);
  }

  public final void speakString(@StringRes int stringId) {
    // No-op when no SpeechManager was obtained in onCreate.
    if (null == speechManager) {
      return;
    }
    final String string = SystemUtils.getStringForResource(getApplicationContext(), stringId);
    // Uses the text-only constructor, so the utterance has the default speech type and source; it
    // is queued, then speaking is started.
    final Utterance u = new Utterance(string);
    speechManager.addUtterance(u);
    speechManager.speak();
  }

  /**
   * 0 means no prompt; both onResume and the speech-stopped path schedule a prompt only when this
   * is greater than 0.
   */
  @StringRes public int moduleStringRes = 0;

  /**
   * True from onCreate until the first onUserInteraction, so only that first interaction cancels
   * the timeout.
   */
  public boolean waitingForInteraction = false;

  // Module to show after we come back to the foreground.
  public int startModule = -1;

  @Override public final void onConfigurationChanged(@NonNull final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override public final void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    current = this;
    final Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
    // Only the in animation gets the listener, so the lesson setup runs once per switch, not
    // twice.
    in.setAnimationListener(moduleReseter);
    final Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    speakHandler = new SpeakHandler(this);
    timeoutHandler = new TimeoutHandler(this);
    viewAnimator = new ViewAnimator(this);
    viewAnimator.setInAnimation(in);
    viewAnimator.setOutAnimation(out);
    // The order of the addView calls fixes the module indices that the "TutorialIntentStartWith"
    // extra and saved state refer to.
    viewAnimator.addView(new IntroductionLesson(this));
    viewAnimator.addView(new TextEntryLesson(this));
    // Knight's tutorial list holds basic gestures, text entry, more gestures and, where enabled,
    // table navigation, and each entry starts the lesson at its place in that list.
    if (!SystemUtils.isKnightDevice()) {
      viewAnimator.addView(new BasicNavigationLesson(this));
      viewAnimator.addView(new DeviceNavigationLesson(this));
    }
    viewAnimator.addView(new MoreGesturesLesson(this));
    // On a device where isKnightDevice is false, the table lesson is always added; where it is
    // true, the lesson is added only when table navigation is enabled.
    if (!SystemUtils.isKnightDevice() || SystemUtils.isTableNavigationEnabled()) {
      viewAnimator.addView(new TableNavigationLesson(this));
    }
    // For example, with 5 lessons, index 4 becomes the last lesson; the check guards against an
    // empty animator.
    final int lastLessonIndex = viewAnimator.getChildCount() - 1;
    if (lastLessonIndex >= 0) {
      ((TutorialLesson) viewAnimator.getChildAt(lastLessonIndex)).lastLesson = true;
    }
    final Window w = getWindow();
    final WindowManager.LayoutParams p = w.getAttributes();
    // Fixes the orientation, and keeps the screen on and shown above the lock screen while the
    // tutorial is open.
    p.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
    p.flags |= (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    w.setAttributes(p);
    setContentView(viewAnimator);
    accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
    inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    final LoganAccessibilityService loganAccessibilityService = LoganAccessibilityService.instance;
    // Returning here leaves speechManager null and startModule at -1, so onResume shows no module
    // and the timeout is never scheduled.
    if (loganAccessibilityService == null) {
      Log.w("LoganTutorialActivityAccessibility", "Failed to get LoganAccessibilityService instance.");
      return;
    }
    speechManager = loganAccessibilityService.components.speechManager;
    // A saved index takes precedence over the intent extra; both default to module 0.
    startModule = (savedInstanceState != null) ?
            savedInstanceState.getInt("active_module", 0) :
            getIntent().getIntExtra("TutorialIntentStartWith", 0);
    waitingForInteraction = true;
    // Any pending timeout is removed first, so only one close message is ever queued.
    timeoutHandler.removeMessages(1);
    timeoutHandler.sendEmptyMessageDelayed(1, TimeoutHandler.TIMEOUT_MS);
  }

  @Override public final void onDestroy() {
    super.onDestroy();
  }

  /**
   * Keeps the receiver registration in onResume and the unregistration in onPause paired, so
   * neither happens twice.
   */
  public boolean receiverRegistered = false;

  @Override public final void onPause() {
    super.onPause();

    // Restore the previous immersive mode confirmations.
    if (!TextUtils.equals(immersiveModeConfirmations, "confirmed")) {
      // Writes back the value captured in onResume, and skips the write when that value was
      // already "confirmed".
      Settings.Secure.putString(getContentResolver(),
              "immersive_mode_confirmations", immersiveModeConfirmations);
    }
    if (receiverRegistered) {
      unregisterReceiver(speechReceiver);
      receiverRegistered = false;
    }
    // Clearing this makes SpeakHandler discard a prompt that was queued before the pause.
    isResumed = false;
    if (null != speechManager) speechManager.stop();
    speakHandler.removeMessages(1);

    final LoganAccessibilityService l = LoganAccessibilityService.instance;
    // Without the service instance the tutorial cannot speak, so it finishes instead of staying
    // paused.
    if (l == null) {
      finish();
      return;
    }
  }

  @Override public final void onResume() {
    super.onResume();
    immersiveModeConfirmations = Settings.Secure.getString(getContentResolver(),
            "immersive_mode_confirmations");
    // Disable the immersive mode confirmations.
    if (!TextUtils.equals(immersiveModeConfirmations, "confirmed")) {
      // Forces "confirmed" only while the activity is in the foreground; onPause restores the
      // captured value.
      Settings.Secure.putString(getContentResolver(),
              "immersive_mode_confirmations", "confirmed");
    }
    getWindow().getDecorView()
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    // Set before showModule and before the prompt is scheduled, so a prompt that fires later is
    // not discarded.
    isResumed = true;

    if (startModule >= 0) {
      showModule(startModule);
      // Consumed once and reset, so later resumes keep the current module rather than jumping
      // back.
      startModule = -1;
    }
    if (moduleStringRes > 0) {
      // The first prompt is spoken 1500 ms after resuming.
      speakHandler.sendEmptyMessageDelayed(1, RESUME_DELAY_MS);
    }
    if (!receiverRegistered) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction("com.amazon.logan.api" + ".ACTION_SPEECH_STARTED");
      filter.addAction("com.amazon.logan.api" + ".ACTION_SPEECH_STOPPED");
      registerReceiver(speechReceiver, filter, Context.RECEIVER_EXPORTED);
      receiverRegistered = true;
    }
  }

  @Override public final void onSaveInstanceState(@NonNull final Bundle out) {
    super.onSaveInstanceState(out);
    // Read back by onCreate as startModule after the activity is recreated.
    out.putInt("active_module", viewAnimator.getDisplayedChild());
  }

  public final BroadcastReceiver speechReceiver = new BroadcastReceiver() {
    @Override public final void onReceive(Context context, @NonNull Intent intent) {
      switch (intent.getAction()) {
        case "com.amazon.logan.api" + ".ACTION_SPEECH_STARTED":
          // Speech starting cancels a queued prompt, and speech stopping queues one 8 s later, so
          // the prompt repeats only after 8 s of silence.
          speakHandler.removeMessages(1);
          break;
        case "com.amazon.logan.api" + ".ACTION_SPEECH_STOPPED":
          if (moduleStringRes > 0) {
            speakHandler.sendEmptyMessageDelayed(1, INACTIVITY_TIMEOUT_MS);
          }
          break;
      }
    }
  };

  @Override public final void onUserInteraction() {
    super.onUserInteraction();
    if (waitingForInteraction) {
      timeoutHandler.removeMessages(1);
      waitingForInteraction = false;
    }
  }
}
