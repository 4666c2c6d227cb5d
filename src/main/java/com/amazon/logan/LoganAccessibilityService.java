/*
 * Runs an Android accessibility service whose callbacks mostly hand their work to one
 * BackgroundExecutor worker. onCreate builds the worker and blocks until a lifecycle task finishes
 * on it. Accessibility events are copied and posted, and supported gestures and start-command
 * intents become tasks. onDestroy posts a final lifecycle task and briefly joins the worker
 * thread. Key events are decided on the main thread, first by the screen magnifier's menu,
 * explore-mode and remapped keys, then by the input service, and each down result is replayed for
 * its matching up through keyHandled.
 */
package com.amazon.logan;

import app.magnifier.ScreenMagnifier;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.amazon.logan.controls.AccessibilityNodeInfoControl;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.Utterance;
import com.amazon.logan.utils.AccessibilityToggleService;
import com.amazon.logan.utils.ConfirmEnableVoiceViewActivity;

import app.dialogs.AccessibilityNodeDumper;
import app.dialogs.AnalyticsCounter;
import app.dialogs.BuildUtils;
import app.dialogs.Deadline;
import app.dialogs.HiddenApiReflector;
import app.dialogs.SystemUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import accessibility.tasks.DispatchTask;
import accessibility.tasks.KeyPressTask;
import accessibility.tasks.ServiceLifecycleTask;
import accessibility.tasks.ServiceTask;
import accessibility.tasks.SpeechReceiverTask;

import accessibility.controls.ControlTraversal;

import app.accessibility3.SoundAlertPlayer;
import app.accessibility3.BackgroundExecutor;
import app.accessibility3.DurationTracker;
import app.accessibility3.LoganCore;

import app.accessibility4.BannerResources;

import app.metrics.MetricsManager;

import logging.Logs;

/**
 * Accessibility service that forwards accessibility events, gestures and key events to its
 * background worker.
 */
public class LoganAccessibilityService extends AccessibilityService {

	/**
	 * Debug builds turn on the diagnostic dump and the Deadline check around each key event in
	 * onKeyEvent.
	 */
	public static final boolean debug = BuildUtils.isDevBuild;
	private static final String TAG = "LoganAccessibilityService";

	/** Service components; null until initialized. */
	@Nullable
	public LoganCore components;
	/**
	 * Single worker that runs the posted tasks in order; it is created in onCreate before the
	 * first lifecycle task runs.
	 */
	@Nullable
	public BackgroundExecutor worker;
	/**
	 * onKeyEvent consults this first; when it is null or its callback is off, keys fall straight
	 * through to the input service.
	 */
	@Nullable
	public ScreenMagnifier screenMagnifier;
	/**
	 * Set when onServiceConnected calls disableSelf; onDestroy then finishes the service without
	 * speaking the sign-off message.
	 */
	public boolean disabledSelf = false;

	// Whether the down event of each pressed key was handled, reported again for its up event.
	public final HashMap<Integer, Boolean> keyHandled = new HashMap<Integer, Boolean>();

	/** Current accessibility service. */
	@Nullable
	public static LoganAccessibilityService instance;

	// Whether the service is started the first time.
	public boolean firstTime;

	/**
	 * Bound to the looper of the thread that constructs the service.
	 */
	public final Handler handler = new Handler();

	public static final long timeoutMillis = TimeUnit.MILLISECONDS.toMillis(250L);

	public boolean pendingSetup = false;

	/**
	 * Posts lifecycle task 3 instead of running it, so it runs on the worker after any tasks
	 * already queued; every path through onDestroy reaches it, either directly or from the
	 * sign-off utterance's listener.
	 */
	public final void finishService() {
		worker.post(new ServiceLifecycleTask(this, 3));
	}

	/** Whether spoken feedback is disabled, updated in refreshServiceInfo(). */
	public volatile boolean feedbackDisabled;

	/** Whether the text banner is on, cached in refreshServiceInfo(). */
	public volatile boolean textBannerOn;

	/**
	 * Any nonzero value means disabled, and a missing key reads as 0 (enabled). Before components
	 * exist it builds a new PreferenceSettings on the main looper, so a caller on any thread gets
	 * an answer.
	 */
	@AnyThread
	public final boolean isFeedbackDisabled() {
		PreferenceSettings prefs = components != null
				? components.preferences
				// Early initialization: preferences have not been loaded yet.
				: new PreferenceSettings(this, Looper.getMainLooper());
		return prefs.getInt("com.amazon.logan.feedback.disabled", 0) != 0;
	}

