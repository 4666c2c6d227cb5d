/*
 * Turns gestures, keys and accessibility events into speech, earcons, cursor moves and global
 * actions for a screen reader. The constructor takes the core's cursor, speech manager and menus,
 * and register() adds this handler as a listener to the input service, core, cursor and speech
 * manager, which unregister() reverses. Several callbacks first offer the event to the scripts
 * that onNewWindow made active for the current package. Control speech runs through speakControl,
 * whose final-utterance listener advances continuous reading, speaks a deferred live-region
 * control, or requests delayed hints. Shared state includes review-mode and reading flags, pending
 * speech, visited controls and per-window breadcrumbs.
 */
package app.accessibility2;

import amazon.app.AmazonKeyguardManager;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.logan.InputService;
import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.QuickMenuController;
import com.amazon.logan.speech.QuickMenuResetCallback;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;
import com.amazon.logan.tutorial.GesturePracticeActivity;
import com.amazon.logan.utils.AccessibilityToggleService;
import com.amazon.logan.utils.TypingStyleAlertDialogActivity;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.DepthBoundary;
import accessibility.controls.ControlHelper;
import accessibility.controls.ControlRole;
import accessibility.controls.ControlTracker;
import accessibility.controls.ControlTraversal;
import accessibility.controls.EditTextControl2;
import accessibility.controls.GridControl;
import accessibility.controls.NavigationCursor;
import accessibility.controls.SliderControl;
import accessibility.controls.TableCellControl;
import accessibility.controls.TableControl;

import accessibility.tasks.ServiceTask;

import accessibility3.DebugUtils;
import accessibility3.FeatureChecker;
import accessibility3.LocaleUtils;
import accessibility3.LoganProviderUris;
import accessibility3.ResultMapper;

import app.accessibility3.ActionStateMachine;
import app.accessibility3.ConfigChangeReceiver;
import app.accessibility3.ContextPresenter;
import app.accessibility3.FocusTracker;
import app.accessibility3.LoganCore;
import app.accessibility3.NodeBreadcrumb;
import app.accessibility3.SoundAlertPlayer;

import app.accessibility4.OverlayWindow;
import app.accessibility4.BannerResources;
import app.accessibility4.BannerTask;

import app.dialogs.AnalyticsCounter;
import app.dialogs.BuildUtils;
import app.dialogs.Deadline;
import app.dialogs.FlagHolder;
import app.dialogs.JapaneseHelper;
import app.dialogs.PlatformSettings;
import app.dialogs.ProgressTimer;
import app.dialogs.SystemUtils;
import app.dialogs.TraversalDispatcher;

import app.metrics.MetricGroup;
import app.metrics2.MetricsRecorder;

import app.speech.AccessibilityTextCollector;
import app.speech.LabelRule;
import app.speech.LoganVerbosityManager;
import app.speech.Rule;
import app.speech.SpeechBuilder;
import app.speech.SpeechMarkup;

import braille.ActionRunnable;