	/**
	 * Returns true only when it starts the first-use tutorial. The checks run in this order: a
	 * one-shot skip flag, the on flag, the TV manual-enable flag, then feedback. Example: with
	 * shouldSkipTutorial true and feedback enabled, the flag is cleared and false is returned, so
	 * the next call goes on to the other checks.
	 */
	@WorkerThread
	public final boolean showTutorialIfNeeded() {
		PreferenceSettings prefs = components != null
				? components.preferences
				// Early initialization: preferences have not been loaded yet.
				: new PreferenceSettings(this, Looper.myLooper());

		// Skip the tutorial once and reset the flag.
		if (prefs.getBoolean("shouldSkipTutorial", false) &&
				!isFeedbackDisabled()) {
			prefs.putBoolean("shouldSkipTutorial", false);
			return false;
		}

		PreferenceSettings savedPrefs = prefs;
		// Logan(VoiceView) is turned off on this device
		if (!savedPrefs.getBoolean("voiceview_on", false)) {
			return false;
		}

		// On Fire TV, the tutorial is only shown after a manual enablement.
		if (SystemUtils.isFireTVVariant() && !savedPrefs
				.getBoolean("manual_voice_view_enablement", false)) {
			return false;
		}

		// Reset so we don't show Tutorial next time.
		savedPrefs.putBoolean("manual_voice_view_enablement", false);

		// Don't show Tutorial if we don't need feedback
		if (isFeedbackDisabled()) {
			return false;
		}

		// When the service was enabled by a TV touch, a confirmation activity opens instead of the
		// tutorial; firstTimeUse is left untouched and the method still returns false.
		if (SystemUtils.isFireTVVariant() && prefs.getBoolean("enabledViaFireTVTouch", false)) {
			Log.i(TAG, "Enabled via TV touch");
			Intent intent = new Intent(this, ConfirmEnableVoiceViewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (prefs.getBoolean("firstTimeUse", true)) {
			// Cleared before launching, so later calls skip this branch and the tutorial opens
			// only once per preference store.
			prefs.putBoolean("firstTimeUse", false);
			final Intent tutorial;
			// The welcome action depends on the device variant; other devices fall back to the
			// platform's basic-gestures screen.
			if (SystemUtils.isFireTV()) {
				tutorial = new Intent("com.amazon.logan.action.TV_TUTORIAL_WELCOME");
			} else if (SystemUtils.isKnightDevice()) {
				tutorial = new Intent("com.amazon.logan.action.KNIGHT_TUTORIAL_WELCOME");
			} else {
				tutorial = new Intent("android.accessibility.BASIC_GESTURES");
			}
			// NEW_TASK is required because a service, not an activity, starts it.
			tutorial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(tutorial);
			return true; // We showed it.
		}
		return false; // Feature enabled but we didn't show Tutorial.
	}

	/**
	 * Performs a global action on API 34+, otherwise dispatches the key code on a new thread.
	 *
	 * @param linuxKeyCode        Key code to dispatch. Used on <= 33.
	 * @param accessibilityAction Accessibility action to call. Used on 34+
	 */
	public final void performGlobalActionCompat(int linuxKeyCode, int accessibilityAction) {
		// API 34 is compared numerically. On older releases KeyPressTask runs on its own thread,
		// so the caller does not wait for the key to be dispatched.
		if (Build.VERSION.SDK_INT >= 34) // Build.VERSION_CODES.UPSIDE_DOWN_CAKE
			performGlobalAction(accessibilityAction);
		else new Thread(new KeyPressTask(linuxKeyCode)).start();
	}

	/**
	 * Prints nothing unless this is a debug build and components exist. The output is a header, a
	 * block for each window that has a root with its node tree, then the speech, alert, overlay
	 * and touch-explorer sections and, except on TV, the latency lines.
	 */
	@Override
	public final void dump(FileDescriptor fd, @NonNull PrintWriter writer, String[] args) {
		if (debug && components != null) {
			String versionName = "unknown";
			try {
				// Cuts everything from the first hyphen, so "2.3-beta-4" becomes "2.3"; a missing
				// package keeps "unknown".
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName
						.replaceAll("-.*$", "");
			} catch (PackageManager.NameNotFoundException e) {
				// Keep the placeholder version.
			}
			writer.println("version " + versionName);
			writer.println("product " + Build.PRODUCT);
			writer.println("API " + Build.VERSION.SDK_INT);
			// System properties are read through reflection, and each line is skipped when the
			// property is absent (null).
			String buildFingerprint = HiddenApiReflector.getSystemPropertyString("ro.product.build.fingerprint");
			if (buildFingerprint != null) {
				writer.println("build.fingerprint " + buildFingerprint);
			}
			String buildDate = HiddenApiReflector.getSystemPropertyString("ro.product.build.date");
			if (buildDate != null) {
				writer.println("build.date " + buildDate);
			}
			// Passed to every node dump as the focus marker, and used below as the fallback root.
			AccessibilityNodeInfoControl inputFocusControl = components.getAccessibilityFocusControl();
			List<AccessibilityWindowInfo> windows = components.windows;
			// Stays false unless some window dump returns true; in that case the tree above the
			// focused control is dumped instead.
			boolean dumped = false;
			if (windows != null) {
				for (int i = 0; i < windows.size(); ++i) {
					AccessibilityWindowInfo window = windows.get(i);
					// Windows without a root node are skipped.
					if (window == null || window.getRoot() == null) {
						continue;
					}
					writer.println("window" +
							" id=" + window.getId() +
							" type=" + window.getType() +
							" layer=" + window.getLayer() +
							" active=" + window.isActive() +
							" focused=" + window.isFocused() +
							" accessibility-focused=" + window.isAccessibilityFocused());
					// The |= keeps dumped true once any window's dump has returned true.
					dumped |= AccessibilityNodeDumper.dumpNode(writer,
							ControlTraversal.getRootControl(
									components.getControl(window.getRoot(), true)),
							"  ", 0, inputFocusControl);
				}
			}
			if (!dumped) {
				AccessibilityNodeDumper.dumpNode(writer,
						ControlTraversal.getRootControl(inputFocusControl),
						"  ", 0, inputFocusControl);
			}
			components.speechManager.dump(fd, writer, args);

			SoundAlertPlayer alertManager = components.soundAlertPlayer;
			writer.println("");
			writer.println("");
			writer.println("=== Logan AlertManager Info ===");
			// The player's suppressed field is printed as its muted state.
			writer.printf("   muted?: %b%n", alertManager.suppressed);

			BannerResources screenCurtain = components.accessibilityOverlay;
			writer.println("");
			writer.println("");
			writer.println("=== Logan ScreenCurtainController Info ===");
			// The overlay's shown flag prints as Enabled or Disabled.
			writer.printf("   state: %s%n", screenCurtain.shown ? "Enabled" : "Disabled");

			writer.println("");
			writer.println("");
			writer.println("=== TouchExplorer Info ===");
			// The secure setting counts as on only when it equals 1; an absent setting reads as 0.
			writer.printf("   isLegacyTouchExplorerEnabled: %b%n",
					Settings.Secure.getInt(components.service.getContentResolver(),
							"accessibility_use_legacy_touch_explorer", 0) == 1);

			// The latency lines are left out on TV variants.
			if (!SystemUtils.isFireTV()) {
				writer.println("");
				writer.println("");
				writer.println("=== Logan Performance Metrics ===");

				// Each figure is read under the tracker's lock. The average is total over count,
				// so 900 ms over 3 samples prints 300; with no samples it prints 0, which avoids a
				// division by zero.
				final DurationTracker speechTracker = components.lastTouchTimestamp;
				long speechMinimum;
				long speechAverage;
				long speechMaximum;
				synchronized (speechTracker) {
					speechMinimum = speechTracker.minDuration;
				}
				synchronized (speechTracker) {
					speechAverage = speechTracker.sampleCount == 0L
							? 0L : speechTracker.totalDuration / speechTracker.sampleCount;
				}
				synchronized (speechTracker) {
					speechMaximum = speechTracker.maxDuration;
				}
				writer.println(String.format("   touch to speech: %1$d ms, %2$d ms, %3$d ms",
						speechMinimum, speechAverage, speechMaximum));

				// The touch-to-sound tracker is read the same way: minimum, average and maximum.
				final DurationTracker soundTracker = components.lastKeyTimestamp;
				long soundMinimum;
				long soundAverage;
				long soundMaximum;
				synchronized (soundTracker) {
					soundMinimum = soundTracker.minDuration;
				}
				synchronized (soundTracker) {
					soundAverage = soundTracker.sampleCount == 0L
							? 0L : soundTracker.totalDuration / soundTracker.sampleCount;
				}
				synchronized (soundTracker) {
					soundMaximum = soundTracker.maxDuration;
				}
				writer.println(String.format("   touch to sound: %1$d ms, %2$d ms, %3$d ms",
						soundMinimum, soundAverage, soundMaximum));
			}
		}
	}

	/**
	 * Sets the focus rect appearance. Only available from API 31.
	 */
	public final void setFocusAppearance(boolean enable) {
		// Below API 31 it does nothing. Disabling passes a stroke width of 0 and keeps the
		// resource color, so only the width changes.
		if (Build.VERSION.SDK_INT >= 31) {
			final int focusRectColor = ContextCompat.getColor(this, R.color.default_focus_rect_color);
			final int focusStrokeWidth =
					getResources().getDimensionPixelSize(R.dimen.default_focus_rect_stroke_width);
			setAccessibilityFocusAppearance(enable ? focusStrokeWidth : 0, focusRectColor);
		}
	}

	/**
	 * Updates service info and caches the text banner preference.
	 */
	@WorkerThread
	public final void refreshServiceInfo() {
		// Re-derives the spoken-feedback bit from the preference, clearing it with &
		// ~FEEDBACK_SPOKEN when feedback is disabled and setting it with | otherwise. Touch
		// exploration, multi-finger gestures and double-tap handling are requested every time, and
		// the changes take effect only through setServiceInfo. textBannerOn is updated even when
		// getServiceInfo returns null, and components must be non-null here. Together with
		// feedbackDisabled it decides in onKeyEvent whether the input service sees keys.
		AccessibilityServiceInfo info = getServiceInfo();
		if (info != null) {
			feedbackDisabled = isFeedbackDisabled();
			info.feedbackType = feedbackDisabled
					? info.feedbackType & ~AccessibilityServiceInfo.FEEDBACK_SPOKEN
					: info.feedbackType | AccessibilityServiceInfo.FEEDBACK_SPOKEN;
			info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE
					| AccessibilityServiceInfo.FLAG_REQUEST_MULTI_FINGER_GESTURES
					| AccessibilityServiceInfo.FLAG_SERVICE_HANDLES_DOUBLE_TAP;

			// Two-finger passthrough is requested only on that tablet variant.
			if (SystemUtils.isAndroid14FireTablet()) {
				info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_2_FINGER_PASSTHROUGH;
			}

			setServiceInfo(info);
		}
		textBannerOn = components.preferences.getBoolean("text_banner_on", false);
	}

	/**
	 * Whether the service is started the first time.
	 */
	@WorkerThread
	public boolean isFirstTime() {
		return firstTime;
	}

	@Override
	public final void onAccessibilityEvent(AccessibilityEvent aeOriginal) {
		// The event is copied with obtain because the platform may recycle the original once this
		// callback returns; the copy goes to the worker with task code 1.
		int it=1;
		AccessibilityEvent event = AccessibilityEvent.obtain(aeOriginal);
		worker.post(new ServiceTask(this, event, it));
	}

	/**
	 * Publishes the static instance and starts metrics. It then blocks the main thread until the
	 * worker finishes lifecycle task 2, so that task's setup is done before onCreate returns. If
	 * interrupted, components is cleared, which makes onGesture and onInterrupt return early.
	 */
	@MainThread
	@Override
	public final void onCreate() {
		super.onCreate();
		instance = this;
		MetricsManager.initialize(this);

		worker = new BackgroundExecutor();

		try { worker.executeAndWait(new ServiceLifecycleTask(this, 2)); }
		catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();

			// Initialization did not finish, so the components are not usable.
			this.components = null;
		}
	}

	@Override
	@MainThread
	public final void onDestroy() {
		Log.i(TAG, "onDestroy() called");

		// Speak the sign-off message before finishing the service.
		if(components !=null && SystemUtils.isAndroid14FireTablet()) {
			// On that tablet variant the toggle preference is turned off first. Unless the service
			// disabled itself, a non-interruptible sign-off is put at the front of the stopped
			// queue, and the service finishes from either listener callback, whether the speech
			// ends or is stopped.
			AccessibilityToggleService.disableVoiceView(this, components.preferences);

			if (!disabledSelf) {
				Utterance u = new Utterance(getString(R.string.signoff_message));
				u.setInterruptible(false);
				u.setListener(new Utterance.Listener() {
					@Override
					public final void onFinished() {
						finishService();
					}
					@Override
					public final void onStopped() {
						finishService();
					}
				});
				components.speechManager.stop();
				components.speechManager.addToFrontOfSpeechQueue(u);
				components.speechManager.speak();
			} else {
				finishService();
			}
		} else {
			finishService();
		}

		// Waits on the main thread for the worker thread to end, at most as long as onCreate
		// waits for the start, so a sign-off the engine never reports cannot hang the main
		// thread; an interrupt only restores the flag.
		if (worker != null) {
			try {
				worker.thread.join(BackgroundExecutor.timeoutMillis);
			} catch (InterruptedException t) {
				Thread.currentThread().interrupt();
			}
		}
		// Under the manager's lock, the recorder is shut down and both static references are
		// cleared. When the recorder is already null, it only logs an error, and only if logging
		// is enabled.
		MetricsManager manager = MetricsManager.getInstance();
		if (manager != null) {
			synchronized (manager) {
				if (MetricsManager.recorder == null) {
					if (Logs.loggingEnabled) {
						Log.e("b", "Metrics have not been initialized. Please call init().");
					}
				} else {
					Logs.info("b", "Shutdown called");
					MetricsManager.recorder.shutdown();
					MetricsManager.recorder = null;
					Logs.info("b", "setA11yMetrics called with null");
					MetricsManager.instance = null;
				}
			}
		}
		// super.onDestroy runs last, after the worker join and the metrics shutdown.
		super.onDestroy();
	}

	@MainThread
	@Override
	public final boolean onGesture(int gestureId) {
		// Without components no gesture is consumed. Support is decided right away on the main
		// thread so the return value matches it, while the gesture's work runs later on the
		// worker.
		if (components == null) return false;

		// Only supported gestures are handled on the worker.
		boolean handled = components.inputService.isSupportedGesture(gestureId);
		if (handled) worker.post(new DispatchTask(gestureId, 0, this));
		return handled;
	}

	@WorkerThread
	@Override
	public final void onInterrupt() {
		// Ignored until components exist; otherwise lifecycle task 0 is posted.
		if (components != null) worker.post(new ServiceLifecycleTask(this, 0));
	}

	@MainThread
	@Override
	public final boolean onKeyEvent(@Nullable KeyEvent event) {
		// A null event is never consumed.
		if (event == null) {
			return false;
		}
		final int action = event.getAction();
		final int keycode = event.getKeyCode();

		// Up events are only handled for keys whose down event was recorded.
		if ((action == KeyEvent.ACTION_UP) && !keyHandled.containsKey(keycode)) {
			// An up whose down was not recorded passes through, which also means the remove at the
			// end always finds an entry to unbox.
			return false;
		}

		final boolean needDebug = debug;
		// In debug builds a Deadline starts here and is checked once handling is done.
		final Deadline slowKeydown = needDebug ? new Deadline() : null;

		// Menu, explore-mode and remapped keys of the magnifier.
		boolean handled;
		// Read once into a local, so the whole block sees the same magnifier.
		final ScreenMagnifier magnifier = screenMagnifier;
		// The labeled block is left through break as soon as handled is decided, and every path
		// assigns it first.
		magnifierKeys:
		{
			if (magnifier == null || !magnifier.callbackEnabled) {
				handled = false;
				break magnifierKeys;
			}
			// Uptime milliseconds, the same clock used by lastActionTime and the history
			// timestamps.
			long now = SystemClock.uptimeMillis();
			// Only the last three key events are remembered.
			magnifier.keyHistory.add(new Pair<>(now, keycode));
			if (magnifier.keyHistory.size() > 3) {
				magnifier.keyHistory.remove(0);
			}
			if (keycode == KeyEvent.KEYCODE_MENU) {
				if (action == KeyEvent.ACTION_DOWN) {
					// A quickly repeated menu key sequence is not handled.
					if (now - magnifier.lastActionTime < ScreenMagnifier.MENU_REPEAT_TIMEOUT
							&& magnifier.isRepeatingKey(KeyEvent.KEYCODE_MENU, 2)) {
						ArrayList recentKeys = magnifier.keyHistory;
						// index points at the second-to-last entry, the earlier menu press. If
						// that press came within KEY_INTERVAL_TIMEOUT of the entry before it, the
						// down is not handled. Example: the history [menu@100, menu@150, menu@400]
						// gives index 1 and 150 - 100 = 50, which is compared with the timeout.
						int index = recentKeys.size() - 2;
						if (index >= 1 && ((Long) ((Pair) recentKeys.get(index)).first)
								- ((Long) ((Pair) recentKeys.get(index - 1)).first)
								< ScreenMagnifier.KEY_INTERVAL_TIMEOUT) {
							handled = false;
							break magnifierKeys;
						}
					}
					// Otherwise the menu down is consumed and locks the magnifier, so keys pressed
					// next go to it.
					handled = true;
					magnifier.locked = true;
					// Menu held alone toggles explore mode once; its up or any other key cancels
					// this, and the key's repeated downs while held leave it be.
					if (event.getRepeatCount() == 0) {
						magnifier.handler.sendEmptyMessageDelayed(4, ScreenMagnifier.ONE_SECOND_MS);
					}
					break magnifierKeys;
				}
				if (action == KeyEvent.ACTION_UP) {
					// Cancels pending message 4 and stamps lastActionTime for the repeat check
					// above; the up is consumed only if its down locked the magnifier.
					magnifier.handler.removeMessages(4);
					magnifier.lastActionTime = now;
					if (magnifier.locked) {
						magnifier.locked = false;
						handled = true;
					} else {
						handled = false;
					}
					break magnifierKeys;
				}
			} else {
				// Any key other than menu resets the repeat timer and cancels pending message 4.
				magnifier.lastActionTime = 0L;
				magnifier.handler.removeMessages(4);
			}
			// A home up schedules message 2 200 ms later, replacing any pending one, unless
			// message 1 is already pending.
			if (keycode == KeyEvent.KEYCODE_HOME && action == KeyEvent.ACTION_UP
					&& !magnifier.handler.hasMessages(1)) {
				magnifier.handler.removeMessages(2);
				magnifier.handler.sendEmptyMessageDelayed(2, 200L);
			}
			if (magnifier.locked && action == KeyEvent.ACTION_DOWN) {
				// Keys pressed while the menu key is held go to the magnifier.
				magnifier.heldKeys.add(keycode);
				magnifier.handleKeyEvent(keycode);
				handled = true;
				break magnifierKeys;
			}
			// From here on, the key counts as handled unless a path below reassigns it.
			handled = true;
			if (magnifier.exploreMode) {
				if (action == KeyEvent.ACTION_DOWN) {
					if (magnifier.handleKeyEvent(keycode)) {
						AnalyticsCounter.countEvent("HandledKeyInExploreMode");
						magnifier.heldKeys.add(keycode);
						break magnifierKeys;
					}
					// A back down in explore mode is consumed even though handleKeyEvent declined
					// it.
					if (keycode == KeyEvent.KEYCODE_BACK) {
						break magnifierKeys;
					}
				} else if (action == KeyEvent.ACTION_UP && keyHandled.size() == 1
						&& (magnifier.isRepeatingKey(KeyEvent.KEYCODE_BACK, 1)
								|| magnifier.isRepeatingKey(KeyEvent.KEYCODE_HOME, 1))) {
					// Back or home leaves explore mode.
					magnifier.setExploreMode(false);
					// Any key but back goes on to the heldKeys removal below after explore mode
					// ends.
					if (keycode == KeyEvent.KEYCODE_BACK) {
						break magnifierKeys;
					}
				}
			}
			// Zoom and pan keys are remapped to media and D-pad codes before they reach the
			// magnifier, and the original code is held so that its up is consumed too.
			if (action == KeyEvent.ACTION_DOWN) {
				int mappedKeyCode;
				if (keycode == KeyEvent.KEYCODE_ZOOM_IN) {
					mappedKeyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
				} else if (keycode == KeyEvent.KEYCODE_ZOOM_OUT) {
					mappedKeyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
				} else if (keycode == ScreenMagnifier.ZOOM_TOGGLE_KEYCODE) {
					mappedKeyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
				} else if (keycode == ScreenMagnifier.PAN_UP_KEYCODE) {
					mappedKeyCode = KeyEvent.KEYCODE_DPAD_UP;
				} else if (keycode == ScreenMagnifier.PAN_DOWN_KEYCODE) {
					mappedKeyCode = KeyEvent.KEYCODE_DPAD_DOWN;
				} else if (keycode == ScreenMagnifier.PAN_LEFT_KEYCODE) {
					mappedKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				} else if (keycode == ScreenMagnifier.PAN_RIGHT_KEYCODE) {
					mappedKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				} else {
					mappedKeyCode = KeyEvent.KEYCODE_UNKNOWN;
				}
				if (mappedKeyCode != KeyEvent.KEYCODE_UNKNOWN) {
					magnifier.handleKeyEvent(mappedKeyCode);
					magnifier.heldKeys.add(keycode);
				} else {
					// An unmapped down is consumed only if the same code is still held; remove
					// returns false otherwise.
					handled = magnifier.heldKeys.remove(keycode);
				}
			} else {
				// An up is consumed only for a key recorded as held, and the removal releases it.
				handled = magnifier.heldKeys.remove(keycode);
			}
		}

		// Keys the magnifier left unhandled go to the input service only while spoken feedback or
		// the text banner is on; with both off they pass through unconsumed.
		if (!handled && (!feedbackDisabled || textBannerOn)) {
			// Let the input service handle the key.
			handled = components.inputService.onKeyEvent(event);
		}
		if (needDebug) {
			slowKeydown.check();
		}

		// The up returns the stored down result, so both halves of a key press are consumed or
		// both pass through.
		if (action == KeyEvent.ACTION_DOWN) {
			// Remember the result of the down event for the matching up event.
			keyHandled.put(keycode, handled);
			return handled;
		} else {
			return keyHandled.remove(keycode);
		}
	}

	@MainThread
	@Override
	public final void onServiceConnected() {
		// On that tablet variant it may launch a language picker. If the picker forces the service
		// off, disabledSelf is set before disableSelf so that onDestroy skips the sign-off;
		// otherwise the toggle preference is turned on. Lifecycle task 1 is posted in every case.
		super.onServiceConnected();
		if (SystemUtils.isAndroid14FireTablet() && components != null) {
			boolean enableFromOobeLangPicker = components.preferences.getBoolean(
					"enable_logan_from_lang_picker", false);

			boolean forceDisabled = AccessibilityToggleService.launchLanguagePickerIfOobe(
					getApplicationContext(), enableFromOobeLangPicker);

			//  Reset after we check
			if (enableFromOobeLangPicker) {
				components.preferences.putBoolean("enable_logan_from_lang_picker", false);
			}

			if (forceDisabled) {
				disabledSelf = true;
				disableSelf();
			} else {
				AccessibilityToggleService.enableVoiceView(this, components.preferences);
			}
		}
		worker.post(new ServiceLifecycleTask(this, 1));
	}

	@Override
	public final int onStartCommand(@Nullable Intent intent, int i, int i2) {
		SpeechReceiverTask task;
		// Three intent actions map to SpeechReceiverTask codes 0, 2 and 1, which run on the
		// worker; a null intent, a null action or any other action does nothing. START_STICKY on
		// every path asks the system to restart the service after it is killed.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			switch (action) {
				case "com.ivona.orchestrator.action.BEST_VOICE_FOR_DOWNLOAD":
					task = new SpeechReceiverTask(this, intent, 0);
					break;
				case "com.amazon.logan.SET_TTS_LANGUAGE":
					task = new SpeechReceiverTask(this, intent, 2);
					break;
				case "com.amazon.kindle.CONTENT_SUPPORT_INSTALLED":
					task = new SpeechReceiverTask(this, intent, 1);
					break;
				default:
					return Service.START_STICKY;
			}
			worker.post(task);
		}

		return Service.START_STICKY;
	}
}