import java.text.BreakIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NavigationEventHandler implements LoganCore.ControlListener, InputService.EventCallback, NavigationCursor.NavigationListener, ConfigChangeReceiver.ConfigListener, FocusTracker.FocusListener, TraversalDispatcher.TraversalHost, SpeechManager.StateListener {
    /**
     * Static, so shared by all instances and overwritten by each constructor with
     * SystemUtils.isFireTVVariant(). When true, gesture 101 and every gesture that reaches the
     * redirect check in onGesture go to gestureRedirector, and onHoverEnter ignores controls that
     * lack the touchable extra string.
     */
    public static boolean isGestureRedirectEnabled;
    /**
     * Set from BuildUtils.isDevBuild; here it only gates extra warning logs when quickSpeechMenu
     * or handledArrowKeys is null.
     */
    public static final boolean DEBUG = BuildUtils.isDevBuild;
    /**
     * Gesture codes 1, 2, 3, 4 and 7 are redirected to gestureRedirector when the current
     * control's package is eligible, even while isGestureRedirectEnabled is false. In the switch
     * of onGesture these same codes adjust or navigate, step between controls, or cycle
     * granularity.
     */
    public static final HashSet<Integer> FIRE_TV_REDIRECT_GESTURES;
    /**
     * Holds exactly the codes the continuous-reading branch of onGesture handles: 1 and 2 move by
     * granularity, 27, 31 and 5206 rewind by element, and 28, 32 and 5207 skip by element. A code
     * added here without a branch there only logs a warning and returns false, without counting a
     * metric.
     */
    @NonNull
    public static final HashSet<Integer> CONTINUOUS_READING_SKIP_GESTURES;
    /**
     * One second: a MENU key-down arriving within this time of the previous MENU key-down counts
     * as a double press, which speaks the menu string and passes the key on unconsumed.
     */
    public static final long MENU_DOUBLE_PRESS_MS;
    /**
     * TimeUnit.MILLISECONDS.toMillis leaves the value unchanged, so this is 1500 ms, the delay
     * speechCallback gives the ContextPresenter before it collects orientation text and hints
     * after a control finishes speaking.
     */
    public static final long HINT_DELAY_MS;
    /**
     * 100 ms between retries in continueReading while scrollState reports state 2.
     */
    public static final long CONTINUOUS_READING_RETRY_MS;
    /**
     * 300 ms. A play/pause key-down queues reviewModeHandler message 1 with this delay; if the
     * message is still queued when the key comes up, the press is treated as short and a global
     * action runs.
     */
    public static final long PLAY_PAUSE_LONG_PRESS_MS;
    /**
     * 100 ms between retryFindCursor attempts; retries stop once the attempt count reaches five,
     * so the input-focus search spans about half a second before the fallback.
     */
    public static final long INPUT_FOCUS_RETRY_MS;
    /**
     * One second. A MENU key-down queues reviewModeHandler message 0 with this delay, which
     * toggles review mode if no other key event arrives first; a consumed MENU key-up sooner than
     * this after its key-down speaks where-am-I instead.
     */
    public static final long MENU_LONG_PRESS_MS;
    /**
     * Passed to keyEventDispatcher as its long-press threshold: handleReviewKey queues a message
     * per key code for this long, and a key-up that still finds it queued is handled as a short
     * press.
     */
    public static final long REVIEW_KEY_LONG_PRESS_MS;
    /**
     * From SystemUtils.isKnightVariant(); when true, gesture 9 goes through performHome, which
     * checks that setup is complete, instead of calling global action 3 directly.
     */
    public static final boolean IS_FIRE_TV_MULTIMODAL;
    public static final long TWO_SECONDS_MS;
    /**
     * Marks review mode that onNewWindow turned on, on TV, because the window's navigationMode
     * extra was "1". Only review mode entered that way is turned off again by a later window
     * without the extra, the volume panel excepted; exitReviewMode clears it.
     */
    public boolean autoReviewMode;
    /**
     * The cursor's control when review mode was entered; exitReviewMode moves the cursor back to
     * it once the off message finishes, provided refresh() still succeeds. onNewWindow sets it to
     * null, so a control from an earlier window is never restored.
     */
    @Nullable
    public AccessibilityControl reviewModeStartNode;
    /**
     * Set when play/pause goes down; cleared on every key-down in onKeyEvent and by onGesture for
     * gestures other than 19 and 5201 that reach its reset step. While set, announceNode speaks a
     * live-region control only when cursor.announce is true. Read and written only under
     * liveRegionLock.
     */
    @GuardedBy("liveRegionLock")
    public boolean liveRegionsSuppressed;
    /**
     * Guards non-HTML heading navigation against re-entry: navigate sets it when a search starts
     * and returns at once while it is set; stopHeadingSearch and a newly focused control clear it.
     */
    public boolean isHeadingSearchActive;
    /**
     * A second cursor that follows input focus while the main cursor sits on a keyboard key.
     * onCurrentControlChanged creates it on the first key and drops it when focus leaves keys;
     * while it exists, character, word and sentence moves, text refreshes, selection changes and
     * input-focus changes apply to it.
     */
    @Nullable
    public NavigationCursor nestedCursor;
    /**
     * Last result of SystemUtils.isPackageEligible for a new window; onNewWindow queues an
     * entering or leaving utterance only when this result changes.
     */
    public boolean isFireTvWindow;
    /**
     * True once scheduleCursorRefresh has posted its refresh runnable, so further calls post
     * nothing; onNewWindow sets it back to false.
     */
    public volatile boolean needsCursorRefresh;
    /**
     * True from the moment speakControl queues a control's utterances until the last of them
     * finishes or stops; meanwhile announceNode parks changed controls in pendingNode instead of
     * speaking over them.
     */
    public boolean isPendingSpeech;
    /**
     * At most one control waits here; a later announceNode replaces it, so only the newest waiting
     * control is spoken when the current speech finishes.
     */
    @Nullable
    public AccessibilityControl pendingNode;
    /**
     * Event time of the last MENU key-down, used for the double-press test on the next key-down
     * and the short-press test on key-up.
     */
    public long lastMenuKeyTime;
    /**
     * Records whether the last MENU key-down was consumed; the key-up returns the same value, so
     * the down and up of one press are consumed or passed on together.
     */
    public boolean isMenuPressValid;
    /**
     * Each of these three is true between its key's down and up events. MENU and BACK held
     * together make handleKeyEvent consume every key, and play/pause held turns D-pad presses into
     * quick menu controls.
     */
    public boolean isMenuKeyDown;
    public boolean isBackKeyDown;
    public boolean isPlayPauseKeyDown;
    /**
     * Volatile, so a toggle made on one thread is seen by the key path and the worker callbacks
     * that test it.
     */
    public volatile boolean isReviewModeOn;
    /**
     * When set, selected items are announced on Fire TV and in eligible packages too.
     */
    public boolean reportAllSelections;
    @NonNull
    public final AtomicBoolean navigationActive = new AtomicBoolean();
    /**
     * Keyed by window id. Off TV, onCurrentControlChanged stores a breadcrumb for each newly
     * focused control that refreshes, or removes the entry when it does not; findInitialFocus
     * removes the entry when it reads it, so each breadcrumb restores focus at most once.
     */
    @GuardedBy("breadcrumbs")
    @NonNull
    public final SparseArray<NodeBreadcrumb> breadcrumbs = new SparseArray<>();
    /**
     * Handles messages on the looper of the thread that constructs this object. Message 0, queued
     * by a MENU key-down with the long-press delay, toggles review mode; message 1 is only a
     * marker whose presence at play/pause key-up means a short press. The locale retry task is
     * posted here too.
     */
    public final Handler reviewModeHandler = new Handler(Looper.myLooper()) {
        @Override
        public final void handleMessage(@NonNull Message msg) {
            // Other messages do nothing here. handleKeyEvent removes message 0 on every key event,
            // so the toggle happens only if no key event arrives before the delay ends.
            if (msg.what == 0) {
                if (!isReviewModeOn) {
                    enterReviewMode();
                } else {
                    exitReviewMode();
                }
            }
        }
    };
    /**
     * Lets gesture 5404 warn once: the first 5404 speaks a warning and sets this, a following 5404
     * proceeds, and other gestures or onHoverEnter can clear it again.
     */
    public boolean hasWarnedFourFinger = false;
    /**
     * Message 0 re-enters continueReading after CONTINUOUS_READING_RETRY_MS, but only while
     * continuous reading is still on, so a stop in the meantime ends the chain.
     */
    public final Handler cursorRetryHandler = new Handler(Looper.myLooper()) {
        @Override
        public final void handleMessage(@NonNull Message msg) {
            if (msg.what == 0 && isContinuousReading()) {
                continueReading();
            }
        }
    };
    /**
     * Message 0 carries the next attempt number as an Integer in obj, as retryFindCursor posts it,
     * and feeds it back to retryFindCursor.
     */
    public final Handler nodeRetryHandler = new Handler(Looper.myLooper()) {
        @Override
        public final void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                int attempt = (Integer) msg.obj;
                retryFindCursor(attempt);
            }
        }
    };
    /**
     * Controls announced since the last key event, or since the last gesture when the current
     * control's package is eligible. On TV or in an eligible package, onCurrentControlChanged
     * returns early for a control already recorded, so a control re-focused by events is not
     * spoken twice. Guarded by itself.
     */
    @GuardedBy("visitedNodes")
    @NonNull
    public final ControlTracker visitedNodes = new ControlTracker();
    /**
     * Built with this handler as its host; handleReviewKey uses its handler and longPressMs to
     * tell short presses from long ones.
     */
    public final TraversalDispatcher keyEventDispatcher = new TraversalDispatcher(this, REVIEW_KEY_LONG_PRESS_MS);
    /**
     * Mutes speech while a key is held and reacts on release; onKeyEvent sends it its messages.
     */
    @NonNull
    public final SpeechResumeHandler speechResumeHandler = new SpeechResumeHandler(this);
    /**
     * Lock for liveRegionsSuppressed and nothing else.
     */
    @NonNull
    public final Object liveRegionLock = new Object();
    public long lastHeadingTime = 0L;
    /**
     * Mirrors whether the speech manager last reported Paused. A resume gesture, 19 or 5201, while
     * it is true only clears it; otherwise the gesture calls resumeSpeech and plays earcon 12 when
     * nothing resumes.
     */
    public boolean wasSpeechPaused = false;
    /**
     * Attached by speakControl to the last utterance of a control, so it fires once per
     * announcement; its onFinished drives continuous reading, deferred live-region speech and hint
     * collection.
     */
    public final Utterance.Listener speechCallback = new Utterance.Listener() {
        @Override
        public final void onFinished() {
            // Cleared first so that announceNode, called below for a deferred control, speaks it
            // at once instead of deferring it again.
            isPendingSpeech = false;

            // Continuous reading takes priority: the next control is reached through
            // continueReading, and each announcement made with speakControl ends here again.
            if (isContinuousReading()) {
                continueReading();
            } else {
                // Otherwise a deferred live-region control is spoken; speakControl attaches this
                // listener again, so any control deferred meanwhile is spoken next.
                AccessibilityControl node = pendingNode;
                if (node != null) {
                    pendingNode = null;
                    announceNode(node);
                } else if (!isReviewModeOn) {
                    int delay = (int) HINT_DELAY_MS;
                    EnumSet<ContextPresenter.SpeakFlag> flags = EnumSet.noneOf(ContextPresenter.SpeakFlag.class);

                    // Each verbosity flag is read in its own synchronized block on
                    // verbosityController. Example: reminders off, usage hints on and described-by
                    // off give {OrientationText, UsageHints}.
                    boolean shouldForce;
                    synchronized (verbosityController) {
                        shouldForce = verbosityController.forceControlReminders;
                    }
                    flags.add(shouldForce ? ContextPresenter.SpeakFlag.ForceOrientationText : ContextPresenter.SpeakFlag.OrientationText);

                    synchronized (verbosityController) {
                        shouldForce = verbosityController.usageHintsEnabled;
                    }
                    if (shouldForce) {
                        flags.add(ContextPresenter.SpeakFlag.UsageHints);
                    }
                    synchronized (verbosityController) {
                        shouldForce = verbosityController.describedByEnabled;
                    }
                    if (shouldForce) {
                        flags.add(ContextPresenter.SpeakFlag.DescribedBy);
                    }

                    feedbackController.requestCollection(delay, flags);
                }
            }
        }

        @Override
        public final void onStopped() {
            // Stopping releases the deferral, but pendingNode stays set; the next onFinished
            // speaks it unless onGesture or a live-region value 2 change clears it first.
            isPendingSpeech = false;
        }
    };
    /**
     * Once true, the typing-style check in onInputMethodWindowVisibilityChanged is skipped for the
     * life of this object.
     */
    public boolean typingStyleChecked = false;
    /**
     * Core object supplying the service, speech, cursor, menus, preferences, windows and focus
     * queries used throughout.
     */
    @NonNull
    public final LoganCore environment;
    @NonNull
    public final LoganAccessibilityService service;
    @NonNull
    public final ContextPresenter feedbackController;
    @NonNull
    public final SpeechManager speechManager;
    @NonNull
    public final LoganVerbosityManager verbosityController;
    @NonNull
    public final SoundAlertPlayer feedbackSounds;
    /**
     * Taken from env.focusTracker and distinct from the focusTracker field below, which the
     * constructor creates; continueReading advances only when its state is not 2.
     */
    @NonNull
    public final ActionStateMachine scrollState;
    /**
     * The main cursor shared with the core; movement and speech decisions read its currentControl,
     * mode and announce fields.
     */
    @NonNull
    public final NavigationCursor cursor;
    /**
     * Replaced by onConfigurationChanged when a supported, non-empty language arrives.
     */
    public Locale locale;
    @NonNull
    public final GranularityMenuManager granularityMenu;
    @NonNull
    public final TvTouchGestureManager gestureRedirector;
    /**
     * Created in the constructor with this handler as listener, which onCurrentControlChanged
     * relies on when it casts tracker.listener back to NavigationEventHandler.
     */
    @NonNull
    public final FocusTracker focusTracker;
    /**
     * May be null; gestures 25, 29, 5204, 40 and 5203 check it before use.
     */
    public final AmazonKeyguardManager keyguardManager;
    /**
     * Created only on TV or knight variants. Maps a D-pad key code to 0 when its key-down went to
     * review mode and 1 when it went to the quick menu; the matching key-up removes the entry and
     * acts on it.
     */
    @Nullable
    public HashMap<Integer, Integer> handledArrowKeys;
    /**
     * Non-null only when SystemUtils.isFireTV() or isKnightVariant() holds; otherwise
     * handleKeyEvent skips the quick menu.
     */
    @Nullable
    public final QuickMenuController quickSpeechMenu;
    /**
     * 1 means no auto-scroll warning is pending; 2 and 3 mean the warning was spoken for a forward
     * or a backward heading search. onCurrentControlChanged and the start of an auto-scroll set it
     * back to 1.
     */
    public int autoScrollDirection;
    /**
     * navigate sends message 1 to its handler when a heading search starts, and stopHeadingSearch
     * sends message 2.
     */
    @NonNull
    public final ProgressTimer actionDelayer;
    /**
     * Holds every script from the factory plus the subset active in the current package; register
     * and unregister notify every script, while event callbacks use only the active ones.
     */
    @NonNull
    public final ScriptState callbackRegistry;

    static {
        FIRE_TV_REDIRECT_GESTURES = new HashSet<>(Arrays.asList(4, 3, 1, 2, 7));
        CONTINUOUS_READING_SKIP_GESTURES = new HashSet<>(Arrays.asList(5206, 32, 31, 27, 5207, 28, 1, 2));
        MENU_DOUBLE_PRESS_MS = TimeUnit.SECONDS.toMillis(1L);
        HINT_DELAY_MS = TimeUnit.MILLISECONDS.toMillis(1500L);
        CONTINUOUS_READING_RETRY_MS = TimeUnit.MILLISECONDS.toMillis(100L);
        PLAY_PAUSE_LONG_PRESS_MS = TimeUnit.MILLISECONDS.toMillis(300L);
        INPUT_FOCUS_RETRY_MS = TimeUnit.MILLISECONDS.toMillis(100L);
        MENU_LONG_PRESS_MS = TimeUnit.SECONDS.toMillis(1L);
        REVIEW_KEY_LONG_PRESS_MS = TimeUnit.SECONDS.toMillis(1L);
        IS_FIRE_TV_MULTIMODAL = SystemUtils.isKnightVariant();
        TWO_SECONDS_MS = TimeUnit.SECONDS.toMillis(2L);
    }

    /**
     * Needs a thread with a Looper: the Handler fields are initialised before this body runs and
     * bind to Looper.myLooper(). It shares the core's cursor, speech and menus, and builds its own
     * presenter, focus tracker, timer and script state, passing this out before construction
     * finishes.
     */
    @WorkerThread
    public NavigationEventHandler(@NonNull LoganCore env, @NonNull ResultMapper scriptFactory) {
        this.environment = env;
        this.service = env.service;
        this.feedbackController = new ContextPresenter(env);
        this.speechManager = env.speechManager;
        this.verbosityController = env.verbosityController;
        this.feedbackSounds = env.soundAlertPlayer;
        this.scrollState = env.focusTracker;
        this.cursor = env.cursor;
        this.locale = LocaleUtils.getCurrentLocale(env.service);
        // Registered for configuration changes here rather than in register(), so
        // onConfigurationChanged can fire from construction on.
        env.configReceiver.addListener(this);
        this.granularityMenu = env.granularityMenu;
        this.gestureRedirector = env.tvTouchGestures;
        // Receives this handler as listener; onCurrentControlChanged later casts that listener
        // back to this class.
        this.focusTracker = new FocusTracker(this, env, verbosityController);
        this.keyguardManager = env.keyguardManager;
        // A static field, so the most recently constructed instance sets it for all.
        isGestureRedirectEnabled = SystemUtils.isFireTVVariant();
        QuickMenuController quickMenu;
        // The quick speech menu and the D-pad bookkeeping exist only on TV or knight variants.
        if (!SystemUtils.isFireTV() && !SystemUtils.isKnightVariant()) {
            quickMenu = null;
        } else {
            handledArrowKeys = new HashMap<>();
            quickMenu = new QuickMenuController(this);
        }
        this.quickSpeechMenu = quickMenu;
        this.autoScrollDirection = 1;
        this.actionDelayer = new ProgressTimer(feedbackSounds);
        // The factory receives this handler and returns the script list; the raw List cast leaves
        // its element type unchecked.
        this.callbackRegistry = new ScriptState((List) scriptFactory.apply(this));
    }

    /**
     * Picks the control to speak for a focused container. Returns null for null input or while the
     * tutorial activity is resumed. Otherwise it takes the first direct child that is selected or
     * focused and speakable; failing that, on TV it returns the container itself, and elsewhere
     * walks forward from the container, itself first, to the first speakable control, giving null
     * at the end or on a repeat. Example: a list whose second child is selected and speakable
     * yields that child.
     */
    public static AccessibilityControl resolveFocusTarget(@Nullable AccessibilityControl control) {
        if (control != null && !AccessibilityTutorialActivity.isResumed) {
            int childCount = control.getChildCount();
            int index = 0;
            AccessibilityControl child;
            while (true) {
                if (index >= childCount) {
                    child = null;
                    break;
                }
                child = control.getChild(index);
                if (child != null && (child.isSelected() || child.isFocused()) && ControlHelper.shouldSpeakNode(child)) {
                    break;
                }
                index++;
            }
            if (child != null) {
                return child;
            }
            if (SystemUtils.isFireTV()) {
                return control;
            }
            ControlTracker tracker = new ControlTracker();
            // The tracker ends the walk when traversal comes back to a control it has already
            // seen.
            for (; control != null && tracker.addControl(control) && !ControlHelper.shouldSpeakNode(control); control = ControlTraversal.getNextFocusable(control, null, false)) {}
            return control;
        }
        return null;
    }

    /**
     * True only for the two keyboard key class names below; such a control makes
     * onCurrentControlChanged start the nested cursor.
     */
    public static boolean isKeyboardKey(@Nullable AccessibilityControl control) {
        return control != null && control.getClassName() != null && (control.getClassName()
                .equals("com.android.inputmethod.keyboard.Key")
                || control.getClassName().equals("jp.co.omronsoft.iwnnime.mlaz.Keyboard$Key"));
    }

    /**
     * Asks the core to scroll container, passing a runnable that repeats this call for the core's
     * retry. When performScrollAction returns false, speech stops and the cursor is re-anchored:
     * forward sets the Control unit and Forward direction, moves to the active control and reports
     * success or failure, while backward resets to the active control.
     */
    public final void scrollContainer(AccessibilityControl container, boolean forward) {
        Runnable retry = () -> scrollContainer(container, forward);
        if (!environment.performScrollAction(container, forward, retry)) {
            speechManager.stop();
            NavigationCursor navCursor = cursor;
            if (forward) {
                navCursor.unit = NavigationCursor.NavigationUnit.Control;
                navCursor.direction = NavigationCursor.NavigationDirection.Forward;
                AccessibilityControl target = navCursor.findActiveControl();
                boolean found;
                if (target == null) {
                    found = false;
                } else {
                    navCursor.assignCurrentControl(target);
                    navCursor.notifyCurrentControlChanged();
                    found = true;
                }
                navCursor.notifyNavigationCompleted(found, false);
            } else {
                navCursor.resetToActiveControl(false);
            }
        }
    }

    /**
     * Re-places the cursor after a refresh. On TV or in an eligible package it prefers the
     * input-focus control, rescheduling itself every INPUT_FOCUS_RETRY_MS until the attempt
     * reaches 5. Without input focus by then, or elsewhere, it acts on the ordinal of cursor.mode:
     * 2 and 4 use findInitialFocus, 3 keeps a still-visible current control or searches around it,
     * other values do nothing. Example: attempt 3 with no input focus posts attempt 4.
     */
    public final void retryFindCursor(int attempt) {
        boolean isTv = SystemUtils.isFireTV();
        LoganCore env = environment;
        NavigationCursor navCursor = cursor;
        if (isTv || SystemUtils.isPackageEligible(navCursor.currentControl, env)) {
            AccessibilityNodeInfoControl inputFocus = env.getInputFocusControl();
            if (inputFocus != null) {
                AccessibilityControl target = resolveFocusTarget(inputFocus);
                // Moves only when the resolved target differs from the current control, avoiding a
                // redundant move.
                if (navCursor.currentControl != target) {
                    navCursor.moveToControl(target, false);
                }
                return;
            }
            if (attempt < 5) {
                Integer nextAttempt = attempt + 1;
                Handler handler = nodeRetryHandler;
                Message message = handler.obtainMessage(0, nextAttempt);
                // Removing first keeps at most one retry queued.
                handler.removeMessages(0);
                handler.sendMessageDelayed(message, INPUT_FOCUS_RETRY_MS);
                return;
            }
        }
        int state = amazon.fluid.widget.IntEnums.ordinal(navCursor.mode);
        if (state != 2) {
            if (state != 3) {
                if (state == 4) {
                    AccessibilityControl target = findInitialFocus();
                    if (target != null) {
                        navCursor.moveToControl(target, false);
                    }
                }
            } else {
                ControlTracker tracker = new ControlTracker();
                AccessibilityControl current = navCursor.currentControl;
                // A current control that no longer refreshes is left as it is.
                if (current != null && current.refresh()) {
                    if (current.isVisibleToUser()) {
                        // Still visible: the cursor switches to mode 6 and stays on it.
                        navCursor.updateMode(6);
                    } else {
                        // Otherwise the search is bounded by the ancestor DepthBoundary(6)
                        // selects: first forward within it to a speakable control, and if that
                        // runs out, backward from the old control.
                        AccessibilityControl ancestor = ControlTraversal.findAncestorMatching(current, new DepthBoundary(6), null);
                        for (; current != null && !ControlHelper.shouldSpeakNode(current) && tracker.addControl(current); current = ControlTraversal.getNextFocusable(current, ancestor, false)) {}
                        if (current == null) {
                            current = navCursor.currentControl;
                            tracker.clearControls();
                            // This backward walk also stops at the ancestor itself, which is then
                            // the control moved to when nothing speakable came first; only a null
                            // result aborts.
                            for (; current != null && !ControlHelper.shouldSpeakNode(current) && current != ancestor && tracker.addControl(current); current = ControlTraversal.getPreviousFocusable(current, false)) {}
                            if (current == null) {
                                return;
                            }
                        }
                        navCursor.moveToControl(current, false);
                    }
                }
            }
        } else {
            AccessibilityControl target = findInitialFocus();
            if (target != null) {
                navCursor.moveToControl(target, false);
            }
        }
    }

    /**
     * Synchronized, so concurrent callers post the refresh runnable, ActionRunnable 7 on the core,
     * only once until needsCursorRefresh is reset.
     */
    public final synchronized void scheduleCursorRefresh() {
        if (needsCursorRefresh) {
            return;
        }
        environment.post(new ActionRunnable(7, this));
        needsCursorRefresh = true;
    }

    /**
     * Restarts reading of the current control's text after a granularity move during continuous
     * reading. Granularity ordinals 2 and 3 restart at the word start, 4 at the sentence start,
     * others at the beginning. Example: text "Hello world" with word start 6 resumes with "world";
     * a start of -1, or one at or past the end, resumes the whole text.
     */
    public final void resumeContinuousReading(@NonNull NavigationCursor.NavigationUnit granularity) {
        int ordinal = granularity.ordinal();
        NavigationCursor navCursor = cursor;
        int position;
        if (ordinal != 2 && ordinal != 3) {
            if (ordinal != 4) {
                position = -1;
            } else {
                position = navCursor.findSentenceStart();
            }
        } else {
            position = navCursor.findWordStart();
        }
        String text = navCursor.currentText;
        if (text != null) {
            SpeechManager speech = speechManager;
            // Set to the whole text first, so a missing or out-of-range start still resumes from
            // the beginning.
            speech.setCurrentUtteranceText(text);
            if (position != -1) {
                int length = text.length();
                if (position < length) {
                    speech.setCurrentUtteranceText(text.subSequence(position, length).toString());
                }
            }
            speech.resumeSpeech();
        }
    }

    /**
     * Speaks the code point at the given cursor's index, main or nested; codePointAt keeps a
     * surrogate pair together, so an emoji is spoken as one character. An index outside the text
     * is logged and treated like empty text, which plays earcon 12 when soundIfEmpty is true and
     * otherwise says nothing.
     */
    public final void speakCharacter(boolean soundIfEmpty, @NonNull NavigationCursor navCursor) {
        int codePoint;
        if (navCursor.currentControl != null && !navCursor.textEmpty) {
            int position = navCursor.cursorIndex;
            if (position >= 0 && position < navCursor.currentText.length()) {
                codePoint = Character.codePointAt(navCursor.currentText, navCursor.cursorIndex);
            } else {
                Log.e("LoganCursor",
                        "Current text position outside the bounds of the currentText-- position is " + navCursor.cursorIndex
                        + ", text length is " + navCursor.currentText.length());
                codePoint = 0;
            }
        } else {
            codePoint = 0;
        }
        if (codePoint != 0) {
            String character = new String(Character.toChars(codePoint));
            SpeechManager speech = speechManager;
            speech.addText(character);
            speech.speak();
        } else if (soundIfEmpty) {
            feedbackSounds.announce(12);
        }
    }

    /**
     * Speaks the cursor's current control through speakControl; does nothing when there is none.
     */
    @WorkerThread
    public final void announceCurrentControl() {
        AccessibilityControl current = cursor.currentControl;
        if (current != null) {
            speakControl(current);
        }
    }

    /**
     * Speaks the sentence at the cursor and moves cursorIndex to its start; an empty sentence
     * falls back to speaking the whole current control.
     */
    public final void speakSentence(@NonNull NavigationCursor navCursor) {
        String sentence = navCursor.getCurrentSentence();
        if (TextUtils.isEmpty(sentence)) {
            announceCurrentControl();
        } else {
            navCursor.cursorIndex = navCursor.findSentenceStart();
            Utterance utterance = new Utterance(sentence);
            utterance.markDone();
            SpeechManager speech = speechManager;
            speech.addUtterance(utterance);
            speech.speak();
        }
    }

    /**
     * Like speakSentence for words, except that an empty word speaks the control only when
     * announceIfEmpty is true; cycleGranularity passes false, so switching to word granularity on
     * an empty position stays silent.
     */
    public final void speakWord(boolean announceIfEmpty, @NonNull NavigationCursor navCursor) {
        String word = navCursor.getCurrentWord();
        if (TextUtils.isEmpty(word)) {
            if (announceIfEmpty) {
                announceCurrentControl();
            }
        } else {
            navCursor.cursorIndex = navCursor.findWordStart();
            Utterance utterance = new Utterance(word);
            utterance.markDone();
            SpeechManager speech = speechManager;
            speech.addUtterance(utterance);
            speech.speak();
        }
    }

    /**
     * Called when a heading-search scroll ends or cannot start. The given control becomes the
     * cursor's accessibility focus again, a positive scrollCount speaks the
     * scrolled-without-heading string, and the heading search is ended.
     */
    public final void onScrollCompleted(int scrollCount, AccessibilityControl control) {
        cursor.onAccessibilityFocusChanged(control);
        if (scrollCount > 0) {
            Utterance utterance = new Utterance(environment.service.getString(R.string.scrolled_no_heading));
            SpeechManager speech = speechManager;
            speech.addUtterance(utterance);
            speech.speak();
        }
        stopHeadingSearch();
    }

    /**
     * Decides whether a changed control is spoken. A Button child of the NumberPicker that is the
     * current control is never spoken here. Otherwise the control is spoken when it has a non-zero
     * live region and live regions are not suppressed, or whenever cursor.announce is true.
     * Example: suppressed, live region 1, announce false gives silence. A spoken control waits in
     * pendingNode while other control speech is pending.
     */
    public final void announceNode(@NonNull AccessibilityControl node) {
        AccessibilityControl parent = node.getParent();
        boolean shouldAnnounce;
        if (parent == null || !TextUtils.equals(NumberPicker.class.getName(), parent.getClassName()) || cursor.currentControl != parent
                || !TextUtils.equals(node.getClassName(), Button.class.getName())) {
            boolean suppressed;
            // Read under liveRegionLock because the key path changes the flag from another thread.
            synchronized (liveRegionLock) {
                suppressed = liveRegionsSuppressed;
            }
            int liveRegion = node.getLiveRegion();
            shouldAnnounce = !suppressed && liveRegion != 0 || cursor.announce;
        } else {
            // A button inside the focused number picker is announced through the picker itself.
            shouldAnnounce = false;
        }
        if (shouldAnnounce) {
            if (isPendingSpeech) {
                this.pendingNode = node;
            } else {
                speakControl(node);
            }
        }
    }

    /**
     * Queues the utterances the current verbosity rules produce for control. Only the last
     * utterance carries speechCallback, so the callback runs once after the whole control is
     * spoken; with no utterances it runs at once, keeping continuous reading and deferred speech
     * moving.
     */
    public final void speakControl(AccessibilityControl control) {
        Utterance.Listener listener = speechCallback;
        List<Rule> rules;
        synchronized (verbosityController) {
            // The rule list is read under the verbosity lock and then used outside it.
            rules = verbosityController.verbosityList;
        }
        Iterator<Utterance> iterator = SpeechBuilder.collectUtterances(control, rules).iterator();
        Utterance last = null;
        SpeechManager speech = speechManager;
        while (iterator.hasNext()) {
            last = iterator.next();
            speech.addUtterance(last);
        }
        if (last != null) {
            last.setListener(listener);
            isPendingSpeech = true;
            speech.speak();
        } else {
            listener.onFinished();
        }
    }

    /**
     * Starts continuous reading: clears the cursor's traversal bound under its lock, sets the
     * reading flag and, when announce is true, speaks the current control, whose finish then calls
     * continueReading.
     */
    @WorkerThread
    public final void startContinuousReading(boolean announce) {
        NavigationCursor navCursor = cursor;
        synchronized (navCursor.lock) {
            navCursor.traversalBound = null;
        }
        navigationActive.set(true);
        if (announce) {
            announceCurrentControl();
        }
    }

    /**
     * Speaks where the cursor is. After resetting the presenter it sends message 0 for the current
     * control and each ancestor up to, but not including, the root, since the loop ends at the
     * first node without a parent or on a repeat. It then asks for collection with no delay, with
     * TV-specific flags on TV and location, hints and forced orientation text elsewhere.
     */
    public final void announceWhereAmI() {
        ContextPresenter presenter = this.feedbackController;
        presenter.requestReset();
        ControlTracker tracker = new ControlTracker();
        for (AccessibilityControl node = cursor.currentControl; node != null && tracker.addControl(node) && node.getParent() != null; node = node.getParent()) {
            Handler handler = presenter.handler;
            handler.sendMessage(handler.obtainMessage(0, node));
        }
        boolean isTv = SystemUtils.isFireTV();
        ContextPresenter.SpeakFlag force = ContextPresenter.SpeakFlag.ForceOrientationText;
        ContextPresenter.SpeakFlag usageHints = ContextPresenter.SpeakFlag.UsageHints;
        presenter.requestCollection(0, isTv ? EnumSet.of(usageHints, force, ContextPresenter.SpeakFlag.DescribedBy, ContextPresenter.SpeakFlag.AllStaticItems)
                : EnumSet.of(ContextPresenter.SpeakFlag.Location, usageHints, force));
    }

    /**
     * Sends message 2 to actionDelayer's handler and clears isHeadingSearchActive so a new heading
     * search can start.
     */
    public final void stopHeadingSearch() {
        Handler handler = actionDelayer.handler;
        handler.sendMessage(handler.obtainMessage(2));
        isHeadingSearchActive = false;
    }

    /**
     * Callable from any thread: stops speech that is playing, clears the reading flag and removes
     * the cursor's traversal bound under its lock.
     */
    @AnyThread
    public final void stopContinuousReading() {
        SpeechManager speech = speechManager;
        if (speech.isSpeaking()) {
            speech.stop();
        }
        navigationActive.set(false);
        NavigationCursor navCursor = cursor;
        synchronized (navCursor.lock) {
            navCursor.traversalBound = null;
        }
    }

    /**
     * During continuous reading this ends reading too; otherwise speech is stopped when it is
     * playing or paused.
     */
    public final void stopSpeech() {
        if (isContinuousReading()) {
            stopContinuousReading();
        } else {
            SpeechManager speech = speechManager;
            if (speech.isSpeaking() || speech.isPaused()) {
                speech.stop();
            }
        }
    }

    /**
     * Only the Paused state sets wasSpeechPaused; any other state clears it.
     */
    @Override
    @WorkerThread
    public final void onStateChanged(@NonNull SpeechManager.PlaybackState2 state) {
        wasSpeechPaused = state == SpeechManager.PlaybackState2.Paused;
    }

    /**
     * Scrolls container for a heading search and gives a ScrollRetryTask the previous control,
     * direction and scroll count for the core's retry. If the core does not start the scroll,
     * onScrollCompleted runs at once with the previous control, which restores its focus and ends
     * the search.
     */
    public final void scrollAndFocus(AccessibilityControl container, boolean forward, @Nullable AccessibilityControl previous, int scrollCount) {
        NavigationCursor.NavigationDirection direction = forward ? NavigationCursor.NavigationDirection.Forward : NavigationCursor.NavigationDirection.Backward;
        ScrollRetryTask retry = new ScrollRetryTask(this, previous, direction, container, scrollCount, forward);
        if (!environment.performScrollAction(container, forward, retry)) {
            onScrollCompleted(scrollCount, previous);
        }
    }

    /**
     * Broadcasts a media-button intent carrying the key event; gesture 20 uses it for one media
     * package instead of transport controls.
     */
    public final void sendMediaButton(KeyEvent event) {
        Intent intent = new Intent("android.intent.action.MEDIA_BUTTON");
        intent.putExtra("android.intent.extra.KEY_EVENT", event);
        environment.service.sendBroadcast(intent);
    }

    /**
     * Moves the granularity menu one step and speaks the result. The offered list is read under
     * categoriesLock, and the index is found and changed under categoryLock. A current category
     * missing from the list jumps to the first entry, or Character when the list is empty;
     * otherwise the index wraps. Example: [Control, Word, Character] on Character moving forward
     * wraps to Control. The description comes from a string array indexed by ordinal; an ordinal
     * past its end speaks nothing.
     */
    @AnyThread
    public final void cycleGranularity(@NonNull NavigationCursor.NavigationDirection direction) {
        GranularityMenuManager menu = this.granularityMenu;
        NavigationCursor.NavigationUnit[] granularities;
        synchronized (menu.categoriesLock) {
            granularities = menu.categories;
        }
        synchronized (menu.categoryLock) {
            int index = 0;
            while (true) {
                if (index >= granularities.length) {
                    index = -1;
                    break;
                }
                if (menu.currentCategory == granularities[index]) {
                    break;
                }
                index++;
            }
            NavigationCursor.NavigationUnit next;
            if (-1 == index) {
                next = granularities.length > 0 ? granularities[0] : NavigationCursor.NavigationUnit.Character;
            } else {
                if (direction == NavigationCursor.NavigationDirection.Forward) {
                    index++;
                } else if (direction == NavigationCursor.NavigationDirection.Backward) {
                    index--;
                }
                if (index < 0) {
                    index = granularities.length - 1;
                } else if (index >= granularities.length) {
                    index = 0;
                }
                next = granularities[index];
            }
            menu.currentCategory = next;
        }
        NavigationCursor.NavigationUnit granularity = this.granularityMenu.getCurrentCategory();
        String[] descriptions = cursor.service.service.getResources()
                .getStringArray(R.array.navigation_type_descriptions);
        int ordinal = granularity.ordinal();
        String description;
        if (descriptions.length <= ordinal) {
            description = null;
        } else {
            description = descriptions[ordinal];
        }
        // Current speech stops before the description is queued; for ordinals 2 and 3 the
        // character or word at the cursor follows it, and ordinals 15 and 16 add the click-action
        // hint.
        if (description != null) {
            stopSpeech();
            speechManager.addText(description);
            int granularityOrdinal = granularity.ordinal();
            if (granularityOrdinal != 2) {
                if (granularityOrdinal != 3) {
                    if (granularityOrdinal == 15 || granularityOrdinal == 16) {
                        Context context = service;
                        String hint = context.getString(R.string.touch_auto_usage_hint_click_action,
                                context.getString(R.string.auto_usage_hint_click_action_description));
                        speechManager.addText(hint);
                    }
                } else {
                    speakWord(false, cursor);
                }
            } else {
                speakCharacter(false, cursor);
            }
            speechManager.speak();
        }
    }

    /**
     * Unmutes first so the announcement is heard, forces the Control granularity, remembers the
     * current control for exitReviewMode and speaks the review-on string.
     */
    public final void enterReviewMode() {
        if (speechManager.isMuted()) {
            environment.updateMuteState(false);
        }
        isReviewModeOn = true;
        GranularityMenuManager menu = this.granularityMenu;
        NavigationCursor.NavigationUnit control = NavigationCursor.NavigationUnit.Control;
        synchronized (menu.categoryLock) {
            menu.currentCategory = control;
        }
        reviewModeStartNode = cursor.currentControl;
        speechManager.addText(environment.service.getString(R.string.review_mode_on));
        speechManager.speak();
    }

    /**
     * Clears both review flags and speaks the off string; only after it finishes is the cursor
     * moved back to the start control, and only if that control still refreshes.
     */
    public final void exitReviewMode() {
        if (speechManager.isMuted()) {
            environment.updateMuteState(false);
        }
        isReviewModeOn = false;
        autoReviewMode = false;
        Utterance utterance = new Utterance(environment.service.getString(R.string.review_mode_off));
        utterance.setListener(new Utterance.Listener() {
            @Override
            public final void onFinished() {
                AccessibilityControl startNode = reviewModeStartNode;
                if (startNode != null && startNode.refresh()) {
                    cursor.moveToControl(reviewModeStartNode);
                }
            }
        });
        speechManager.addUtterance(utterance);
        speechManager.speak();
    }

    /**
     * Advances continuous reading by one control. The scroll state is read under its lock; while
     * it is 2 the step is postponed by CONTINUOUS_READING_RETRY_MS through cursorRetryHandler,
     * whose single queued message replaces any earlier one. Otherwise the core's idle timers are
     * reset and the cursor moves to the next control.
     */
    public final void continueReading() {
        ActionStateMachine machine = scrollState;
        int state;
        synchronized (machine) {
            state = machine.state;
        }
        if (state == 2) {
            // Wait until the running action has finished.
            Handler handler = cursorRetryHandler;
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, CONTINUOUS_READING_RETRY_MS);
        } else {
            environment.resetIdleTimers();
            cursor.nextControl();
        }
    }

    /**
     * Returns the shared main cursor, never the nested keyboard cursor.
     */
    @AnyThread
    @NonNull
    public NavigationCursor getCursor() {
        return cursor;
    }

    /**
     * Picks where the cursor lands in the active window. The order of preference is: the saved
     * breadcrumb (not on Fire TV), the control that holds accessibility focus, the resolved input
     * focus, and the control after the root. It then skips controls that are invisible or not navigable.
     * Can return null.
     */
    @Nullable
    public final AccessibilityControl findInitialFocus() {
        // No initial focus is chosen while the tutorial activity is in front.
        if (AccessibilityTutorialActivity.isResumed) {
            return null;
        }
        AccessibilityControl root = environment.getActiveRootControl();
        AccessibilityControl target;
        if (!SystemUtils.isFireTV() && root != null) {
            NodeBreadcrumb breadcrumb;
            // Read and removed together under the lock, so the breadcrumb is used up even when it
            // turns out not to match.
            synchronized (breadcrumbs) {
                breadcrumb = breadcrumbs.get(root.getWindowId());
                breadcrumbs.remove(root.getWindowId());
            }
            if (breadcrumb != null) {
                ArrayDeque path = breadcrumb.breadcrumbs;
                // An empty path means this breadcrumb was already walked; it is logged in debug
                // builds and ignored.
                if (path.isEmpty()) {
                    if (NodeBreadcrumb.DEBUG) {
                        Log.w("LoganBreadcrumb", "breadcrumb reused");
                    }
                    target = null;
                } else if (NodeBreadcrumb.describeNode(root).equals((String) path.pop())) {
                    target = breadcrumb.findNode(root, new ControlTracker());
                } else {
                    path.clear();
                    target = null;
                }
            } else {
                target = null;
            }
        } else {
            target = null;
        }
        // Next, the control that holds accessibility focus under the root.
        if (target == null && root != null) {
            target = root.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
        }
        if (target == null) {
            // Next, the input-focus control, narrowed by resolveFocusTarget.
            target = environment.getInputFocusControl();
            if (target != null) {
                target = resolveFocusTarget(target);
            }
        }
        if (target == null) {
            target = ControlTraversal.getNextFocusable(environment.getActiveRootControl(), null, false);
        }
        ControlTracker tracker = new ControlTracker();
        // From the chosen start, skips forward past controls that are invisible or not speakable;
        // the tracker ends the walk on a repeat.
        for (; target != null && tracker.addControl(target) && (!ControlHelper.isVisible(target) || !ControlHelper.shouldSpeakNode(target)); target = ControlTraversal.getNextFocusable(target, null, false)) {}
        if (target == null) {
            // Last resort: the first focusable after the root whose text is non-null, or null;
            // this result skips the visibility and speakability check.
            tracker.clearControls();
            target = environment.getActiveRootControl();
            do {
                target = ControlTraversal.getNextFocusable(target, null, false);
            } while (target != null && tracker.addControl(target) && target.getText() == null);
            return target;
        }
        return target;
    }

    /**
     * Handles keys on TV and knight variants after onKeyEvent's checks. It records key state,
     * drives the quick speech menu on play/pause, cancels pending timers, then dispatches: MENU
     * for where-am-I, double press or review toggle; play/pause for mute release and a short-press
     * global action; rewind and fast-forward for the presenter; D-pad for review mode or the quick
     * menu; other keys to review mode. Returns true when the key is consumed.
     */
    public final boolean handleKeyEvent(@NonNull KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        ContextPresenter presenter = this.feedbackController;
        int presenterState;
        // The presenter state is captured before anything else; rewind and fast-forward compare
        // this snapshot with a fresh read.
        synchronized (presenter) {
            presenterState = presenter.state;
        }
        // Any key clears the visited set, so the next focus change is announced even for a control
        // already spoken.
        synchronized (visitedNodes) {
            visitedNodes.clearControls();
        }
        boolean handled = true;
        int selectedIndex = 0;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            isMenuKeyDown = action == KeyEvent.ACTION_DOWN;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            isBackKeyDown = action == KeyEvent.ACTION_DOWN;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            isPlayPauseKeyDown = action == KeyEvent.ACTION_DOWN;
        }
        QuickMenuController quickMenu = this.quickSpeechMenu;
        if (quickMenu != null) {
            int quickKeyCode = event.getKeyCode();
            int quickAction = event.getAction();
            // Holding play/pause opens the quick menu after MESSAGE_DELAY_MS and reserves speech
            // for the QuickSettings source. Releasing it cancels the pending open, frees the
            // source, records one metric and counter per setting changed during the hold, and
            // clears both change flags.
            if (quickKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                Handler menuHandler = quickMenu.handler;
                SpeechManager menuSpeech = quickMenu.speechManager;
                if (quickAction == KeyEvent.ACTION_DOWN) {
                    menuHandler.sendEmptyMessageDelayed(0, QuickMenuController.MESSAGE_DELAY_MS);
                    menuSpeech.setActiveSource(Utterance.Source.QuickSettings, QuickMenuController.SOURCE_TIMEOUT_MS);
                } else {
                    menuSpeech.resetActiveSource();
                    menuHandler.removeMessages(0);
                    if (quickMenu.readingSpeedChanged) {
                        Long count = 1L;
                        MetricGroup metric = MetricsRecorder.createEvent("9gn6/2/02330400", "yh7eidcy");
                        metric.addLong("QuickMenuReadingSpeedChanged", count);
                        MetricsRecorder.submitEvent(metric, null);
                        AnalyticsCounter.countEvent("QuickMenuReadingSpeed");
                    }
                    if (quickMenu.volumeChanged) {
                        Long count = 1L;
                        MetricGroup metric = MetricsRecorder.createEvent("9gn6/2/02330400", "yh7eidcy");
                        metric.addLong("QuickMenuSpeechVolumeChanged", count);
                        MetricsRecorder.submitEvent(metric, null);
                        AnalyticsCounter.countEvent("QuickMenuSpeechVolume");
                    }
                    quickMenu.readingSpeedChanged = false;
                    quickMenu.volumeChanged = false;
                }
            }
        } else if (DEBUG) {
            Log.w("LoganScriptingEnvironment", "mQuickSpeechMenu is null");
        }
        // Every key event cancels a pending MENU long-press toggle. Whether the play/pause marker
        // is still queued is read before removing it, which is how a play/pause key-up learns it
        // came within PLAY_PAUSE_LONG_PRESS_MS.
        reviewModeHandler.removeMessages(0);
        boolean hasMessages = reviewModeHandler.hasMessages(1);
        reviewModeHandler.removeMessages(1);
        // MENU and BACK held together: every key is consumed and nothing else happens.
        if (isMenuKeyDown && isBackKeyDown) {
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (keyCode != KeyEvent.KEYCODE_MEDIA_REWIND) {
                    if (keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                {
                                    // A D-pad key-down takes one of three paths: review mode
                                    // without play/pause held goes to handleReviewKey; play/pause
                                    // held goes to the quick menu, even in review mode; otherwise
                                    // the key is not consumed. The path is recorded per key code
                                    // so the key-up can follow it.
                                    int arrowAction = event.getAction();
                                    int arrowKeyCode = event.getKeyCode();
                                    if (arrowAction == KeyEvent.ACTION_DOWN) {
                                        Integer handledFlag;
                                        if (this.isReviewModeOn && !isPlayPauseKeyDown) {
                                            handled = handleReviewKey(event);
                                            if (!handled) {
                                                return handled;
                                            }
                                            handledFlag = 0;
                                        } else {
                                            if (!isPlayPauseKeyDown) {
                                                return false;
                                            }
                                            QuickMenuController menu = this.quickSpeechMenu;
                                            if (menu != null) {
                                                Utterance.Source source = Utterance.Source.QuickSettings;
                                                long timeout = QuickMenuController.SOURCE_TIMEOUT_MS;
                                                SpeechManager menuSpeech = menu.speechManager;
                                                menuSpeech.setActiveSource(source, timeout);
                                                // Up calls adjust(true) and down adjust(false) on
                                                // the selected quick menu setting.
                                                switch (arrowKeyCode) {
                                                    case KeyEvent.KEYCODE_DPAD_UP:
                                                        menu.adjust(true);
                                                        break;
                                                    case KeyEvent.KEYCODE_DPAD_DOWN:
                                                        menu.adjust(false);
                                                        break;
                                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                                        {
                                                            // Left or right cancels the pending menu message,
                                                            // toggles the stored selection between speech volume
                                                            // and reading speed, and speaks the new item's title
                                                            // with a QuickMenuResetCallback on that utterance.
                                                            menu.handler.removeMessages(0);
                                                            PreferenceSettings preferences = menu.core.preferences;
                                                            String selected = preferences.getStringOrDefault("quick_menu_selected_item",
                                                                    "pref_speech_volume");
                                                            // selectedIndex is 0 only for speech volume, so
                                                            // reading speed or any other stored value moves the
                                                            // selection to speech volume. Example: an unknown
                                                            // stored value becomes pref_speech_volume.
                                                            switch (selected) {
                                                                case "pref_speech_volume":
                                                                    selectedIndex = 0;
                                                                    break;
                                                                case "pref_reading_speed":
                                                                    selectedIndex = 1;
                                                                    break;
                                                                default:
                                                                    selectedIndex = -1;
                                                                    break;
                                                            }
                                                            String nextItem;
                                                            if (selectedIndex != 0) {
                                                                nextItem = "pref_speech_volume";
                                                            } else {
                                                                nextItem = "pref_reading_speed";
                                                            }
                                                            preferences.putString("quick_menu_selected_item", nextItem);
                                                            int titleRes;
                                                            if (!nextItem.equals("pref_reading_speed")) {
                                                                if (!nextItem.equals("pref_speech_volume")) {
                                                                    break;
                                                                }
                                                                titleRes = R.string.title_pref_speech_volume;
                                                            } else {
                                                                titleRes = R.string.quick_menu_speech_rate;
                                                            }
                                                            String title = menu.service.getString(titleRes);
                                                            Utterance utterance = new Utterance(1, title, source);
                                                            utterance.setListener(new QuickMenuResetCallback(menu));
                                                            menuSpeech.addUtterance(utterance);
                                                            menuSpeech.speak(source);
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                            } else if (DEBUG) {
                                                Log.w("LoganScriptingEnvironment", "mQuickSpeechMenu is null");
                                            }
                                            handledFlag = 1;
                                        }
                                        // Records 0 for a review-mode key-down and 1 for a
                                        // quick-menu key-down; without the map the result is still
                                        // returned.
                                        HashMap<Integer, Integer> arrowKeys = handledArrowKeys;
                                        if (arrowKeys != null) {
                                            arrowKeys.put(arrowKeyCode, handledFlag);
                                            return handled;
                                        }
                                        if (DEBUG) {
                                            Log.w("LoganScriptingEnvironment", "mHandledArrowKey is null");
                                        }
                                        return handled;
                                    }
                                    // A key-up whose key-down went to the quick menu is consumed
                                    // without further action; a key-up with no recorded key-down
                                    // returns false.
                                    if (arrowAction == KeyEvent.ACTION_UP) {
                                        HashMap<Integer, Integer> arrowKeys = handledArrowKeys;
                                        if (arrowKeys != null) {
                                            if (arrowKeys.containsKey(arrowKeyCode)) {
                                                // Key-ups go to review mode only if the matching key-down did.
                                                if (handledArrowKeys.remove(arrowKeyCode).intValue() != 0) {
                                                    return handled;
                                                }
                                                return handleReviewKey(event);
                                            }
                                        } else if (DEBUG) {
                                            Log.w("LoganScriptingEnvironment", "mHandledArrowKey is null");
                                        }
                                    }
                                    return false;
                                }
                            default:
                                break;
                        }
                    } else if (action == KeyEvent.ACTION_DOWN) {
                        // Fast-forward key-down. If the snapshot was 4 and the presenter is still
                        // in state 4, message 6 is sent under its lock; if the state has changed
                        // since, speech stops and where-am-I is spoken. Either way the key is
                        // consumed. Otherwise the core records user interaction and the key goes
                        // on to review handling.
                        if (presenterState == 4) {
                            ContextPresenter currentPresenter = this.feedbackController;
                            int currentState;
                            synchronized (currentPresenter) {
                                currentState = currentPresenter.state;
                            }
                            if (currentState == 4) {
                                ContextPresenter lockedPresenter = this.feedbackController;
                                synchronized (lockedPresenter) {
                                    if (lockedPresenter.state == 4) {
                                        lockedPresenter.handler.sendEmptyMessage(6);
                                    }
                                }
                            } else {
                                speechManager.stop();
                                announceWhereAmI();
                            }
                            return true;
                        }
                        environment.inputService.userInteraction();
                    }
                } else if (action == KeyEvent.ACTION_DOWN) {
                    // Rewind mirrors fast-forward, with message 7 for the presenter.
                    if (presenterState == 4) {
                        ContextPresenter currentPresenter = this.feedbackController;
                        int currentState;
                        synchronized (currentPresenter) {
                            currentState = currentPresenter.state;
                        }
                        if (currentState == 4) {
                            ContextPresenter lockedPresenter = this.feedbackController;
                            synchronized (lockedPresenter) {
                                if (lockedPresenter.state == 4) {
                                    lockedPresenter.handler.sendEmptyMessage(7);
                                }
                            }
                        } else {
                            speechManager.stop();
                            announceWhereAmI();
                        }
                        return true;
                    }
                    environment.inputService.userInteraction();
                }
                // Rewind and fast-forward outside presenter state 4, and any other key, are
                // consumed only in review mode and only when handleReviewKey consumes them.
                return this.isReviewModeOn && handleReviewKey(event) && handled;
            }
            // Play/pause key-down queues the short-press marker and suppresses live regions;
            // key-up stops speech and unmutes. The key is always consumed.
            if (action == KeyEvent.ACTION_DOWN) {
                reviewModeHandler.sendEmptyMessageDelayed(1, PLAY_PAUSE_LONG_PRESS_MS);
                synchronized (liveRegionLock) {
                    liveRegionsSuppressed = true;
                }
            } else {
                speechManager.stop();
                environment.updateMuteState(false);
            }
            // Example: down at t=1000 ms and up at t=1200 ms runs the global action; up at t=1400
            // ms finds the marker gone and does not.
            if (action == KeyEvent.ACTION_UP && hasMessages) {
                service.performGlobalActionCompat(85, 22);
            }
            return true;
        }
        // MENU key. Example: down at t=5000 ms queues the review toggle for t=6000 ms; up at
        // t=5400 ms cancels it and speaks where-am-I, while up at t=6200 ms comes after the toggle
        // ran and speaks nothing. A second down at t=5600 ms instead speaks the menu string and
        // returns false, and so does its up.
        long eventTime = event.getEventTime();
        int menuAction = event.getAction();
        long longPressMs = MENU_LONG_PRESS_MS;
        if (menuAction == KeyEvent.ACTION_DOWN) {
            if (eventTime - this.lastMenuKeyTime < MENU_DOUBLE_PRESS_MS) {
                String menuText = service.getString(R.string.menu);
                SpeechManager speech = speechManager;
                speech.addText(menuText);
                speech.speak();
                handled = false;
            } else {
                reviewModeHandler.sendEmptyMessageDelayed(0, longPressMs);
            }
            isMenuPressValid = handled;
            this.lastMenuKeyTime = eventTime;
        } else {
            handled = isMenuPressValid;
            if (handled && eventTime - this.lastMenuKeyTime < longPressMs) {
                announceWhereAmI();
            }
        }
        return handled;
    }

    /**
     * Global action 1 runs only after device setup is complete, as the content-resolver check
     * reports.
     */
    public final void performBack() {
        LoganAccessibilityService accessibilityService = service;
        if (PlatformSettings.isSetupComplete(accessibilityService.getContentResolver())) {
            accessibilityService.performGlobalAction(1);
        }
    }

    /**
     * Same setup check as performBack, with global action 2.
     */
    public final void performHome() {
        LoganAccessibilityService accessibilityService = service;
        if (PlatformSettings.isSetupComplete(accessibilityService.getContentResolver())) {
            accessibilityService.performGlobalAction(2);
        }
    }

    /**
     * Scrolls the nearest container or steps through web content, with cursor announcements
     * switched off first. For an HTML active control, forward moves onto it and backward moves to
     * the first clickable control after the first HTML control from the root, playing earcon 13
     * when there is none. Otherwise the container is the first scrollable non-slider found by
     * climbing from the active control in one launcher package, or by walking forward from the
     * root elsewhere.
     */
    public final void scrollNearest(boolean forward) {
        NavigationCursor navCursor = cursor;
        AccessibilityControl target = navCursor.findActiveControl();
        navCursor.announce = false;
        LoganCore env = environment;
        if (target != null && target.isHtml()) {
            if (forward) {
                navCursor.moveToControl(target, false);
                return;
            }
            AccessibilityControl node;
            for (node = env.getActiveRootControl(); node != null && !node.isHtml(); node = ControlTraversal.getNextFocusable(node, null, false)) {}
            do {
                node = ControlTraversal.getNextFocusable(node, null, false);
            } while (node != null && !node.isClickable());
            if (node == null) {
                feedbackSounds.announce(13);
                return;
            }
            navCursor.moveToControl(node, false);
            return;
        }
        AccessibilityControl root = env.getActiveRootControl();
        ControlTracker tracker = new ControlTracker();
        if (root != null && TextUtils.equals("com.amazon.firelauncher", root.getPackageName())) {
            for (; target != null && (!target.isScrollable() || target instanceof SliderControl) && tracker.addControl(target); target = target.getParent()) {}
        } else {
            for (; root != null && (!root.isScrollable() || root instanceof SliderControl) && tracker.addControl(root); root = ControlTraversal.getNextFocusable(root, null,
                    false)) {}
            target = root;
        }
        scrollContainer(target, forward);
    }

    /**
     * Sets the cursor's unit to Heading and its direction, then searches from control; a null
     * control, or a direction other than forward or backward, returns false without a search.
     */
    public final boolean navigateToHeading(@NonNull NavigationCursor.NavigationDirection direction, AccessibilityControl control) {
        NavigationCursor.NavigationDirection forward = NavigationCursor.NavigationDirection.Forward;
        NavigationCursor.NavigationUnit heading = NavigationCursor.NavigationUnit.Heading;
        NavigationCursor navCursor = cursor;
        if (direction == forward) {
            navCursor.unit = heading;
            navCursor.direction = forward;
            return control != null && navCursor.navigateToHeading(control, false);
        }
        NavigationCursor.NavigationDirection backward = NavigationCursor.NavigationDirection.Backward;
        if (direction == backward) {
            // The cursor's search begins at the leaf before the control it is given.
            navCursor.unit = heading;
            navCursor.direction = backward;
            return control != null && navCursor.navigateToHeading(control, true);
        }
        return false;
    }

    /**
     * Review-mode key handling through keyEventDispatcher: every key except BACK is consumed, and
     * BACK is left to the system. A key-down queues a message keyed by its key code for the
     * long-press delay; a key-up that still finds that message performs the short-press action and
     * removes it. If the delay passes first, the key-up finds no message and does nothing here.
     */
    public final boolean handleReviewKey(@NonNull KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        TraversalDispatcher dispatcher = keyEventDispatcher;
        int action = event.getAction();
        int dispatchKeyCode = event.getKeyCode();
        Handler handler = dispatcher.handler;
        if (action == KeyEvent.ACTION_DOWN) {
            handler.sendEmptyMessageDelayed(dispatchKeyCode, dispatcher.longPressMs);
        } else if (action == KeyEvent.ACTION_UP && handler.hasMessages(dispatchKeyCode)) {
            // A key released before the long-press delay counts as a short press.
            TraversalDispatcher.TraversalHost host = dispatcher.host;
            if (host != null) {
                // The host is this handler, as set in the field initializer.
                NavigationEventHandler target = (NavigationEventHandler) host;
                LoganCore env = target.environment;
                // HOME opens the TV control panel unless the demo setting is 1.
                if (dispatchKeyCode != KeyEvent.KEYCODE_HOME) {
                    NavigationCursor.NavigationDirection forward = NavigationCursor.NavigationDirection.Forward;
                    NavigationCursor.NavigationDirection backward = NavigationCursor.NavigationDirection.Backward;
                    // Up and down cycle the granularity, left and right move by it, and
                    // DPAD_CENTER clicks the current control.
                    switch (dispatchKeyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            target.cycleGranularity(backward);
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            target.cycleGranularity(forward);
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            target.navigateByCurrentGranularity(backward);
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            target.navigateByCurrentGranularity(forward);
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            {
                                AccessibilityControl current = target.cursor.currentControl;
                                Context context = env.service;
                                // A control that is missing, not clickable, or whose click fails
                                // is announced as not clickable.
                                if (current == null || !current.isClickable()
                                        || !current.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                                    String message = context.getString(R.string.item_not_clickable);
                                    SpeechManager speech = target.speechManager;
                                    speech.addText(message);
                                    speech.speak();
                                }
                                break;
                            }
                        default:
                            // Any other short-pressed key plays earcon 12.
                            target.feedbackSounds.announce(12);
                            break;
                    }
                } else {
                    ContentResolver contentResolver = target.service.getContentResolver();
                    if (Settings.Global.getInt(contentResolver, "com.amazon.demo.enabled", 0) != 1) {
                        Intent intent = new Intent("com.amazon.logan.settings.TV_CONTROL_PANEL");
                        // NEW_TASK is needed to start an activity from a service context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        env.service.startActivity(intent);
                    }
                }
            }
            handler.removeMessages(dispatchKeyCode);
        }
        return true;
    }

    /**
     * Only HTML controls move the cursor when accessibility focus changes; null and non-HTML
     * controls are ignored.
     */
    @Override
    @WorkerThread
    public final void onAccessibilityFocusChanged(@Nullable AccessibilityControl control) {
        if (control == null) {
            return;
        }
        if (!control.isHtml()) {
            return;
        }
        cursor.moveToControl(control);
    }

    @Override
    @WorkerThread
    public final void onAccessibilityFocusCleared(@Nullable AccessibilityControl control) {}

    /**
     * Every active script sees the announcement, but none can stop it. For two specific packages
     * current speech is stopped first; each non-null text of the event is then queued as an
     * utterance the user can interrupt, and speak() runs even when nothing was queued.
     */
    @Override
    @WorkerThread
    public final void onAnnouncement(@NonNull AccessibilityEvent event) {
        for (ScriptingEventListener script : callbackRegistry.activeScripts) {
            script.onAnnouncement(event);
        }
        Iterator<CharSequence> iterator = event.getText().iterator();
        boolean isSwype = TextUtils.equals("com.nuance.swype.input", event.getPackageName());
        SpeechManager speech = speechManager;
        if (isSwype || TextUtils.equals("com.amazon.firelauncher", event.getPackageName())) {
            speech.stop();
        }
        while (iterator != null && iterator.hasNext()) {
            CharSequence text = iterator.next();
            if (text != null) {
                Utterance utterance = new Utterance(text.toString());
                utterance.setInterruptibility(Utterance.Interruptibility.INTERRUPTIBLE_BY_USER);
                speech.addUtterance(utterance);
            }
        }
        speech.speak();
    }

    /**
     * Active scripts are offered the event in order until one returns true.
     */
    @Override
    @WorkerThread
    public final void onAppPerformedAccessibilityFocusAction(AccessibilityControl control) {
        Iterator<ScriptingEventListener> iterator = callbackRegistry.activeScripts.iterator();
        while (iterator.hasNext() && !iterator.next().onAppPerformedAccessibilityFocusAction(control)) {}
    }

    @Override
    @WorkerThread
    public final void onChargingStateChanged(@NonNull String state) {}

    /**
     * Reacts to two bits of changes. Bit 0x80 maps configuration.orientation values 0 to 3 onto
     * four orientation strings and speaks the result; other values speak nothing. Bit 4, the
     * locale change, updates speech and the cursor's break iterators.
     */
    @Override
    @WorkerThread
    public final void onConfigurationChanged(@NonNull Configuration configuration, int changes) {
        SpeechManager speech = speechManager;
        LoganCore env = environment;
        if ((changes & 0x80) != 0) {
            int orientation = configuration.orientation;
            int messageRes;
            if (orientation == 0) {
                messageRes = R.string.orientation_portrait;
            } else if (orientation == 1) {
                messageRes = R.string.orientation_landscape;
            } else if (orientation == 2) {
                messageRes = R.string.orientation_reverse_portrait;
            } else if (orientation == 3) {
                messageRes = R.string.orientation_reverse_landscape;
            } else {
                messageRes = -1;
            }
            String message;
            if (-1 != messageRes) {
                message = env.service.getString(messageRes);
            } else {
                message = "";
            }
            if (!TextUtils.isEmpty(message)) {
                speech.addText(message);
                speech.speak();
            }
        }
        int localeChanged = changes & 4;
        if (localeChanged != 0) {
            Locale newLocale = LocaleUtils.getPrimaryLocale(configuration);
            LoganAccessibilityService accessibilityService = env.service;
            // With feedback disabled the speech side is skipped, but the cursor's iterators below
            // are still rebuilt.
            if (!accessibilityService.isFeedbackDisabled()) {
                // A supported language resets speech and updates this handler's and the menu's
                // locale; Japanese loads the kanji tables and any other language drops them.
                if (!newLocale.getLanguage().isEmpty() && LocaleUtils.isSupportedLanguage(newLocale)) {
                    speech.reset();
                    locale = newLocale;
                    granularityMenu.locale = newLocale;
                    if (newLocale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                        JapaneseHelper.loadKanjiTables(env.service);
                    } else {
                        JapaneseHelper.kanjiMap = null;
                    }
                } else {
                    // An unsupported or empty language queues ServiceTask 8 on reviewModeHandler
                    // after 500 ms instead.
                    ServiceTask retry = new ServiceTask(this, accessibilityService, 8);
                    reviewModeHandler.postDelayed(retry, 500L);
                }
            }
        }
        NavigationCursor navCursor = cursor;
        if (localeChanged != 0) {
            // Rebuilds the character, word and sentence iterators for the new primary locale and
            // recollects the control text, so positions follow the new locale's break rules.
            navCursor.characterIterator = BreakIterator.getCharacterInstance(navCursor.locale = LocaleUtils.getPrimaryLocale(configuration));
            navCursor.wordIterator = BreakIterator.getWordInstance(navCursor.locale);
            navCursor.sentenceIterator = BreakIterator.getSentenceInstance(navCursor.locale);
            navCursor.collectControlText();
        }
    }

    /**
     * When the change lies within the current control, speaks checked or unchecked from
     * control.isChecked() rather than the checked argument; active scripts are notified afterwards
     * and cannot consume it.
     */
    @Override
    @WorkerThread
    public final void onControlCheckedStateChanged(@NonNull AccessibilityControl control, boolean checked) {
        if (isWithinCurrentControl(control)) {
            String message = environment.service.getString(control.isChecked() ? R.string.checked
                    : R.string.unchecked);
            SpeechManager speech = speechManager;
            speech.addText(message);
            speech.speak();
        }
        for (ScriptingEventListener script : callbackRegistry.activeScripts) {
            script.onControlCheckedStateChanged();
        }
    }

    /**
     * Click earcon 7, played except on TV.
     */
    @Override
    @WorkerThread
    public final void onControlClicked(@NonNull AccessibilityControl control) {
        if (!SystemUtils.isFireTV()) {
            feedbackSounds.announce(7);
        }
    }

    /**
     * Scripts are notified first. A live-region control is announced wherever it is; other
     * controls only when they ask for content updates and lie within the current control. Live
     * region value 2 first stops speech and drops deferred speech, so announceNode speaks at once.
     * The cursor's text is recollected when the current control itself changed.
     */
    @Override
    @WorkerThread
    public final void onControlContentDescriptionChanged(@NonNull AccessibilityControl control, CharSequence description) {
        for (ScriptingEventListener script : callbackRegistry.activeScripts) {
            script.onControlContentDescriptionChanged();
        }
        int liveRegion = control.getLiveRegion();
        if (liveRegion != 0 || control.shouldSpeakContentUpdates() && isWithinCurrentControl(control)) {
            if (liveRegion == 2) {
                stopSpeech();
                isPendingSpeech = false;
                pendingNode = null;
            }
            announceNode(control);
        }
        NavigationCursor navCursor = cursor;
        if (navCursor.currentControl == control) {
            navCursor.collectControlText();
        }
    }

    /**
     * A newly visible control while the cursor is in mode 5 or 3 schedules a cursor refresh; a
     * control with a live region is passed to announceNode.
     */
    @Override
    @WorkerThread
    public final void onControlCreated(@NonNull AccessibilityControl control) {
        int state = cursor.mode;
        if (control.isVisibleToUser() && (state == 5 || state == 3)) {
            scheduleCursorRefresh();
        }
        if (control.getLiveRegion() != 0) {
            announceNode(control);
        }
    }

    /**
     * When the current control or something inside it is destroyed, the cursor enters mode 3 and a
     * refresh is scheduled.
     */
    @Override
    @WorkerThread
    public final void onControlDestroyed(@NonNull AccessibilityControl control) {
        if (isWithinCurrentControl(control)) {
            cursor.updateMode(3);
            scheduleCursorRefresh();
        }
    }

    /**
     * A long click stops speech, ending continuous reading as well.
     */
    @Override
    @WorkerThread
    public final void onControlLongClicked(AccessibilityControl control) {
        stopSpeech();
    }

    /**
     * Does nothing on TV. Plays the progress sound at a rate set by position: percent is
     * scrollPosition / maxScroll × 100 when the scroll moved and maxScroll is positive, else 0,
     * and the rate is 1 + percent / 100. Example: position 150 of 600 gives 25 and rate 1.25. The
     * sound needs a sound pool and no suppression, both read under the player's lock.
     */
    @Override
    @WorkerThread
    public final void onControlScrolled(@NonNull AccessibilityControl control, int scrollDelta, int scrollPosition, int maxScroll) {
        if (SystemUtils.isFireTV()) {
            return;
        }
        int percent = scrollDelta != 0 && maxScroll > 0 ? (int) ((float) scrollPosition / maxScroll * 100.0F) : 0;
        SoundAlertPlayer sounds = feedbackSounds;
        synchronized (sounds) {
            if (sounds.soundPool != null && !sounds.suppressed) {
                // The scroll sound rises in pitch with the scroll position.
                sounds.playSound(sounds.progressSoundId, percent / 100.0F + 1.0F);
            }
        }
        // A scroll inside the current control while announcing puts the cursor in mode 4 and
        // schedules a refresh.
        if (cursor.announce && isWithinCurrentControl(control)) {
            cursor.updateMode(4);
            scheduleCursorRefresh();
        }
    }

    /**
     * Speaks the selected string when the change lies within the current control and
     * ControlHelper.isSelectedItem accepts it; scripts are notified afterwards.
     */
    @Override
    @WorkerThread
    public final void onControlSelectedStateChanged(@NonNull AccessibilityControl control, boolean selected) {
        if (isWithinCurrentControl(control)) {
            LoganCore env = environment;
            if (ControlHelper.isSelectedItem(control, env)) {
                String message = env.service.getString(R.string.selected);
                SpeechManager speech = speechManager;
                speech.addText(message);
                speech.speak();
            }
        }
        for (ScriptingEventListener script : callbackRegistry.activeScripts) {
            script.onControlSelectedStateChanged();
        }
    }

    /**
     * Moves the cursor to the first selected direct child of the control; with no selected child
     * the cursor stays.
     */
    @Override
    @WorkerThread
    public final void onControlSelectionChanged(@NonNull AccessibilityControl control, AccessibilityEvent event) {
        int childCount = control.getChildCount();
        for (int index = 0; index < childCount; index++) {
            AccessibilityControl child = control.getChild(index);
            if (child != null && child.isSelected()) {
                cursor.moveToControl(child);
                return;
            }
        }
    }

    /**
     * Like the content-description handler, except that editable controls outside live regions are
     * skipped here, leaving focused text edits to onTextChanged, and the cursor's text is not
     * recollected.
     */
    @Override
    @WorkerThread
    public final void onControlTextChanged(@NonNull AccessibilityControl control, CharSequence text) {
        for (ScriptingEventListener script : callbackRegistry.activeScripts) {
            script.onControlTextChanged();
        }
        int liveRegion = control.getLiveRegion();
        // Precedence: a non-zero live region alone suffices; otherwise not editable, wanting
        // content updates and lying within the current control must all hold.
        if (liveRegion != 0 || !control.isEditable() && control.shouldSpeakContentUpdates() && isWithinCurrentControl(control)) {
            if (liveRegion == 2) {
                stopSpeech();
                isPendingSpeech = false;
                pendingNode = null;
            }
            announceNode(control);
        }
    }

    /**
     * Value changes are spoken only for the current control or its descendants, and only while the
     * cursor announces.
     */
    @Override
    @WorkerThread
    public final void onControlValueChanged(@NonNull AccessibilityControl control) {
        if (isWithinCurrentControl(control) && cursor.announce) {
            speakControl(control);
        }
    }

    /**
     * Only the current control's visibility matters: visible sets cursor mode 6, hidden mode 2.
     */
    @Override
    @WorkerThread
    public final void onControlVisibilityChanged(@NonNull AccessibilityControl control, boolean visible) {
        NavigationCursor navCursor = cursor;
        if (control == navCursor.currentControl) {
            navCursor.updateMode(visible ? 6 : 2);
        }
    }

    /**
     * Runs after the cursor lands on a new control; active scripts may consume it. Otherwise it
     * manages the nested keyboard cursor, skips repeats in visitedNodes on TV or eligible
     * packages, stops speech and, outside review mode, feeds the presenter the new control, the
     * old one and the changed ancestors. It then sets accessibility focus, plays the focus earcon,
     * updates the granularity menu and breadcrumbs, and falls back when the granularity is no
     * longer offered. A null control clears the menu instead.
     */
    @Override
    @WorkerThread
    public final void onCurrentControlChanged(@Nullable AccessibilityControl control, boolean fromInput) {
        Iterator<ScriptingEventListener> iterator = callbackRegistry.activeScripts.iterator();
        boolean consumed = false;
        while (iterator.hasNext()) {
            if (iterator.next().onNodeFocused(control)) {
                consumed = true;
                break;
            }
        }
        if (consumed) {
            return;
        }
        boolean isKey = isKeyboardKey(control);
        NodeBreadcrumb breadcrumb = null;
        // The first keyboard key starts a nested cursor at the input-focus control; moving off
        // keys discards it.
        if (isKey && nestedCursor == null) {
            (nestedCursor = new NavigationCursor(environment)).moveToControl(environment.getInputFocusControl());
        } else if (!isKeyboardKey(control) && nestedCursor != null) {
            nestedCursor = null;
        }
        if (control != null) {
            synchronized (visitedNodes) {
                // On TV or in an eligible package, a control already in visitedNodes ends
                // processing here; addControl also records a first visit.
                if ((SystemUtils.isFireTV() || SystemUtils.isPackageEligible(control, environment)) && !visitedNodes.addControl(control)) {
                    return;
                }
            }
            ContextPresenter presenter = this.feedbackController;
            synchronized (presenter) {
                // A presenter in state 3 has its pending message 3 removed and returns to state 1.
                if (presenter.state == 3) {
                    presenter.handler.removeMessages(3);
                    presenter.state = 1;
                }
            }
            if (speechManager.isSpeaking()) {
                speechManager.stop();
            }
            // The context rule is pointed at the new control and emptied, so the ancestor text
            // collected below belongs to this focus.
            AccessibilityTextCollector contextRule = (AccessibilityTextCollector) verbosityController.rulesByName.get("context");
            contextRule.currentControl = control;
            contextRule.utterances.clear();
            FocusTracker tracker = focusTracker;
            // The focus tracker's listener is this handler, so owner is this. Outside review mode
            // the presenter gets message 1 and then 0 for the new control, and 8 for the previous
            // one.
            FocusTracker.FocusListener listener = tracker.listener;
            AccessibilityControl previous = tracker.focusedNode;
            NavigationEventHandler owner = (NavigationEventHandler) listener;
            if (!owner.isReviewModeOn) {
                Handler presenterHandler = owner.feedbackController.handler;
                presenterHandler.sendMessage(presenterHandler.obtainMessage(1, control));
                presenterHandler.sendMessage(presenterHandler.obtainMessage(0, control));
                if (previous != null) {
                    presenterHandler.sendMessage(presenterHandler.obtainMessage(8, previous));
                }
                owner.autoScrollDirection = 1;
                owner.isHeadingSearchActive = false;
                if (previous != null) {
                    // Both controls are told about the change, the previous one first.
                    previous.onFocusChange(previous, control);
                }
                control.onFocusChange(previous, control);
            }
            tracker.focusedNode = control;
            // The old ancestor set is copied before tracker.nodes is rebuilt from the new parent
            // chain, so each ancestor can be classed as kept or newly entered.
            HashSet<AccessibilityControl> oldAncestors = new HashSet<>(tracker.nodes);
            tracker.nodes.clear();
            AccessibilityControl parent = control.getParent();
            AccessibilityNodeInfoControl root = tracker.service.getActiveRootControl();
            HashSet<AccessibilityControl> newAncestors = new HashSet<>();
            HashSet<AccessibilityControl> keptAncestors = new HashSet<>();
            ControlTracker ancestorTracker = new ControlTracker();
            // Climbs from the parent to the top; the ancestor tracker ends the climb on a repeat.
            for (; parent != null && ancestorTracker.addControl(parent); parent = parent.getParent()) {
                if (oldAncestors.contains(parent)) {
                    keptAncestors.add(parent);
                } else {
                    newAncestors.add(parent);
                }
            }
            tracker.nodes.addAll(keptAncestors);
            tracker.nodes.addAll(newAncestors);
            if (SystemUtils.isFireTV() && root != null) {
                // The window root is announced again only when its context text changed.
                ArrayList<Utterance> rootUtterances = new ArrayList<>();
                ((AccessibilityTextCollector) tracker.verbosityController.rulesByName.get("context")).collect(root, rootUtterances);
                boolean contains = newAncestors.contains(root);
                String rootText = Utterance.join(rootUtterances);
                if (!contains) {
                    if (!rootText.equals(tracker.currentKey)) {
                        newAncestors.add(root);
                        tracker.currentKey = rootText;
                    }
                } else {
                    tracker.currentKey = rootText;
                }
            }
            // Each newly entered ancestor adds context by its role ordinal: 6 reads the controls
            // that follow it up to the focused control, 8 uses its labelling control, a table cell
            // summary or its own label, 14 its labelling control or label, and 40 the full context
            // rule; other roles add nothing. Outside review mode the ancestor is also sent to the
            // presenter as message 0.
            for (AccessibilityControl ancestor : newAncestors) {
                NavigationEventHandler ancestorOwner = (NavigationEventHandler) tracker.listener;
                AccessibilityTextCollector rule = (AccessibilityTextCollector) ancestorOwner.verbosityController.rulesByName.get("context");
                int ordinal = ancestor.getPrimaryRole().ordinal();
                ArrayList utterances = rule.utterances;
                if (ordinal != 6) {
                    if (ordinal != 8) {
                        if (ordinal != 14) {
                            if (ordinal == 40) {
                                rule.collect(ancestor, utterances);
                            }
                        } else {
                            AccessibilityControl labeledBy = ancestor.getLabeledBy();
                            if (labeledBy == null || TextUtils.isEmpty(labeledBy.getLabel())) {
                                if (!TextUtils.isEmpty(ancestor.getLabel())) {
                                    utterances.add(new Utterance(ancestor.getLabel()));
                                }
                            } else {
                                utterances.add(new Utterance(labeledBy.getLabel()));
                            }
                        }
                    } else {
                        AccessibilityControl labeledBy = ancestor.getLabeledBy();
                        if (labeledBy == null || TextUtils.isEmpty(labeledBy.getLabel())) {
                            if (ancestor instanceof TableCellControl) {
                                TableCellControl cell = (TableCellControl) ancestor;
                                utterances.add(new Utterance(cell.getSummary()));
                            } else if (!TextUtils.isEmpty(ancestor.getLabel())) {
                                utterances.add(new Utterance(ancestor.getLabel()));
                            }
                        } else {
                            utterances.add(new Utterance(labeledBy.getLabel()));
                        }
                    }
                } else {
                    AccessibilityControl node = ControlTraversal.getNextFocusable(ancestor, null, false);
                    ControlTracker groupTracker = new ControlTracker();
                    // Each control visited contributes its content description, or its text when
                    // the description is empty.
                    while (node != null && node != rule.currentControl && groupTracker.addControl(node)) {
                        if (SystemUtils.isFireTV() && node.isFocusable()) {
                            // The tracker rejects the same node again, so this ends the walk.
                            continue;
                        }
                        CharSequence description = node.getContentDescription();
                        if (TextUtils.isEmpty(description)) {
                            description = node.getText();
                        }
                        if (description != null) {
                            SpeechMarkup.addSpeechSegments(utterances, description, node);
                        }
                        node = ControlTraversal.getNextFocusable(node, null, false);
                    }
                }
                if (!ancestorOwner.isReviewModeOn) {
                    Handler presenterHandler = ancestorOwner.feedbackController.handler;
                    presenterHandler.sendMessage(presenterHandler.obtainMessage(0, ancestor));
                }
            }
            // Ancestors that were left, in the old set but not the new chain, go to the presenter
            // as message 8 outside review mode.
            oldAncestors.removeAll(tracker.nodes);
            for (AccessibilityControl ancestor : oldAncestors) {
                NavigationEventHandler ancestorOwner = (NavigationEventHandler) tracker.listener;
                if (!ancestorOwner.isReviewModeOn && ancestor != null) {
                    Handler presenterHandler = ancestorOwner.feedbackController.handler;
                    presenterHandler.sendMessage(presenterHandler.obtainMessage(8, ancestor));
                }
            }
            environment.setAccessibilityFocus(control);
            // The focus earcon 6 needs announcing on and continuous reading off, and on TV also
            // review mode.
            if (!isContinuousReading() && (!SystemUtils.isFireTV() || SystemUtils.isFireTV() && this.isReviewModeOn) && cursor.announce) {
                feedbackSounds.announce(6);
            }
            this.granularityMenu.updateNode(control);
            // Breadcrumbs are kept only off TV: a control that refreshes replaces its window's
            // entry, one that does not removes it.
            if (!SystemUtils.isFireTV()) {
                if (control.refresh()) {
                    breadcrumb = new NodeBreadcrumb(control);
                }
                synchronized (breadcrumbs) {
                    if (breadcrumb != null) {
                        breadcrumbs.put(control.getWindowId(), breadcrumb);
                    } else {
                        breadcrumbs.remove(control.getWindowId());
                    }
                }
            }
            GranularityMenuManager menu = this.granularityMenu;
            NavigationCursor.NavigationUnit[] granularities;
            synchronized (menu.categoriesLock) {
                granularities = menu.categories;
            }
            // If the current granularity is not among those offered for the new control,
            // CustomActions is chosen when the control has custom actions and Character otherwise.
            NavigationCursor.NavigationUnit current = this.granularityMenu.getCurrentCategory();
            boolean available = false;
            for (int index = 0; index < granularities.length; index++) {
                if (current == granularities[index]) {
                    available = true;
                    break;
                }
            }
            if (!available) {
                GranularityMenuManager fallbackMenu = this.granularityMenu;
                NavigationCursor.NavigationUnit fallback = fallbackMenu.customActionState.hasActions() ? NavigationCursor.NavigationUnit.CustomActions : NavigationCursor.NavigationUnit.Character;
                synchronized (fallbackMenu.categoryLock) {
                    fallbackMenu.currentCategory = fallback;
                }
            }
            return;
        }
        // Null control: the menu forgets its node, offers no categories, and the custom-action
        // state drops its actions and returns to index 0.
        GranularityMenuManager menu = this.granularityMenu;
        menu.currentNode = null;
        synchronized (menu.categoriesLock) {
            menu.categories = GranularityMenuManager.EMPTY_ACTIONS;
        }
        CustomActionState customActions = menu.customActionState;
        customActions.hasClickAction = false;
        customActions.actionIndex = 0;
        customActions.actions.clear();
    }

    /**
     * Returns true only when a script consumes the gesture or for gesture 12; every other path
     * returns false. The order is: scripts, clearing visited controls in eligible packages, the
     * 101 redirect, the continuous-reading skips, resetting reading and pending speech,
     * redirection, the current control's own processGesture, and finally the switch of actions and
     * moves.
     */
    @Override
    @WorkerThread
    public final boolean onGesture(int gesture) {
        Iterator<ScriptingEventListener> iterator = callbackRegistry.activeScripts.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().onGesture(gesture)) {
                return true;
            }
        }
        // Stays true unless the user-manager feature check under gesture 40 fails, which
        // suppresses that branch's analytics count.
        boolean alexaInvoked = true;
        // In an eligible package every gesture clears visitedNodes, so the next focus change is
        // announced.
        if (SystemUtils.isPackageEligible(cursor.currentControl, environment)) {
            synchronized (visitedNodes) {
                visitedNodes.clearControls();
            }
        }
        // Gesture 101 is only ever redirected, and only when redirect is enabled.
        if (gesture == 101) {
            if (isGestureRedirectEnabled) {
                gestureRedirector.handleGesture(gesture, this);
            }
            return false;
        }
        if (gesture != 5404) {
            hasWarnedFourFinger = false;
        }
        boolean reading = isContinuousReading();
        // The skip gestures move while reading continues; they return before the reset step below.
        if (reading && CONTINUOUS_READING_SKIP_GESTURES.contains(gesture)) {
            SpeechManager speech = speechManager;
            CharSequence currentUtteranceText = speech.getCurrentUtteranceText();
            NavigationCursor navCursor = cursor;
            if (currentUtteranceText != null) {
                // Rebuild the spoken label so the cursor position matches what is being read.
                List<Utterance> utterances = null;
                LabelRule labelRule = (LabelRule) verbosityController.rulesByName.get("label");
                if (labelRule != null) {
                    AccessibilityControl current = navCursor.currentControl;
                    utterances = SpeechBuilder.collectUtterances(current, Collections.<Rule>singletonList(labelRule));
                }
                if (utterances != null) {
                    StringBuilder builder = new StringBuilder();
                    for (int index = 0; index < utterances.size(); index++) {
                        Utterance utterance = utterances.get(index);
                        speech.getPunctuationProcessor().onUtterance(utterance);
                        builder.append(utterance.getText());
                        if (index != utterances.size() - 1) {
                            builder.append(environment.service.getString(R.string.control_separator));
                        }
                    }
                    // Example: a built text "Title. Body text" while "Body text" is still being
                    // read sets cursorIndex to 7.
                    String text = builder.toString();
                    navCursor.setCurrentText(text);
                    // The utterance being read is what is left of the text, so it is found at its end.
                    if (text != null && text.contains(currentUtteranceText)) {
                        navCursor.cursorIndex = text.lastIndexOf(currentUtteranceText.toString());
                    }
                }
            }
            NavigationCursor.NavigationDirection backward = NavigationCursor.NavigationDirection.Backward;
            NavigationCursor.NavigationDirection forward = NavigationCursor.NavigationDirection.Forward;
            NavigationCursor.NavigationUnit control = NavigationCursor.NavigationUnit.Control;
            String metric;
            // Gesture 1 first moves cursorIndex to the start of the current word, for
            // granularities 2 and 3, or sentence, for 4, or to -1 for others, so the backward move
            // starts from there.
            if (gesture == 1) {
                int position = -1;
                int ordinal = this.granularityMenu.getCurrentCategory().ordinal();
                if (ordinal != 2 && ordinal != 3) {
                    if (ordinal == 4) {
                        position = navCursor.findSentenceStart();
                    }
                } else {
                    position = navCursor.findWordStart();
                }
                navCursor.cursorIndex = position;
                navigateByCurrentGranularity(backward);
                metric = "ContReadingRewindByGranularity";
            } else if (gesture == 2) {
                navigateByCurrentGranularity(forward);
                metric = "ContReadingSkipByGranularity";
            } else if (gesture == 27 || gesture == 31 || gesture == 5206) {
                navigate(control, backward);
                metric = "ContReadingRewindByElement";
            } else if (gesture == 28 || gesture == 32 || gesture == 5207) {
                navigate(control, forward);
                metric = "ContReadingSkipByElement";
            } else {
                Log.w("LoganScriptingEnvironment",
                        "A gesture has been added to the CONTINUOUS_READING_SKIP_GESTURES list but not handled in handleContinuousReadingSkipGesture.");
                return false;
            }
            AnalyticsCounter.countEvent(metric);
            return false;
        }
        // Gestures other than the resume gestures 19 and 5201 end continuous reading, stop speech,
        // drop deferred speech, lift live-region suppression and turn cursor announcements back
        // on.
        if (gesture != 5201 && gesture != 19) {
            stopContinuousReading();
            speechManager.stop();
            isPendingSpeech = false;
            pendingNode = null;
            synchronized (liveRegionLock) {
                liveRegionsSuppressed = false;
            }
            cursor.announce = true;
        }
        AccessibilityControl current = cursor.currentControl;
        // Precedence: redirect when isGestureRedirectEnabled, or when the gesture is in
        // FIRE_TV_REDIRECT_GESTURES and the current control's package is eligible.
        if (isGestureRedirectEnabled || FIRE_TV_REDIRECT_GESTURES.contains(gesture) && SystemUtils.isPackageEligible(current, environment)) {
            gestureRedirector.handleGesture(gesture, this);
            return false;
        }
        // A control that handles the gesture itself ends processing.
        if (current != null && current.processGesture(gesture)) {
            return false;
        }
        switch (gesture) {
            case 1:
                // adjustOrNavigate maps scroll forward to backward and scroll backward to forward
                // for controls that are neither sliders nor edit texts.
                adjustOrNavigate(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                return false;
            case 2:
                adjustOrNavigate(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                return false;
            // 3 and 4 step to the previous or next control, then let the granularity menu update
            // its category.
            case 3:
                cursor.previousControl();
                this.granularityMenu.updateCurrentCategory();
                return false;
            case 4:
                cursor.nextControl();
                this.granularityMenu.updateCurrentCategory();
                return false;
            // 5 and 6 apply a scroll action to the nearest ancestor of the accessibility focus
            // that supports it.
            case 5:
                performActionOnAncestor(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                return false;
            case 6:
                performActionOnAncestor(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                return false;
            case 7:
                cycleGranularity(NavigationCursor.NavigationDirection.Backward);
                return false;
            case 8:
                cycleGranularity(NavigationCursor.NavigationDirection.Forward);
                return false;
            // On the multimodal variant 9 goes through performHome, which needs setup to be
            // complete; otherwise global action 3 runs directly.
            case 9:
                if (IS_FIRE_TV_MULTIMODAL) {
                    performHome();
                    return false;
                }
                service.performGlobalAction(3);
                return false;
            case 10:
            case 15:
                performBack();
                return false;
            // 11 and 14 run the compat global action only after setup is complete.
            case 11:
            case 14:
                {
                    LoganAccessibilityService accessibilityService = service;
                    if (PlatformSettings.isSetupComplete(accessibilityService.getContentResolver())) {
                        accessibilityService.performGlobalActionCompat(82, 21);
                    }
                    return false;
                }
            // The only switch case that reports the gesture as consumed.
            case 12:
                service.performGlobalAction(4);
                return true;
            case 13:
                performHome();
                return false;
            case 16:
            case 26:
            case 30:
            case 5205:
                startContinuousReading(true);
                return false;
            case 19:
            case 5201:
                if (wasSpeechPaused) {
                    wasSpeechPaused = false;
                } else if (!speechManager.resumeSpeech()) {
                    feedbackSounds.announce(12);
                }
                return false;
            // 20 and 5202 toggle media playback. Sessions without a playback state or in state 0
            // are skipped; of the rest, the one with the latest position update is used, and
            // earcon 4 plays when none remains. A session in state 3 is paused, except that one
            // package gets a media-button key event instead; one in state 1 or 2 is played, or
            // that package gets another key event. Other states do nothing.
            case 20:
            case 5202:
                {
                    MediaSessionManager manager = environment.mediaSessionManager;
                    if (manager != null) {
                        // Pick the session whose playback position changed most recently.
                        MediaController activeController = null;
                        long latestUpdate = -1L;
                        for (MediaController candidate : manager.getActiveSessions(null)) {
                            PlaybackState candidateState = candidate.getPlaybackState();
                            if ((candidateState != null ? candidateState.getState() : 0) == 0) {
                                continue;
                            }
                            if (candidate.getPlaybackState().getLastPositionUpdateTime() > latestUpdate) {
                                latestUpdate = candidate.getPlaybackState().getLastPositionUpdateTime();
                                activeController = candidate;
                            }
                        }
                        if (activeController == null) {
                            feedbackSounds.announce(4);
                            return false;
                        }
                        PlaybackState playbackState = activeController.getPlaybackState();
                        int state;
                        if (playbackState != null) {
                            state = playbackState.getState();
                        } else {
                            state = 0;
                        }
                        String packageName = activeController.getPackageName();
                        KeyEvent mediaEvent;
                        mediaKey: {
                            if (3 == state) {
                                if (packageName != null && packageName.equals("com.amazon.mp3")) {
                                    mediaEvent = new KeyEvent(1, 127);
                                    break mediaKey;
                                }
                                // After the pause, state 3 fails the next test and the method
                                // returns, so play is never sent to the same session.
                                activeController.getTransportControls().pause();
                            }
                            if (2 != state && 1 != state) {
                                return false;
                            }
                            if (packageName == null || !packageName.equals("com.amazon.mp3")) {
                                activeController.getTransportControls().play();
                                return false;
                            }
                            mediaEvent = new KeyEvent(1, 126);
                        }
                        sendMediaButton(mediaEvent);
                    }
                    return false;
                }
            case 22:
            case 5301:
                announceWhereAmI();
                return false;
            case 23:
            case 5302:
                {
                    // With speech feedback on and the mute gesture off, nothing happens. Otherwise
                    // speech feedback is turned off or back on.
                    PreferenceSettings preferences = environment.preferences;
                    if (preferences.getBoolean("pref_toggle_speech_feedback", true)
                            && !preferences.getBoolean("pref_mute_speech_gesture", false)) {
                        return false;
                    }
                    environment.preferences.putBoolean("pref_toggle_speech_feedback",
                            !preferences.getBoolean("pref_toggle_speech_feedback", true));
                    return false;
                }
            // 24 and 5308 toggle the screen curtain. Turning it on builds the layout params and a
            // plain View with a solid background once, sets dim amount to 1 and both brightness
            // values to 0, and posts a BannerTask with them to the overlay's handler; turning it
            // off posts ServiceTask 5 with the view. The new state is saved as
            // pref_screen_curtain.
            case 24:
            case 5308:
                {
                    BannerResources curtain = environment.accessibilityOverlay;
                    boolean enabled = curtain.shown;
                    if (!enabled) {
                        curtain.shown = !enabled;
                        if (curtain.layoutParams == null || curtain.view == null) {
                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            curtain.layoutParams = params;
                            params.type = 2032;
                            params.flags = (params.flags | 2 | 8 | 0x10
                                    | 0x400 | 0x200 | 0x100) & ~0x200000
                                    & ~0x80;
                            params.format = -3;
                            (curtain.view = new View(curtain.context))
                                    .setBackgroundColor(-16777216);
                        }
                        WindowManager.LayoutParams params = curtain.layoutParams;
                        params.dimAmount = 1.0F;
                        params.screenBrightness = 0.0F;
                        params.buttonBrightness = 0.0F;
                        if (curtain.shown) {
                            View view = curtain.view;
                            OverlayWindow overlay = curtain.overlay;
                            overlay.handler.post(new BannerTask(overlay, view, params, 0));
                        }
                    } else {
                        curtain.shown = !enabled;
                        View view = curtain.view;
                        OverlayWindow overlay = curtain.overlay;
                        overlay.handler.post(new ServiceTask(overlay, view, 5));
                    }
                    boolean nowEnabled = curtain.shown;
                    curtain.prefs.putBoolean("pref_screen_curtain", nowEnabled);
                    return false;
                }
            // On a tablet with the keyguard locked these gestures dismiss the keyguard, passing a
            // PendingIntent for a "DoNothing" broadcast as both callbacks, and do nothing more.
            // Otherwise continuous reading is flagged on without speaking, and the nearest
            // container scrolls backward.
            case 25:
            case 29:
            case 5204:
                if (SystemUtils.isFireTablet()) {
                    LoganCore env = environment;
                    if (env.keyguardLocked && keyguardManager != null) {
                        PendingIntent broadcast = PendingIntent.getBroadcast(env.service, 0,
                                new Intent("DoNothing"), 0);
                        keyguardManager.dismiss(broadcast, broadcast);
                        return false;
                    }
                }
                startContinuousReading(false);
                scrollNearest(false);
                return false;
            case 33:
            case 5409:
                scrollNearest(false);
                return false;
            case 34:
            case 5410:
                scrollNearest(true);
                return false;
            // 38 and 5402 do nothing while the keyguard is locked; gesture practice opens when
            // enabled, otherwise earcon 5 plays.
            case 38:
            case 5402:
                {
                    LoganCore env = environment;
                    if (env.keyguardLocked) {
                        return false;
                    }
                    if (env.gesturePracticeEnabled) {
                        Intent intent = new Intent(environment.service, GesturePracticeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        environment.service.startActivity(intent);
                        return false;
                    }
                    feedbackSounds.announce(5);
                    return false;
                }
            // 40 and 5203 start a voice listening session when the keyguard is unlocked and
            // FlagHolder.flag is true; the flag is computed once from a system feature or a secure
            // setting equal to 0. With a particular package installed, a speech interaction
            // service starts in the device owner's profile if a user-manager feature exists;
            // otherwise a listening activity starts. Each launch is counted.
            case 40:
            case 5203:
                {
                    Context context = environment.service;
                    AmazonKeyguardManager manager = keyguardManager;
                    if (manager != null && !manager.isKeyguardLocked()) {
                        if (FlagHolder.flag == null) {
                            FlagHolder.flag = context.getPackageManager()
                                    .hasSystemFeature("amazon.software.sim")
                                    || Settings.Secure.getInt(context.getContentResolver(),
                                    "alexa_availability", -1) == 0;
                        }
                        if (FlagHolder.flag) {
                            PackageManager packageManager = context.getPackageManager();
                            boolean hasMultimodalAlexa;
                            try {
                                // getPackageInfo throws NameNotFoundException for an absent
                                // package, which is how its presence is tested.
                                packageManager.getPackageInfo("com.amazon.alexa.multimodal.gemini",
                                        1);
                                hasMultimodalAlexa = true;
                            } catch (PackageManager.NameNotFoundException e) {
                                hasMultimodalAlexa = false;
                            }
                            if (hasMultimodalAlexa) {
                                if (!FeatureChecker.hasFeature(context,
                                        "com.fireos.sdk.amazon_user_manager")) {
                                    Log.w("AlexaHandler",
                                            "Amazon user manager missing, not handling invokeAlexa call");
                                    alexaInvoked = false;
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClassName("amazon.speech.sim",
                                            "amazon.speech.sim.service.SpeechInteractionService");
                                    intent.setAction("amazon.speech.intent.action.LISTEN_PRIVATE");
                                    intent.putExtra("requester",
                                            "AlexaOnTabletHandler");
                                    MultipleProfileHelper.startServiceInProfile(context,
                                            intent,
                                            MultipleProfileHelper.DEVICE_OWNER_ID);
                                }
                            } else {
                                Intent intent = new Intent("amazon.intent.action.ALEXA_LISTEN_PUSHBUTTON");
                                intent.setComponent(new ComponentName("com.amazon.dee.app",
                                        "com.amazon.alexa.voice.ui.VoiceActivity"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("skip_ftue_flow", true);
                                context.startActivity(intent);
                            }
                            if (alexaInvoked) {
                                AnalyticsCounter.countEvent("InvokeAlexa");
                            }
                            return false;
                        }
                    }
                    return false;
                }
            case 5101:
                feedbackSounds.announce(18);
                return false;
            case 5102:
                stopSpeech();
                // A scrollable control with no children is scrolled forward or backward with its
                // earcon. Anything else navigates by granularity.
                if (current != null && current.getChildCount() == 0
                        && current.isScrollable()) {
                    feedbackSounds.announce(19);
                    performActionOnFocus(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                    return false;
                }
                navigateByCurrentGranularity(NavigationCursor.NavigationDirection.Forward);
                return false;
            case 5103:
                stopSpeech();
                if (current != null && current.getChildCount() == 0
                        && current.isScrollable()) {
                    feedbackSounds.announce(20);
                    performActionOnFocus(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                    return false;
                }
                navigateByCurrentGranularity(NavigationCursor.NavigationDirection.Backward);
                return false;
            case 5104:
                feedbackSounds.announce(21);
                return false;
            // 5404 reads the voiceview_on value from the preference provider; no resolver, no
            // cursor, a row count other than one, or an IllegalStateException leaves it null,
            // which counts as false. Only on the knight variant does a true value lead anywhere.
            case 5404:
                {
                    Context applicationContext = service.getApplicationContext();
                    String voiceViewOn;
                    voiceViewQuery: {
                        Cursor settingsCursor;
                        try {
                            String[] projection = {"key", "value"};
                            String[] selectionArgs = {"voiceview_on"};
                            ContentResolver contentResolver;
                            try {
                                contentResolver = applicationContext.getContentResolver();
                            } catch (NullPointerException e) {
                                Log.w("f",
                                        "Couldn't retrieve contentResolver because base wasn't set in ContextWrapper");
                                contentResolver = null;
                            }
                            if (contentResolver == null) {
                                voiceViewOn = null;
                                break voiceViewQuery;
                            }
                            settingsCursor = contentResolver.query(LoganProviderUris.prefsUri, projection,
                                    "key=?", selectionArgs, null);
                            if (settingsCursor == null) {
                                voiceViewOn = null;
                                break voiceViewQuery;
                            }
                            try {
                                if (settingsCursor.getCount() == 1) {
                                    settingsCursor.moveToFirst();
                                    voiceViewOn = settingsCursor.getString(1);
                                } else {
                                    voiceViewOn = null;
                                }
                            } catch (Throwable e) {
                                // A failure while reading still closes the cursor, attaching any
                                // close failure as suppressed, and rethrows; an
                                // IllegalStateException then reaches the outer handler and yields
                                // null.
                                try {
                                    settingsCursor.close();
                                } catch (Throwable closeError) {
                                    e.addSuppressed(closeError);
                                }
                                throw e;
                            }
                        } catch (IllegalStateException e) {
                            voiceViewOn = null;
                            break voiceViewQuery;
                        }
                        try {
                            settingsCursor.close();
                        } catch (IllegalStateException e) {
                            // A failed close keeps the value already read.
                        }
                    }
                    if ((voiceViewOn != null ? Boolean.parseBoolean(voiceViewOn) : false)
                            && SystemUtils.isKnightVariant()) {
                        // The first 5404 speaks a warning unless pref_banner_enabled is 1; a
                        // following 5404 goes on to record the metric and turn the service off.
                        if (!hasWarnedFourFinger && environment.preferences.getInt("pref_banner_enabled", 0) != 1) {
                            speechManager.speak(environment.service.getString(R.string.mm_ftv_four_finger_speak_warning));
                            hasWarnedFourFinger = true;
                            return false;
                        }
                        // Example: now 1,000,100 s and a stored start of "1000000" give 100
                        // elapsed seconds. A missing or unparsable start counts as 0, giving the
                        // full epoch seconds; a negative result skips the metric but the service
                        // is still turned off.
                        long currentTimeMillis = System.currentTimeMillis();
                        long nowSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis);
                        String startTime = environment.preferences.getString("pref_voiceview_on_start_time");
                        long startSeconds;
                        if (startTime != null) {
                            try {
                                startSeconds = Long.parseLong(startTime);
                            } catch (NumberFormatException e) {
                                startSeconds = 0L;
                            }
                        } else {
                            startSeconds = 0L;
                        }
                        long elapsedSeconds = nowSeconds - startSeconds;
                        if (elapsedSeconds >= 0L) {
                            boolean setupComplete = PlatformSettings.isSetupComplete(environment.service.getContentResolver());
                            MetricGroup metric = MetricsRecorder.createEvent("ext3/2/02330470",
                                    "yh7eidcy");
                            metric.addLong("four_finger_gesture", elapsedSeconds);
                            metric.addBoolean("oobe_completed", setupComplete);
                            MetricsRecorder.submitEvent(metric, null);
                        }
                        AccessibilityToggleService.setEnabled(environment.service, false);
                    }
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Stops speech on every hover onto a control. The hover is then ignored when redirect is on
     * and the control lacks the touchable extra, or when its package is eligible. Otherwise the
     * current control is spoken again with earcon 6, one input-method key class is spoken without
     * a cursor move, anything else moves the cursor, and the granularity category is updated.
     */
    @Override
    @WorkerThread
    public final void onHoverEnter(@Nullable AccessibilityControl control) {
        if (control == null) {
            return;
        }
        stopSpeech();
        if (isGestureRedirectEnabled && control.getExtraString("com.amazon.accessibility.touchable") == null || SystemUtils.isPackageEligible(control, environment)) {
            return;
        }
        hasWarnedFourFinger = false;
        NavigationCursor navCursor = cursor;
        if (control == navCursor.currentControl) {
            speakControl(control);
            feedbackSounds.announce(6);
        } else if (TextUtils.equals(control.getClassName(), "jp.co.omronsoft.iwnnime.mlaz.Keyboard$Key")) {
            speakControl(control);
        } else {
            navCursor.moveToControl(control);
        }
        granularityMenu.updateCurrentCategory();
    }

    @Override
    @WorkerThread
    public final void onHoverExit(AccessibilityControl control) {}

    /**
     * On TV with an input-method window present, focus on a control outside an input-method window
     * is handled by announceInputMethodFocus. Otherwise focus is narrowed by resolveFocusTarget.
     * While the main cursor is on a keyboard key with a nested cursor, only the nested cursor
     * follows input focus and a newly reached key is spoken; else the main cursor moves, passing
     * isFireTV() as its flag, and an editable control with the input method shown is announced as
     * being edited.
     */
    @Override
    @WorkerThread
    public final void onInputFocusChanged(@Nullable AccessibilityControl control) {
        boolean isTv = SystemUtils.isFireTV();
        LoganCore env = environment;
        if (isTv && env.hasInputMethodWindow && control != null && control.getWindow() != null && control.getWindow().getType() != 2) {
            announceInputMethodFocus();
            return;
        }
        if (control != null) {
            control = resolveFocusTarget(control);
        }
        if (control != null) {
            boolean moveQuietly = SystemUtils.isFireTV();
            NavigationCursor navCursor = cursor;
            if (isKeyboardKey(navCursor.currentControl)) {
                NavigationCursor keyCursor = nestedCursor;
                if (keyCursor != null) {
                    AccessibilityControl previousKey = keyCursor.currentControl;
                    keyCursor.moveToControl(env.getInputFocusControl());
                    AccessibilityControl currentKey = nestedCursor.currentControl;
                    if (currentKey != previousKey && currentKey != null) {
                        speakControl(currentKey);
                    }
                    return;
                }
            }
            navCursor.moveToControl(control, moveQuietly);
            if (control.isEditable() && env.hasInputMethodWindow) {
                String message = env.service.getString(R.string.is_editing);
                SpeechManager speech = speechManager;
                speech.addText(message);
                speech.speak();
            }
        }
    }

    /**
     * Acts only when the window becomes visible. On TV it announces the input-method focus.
     * Elsewhere, on a tablet not yet checked, a saved selection, or a typing style equal to the
     * standard string, marks the check done; any other style opens the typing-style dialog and
     * leaves the check for next time. Then an input-focus control that is focused and editable is
     * announced as being edited.
     */
    @Override
    @WorkerThread
    public final void onInputMethodWindowVisibilityChanged(boolean visible) {
        if (visible && SystemUtils.isFireTV()) {
            announceInputMethodFocus();
        } else if (visible) {
            boolean isTablet = SystemUtils.isFireTablet();
            LoganCore env = environment;
            if (isTablet && !typingStyleChecked) {
                if (env.preferences.getBoolean("typing_style_selected", false)) {
                    typingStyleChecked = true;
                } else {
                    PreferenceSettings preferences = env.preferences;
                    String typingStyle = preferences.getString("pref_typing_style");
                    Context context = env.service;
                    if (context.getString(R.string.pref_typing_style_standard).equals(typingStyle)) {
                        typingStyleChecked = true;
                        preferences.putBoolean("typing_style_selected", true);
                    } else {
                        Intent intent = new Intent(context, TypingStyleAlertDialogActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                    }
                }
            }
            AccessibilityControl inputFocus = env.getInputFocusControl();
            if (inputFocus != null && inputFocus.isFocused() && inputFocus.isEditable()) {
                String message = env.service.getString(R.string.is_editing);
                SpeechManager speech = speechManager;
                speech.addText(message);
                speech.speak();
            }
        }
    }

    /**
     * The service's interrupt stops speech and any continuous reading.
     */
    @Override
    @WorkerThread
    public final void onInterrupt() {
        stopSpeech();
    }

    /**
     * Entry point for hardware keys. The first active script returning non-null decides the
     * result. With feedback disabled the key passes. A key-down arranges for speech to mute after
     * MUTE_DELAY_MS if the key stays down, and ends continuous reading; a key-up cancels that
     * pending mute. Only TV and knight variants go on to handleKeyEvent; elsewhere no key is
     * consumed here.
     */
    @Override
    @MainThread
    public final boolean onKeyEvent(@NonNull KeyEvent event) {
        Iterator<ScriptingEventListener> iterator = callbackRegistry.activeScripts.iterator();
        Boolean scriptResult;
        do {
            if (!iterator.hasNext()) {
                scriptResult = null;
                break;
            }
            scriptResult = iterator.next().onKeyEvent(event);
        } while (scriptResult == null);
        if (scriptResult != null) {
            return scriptResult;
        }
        if (service.isFeedbackDisabled()) {
            return false;
        }
        int action = event.getAction();
        if (action == 0) {
            Handler handler = speechResumeHandler;
            handler.removeMessages(0);
            handler.removeMessages(1);
            // Message 1 runs first to deal with a mute left by an earlier held key; message 0 then
            // mutes if this key is still down after the delay.
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessageDelayed(0, SpeechResumeHandler.MUTE_DELAY_MS);
            // Cleared before handleKeyEvent runs, which sets it again for a play/pause key-down.
            synchronized (liveRegionLock) {
                liveRegionsSuppressed = false;
            }
        } else if (action == 1) {
            Handler handler = speechResumeHandler;
            handler.removeMessages(0);
            handler.removeMessages(1);
            // Example: a key held 500 ms is muted at 300 ms and message 1 acts on that mute at
            // release; a key held 200 ms never mutes.
            handler.sendEmptyMessage(1);
        }
        if (isContinuousReading() && action == 0) {
            stopContinuousReading();
        }
        return (SystemUtils.isFireTV() || SystemUtils.isKnightVariant()) && handleKeyEvent(event);
    }

    /**
     * Runs after a cursor move; scripts may consume it. A failed move ends continuous reading, or
     * else plays earcon 5 forward and 4 backward. A successful move speaks by granularity ordinal:
     * 2, 3 and 4 speak the character, word or sentence, or resume reading from it during
     * continuous reading; 0, 14 and 5 to 12 stop reading speech and announce the current control;
     * other ordinals say nothing.
     */
    @Override
    @WorkerThread
    public final void onNavigationCompleted(@NonNull NavigationCursor.NavigationUnit granularity, @NonNull NavigationCursor.NavigationDirection direction, boolean success) {
        Iterator<ScriptingEventListener> iterator = callbackRegistry.activeScripts.iterator();
        boolean consumed = false;
        while (iterator.hasNext()) {
            if (iterator.next().onNavigationCompleted(granularity, direction)) {
                consumed = true;
                break;
            }
        }
        if (consumed) {
            return;
        }
        boolean reading = isContinuousReading();
        if (!success) {
            if (reading) {
                stopContinuousReading();
            } else {
                int sound = direction == NavigationCursor.NavigationDirection.Forward ? 5 : 4;
                feedbackSounds.announce(sound);
            }
            return;
        }
        int ordinal = granularity.ordinal();
        if (ordinal != 0 && ordinal != 14) {
            NavigationCursor navCursor = cursor;
            switch (ordinal) {
                case 2:
                    if (reading) {
                        resumeContinuousReading(granularity);
                        return;
                    }
                    speakCharacter(true, navCursor);
                    return;
                case 3:
                    if (reading) {
                        resumeContinuousReading(granularity);
                        return;
                    }
                    speakWord(true, navCursor);
                    return;
                case 4:
                    if (reading) {
                        resumeContinuousReading(granularity);
                        return;
                    }
                    speakSentence(navCursor);
                    return;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                default:
                    return;
            }
        }
        // In continuous reading the old speech stops so the control's announcement replaces it;
        // that announcement's end continues reading.
        if (reading) {
            speechManager.stop();
        }
        announceCurrentControl();
    }

    /**
     * Handles a window change. A new package name rebuilds the active script list from every
     * script active in it, timed by a Deadline in debug builds. It then announces a change of
     * eligibility, clears review-start and reading state, sets cursor mode 5, manages automatic
     * review mode on TV, plays earcon 11 for a dialog or 10 otherwise, and places the cursor: a
     * scheduled refresh on TV, findInitialFocus elsewhere.
     */
    @Override
    @WorkerThread
    public final void onNewWindow(@Nullable AccessibilityControl window) {
        if (window == null) {
            return;
        }
        ScriptState registry = callbackRegistry;
        CharSequence packageName = window.getPackageName();
        if (!TextUtils.equals(packageName, registry.packageName)) {
            boolean debug = ScriptState.DEBUG;
            Deadline deadline = debug ? new Deadline() : null;
            registry.packageName = packageName;
            CopyOnWriteArrayList<ScriptingEventListener> activeScripts = registry.activeScripts;
            activeScripts.clear();
            for (ScriptingEventListener script : registry.scripts) {
                if (script.isActiveInPackage(packageName)) {
                    activeScripts.add(script);
                }
            }
            if (debug) {
                deadline.check();
            }
        }
        boolean fireTvWindow = SystemUtils.isPackageEligible(window, environment);
        if (isFireTvWindow != fireTvWindow) {
            isFireTvWindow = fireTvWindow;
            Utterance utterance = new Utterance(environment.service.getString(isFireTvWindow
                    ? R.string.entering_fire_tv_window
                    : R.string.leaving_fire_tv_window));
            // Queued without clearing what is already queued; no speak() call is made here.
            utterance.setInterruptsQueue(false);
            speechManager.addUtterance(utterance);
        }
        reviewModeStartNode = null;
        cursor.updateMode(5);
        navigationActive.set(false);
        if (SystemUtils.isFireTV() && !service.isFeedbackDisabled()) {
            boolean reviewModeRequested = TextUtils.equals(window.getExtraString("com.amazon.accessibility.navigationMode"), "1");
            if (reviewModeRequested) {
                if (!isReviewModeOn) {
                    enterReviewMode();
                    autoReviewMode = true;
                }
            } else {
                boolean isVolumePanel = TextUtils.equals(window.getPackageName(), "com.android.systemui")
                        && TextUtils.equals(window.getClassName(), "com.android.systemui.volume.VolumePanel$2");
                if (isReviewModeOn && autoReviewMode && !isVolumePanel) {
                    exitReviewMode();
                }
            }
        }
        // Cleared before scheduleCursorRefresh below, so a refresh flagged for the previous window
        // cannot make that call a no-op.
        needsCursorRefresh = false;
        int sound = window.getPrimaryRole() == ControlRole.Dialog ? 11 : 10;
        feedbackSounds.announce(sound);
        if (SystemUtils.isFireTV()) {
            scheduleCursorRefresh();
        } else {
            AccessibilityControl target = findInitialFocus();
            if (target != null) {
                cursor.moveToControl(target, false);
            }
        }
    }

    /**
     * Speaks notification text when bit 1 of notificationPresentation is set, which the default 3
     * does. Continuous reading stops first, earlier queued notification utterances are removed so
     * they do not pile up, and each non-empty text is queued with the Notification source, set
     * under the utterance's lock.
     */
    @Override
    @WorkerThread
    public final void onNotificationPosted(@Nullable List<CharSequence> texts, Notification notification) {
        int presentation = environment.preferences.getInt("notificationPresentation", 3);
        if (texts != null && !texts.isEmpty() && (presentation & 1) == 1) {
            if (isContinuousReading()) {
                stopContinuousReading();
            }
            Utterance.Source source = Utterance.Source.Notification;
            SpeechManager speech = speechManager;
            speech.remove(source);
            for (CharSequence text : texts) {
                if (!TextUtils.isEmpty(text)) {
                    Utterance utterance = new Utterance(text);
                    synchronized (utterance) {
                        utterance.source = source;
                    }
                    speech.addUtterance(utterance);
                }
            }
            speech.speak(source);
        }
    }

    @Override
    @WorkerThread
    public final void onScreenCurtainToggled(boolean enabled) {}

    /**
     * Speaks edits in a focused control, which on TV must also be visible. It recollects cursor
     * text, derives the added and removed substrings from the indices, then speaks a typed tail, a
     * deleted tail, a replacement, a key echo for one code point, or a bullet for a change with no
     * text.
     */
    @Override
    @WorkerThread
    public final void onTextChanged(@NonNull AccessibilityControl control,
            @Nullable CharSequence beforeText, @Nullable CharSequence text, int fromIndex,
            int addedCount, int removedCount) {
        if (control.isFocused() && (!SystemUtils.isFireTV() || control.isVisibleToUser())) {
            NavigationCursor navCursor = cursor;
            if (navCursor.currentControl == control) {
                navCursor.collectControlText();
            }
            NavigationCursor keyCursor = nestedCursor;
            if (keyCursor != null && keyCursor.currentControl == control) {
                keyCursor.collectControlText();
            }
            String spoken = null;
            String addedText;
            // Indices are clamped into the text. Example: text "abc" with fromIndex 5 and
            // addedCount 2 becomes fromIndex 2 and addedCount 1, giving "c".
            if (text != null && text.length() != 0 && addedCount > 0) {
                if (fromIndex < 0) {
                    fromIndex = 0;
                }
                if (fromIndex >= text.length()) {
                    fromIndex = text.length() - 1;
                }
                if (fromIndex + addedCount > text.length()) {
                    addedCount = text.length() - fromIndex;
                }
                addedText = text.subSequence(fromIndex, fromIndex + addedCount).toString();
            } else {
                addedText = null;
            }
            String removedText;
            // The same clamping applies against beforeText and may move fromIndex again.
            if (beforeText != null && beforeText.length() != 0 && removedCount > 0) {
                if (fromIndex < 0) {
                    fromIndex = 0;
                }
                if (fromIndex >= beforeText.length()) {
                    fromIndex = beforeText.length() - 1;
                }
                if (fromIndex + removedCount > beforeText.length()) {
                    removedCount = beforeText.length() - fromIndex;
                }
                removedText = beforeText.subSequence(fromIndex, fromIndex + removedCount).toString();
            } else {
                removedText = null;
            }
            LoganCore env = environment;
            boolean requiresCommit = env.service.getResources().getBoolean(R.bool.ime_requires_commit);
            // When the input method does not require commits, an edit that removes and re-adds the
            // same text is not spoken.
            if (!requiresCommit && addedText != null && addedText.equals(removedText)) {
                return;
            }
            stopSpeech();
            SpeechManager speech = speechManager;
            if (addedText != null && removedText != null) {
                // Example: removed "hel", added "hello": the typed tail "lo" is spoken and
                // fromIndex moves 3 ahead.
                if (addedCount > removedCount && addedText.subSequence(0, removedCount).equals(removedText)) {
                    spoken = addedText.substring(removedCount, addedCount);
                    fromIndex += removedCount;
                    removedText = null;
                } else if (removedCount > addedCount && removedText.subSequence(0, addedCount).equals(addedText)) {
                    removedText = removedText.substring(addedCount, removedCount);
                    fromIndex += addedCount;
                } else {
                    // Any other replacement speaks the added text, or removed and added together
                    // when no commit is required.
                    if (!beforeText.equals(text)) {
                        if (requiresCommit) {
                            speech.addText(addedText);
                        } else {
                            speech.addText(String.format(env.service.getString(R.string.speak_text_replacement),
                                    addedText, removedText));
                        }
                        speech.speak();
                        return;
                    }
                    spoken = addedText;
                }
            } else {
                spoken = addedText;
            }
            if (spoken != null) {
                // A single code point, a surrogate pair included, goes to key echo with the new
                // text.
                if (spoken.codePointCount(0, spoken.length()) == 1) {
                    env.inputService.performKeyEcho(text.toString(), fromIndex);
                    return;
                }
                speech.addText(spoken);
            } else if (removedText != null) {
                // Pure deletions and deleted tails are spoken as the removed text.
                Utterance utterance = new Utterance(removedText);
                utterance.markDone();
                speech.addUtterance(utterance);
            } else {
                // Here spoken and removedText are both null, so this returns only when neither
                // count is positive.
                if (spoken != null || removedText != null || addedCount <= 0 && removedCount <= 0) {
                    return;
                }
                // A bullet stands in for a change that has no readable text.
                spoken = new String(Character.toChars(8226));
                speech.addText(spoken);
            }
            speech.speak();
        }
    }

    /**
     * Only a collapsed selection, start equal to end, moves the index of whichever cursor is on
     * the control; a range leaves both cursors as they are.
     */
    @Override
    @WorkerThread
    public final void onTextSelectionChanged(AccessibilityControl control, int selectionStart, int selectionEnd) {
        NavigationCursor navCursor = cursor;
        if (control == navCursor.currentControl && selectionStart == selectionEnd) {
            navCursor.cursorIndex = selectionStart;
        }
        NavigationCursor keyCursor = nestedCursor;
        if (keyCursor != null && control == keyCursor.currentControl && selectionStart == selectionEnd) {
            keyCursor.cursorIndex = selectionStart;
        }
    }

    /**
     * Active scripts are offered the end of touch interaction in order until one returns true.
     */
    @Override
    @WorkerThread
    public final void onTouchInteractionEnd() {
        Iterator<ScriptingEventListener> iterator = callbackRegistry.activeScripts.iterator();
        while (iterator.hasNext() && !iterator.next().onTouchInteractionEnd()) {}
    }

    @Override
    @WorkerThread
    public final void onTouchInteractionStart() {}

    /**
     * Scripts may consume the change. Otherwise, on API level 34 or later, an event of type 2048
     * from a node-backed control speaks the node's error text when it has any.
     */
    @Override
    @WorkerThread
    public final void onWindowContentChanged(@NonNull AccessibilityControl control, @NonNull AccessibilityEvent event) {
        Iterator<ScriptingEventListener> iterator = callbackRegistry.activeScripts.iterator();
        boolean consumed = false;
        while (iterator.hasNext()) {
            if (iterator.next().onWindowContentChanged(control)) {
                consumed = true;
                break;
            }
        }
        if (consumed) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 34 && control instanceof AccessibilityNodeInfoControl && event.getEventType() == 2048) {
            AccessibilityNodeInfo nodeInfo = ((AccessibilityNodeInfoControl) control).getNodeInfo();
            if (nodeInfo != null) {
                CharSequence error = nodeInfo.getError();
                if (!TextUtils.isEmpty(error)) {
                    SpeechManager speech = speechManager;
                    speech.addText(error);
                    speech.speak();
                }
            }
        }
    }

    /**
     * Sliders and edit texts always get the action on the accessibility focus. A slider already at
     * max with scroll forward, or at min with scroll backward, also plays earcon 5 or 4. Other
     * controls navigate: scroll backward moves forward, scroll forward moves backward, and any
     * other action is ignored.
     */
    public final void adjustOrNavigate(int action) {
        AccessibilityControl current = cursor.currentControl;
        if (current instanceof SliderControl) {
            SliderControl slider = (SliderControl) current;
            AccessibilityNodeInfo.RangeInfo rangeInfo = slider.getRangeInfo();
            // The range info's current value is used when present, else currentIndex; the maximum
            // is the range max or itemCount - 1. Example: itemCount 5 and currentIndex 4 with
            // scroll forward plays earcon 5 and still performs the scroll on the focus.
            float value = rangeInfo != null ? rangeInfo.getCurrent() : slider.currentIndex;
            AccessibilityNodeInfo.RangeInfo maxRangeInfo = slider.getRangeInfo();
            if (value == (maxRangeInfo != null ? maxRangeInfo.getMax() : slider.itemCount - 1)
                    && action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                feedbackSounds.announce(5);
            } else {
                AccessibilityNodeInfo.RangeInfo currentRangeInfo = slider.getRangeInfo();
                float currentValue = currentRangeInfo != null ? currentRangeInfo.getCurrent() : slider.currentIndex;
                AccessibilityNodeInfo.RangeInfo minRangeInfo = slider.getRangeInfo();
                if (currentValue == (minRangeInfo != null ? minRangeInfo.getMin() : 0)
                        && action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                    feedbackSounds.announce(4);
                }
            }
        } else if (!(current instanceof EditTextControl2)) {
            NavigationCursor.NavigationDirection direction;
            if (AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD == action) {
                direction = NavigationCursor.NavigationDirection.Forward;
            } else {
                if (AccessibilityNodeInfo.ACTION_SCROLL_FORWARD != action) {
                    return;
                }
                direction = NavigationCursor.NavigationDirection.Backward;
            }
            navigateByCurrentGranularity(direction);
            return;
        }
        performActionOnFocus(action);
    }

    /**
     * True while continuous reading is active; readable from any thread.
     */
    @AnyThread
    public final boolean isContinuousReading() {
        return navigationActive.get();
    }

    /**
     * True when control is the current control or has it as an ancestor; null is never within it.
     */
    public final boolean isWithinCurrentControl(@Nullable AccessibilityControl control) {
        if (control == null) {
            return false;
        }
        AccessibilityControl current = cursor.currentControl;
        return current == control || ControlTraversal.findAncestorMatching(control, new ControlHelper.NodeEqualityFilter(current), null) != null;
    }

    /**
     * Speaks the control that holds input focus in the first input-method window with a root.
     * It then jumps the cursor to the first selected child of the first grid in that window.
     */
    public final void announceInputMethodFocus() {
        LoganCore env = environment;
        // Takes the first window of type 2 that has a root and wraps that root as a control.
        Iterator<AccessibilityWindowInfo> iterator = env.windows.iterator();
        AccessibilityControl imeRoot;
        while (true) {
            if (!iterator.hasNext()) {
                imeRoot = null;
                break;
            }
            AccessibilityWindowInfo info = iterator.next();
            if (info.getType() != 2) {
                continue;
            }
            AccessibilityNodeInfo root = info.getRoot();
            if (root != null) {
                imeRoot = env.getControl(root, true);
                break;
            }
        }
        if (imeRoot != null) {
            AccessibilityControl focused = imeRoot.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (focused != null) {
                AccessibilityControl target = resolveFocusTarget(focused);
                speakControl(target != null ? target : focused);
            }
        }
        // The walk starts at the input-method root and stops on a repeat; only GridControl nodes
        // are checked for a selected direct child.
        ControlTracker tracker = new ControlTracker();
        for (; imeRoot != null && tracker.addControl(imeRoot); imeRoot = ControlTraversal.getNextFocusable(imeRoot, null, false)) {
            if (imeRoot instanceof GridControl) {
                int childCount = imeRoot.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    AccessibilityControl child = imeRoot.getChild(index);
                    if (child != null && child.isSelected()) {
                        cursor.moveToControl(child);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Moves by whatever granularity the menu currently holds.
     */
    public final void navigateByCurrentGranularity(@NonNull NavigationCursor.NavigationDirection direction) {
        navigate(granularityMenu.getCurrentCategory(), direction);
    }

    /**
     * Dispatches a move by granularity ordinal. Character, word and sentence moves use the nested
     * keyboard cursor when one exists and speak its new position here; main-cursor moves are made
     * without speaking here. A nested move that leaves the index unchanged plays earcon 5 in
     * either direction. Native headings may lead to an auto-scroll warning and, on a repeated
     * gesture, a scroll. Ordinals outside 1 to 14 do nothing.
     */
    @WorkerThread
    public final void navigate(@NonNull NavigationCursor.NavigationUnit granularity, @NonNull NavigationCursor.NavigationDirection direction) {
        int ordinal = granularity.ordinal();
        LoganCore env = environment;
        SoundAlertPlayer sounds = feedbackSounds;
        NavigationCursor.NavigationDirection forward = NavigationCursor.NavigationDirection.Forward;
        NavigationCursor.NavigationDirection backward = NavigationCursor.NavigationDirection.Backward;
        NavigationCursor navCursor = cursor;
        switch (ordinal) {
            // Ordinal 1 cycles the control's custom actions with wrap-around and speaks the chosen
            // label, followed after a pause by a usage hint when hints are enabled. Example: three
            // actions at index 2 moving forward go to index 0.
            case 1:
                {
                    GranularityMenuManager menu = this.granularityMenu;
                    CustomActionState customActions = menu.customActionState;
                    if (!customActions.hasActions()) {
                        Log.e("GranularityMenuManager",
                                "Incorrectly added custom actions to granularity menu when none were available");
                        return;
                    }
                    CopyOnWriteArrayList actions = customActions.actions;
                    AccessibilityNodeInfo.AccessibilityAction action;
                    if (direction == forward) {
                        if (!actions.isEmpty()) {
                            customActions.hasClickAction = true;
                            if (++customActions.actionIndex >= actions.size()) {
                                customActions.actionIndex = 0;
                            }
                            action = (AccessibilityNodeInfo.AccessibilityAction) actions.get(customActions.actionIndex);
                        } else {
                            action = null;
                        }
                    } else {
                        if (direction != backward) {
                            return;
                        }
                        if (!actions.isEmpty()) {
                            customActions.hasClickAction = true;
                            if (--customActions.actionIndex < 0) {
                                customActions.actionIndex = actions.size() - 1;
                            }
                            action = (AccessibilityNodeInfo.AccessibilityAction) actions.get(customActions.actionIndex);
                        } else {
                            action = null;
                        }
                    }
                    if (action != null) {
                        CharSequence label = action.getLabel();
                        menu.speechManager.speak(Utterance.Interruptibility.INTERRUPTIBLE_BY_USER, label);
                    }
                    LoganVerbosityManager verbosity = menu.verbosityController;
                    boolean usageHints;
                    synchronized (verbosity) {
                        usageHints = verbosity.usageHintsEnabled;
                    }
                    if (usageHints) {
                        Context context = menu.context;
                        String description = context.getString(R.string.auto_usage_hint_click_action_description);
                        String hintFormat = context.getString(R.string.touch_auto_usage_hint_click_action);
                        Utterance earcon = Utterance.pause(GranularityMenuManager.HINT_PAUSE_MS);
                        SpeechManager menuSpeech = menu.speechManager;
                        menuSpeech.addUtterance(earcon);
                        menuSpeech.addUtterance(new Utterance(String.format(hintFormat, description)));
                        menuSpeech.speak();
                    }
                    return;
                }
            case 2:
                {
                    NavigationCursor keyCursor;
                    if (direction == forward) {
                        NavigationCursor nested = nestedCursor;
                        if (nested == null) {
                            navCursor.nextCharacter();
                            return;
                        }
                        // The index before the move is compared with the index after it; no change
                        // means the nested cursor was at an edge.
                        int position = nested.cursorIndex;
                        nested.nextCharacter();
                        keyCursor = nestedCursor;
                        if (keyCursor.cursorIndex == position) {
                            break;
                        }
                    } else {
                        if (direction != backward) {
                            return;
                        }
                        NavigationCursor nested = nestedCursor;
                        if (nested == null) {
                            navCursor.previousCharacter();
                            return;
                        }
                        int position = nested.cursorIndex;
                        nested.previousCharacter();
                        keyCursor = nestedCursor;
                        if (keyCursor.cursorIndex == position) {
                            break;
                        }
                    }
                    speakCharacter(true, keyCursor);
                    return;
                }
            case 3:
                {
                    NavigationCursor keyCursor;
                    if (direction == forward) {
                        NavigationCursor nested = nestedCursor;
                        if (nested == null) {
                            navCursor.nextWord();
                            return;
                        }
                        int position = nested.cursorIndex;
                        nested.nextWord();
                        keyCursor = nestedCursor;
                        if (keyCursor.cursorIndex == position) {
                            break;
                        }
                    } else {
                        if (direction != backward) {
                            return;
                        }
                        NavigationCursor nested = nestedCursor;
                        if (nested == null) {
                            navCursor.previousWord();
                            return;
                        }
                        int position = nested.cursorIndex;
                        nested.previousWord();
                        keyCursor = nestedCursor;
                        if (keyCursor.cursorIndex == position) {
                            break;
                        }
                    }
                    speakWord(true, keyCursor);
                    return;
                }
            case 4:
                {
                    NavigationCursor keyCursor;
                    if (direction == forward) {
                        NavigationCursor nested = nestedCursor;
                        if (nested == null) {
                            navCursor.nextSentence();
                            return;
                        }
                        int position = nested.cursorIndex;
                        nested.nextSentence();
                        keyCursor = nestedCursor;
                        if (keyCursor.cursorIndex == position) {
                            break;
                        }
                    } else {
                        if (direction != backward) {
                            return;
                        }
                        NavigationCursor nested = nestedCursor;
                        if (nested == null) {
                            navCursor.previousSentence();
                            return;
                        }
                        int position = nested.cursorIndex;
                        nested.previousSentence();
                        keyCursor = nestedCursor;
                        if (keyCursor.cursorIndex == position) {
                            break;
                        }
                    }
                    speakSentence(keyCursor);
                    return;
                }
            case 5:
                if (direction == forward) {
                    navCursor.nextControl();
                    return;
                }
                if (direction == backward) {
                    navCursor.previousControl();
                }
                return;
            case 6:
                {
                    NavigationCursor.NavigationUnit focusable = NavigationCursor.NavigationUnit.Focusable;
                    if (direction == forward) {
                        navCursor.unit = focusable;
                        navCursor.direction = forward;
                        AccessibilityControl node = ControlTraversal.getNextFocusable(navCursor.currentControl, null, false);
                        ControlTracker tracker = new ControlTracker();
                        // Walks forward to the first focusable control, stopping on a repeat;
                        // finding none reports a failed move through the cursor.
                        for (; node != null && !node.isFocusable() && tracker.addControl(node); node = ControlTraversal.getNextFocusable(node, null, false)) {}
                        if (node == null) {
                            navCursor.notifyNavigationCompleted(false, true);
                            return;
                        }
                        navCursor.focusControl(node);
                        return;
                    }
                    if (direction == backward) {
                        navCursor.unit = focusable;
                        navCursor.direction = backward;
                        AccessibilityControl node = ControlTraversal.getPreviousFocusable(navCursor.currentControl, false);
                        ControlTracker tracker = new ControlTracker();
                        for (; node != null && !node.isFocusable() && tracker.addControl(node); node = ControlTraversal.getPreviousFocusable(node, false)) {}
                        if (node == null) {
                            navCursor.notifyNavigationCompleted(false, true);
                            return;
                        }
                        navCursor.focusControl(node);
                    }
                    return;
                }
            // Both directions call moveToNewWindow; only the direction set before the call
            // differs.
            case 7:
                if (direction == forward) {
                    navCursor.unit = NavigationCursor.NavigationUnit.Window;
                    navCursor.direction = forward;
                    navCursor.moveToNewWindow();
                    return;
                }
                if (direction == backward) {
                    navCursor.unit = NavigationCursor.NavigationUnit.Window;
                    navCursor.direction = backward;
                    navCursor.moveToNewWindow();
                }
                return;
            case 8:
                {
                    AccessibilityControl current = navCursor.currentControl;
                    boolean isForward;
                    if (direction == forward) {
                        isForward = true;
                    } else {
                        isForward = false;
                    }
                    // Web content uses the cursor's HTML heading search; otherwise a native
                    // heading search with auto-scroll runs.
                    if (current != null && current.isHtml()) {
                        if (isForward) {
                            navCursor.navigateToHtmlElement(NavigationCursor.NavigationUnit.Heading, forward);
                            return;
                        }
                        if (direction == backward) {
                            navCursor.navigateToHtmlElement(NavigationCursor.NavigationUnit.Heading, backward);
                        }
                        return;
                    }
                    if (isHeadingSearchActive) {
                        return;
                    }
                    isHeadingSearchActive = true;
                    Handler timerHandler = actionDelayer.handler;
                    timerHandler.sendMessage(timerHandler.obtainMessage(1));
                    lastHeadingTime = System.currentTimeMillis();
                    // The search runs only when no auto-scroll warning is pending; after a warning
                    // the next gesture goes straight to the scroll decision below.
                    if (autoScrollDirection == 1) {
                        NavigationCursor.NavigationUnit heading = NavigationCursor.NavigationUnit.Heading;
                        boolean found;
                        if (direction == forward) {
                            navCursor.unit = heading;
                            navCursor.direction = forward;
                            AccessibilityControl start = navCursor.currentControl;
                            if (start != null) {
                                found = navCursor.navigateToHeading(start, false);
                            } else {
                                navCursor.notifyNavigationCompleted(false, true);
                                found = false;
                            }
                        } else if (direction == backward) {
                            navCursor.unit = heading;
                            navCursor.direction = backward;
                            AccessibilityControl start = navCursor.currentControl;
                            if (start != null) {
                                found = navCursor.navigateToHeading(start, true);
                            } else {
                                navCursor.notifyNavigationCompleted(false, true);
                                found = false;
                            }
                        } else {
                            found = false;
                        }
                        if (found) {
                            stopHeadingSearch();
                            return;
                        }
                    }
                    // No heading found: look for the outermost scrollable ancestor.
                    AccessibilityControl node = navCursor.currentControl;
                    ControlTracker tracker = new ControlTracker();
                    AccessibilityControl scrollable = null;
                    // findAncestorMatching is applied again from each match, keeping the last
                    // non-null result; the tracker ends the climb on a repeat.
                    while (node != null && tracker.addControl(node)) {
                        node = ControlTraversal.findAncestorMatching(node, ControlHelper::isScrollContainer, null);
                        if (node != null) {
                            scrollable = node;
                        }
                    }
                    // The outermost scrollable ancestor must support ACTION_SCROLL_FORWARD for
                    // forward or ACTION_SCROLL_BACKWARD for backward.
                    if (scrollable != null && ((isForward ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                            : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) & scrollable.getActions()) != 0) {
                        // Example: a first forward search with no heading below speaks the warning
                        // and sets 2; a second forward gesture scrolls. A backward gesture after
                        // that warning skips the search and, if backward scrolling is supported,
                        // is warned again with 3.
                        int scrollDirection = autoScrollDirection;
                        if (scrollDirection == 2 && isForward || scrollDirection == 3 && !isForward) {
                            // A repeated gesture after the warning scrolls and keeps searching.
                            autoScrollDirection = 1;
                            AccessibilityControl previous = navCursor.currentControl;
                            DebugUtils.describe(previous);
                            navCursor.assignCurrentControl(null);
                            navCursor.updateMode(1);
                            // The cursor is detached and put in mode 1 before scrolling; the
                            // heading search stays active until onScrollCompleted ends it.
                            scrollAndFocus(scrollable, isForward, previous, 0);
                            return;
                        }
                        stopHeadingSearch();
                        autoScrollDirection = !isForward ? 3 : 2;
                        sounds.announce(isForward ? 5 : 4);
                        Utterance warning = new Utterance(env.service.getString(R.string.auto_scroll_warning));
                        SpeechManager speech = speechManager;
                        speech.addUtterance(warning);
                        speech.speak();
                        return;
                    }
                    // Without a suitable scrollable ancestor, focus is reapplied to the current
                    // control and the search ends.
                    navCursor.onAccessibilityFocusChanged(navCursor.currentControl);
                    stopHeadingSearch();
                    return;
                }
            case 9:
                if (direction == forward) {
                    navCursor.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLList, forward);
                    return;
                }
                if (direction == backward) {
                    navCursor.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLList, backward);
                }
                return;
            case 10:
                if (direction == forward) {
                    navCursor.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLListItem, forward);
                    return;
                }
                if (direction == backward) {
                    navCursor.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLListItem, backward);
                }
                return;
            case 11:
                if (direction == forward) {
                    navCursor.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLLink, forward);
                    return;
                }
                if (direction == backward) {
                    navCursor.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLLink, backward);
                }
                return;
            case 12:
                if (direction == forward) {
                    navCursor.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLControl, forward);
                    return;
                }
                if (direction == backward) {
                    navCursor.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLControl, backward);
                }
                return;
            // Ordinal 13 lets the enclosing table handle gesture 1 for backward or 2 for forward;
            // outside a table earcon 4 or 5 plays.
            case 13:
                {
                    AccessibilityControl current = navCursor.currentControl;
                    if (current == null) {
                        return;
                    }
                    TableControl table = ControlTraversal.findTable(current);
                    if (table == null) {
                        env.soundAlertPlayer.announce(direction == backward ? 4 : 5);
                        return;
                    }
                    table.processGesture(direction == backward ? 1 : 2);
                    return;
                }
            // Ordinal 14 uses the HTML table search in web content and moveToNextTextBlock
            // otherwise; the direction only sets the cursor's direction field before that call.
            case 14:
                {
                    AccessibilityControl current = navCursor.currentControl;
                    NavigationCursor.NavigationUnit table = NavigationCursor.NavigationUnit.Table;
                    if (current != null && current.isHtml()) {
                        navCursor.navigateToHtmlElement(table, direction);
                        return;
                    }
                    if (direction == forward) {
                        if (current == null) {
                            return;
                        }
                        navCursor.unit = table;
                        navCursor.direction = forward;
                        navCursor.moveToNextTextBlock(current);
                        return;
                    }
                    if (direction == backward && current != null) {
                        navCursor.unit = table;
                        navCursor.direction = backward;
                        navCursor.moveToNextTextBlock(current);
                    }
                    return;
                }
            default:
                return;
        }
        // Reached only from the character, word and sentence cases when the nested cursor did not
        // move.
        sounds.announce(5);
    }

    /**
     * Adds this handler to the input service, the core, the cursor and the speech manager, then
     * tells every script, active or not, that it is registered.
     */
    @WorkerThread
    public final void register() {
        LoganCore env = environment;
        env.inputService.addEventCallback(this);
        env.listeners.add(this);
        cursor.listeners.add(this);
        speechManager.addStateChangedCallback(this);
        for (ScriptingEventListener script : callbackRegistry.scripts) {
            script.onRegistered();
        }
    }

    /**
     * Reverses register: the scripts hear first, then the listener registrations are removed.
     */
    @WorkerThread
    public final void unregister() {
        for (ScriptingEventListener script : callbackRegistry.scripts) {
            script.onUnregistered();
        }
        LoganCore env = environment;
        env.inputService.removeEventCallback(this);
        env.listeners.remove(this);
        cursor.listeners.remove(this);
        speechManager.removeStateChangedCallback(this);
    }

    /**
     * Performs action on the accessibility-focus control only if the control lists it in
     * getActions(); otherwise nothing happens.
     */
    public final void performActionOnFocus(int action) {
        AccessibilityControl focused = environment.getAccessibilityFocusControl();
        if (focused != null && (focused.getActions() & action) != 0) {
            focused.performAction(action);
        }
    }

    /**
     * Climbs from the accessibility-focus control through its parents and performs action on the
     * first that supports it; the tracker stops the climb on a repeat.
     */
    public final void performActionOnAncestor(int action) {
        ControlTracker tracker = new ControlTracker();
        for (AccessibilityControl node = environment.getAccessibilityFocusControl(); node != null && tracker.addControl(node); node = node.getParent()) {
            if ((node.getActions() & action) != 0) {
                node.performAction(action);
                return;
            }
        }
    }

    /**
     * Mutes speech while a key is held. Message 0, sent MUTE_DELAY_MS after a key-down, mutes
     * through the core if speech is not muted already and records that in mutedByKey. Message 1
     * acts only on a mute it recorded: while speech is still muted it posts ActionRunnable task 8
     * on the core, and once something else has unmuted it just clears the record.
     */
    public static final class SpeechResumeHandler extends Handler {
        /**
         * 300 ms between a key-down and the mute.
         */
        public static final long MUTE_DELAY_MS = TimeUnit.MILLISECONDS.toMillis(300L);
        /**
         * Set only when message 0 applied the mute, so a mute already in place at that moment is
         * never recorded and message 1 leaves it alone.
         */
        public boolean mutedByKey;
        @NonNull
        public final NavigationEventHandler owner;

        /**
         * Handles messages on the constructing thread's looper, like the outer handler's Handler
         * fields.
         */
        public SpeechResumeHandler(@NonNull NavigationEventHandler owner) {
            super(Looper.myLooper());
            this.owner = owner;
        }

        @Override
        public final void handleMessage(@NonNull Message message) {
            int what = message.what;
            NavigationEventHandler handler = owner;
            if (what != 0) {
                if (what == 1 && mutedByKey) {
                    if (handler.speechManager.isMuted()) {
                        ActionRunnable task = new ActionRunnable(8, this);
                        handler.environment.post(task);
                    } else {
                        mutedByKey = false;
                    }
                }
            } else if (!handler.speechManager.isMuted()) {
                // Speech is muted while a key is held down.
                handler.environment.updateMuteState(true);
                mutedByKey = true;
            }
        }
    }
}
