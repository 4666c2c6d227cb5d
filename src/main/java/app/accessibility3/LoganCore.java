/*
 * Turns the accessibility service's raw events into cached control objects and typed notifications
 * for listeners, and routes setting changes into speech, mute, punctuation and banner state. The
 * constructor's thread owns the looper behind the handler and becomes the core thread.
 * handleAccessibilityEvent maps each event's source node to a control through getControl, then
 * posts a callback code through postCallback. On the core thread that callback runs at once; from
 * any other thread it is queued, and handleMessage, dispatchCallback and notifyListeners later fan
 * it out to every ControlListener. The control cache, batched actions and scroll runnables are
 * shared across threads under locks on those collections. shutdown calls clearState before
 * clearing started, because clearState does nothing once started is false.
 */
package app.accessibility3;

import amazon.app.AmazonKeyguardManager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.GridView;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import accessibility3.DebugUtils;
import accessibility3.FeatureChecker;

import app.accessibility2.GranularityMenuManager;
import app.accessibility2.ScriptingEnvironmentHolder;
import app.accessibility2.TvTouchGestureManager;
import app.accessibility4.BannerResources;
import app.accessibility4.OverlayWindow;
import app.accessibility4.WarningBanner;
import app.accessibility5.VerbosityPrefsHelper;
import app.dialogs.BuildUtils;
import app.dialogs.Deadline;
import app.dialogs.NodeBoundsComparator;
import app.dialogs.SystemUtils;
import app.speech.AndroidSpeechEngine;
import app.speech.LoganVerbosityManager;
import app.speech.SpeechEngine;
import accessibility.tasks.ReadingSpeedDefaults;
import accessibility.tasks.ScreenWakeHandler;
import accessibility.tasks.ServiceTask;
import accessibility.controls.ActionConsumer;
import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlHelper;
import accessibility.controls.ControlRole;
import accessibility.controls.ControlTraversal;
import accessibility.controls.ControlTracker;
import accessibility.controls.EditTextControl2;
import accessibility.controls.NavigationCursor;
import accessibility.controls.NodeControlFactory;
import accessibility.controls.SegmentNavigator;
import accessibility.controls.SliderControl;
import accessibility.controls.WindowControl;
import braille.ActionRunnable;
import feature.FeatureBase;
import feature.FeatureRegistry;
import feature.VoiceBroadcastReceiver;
import feature.VoiceInteractionListener;
import profile.SpeakerOutDisabler;

import com.amazon.logan.InputService;
import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.WhatsNewDialogActivity;
import com.amazon.logan.braille.BrailleManager;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.PunctuationProcessor;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Central coordinator for the service: its handler, speech, braille, preferences, feature registry
 * and helper threads all hang off one instance. That instance is passed as the callback target for
 * its own handler, its preference listener, its scroll event handler, its focus state machine and
 * its screen state watcher.
 */
public final class LoganCore implements Handler.Callback, PreferenceSettings.PreferenceListener,
        AccessibilityEventHandler.EventDispatcher, ActionStateMachine.StateListener, ScreenStateWatcher.ScreenStateListener {
    /**
     * Turns on Deadline timing checks, extra logging and the recording of the last event time. It
     * is fixed when the class loads.
     */
    public static final boolean DEBUG_ENABLED = BuildUtils.isDevBuild;
    /**
     * Each supplier, plus an optional extra one when table navigation is enabled, is handed to an
     * ActionConsumer in the constructor. The array order is the order in which they are processed.
     */
    @SuppressWarnings("unchecked")
    public static final Supplier<NodeControlFactory>[] CONTROL_FACTORY_SUPPLIERS = new Supplier[] {
            new ComponentSupplier(0),
            new ComponentSupplier(8),
            new ComponentSupplier(9),
            new ComponentSupplier(10),
            new ComponentSupplier(11),
            new ComponentSupplier(12),
            new ComponentSupplier(13),
            new ComponentSupplier(14),
            new ComponentSupplier(15),
            new ComponentSupplier(16),
            new ComponentSupplier(1),
            new ComponentSupplier(2),
            new ComponentSupplier(3),
            new ComponentSupplier(4),
            new ComponentSupplier(5),
            new ComponentSupplier(6),
            new ComponentSupplier(7),
    };

    /**
     * Delay for the batched-action flush, which is 100 ms. Converting milliseconds to milliseconds
     * leaves the value unchanged.
     */
    public static final long BATCH_DELAY_MS = TimeUnit.MILLISECONDS.toMillis(100L);
    /**
     * Read once when the class loads. It is used by the what's-new handling and the touch-start
     * path; the screen on and off handlers query SystemUtils directly instead.
     */
    public static final boolean IS_KNIGHT_DEVICE = SystemUtils.isKnightDevice();

    @NonNull
    @WorkerThread
    public BrailleManager getBrailleManager() {
        return brailleManager;
    }

    /**
     * Set only when DEBUG_ENABLED is true, to the uptime of each incoming event. Otherwise it
     * stays at -1.
     */
    @WorkerThread
    public long getLastAccessibilityEventTime() {
        return this.lastAccessibilityEventTime;
    }

    @NonNull
    public ScriptingEnvironmentHolder getScriptManager() {
        return this.scriptManager;
    }

    /**
     * Immutable message data for use by the {@link #handler}.
     */
    public static final class CallbackMessage {
        /**
         * Message payload for cross-thread callbacks. postCallback builds one when called off the
         * core thread, and handleMessage unpacks it into the same three arguments dispatchCallback
         * would have received directly.
         */
        @Nullable
        public final AccessibilityControl control;
        @NonNull
        public final int what;
        @Nullable
        public final Object payload;

        public CallbackMessage(@NonNull int what, @Nullable AccessibilityControl control, @Nullable Object payload) {
            this.what = what;
            this.control = control;
            this.payload = payload;
        }
    }

    /**
     * A callback interface for receiving notifications from the LoganCore.
     */
    public interface ControlListener {
        /**
         * Every method has an empty default body, so a listener overrides only the notifications
         * it needs. notifyListeners calls them on the core thread. The one exception is
         * onScreenCurtainToggled, which onPreferenceChanged calls directly.
         */
        default void onControlCreated(@NonNull AccessibilityControl control) {
        }

        default void onControlDestroyed(@NonNull AccessibilityControl control) {
        }

        default void onControlVisibilityChanged(@NonNull AccessibilityControl control, boolean visible) {
        }

        default void onControlTextChanged(@NonNull AccessibilityControl control, CharSequence text) {
        }

        default void onControlContentDescriptionChanged(@NonNull AccessibilityControl control, CharSequence contentDescription) {
        }

        default void onControlCheckedStateChanged(@NonNull AccessibilityControl control, boolean checked) {
        }

        default void onControlSelectedStateChanged(@NonNull AccessibilityControl control, boolean selected) {
        }

        default void onControlScrolled(@NonNull AccessibilityControl control, int fromIndex, int toIndex, int itemCount) {
        }

        default void onControlValueChanged(@NonNull AccessibilityControl control) {
        }

        default void onNewWindow(@Nullable AccessibilityControl control) {
        }

        default void onAccessibilityFocusChanged(@Nullable AccessibilityControl control) {
        }

        default void onAccessibilityFocusCleared(@Nullable AccessibilityControl control) {
        }

        default void onAppPerformedAccessibilityFocusAction(@Nullable AccessibilityControl control) {
        }

        default void onInputFocusChanged(@Nullable AccessibilityControl control) {
        }

        default void onHoverEnter(AccessibilityControl control){}

        default void onHoverExit(AccessibilityControl control) {
        }

        default void onControlClicked(@NonNull AccessibilityControl control) {
        }

        default void onControlLongClicked(AccessibilityControl control) {
        }

        default void onTextChanged(AccessibilityControl control, CharSequence previousContent, CharSequence newContent, int fromIndex, int addedCount, int removedCount) {
        }

        default void onTextSelectionChanged(AccessibilityControl control, int fromIndex, int toIndex) {
        }

        default void onInputMethodWindowVisibilityChanged(boolean visible) {
        }

        /**
         * The event is recycled once every listener has returned, so a listener must copy anything
         * it needs to keep.
         */
        default void onAnnouncement(@NonNull AccessibilityEvent event) {
        }

        /**
         * Both the texts list and the Notification come from an event that is recycled after
         * dispatch. The notification is null when the event carries no parcelable data.
         */
        default void onNotificationPosted(List<CharSequence> texts, Notification event) {
        }

        /**
         * The event is recycled after dispatch, like the other event-carrying callbacks.
         */
        default void onControlSelectionChanged(AccessibilityControl control, AccessibilityEvent event) {
        }

        default void onTouchInteractionEnd() {
        }

        default void onChargingStateChanged(@NonNull String chargingState) {
        }

        /**
         * Receives a copy of the content-changed event. That copy is recycled once all listeners
         * have returned.
         */
        default void onWindowContentChanged(@NonNull AccessibilityControl control, @NonNull AccessibilityEvent event) {
        }

        default void onScreenCurtainToggled(boolean enabled) {
        }
    }

    /**
     * Written by applyMuteSettings as full-mute preference OR service feedback disabled. It is
     * volatile because updateMuteState may read it from any thread.
     */
    public volatile boolean isFullyMuted;

    @NonNull
    public final LoganAccessibilityService service;
    @NonNull
    public final Supplier<SpeechEngine> speechEngineSupplier;

    @NonNull
    public final EventProcessor eventProcessor;
    @NonNull
    public final PreferenceSettings preferences;
    @NonNull
    public final LoganVerbosityManager verbosityController;
    @NonNull
    public final GranularityMenuManager granularityMenu;

    @NonNull
    public final TvTouchGestureManager tvTouchGestures;

    @NonNull
    public final InputService inputService;

    @NonNull
    public final WhatsNewHandler whatsNewHandler;

    @NonNull
    public final SoundAlertPlayer soundAlertPlayer;

    @NonNull
    public final FeatureRegistry featureRegistry;

    @NonNull
    public final ScriptingEnvironmentHolder scriptManager;

    /**
     * Runs the callback inline when called on the core thread; otherwise it queues a
     * CallbackMessage on the handler. Hover-enter callbacks that carry a control use their own
     * message code, so only the newest one stays queued. Example: two hover enters are posted from
     * another thread before the core thread runs. The first is queued as MSG_POST_CALLBACK2. The
     * second finds it, removes it, plays sound alert 6 and queues itself, so listeners see only
     * the second control. A hover enter with a null control takes the ordinary queue and is never
     * dropped this way.
     */
    @SuppressLint("WrongThread")
    @AnyThread
    public final void postCallback(@NonNull int callbackType, @Nullable AccessibilityControl accessibilityControl, @Nullable Object payload) {
        if (Thread.currentThread().getId() == mainThreadId) {
            dispatchCallback(callbackType, accessibilityControl, payload);
        } else {
            CallbackMessage message = new CallbackMessage(callbackType, accessibilityControl, payload);
            final Handler h = handler;
            int what = MSG_POST_CALLBACK;
            if (callbackType == CALLBACK_HOVER_ENTER) {
                if (accessibilityControl != null) {
                    if (h.hasMessages(MSG_POST_CALLBACK2)) {
                        h.removeMessages(MSG_POST_CALLBACK2);
                        soundAlertPlayer.announce(6);
                    }
                    what = MSG_POST_CALLBACK2;
                }
            }
            h.sendMessage(h.obtainMessage(what, message));
        }
    }

    /**
     * Callback codes understood by notifyListeners; a code not listed there is ignored. The
     * payload type each code expects is fixed by the cast in its case: a boolean for visibility,
     * checked, selected and IME visibility, a CharSequence for text and description changes, and
     * an AccessibilityEvent copy for the event-based codes.
     */
    private static final int CALLBACK_CONTROL_CREATED = 1;
    private static final int CALLBACK_REMOVED = 2;
    private static final int CALLBACK_VISIBILITY_CHANGED = 3;
    private static final int CALLBACK_TEXT_CHANGED = 4;
    private static final int CALLBACK_CONTENT_DESCRIPTION_CHANGED = 5;
    private static final int CALLBACK_CHECKED_STATE_CHANGED = 6;
    private static final int CALLBACK_SELECTED_STATE_CHANGED = 7;
    private static final int CALLBACK_SCROLLED = 8;
    private static final int CALLBACK_VALUE_CHANGED = 9;
    private static final int CALLBACK_NEW_WINDOW = 10;
    private static final int CALLBACK_ACCESSIBILITY_FOCUS_CHANGED = 11;
    private static final int CALLBACK_ACCESSIBILITY_FOCUS_CLEARED = 12;
    private static final int CALLBACK_APP_PERFORMED_ACCESSIBILITY_FOCUS_ACTION = 13;
    private static final int CALLBACK_INPUT_FOCUS_CHANGED = 14;
    private static final int CALLBACK_HOVER_ENTER = 15;
    private static final int CALLBACK_HOVER_EXIT = 16;
    private static final int CALLBACK_CONTROL_CLICKED = 17;
    private static final int CALLBACK_CONTROL_LONG_CLICKED = 18;
    private static final int CALLBACK_TEXT_CHANGED2 = 19;
    private static final int CALLBACK_TEXT_SELECTION_CHANGED = 20;
    private static final int CALLBACK_INPUT_METHOD_WINDOW_VISIBILITY_CHANGED = 21;
    private static final int CALLBACK_ANNOUNCEMENT = 22;
    private static final int CALLBACK_NOTIFICATION_POSTED = 23;
    private static final int CALLBACK_ON_CONTROL_SELECTION_CHANGED = 24;
    private static final int CALLBACK_WINDOW_CONTENT_CHANGED = 25;
    private static final int ACTION_ON_TOUCH_INTERACTION_END = 26;

    /**
     * Maps a node checksum to its control, so repeated events for the same node return the same
     * control instance. Every access locks on the array itself. clearState empties it and recycles
     * its controls.
     */
    @NonNull
    public final LongSparseArray<AccessibilityNodeInfoControl> controlCache = new LongSparseArray<>();

    /**
     * Maps a view class name to the factory used for nodes of exactly that class.
     * getControlFactory reads it, and also looks up the GridView class name for nodes that expose
     * collection info.
     */
    @NonNull
    public final HashMap<CharSequence, NodeControlFactory> controlFactoryMap = new HashMap<>();

    /**
     * Notification fan-out walks a snapshot of this list, so a listener may add or remove
     * listeners during a callback without disturbing the loop in progress.
     */
    @NonNull
    public final CopyOnWriteArrayList<ControlListener> listeners = new CopyOnWriteArrayList<>();

    // Handler for callbacks posted from other threads.
    @NonNull
    public final Handler handler;

    /**
     * Id of the thread that ran the constructor, whose looper backs the handler. postCallback,
     * dispatchScrolled and dispatchFocusChange compare the current thread's id against it to
     * choose between running work inline and queueing it.
     */
    public final long mainThreadId;

    // Whether the gesture practice gesture opens gesture practice.
    public boolean gesturePracticeEnabled = true;

    /** Runs the runnable on the core's own thread. */
    @AnyThread
    public final void post(@NonNull Runnable runnable) {
        handler.post(runnable);
    }

    // Whether an input method window is currently shown.
    public boolean hasInputMethodWindow;

    /**
     * Replaced with the service's window list on every windows-changed event, then scanned for an
     * input-method window.
     */
    @Nullable
    public List<AccessibilityWindowInfo> windows;

    /**
     * Drives the delayed hover reset. It is not assigned in the constructor, yet hover-enter
     * handling calls it, so it must be set before such events arrive.
     */
    public FocusResetHandler hoverHandler;

    // Control currently under the hover pointer.
    @Nullable
    public AccessibilityNodeInfoControl hoverControl;

    /**
     * One cursor instance shared with the segment navigator and the braille manager, both built
     * from it in the constructor.
     */
    @NonNull
    public final NavigationCursor cursor;

    /**
     * Coalesces scroll events: handleAccessibilityEvent queues each one on this handler's delayed
     * queue, keyed by the hash of its source node.
     */
    @NonNull
    public final AccessibilityEventHandler scrollEventHandler;

    @NonNull
    public final BrailleManager brailleManager;

    @NonNull
    public final SpeechManager speechManager;

    /**
     * Runnables to run when the scroll action performed on a control produces a scroll event.
     */
    @GuardedBy("pendingRunnables")
    @NonNull
    public final HashMap<Object, Runnable> pendingRunnables = new HashMap<>();

    @NonNull
    public final HashSet<String> processedNodes = new HashSet<>();

    /**
     * Amazon Specific KeyguardService Interface
     */
    public AmazonKeyguardManager keyguardManager;
    /**
     * These two forwarders are created only on Fire tablets that report the keyguard feature,
     * together with keyguardManager; on other devices all three stay null.
     */
    public KeyguardConnectionForwarder keyguardConnection;
    public KeyguardEventForwarder keyguardCallback;

    /**
     * Pending actions that are batched up and run together after a short delay.
     */
    @NonNull
    public final LinkedList<ActionRunnable> pendingActions;

    /**
     * Uptime of the last accessibility event, tracked in debug builds.
     */
    public long lastAccessibilityEventTime = -1;

    /**
     * Keyed by class name, like controlFactoryMap, but mapping to a Class object rather than a
     * factory.
     */
    @NonNull
    public final HashMap<CharSequence, Class<?>> windowControlMap = new HashMap<>();

    @NonNull
    public final NodeBoundsComparator boundsComparator;

    /**
     * Its handler receives message 1 on content-change and windows-change events. Any pending copy
     * is removed first, so at most one refresh request waits at a time.
     */
    @NonNull
    public final RefreshThread refreshThread;

    /**
     * MSG_IDLE is sent to WhatsNewHandler and FocusResetHandler, not to the core handler. On the
     * core handler the value 0 means MSG_POST_CALLBACK. MSG_POST_CALLBACK2 is a separate code so
     * that queued hover enters can be removed without touching other callbacks.
     */
    private final static int MSG_IDLE = 0;
    private final static int MSG_POST_CALLBACK = 0;
    private final static int MSG_POST_CALLBACK2 = 2;
    private final static int MSG_FLUSH_ACTIONS = 3;
    private final static int MSG_DISPATCH_FEATURE_EVENT = 4;

    /**
     * Both trackers have their start time reset to the current uptime by resetIdleTimers, each
     * under a lock on the tracker itself.
     */
    @NonNull
    public final DurationTracker lastTouchTimestamp;

    @NonNull
    public final DurationTracker lastKeyTimestamp;

    /**
     * Tracks a focus request made through setAccessibilityFocus: currentNode is the request in
     * flight, nextNode is a later request, and state is a number. The focus-event handling in
     * handleAccessibilityEvent moves it forward. clearState and onScreenOff reset it.
     */
    @NonNull
    public final ActionStateMachine focusTracker;

    /**
     * When true, the next onScreenOn skips its unmute once and clears the flag. Knight devices do
     * not consult it.
     */
    public boolean skipNextScreenOn;

    /**
     * Manager to keep screen on, aka WakeLock
     */
    @NonNull
    public final ScreenWakeHandler powerKeeper;

    /**
     * Its screenOn flag decides whether handleAccessibilityEvent processes events at all. This
     * core registers itself as one of its listeners to receive onScreenOn and onScreenOff.
     */
    @NonNull
    public final ScreenStateWatcher screenStateMonitor;

    @NonNull
    public final SystemStatusWatcher deviceReceiver;

    @NonNull
    public final ConfigChangeReceiver configReceiver;

    /**
     * Pointer to MediaSession Manager
     */
    public final MediaSessionManager mediaSessionManager;

    /**
     * Only shutdown and bindKeyguardService read this flag, and shutdown clears it after
     * unbinding. Neither sets it to true, so binding succeeding is not the same as this flag
     * becoming true.
     */
    public boolean keyguardBound;

    public boolean keyguardLocked;

    @NonNull
    public final BannerResources accessibilityOverlay;

    /**
     * Created on first use by applyBannerSetting and null until then, so shutdown checks it before
     * hiding the banner.
     */
    public WarningBanner warningBanner;

    // Whether spoken feedback is enabled.
    public volatile boolean speechFeedbackEnabled;

    /**
     * Gates clearState, which returns at once while this is false. shutdown clears it only after
     * clearState has run.
     */
    public boolean started;

    /**
     * Created only on legacy Fire TV. shutdown unregisters its observer only when it exists and is
     * enabled.
     */
    public SpeakerOutDisabler speakerOutDisabler;

    /**
     * Must run on a thread that has a Looper, because the handler and the preferences are built on
     * Looper.myLooper(); that thread becomes the core thread. The handler and mainThreadId are set
     * before any helper that might post callbacks. Preferences exist before this core registers as
     * their listener. The cursor, the config receiver and the screen state watcher are built
     * before the BrailleManager that takes them. The initial speech-feedback flag comes from the
     * stored preference, defaulting to true.
     */
    @WorkerThread
    public LoganCore(@NonNull LoganAccessibilityService context) {
        final Supplier<SpeechEngine> supplier = () -> new AndroidSpeechEngine(context);
        final Stream<Supplier<NodeControlFactory>> factorySuppliers = Stream.concat(Arrays.stream(CONTROL_FACTORY_SUPPLIERS),
                SystemUtils.isTableNavigationEnabled()
                        ? Stream.<Supplier<NodeControlFactory>>of(new ComponentSupplier(17))
                        : Stream.<Supplier<NodeControlFactory>>empty());
        this.soundAlertPlayer = new SoundAlertPlayer(this);
        this.handler = new Handler(Looper.myLooper(), this);
        this.mainThreadId = Thread.currentThread().getId();
        this.scrollEventHandler = new AccessibilityEventHandler(this);
        this.pendingActions = new LinkedList<>();
        this.boundsComparator = new NodeBoundsComparator();
        this.refreshThread = new RefreshThread(this);
        this.lastTouchTimestamp = new DurationTracker();
        this.lastKeyTimestamp = new DurationTracker();
        this.focusTracker = new ActionStateMachine(this, this);
        this.skipNextScreenOn = false;
        this.keyguardBound = false;
        this.keyguardLocked = false;
        this.service = context;
        this.speechEngineSupplier = supplier;
        this.preferences = new PreferenceSettings(context, Looper.myLooper());
        this.configReceiver = new ConfigChangeReceiver(context);
        this.speechManager = new SpeechManager(this);
        this.verbosityController = new LoganVerbosityManager(this);
        this.granularityMenu = new GranularityMenuManager(this);
        this.cursor = new NavigationCursor(this);
        new SegmentNavigator(this.cursor);
        this.tvTouchGestures = new TvTouchGestureManager(context, this.speechManager);
        this.inputService = new InputService(this, this.granularityMenu);

        this.preferences.registerListener(this);
        // Hands every factory supplier, including the optional one added when table navigation is
        // enabled, to an ActionConsumer bound to this core.
        factorySuppliers.forEach(new ActionConsumer(1, this));
        PowerManager spm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager is only logged with a stack trace. Construction continues, and the
        // null is still passed on to ScreenStateWatcher.
        if (spm == null) {
            Log.e("LoganCore", "PowerManager returned null from the System Service. Cannot " + "create a valid Screen State Watcher " + "without it. ", new java.lang.Throwable("StackTrace"));
        }
        this.screenStateMonitor = new ScreenStateWatcher(spm);
        this.screenStateMonitor.listeners.add(this);
        this.deviceReceiver = new SystemStatusWatcher(this, screenStateMonitor);
        this.brailleManager = new BrailleManager(this, context, this.cursor, this.configReceiver, this.screenStateMonitor, this.inputService);
        this.powerKeeper = new ScreenWakeHandler(context);
        // Keyguard support is set up only when both checks pass. Binding starts right away here
        // and is attempted again on each screen-off.
        if (SystemUtils.isFireTablet() && FeatureChecker.hasFeature(context, "com.fireos.sdk.amazon_keyguard_manager")) {
            this.keyguardConnection = new KeyguardConnectionForwarder(this);
            this.keyguardCallback  = new KeyguardEventForwarder(this);
            this.keyguardManager = (AmazonKeyguardManager) context.getSystemService("amazon_keyguard_service");
            bindKeyguardService();
        }
        this.mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        this.accessibilityOverlay = new BannerResources(context);
        this.speechFeedbackEnabled = preferences.getBoolean("pref_toggle_speech_feedback", true);
        this.whatsNewHandler = new WhatsNewHandler();
        this.featureRegistry = new FeatureRegistry(this);

        // speakerOutDisabler stays null except on legacy Fire TV, and shutdown checks for that.
        if (SystemUtils.isFireTVLegacy()) {
            this.speakerOutDisabler = new SpeakerOutDisabler(context, this);
        }
        this.scriptManager = new ScriptingEnvironmentHolder(this);
        this.eventProcessor = new EventProcessor(this);
    }

    @WorkerThread
    public LoganCore() {
        throw null;
    }

    /**
     * Handle messages posted to the LoganCore Handler.
     *
     * @param msg the message.
     *
     * @return True if the message was handled.
     */
    @Override
    @WorkerThread
    public final boolean handleMessage(@NonNull Message msg) {
        // Returns true for every message, so the Handler's own handleMessage never runs. Both
        // callback codes unpack to dispatchCallback, which is why hover enters can use their own
        // code and still reach listeners the same way.
        switch (msg.what) {
            case MSG_POST_CALLBACK:
            case MSG_POST_CALLBACK2:
                CallbackMessage message = (CallbackMessage) msg.obj;
                dispatchCallback(message.what, message.control, message.payload);
                break;
            case MSG_DISPATCH_FEATURE_EVENT:
                ContextEvent event = (ContextEvent) msg.obj;
                dispatchFeatureEvent(event);
                break;
            // The emptiness check is made outside the lock and each pop inside it, so each action
            // runs without holding the lock. An action queued by a running action is also drained
            // by this loop. That action may additionally schedule a later flush, which will find
            // the queue empty.
            case MSG_FLUSH_ACTIONS:
                final Deadline deadline = DEBUG_ENABLED ? new Deadline() : null;
                while (!pendingActions.isEmpty()) {
                    final Runnable runnable;
                    synchronized (pendingActions) {
                        runnable = (Runnable) pendingActions.pop();
                    }
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                if (DEBUG_ENABLED) {
                    deadline.check();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Shut down any currently running processes, destroy and release any remaining resources.
     */
    @WorkerThread
    public final void shutdown() {
        // The banner is hidden first; clearState must then run while started is still true. Each
        // helper looper is quit with quitSafely and its thread joined, so messages already due are
        // processed before the thread ends. An interrupt stops the wait for that thread, and
        // shutdown carries on.
        if (this.warningBanner != null) {
            this.warningBanner.hideBanner();
        }
        this.clearState();
        this.started = false;
        final Looper processingLooper = (this.eventProcessor.looper);
        if (processingLooper != null) {
            processingLooper.quitSafely();
        }
        // Interrupted exceptions are ignored.
        try {
            this.eventProcessor.join();
        } catch (InterruptedException ignored) {
        }

        this.scriptManager.environment.unregister();
        final ScreenWakeHandler keeper = this.powerKeeper;
        final PowerManager.WakeLock wakeLock = keeper.wakeLock;
        // Released only while held, so a wake lock already released by the screen timeout is not
        // released a second time.
        if (wakeLock != null && wakeLock.isHeld()) {
            keeper.wakeLock.release();
        }
        final ScreenWakeHandler.ScreenTimeoutObserver observer = keeper.screenObserver;
        if (observer != null) {
            final ContentResolver resolver = keeper.settingsResolver;
            if (resolver != null) {
                resolver.unregisterContentObserver(observer);
            }
        }
        this.speechManager.shutdown();
        this.brailleManager.shutdown();
        final Looper refreshLooper = (this.refreshThread.looper);
        if (refreshLooper != null) {
            refreshLooper.quitSafely();
        }

        // Interrupted exceptions are ignored.
        try {
            this.refreshThread.join();
        } catch (InterruptedException ignored) {
        }

        final SoundAlertPlayer alertPlayer = this.soundAlertPlayer;
        synchronized (alertPlayer) {
            if (alertPlayer.soundPool != null) {
                alertPlayer.soundPool.release();
                alertPlayer.soundPool = null;
            }
        }

        final BannerResources overlay = this.accessibilityOverlay;
        final boolean shown = overlay.shown;
        // When the overlay is shown, its flag is cleared and its removal is posted to the
        // overlay's own handler. The view is passed into the task before the fields below are
        // nulled, so the task still has the view to remove.
        if (shown) {
            overlay.shown = !shown;
            final View view = overlay.view;
            final OverlayWindow window = overlay.overlay;
            window.handler.post(new ServiceTask(window, view, 5));
        }
        overlay.layoutParams = null;
        overlay.view = null;

        // Each receiver is unregistered only while its flag says it is registered, and the flag is
        // cleared after. Android throws IllegalArgumentException when unregistering a receiver
        // that is not registered, so a second shutdown skips these calls instead.
        if (this.deviceReceiver.registered) {
            this.deviceReceiver.service.service.unregisterReceiver(this.deviceReceiver);
            this.deviceReceiver.registered = false;
        }

        if (this.configReceiver.registered) {
            this.configReceiver.context.unregisterReceiver(this.configReceiver);
            this.configReceiver.registered = false;
        }

        this.preferences.unregisterListener();
        // Unbinding happens only after a recorded bind, and the flag is cleared so a repeated
        // shutdown does not unbind again.
        if (this.keyguardBound) {
            this.keyguardManager.unbind();
            this.keyguardBound = false;
        }

        final VoiceBroadcastReceiver receiver = this.featureRegistry.receiver;
        if (receiver.mActive) {
            receiver.mContext.unregisterReceiver(receiver);
            receiver.mActive = false;
        }

        final SpeakerOutDisabler disabler = this.speakerOutDisabler;
        if (disabler != null && disabler.enabled) {
            disabler.context.getContentResolver().unregisterContentObserver(disabler.observer);
            disabler.enabled = false;
        }
    }

    /**
     * Clears pending messages, cached controls and focus state.
     */
    @WorkerThread
    public final void clearState() {
        // Returns at once while started is false, so calling it before start or after shutdown has
        // no effect.
        if(!this.started){
            return;
        }

        // Drops every queued callback, feature event and flush from the core handler, then
        // discards the batched actions, so nothing queued earlier reaches listeners after the
        // reset.
        this.handler.removeMessages(MSG_POST_CALLBACK);
        this.handler.removeMessages(MSG_POST_CALLBACK2);
        this.handler.removeMessages(MSG_FLUSH_ACTIONS);
        this.handler.removeMessages(MSG_DISPATCH_FEATURE_EVENT);
        synchronized (pendingActions) {
            pendingActions.clear();
        }

        // The cache is copied and emptied under its lock, and the copies are recycled after the
        // lock is released. getControl calls from other threads therefore wait only for the copy,
        // not for the recycling.
        final LongSparseArray<AccessibilityNodeInfoControl> cacheClone;
        synchronized (controlCache) {
            cacheClone = controlCache.clone();
            controlCache.clear();
        }
        final int size = cacheClone.size();
        for (int i = 0; i < size; ++i) {
            final AccessibilityNodeInfoControl node = cacheClone.get(cacheClone.keyAt(i), null);
            if (node != null) {
                node.recycle();
            }
        }
        // Stops the event processor's queued work: message 1 is removed, both event lists are
        // cancelled, the processing flag is cleared under the processor's lock, and message 2 is
        // removed.
        final EventProcessor processor = this.eventProcessor;
        processor.handler.removeMessages(1);
        EventProcessor.cancel(processor.pendingEvents);
        EventProcessor.cancel(processor.delayedEvents);
        synchronized (processor) {
            processor.processing = false;
        }
        processor.handler.removeMessages(2);
        this.focusTracker.reset();
    }

    /**
     * Returns null for a null node. A cache hit returns the cached control, updating its node
     * first when refresh is set. A miss builds the control for the parent first, by recursion with
     * refresh off, so every ancestor up to the root also gets cached. Example: for C under B under
     * root A, with nothing cached, the recursion reaches A. A has no parent, so getControlFactory
     * picks WindowFactory for it. B then asks A for a child factory, and C asks B, falling back to
     * getControlFactory when the answer is null.
     */
    @AnyThread
    @Nullable
    public final AccessibilityNodeInfoControl getControl(@Nullable AccessibilityNodeInfo info, boolean refresh) {
        if (info == null) {
            return null;
        }
        final long checkSum = AccessibilityNodeInfoControl.getCheckSum(info);
        AccessibilityNodeInfoControl control;
        synchronized (controlCache) {
            control = controlCache.get(checkSum, null);
        }
        if (control != null) {
            if (refresh) {
                control.setNodeInfo(info);
            }
            return control;
        }
        final AccessibilityNodeInfo parent = info.getParent();
        AccessibilityControl ancestor = getControl(parent, false);
        if (parent != null) {
            parent.recycle();
        }
        // Ask the ancestors for a factory of child controls, stopping on a cycle.
        final ControlTracker tracker = new ControlTracker();
        while (ancestor != null && tracker.addControl(ancestor)) {
            final NodeControlFactory childFactory = ancestor.getChildFactory(info);
            if (childFactory != null) {
                childFactory.toString();
                control = childFactory.createControl(info, this);
                break;
            }
            ancestor = ancestor.getParent();
            Objects.toString(ancestor);
        }
        // When no ancestor supplies a factory, the class-based factory is used. If that factory
        // returns null, a plain AccessibilityNodeInfoControl is created, so a non-null node always
        // yields a control.
        if (control == null) {
            control = getControlFactory(info).createControl(info, this);
            if (control == null) {
                control = new AccessibilityNodeInfoControl(info, this);
            }
        }
        // In debug builds, a warning is logged when the new control reports a different checksum
        // from the key it is about to be cached under.
        if (DEBUG_ENABLED && checkSum != control.checkSum()) {
            Log.w("LoganCore",
                    "Checksum mismatch for created node! " + checkSum + " != " + control.checkSum() + " : " + control);
        }
        synchronized (controlCache) {
            controlCache.put(checkSum, control);
        }
        // Creation is announced only for controls newly built on a cache miss, not on cache hits.
        postCallback(CALLBACK_CONTROL_CREATED, control, null);
        return control;
    }

    /**
     * A null control is ignored. Under the tracker's lock, a request made while another is in
     * flight only replaces nextNode, so the newest waiting request wins. Otherwise the control
     * becomes currentNode. If it already has accessibility focus, the tracker advances at once. If
     * not, the focus action is performed and the state is set to 2 when the action succeeds and to
     * 4 when it fails.
     */
    @WorkerThread
    public final void setAccessibilityFocus(@Nullable AccessibilityControl accessibilityControl) {
        if (accessibilityControl != null) {
            if (DEBUG_ENABLED) {
                final Rect bounds = new Rect();
                accessibilityControl.getBoundsInScreen(bounds);
                Objects.toString(accessibilityControl.getPackageName());
                Objects.toString(accessibilityControl.getClassName());
                bounds.toString();
                Objects.toString(accessibilityControl.getLabel());
            }
            final ActionStateMachine tracker = this.focusTracker;
            synchronized (tracker) {
                if (tracker.currentNode != null) {
                    tracker.nextNode = accessibilityControl;
                } else {
                    tracker.currentNode = accessibilityControl;
                    if (accessibilityControl.isAccessibilityFocused()) {
                        tracker.advance();
                    } else {
                        final AccessibilityControl pending = tracker.currentNode;
                        tracker.setState(pending != null
                                && pending.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) ? 2 : 4);
                    }
                }
            }
        }
    }

    /**
     * A RuntimeException thrown by a listener is logged together with the callback name and does
     * not propagate. It does end dispatch for that callback, so listeners later in the list do not
     * receive it.
     */
    @WorkerThread
    public final void dispatchCallback(@NonNull int what, @Nullable AccessibilityControl accessibilityControl, Object payload) {
        final Deadline deadline = DEBUG_ENABLED ? new Deadline() : null;

        try {
            this.notifyListeners(what, accessibilityControl, payload);
        } catch (RuntimeException e) {
            Log.e("LoganCore", "dispatchCallback(" + android.support.v7.widget.IntConstants.callbackName(what) + ", " + accessibilityControl + ", " + payload + "):  caught exception ", e);
        }

        if (DEBUG_ENABLED) {
            android.support.v7.widget.IntConstants.callbackName(what);
            deadline.check();
        }
    }

    /**
     * Looks up the listeners registered in the feature registry for the event's type and calls
     * each one in turn. A type with no entry dispatches nothing.
     */
    @SuppressWarnings("unchecked")
    public final void dispatchFeatureEvent(@NonNull ContextEvent event) {
        final ArrayList<ContextEvent.ContextEventListener> listeners =
                (ArrayList<ContextEvent.ContextEventListener>) this.featureRegistry.typeListeners.get(event.type);
        if (listeners != null) {
            for (ContextEvent.ContextEventListener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }

    /**
     * Control arguments may be null for focus, window, hover and click codes, and for the
     * announcement and notification codes no control is passed at all. For CALLBACK_REMOVED, the
     * control is recycled after every listener has seen it. Each event-carrying case recycles its
     * event copy after the loop, which is why every poster passes a copy made with
     * AccessibilityEvent.obtain rather than the service's own event.
     */
    @WorkerThread
    @SuppressWarnings("ConstantConditions")
    public final void notifyListeners(@NonNull int callbackType, @Nullable AccessibilityControl node, Object data) {
        switch (callbackType) {
            case CALLBACK_CONTROL_CREATED: {
                for (ControlListener l : this.listeners) {
                    l.onControlCreated(node);
                }
                break;
            }
            case CALLBACK_REMOVED: {
                for (ControlListener l : this.listeners) {
                    l.onControlDestroyed(node);
                }
                node.recycle();
                break;
            }
            case CALLBACK_VISIBILITY_CHANGED: {
                final boolean visible = (boolean) data;
                for (ControlListener l : this.listeners) {
                    l.onControlVisibilityChanged(node, visible);
                }
                break;
            }
            case CALLBACK_TEXT_CHANGED: {
                final CharSequence text = (CharSequence) data;
                for (ControlListener l : this.listeners) {
                    l.onControlTextChanged(node, text);
                }
                break;
            }
            case CALLBACK_CONTENT_DESCRIPTION_CHANGED: {
                final CharSequence contentDescription = (CharSequence) data;
                for (ControlListener l : this.listeners) {
                    l.onControlContentDescriptionChanged(node, contentDescription);
                }
                break;
            }
            case CALLBACK_CHECKED_STATE_CHANGED: {
                final boolean checked = (boolean) data;
                for (ControlListener l : this.listeners) {
                    l.onControlCheckedStateChanged(node, checked);
                }
                break;
            }
            case CALLBACK_SELECTED_STATE_CHANGED: {
                final boolean selected = (boolean) data;
                for (ControlListener l : this.listeners) {
                    l.onControlSelectedStateChanged(node, selected);
                }
                break;
            }
            case CALLBACK_SCROLLED: {
                final AccessibilityEvent event = (AccessibilityEvent) data;
                for (ControlListener l : this.listeners) {
                    l.onControlScrolled(node, event.getFromIndex(), event.getToIndex(), event.getItemCount());
                }
                event.recycle();
                break;
            }
            case CALLBACK_VALUE_CHANGED: {
                for (ControlListener l : this.listeners) {
                    l.onControlValueChanged(node);
                }
                break;
            }
            case CALLBACK_NEW_WINDOW: {
                for (ControlListener l : this.listeners) {
                    l.onNewWindow(node);
                }
                break;
            }
            case CALLBACK_ACCESSIBILITY_FOCUS_CHANGED: {
                for (ControlListener l : this.listeners) {
                    l.onAccessibilityFocusChanged(node);
                }
                break;
            }
            case CALLBACK_ACCESSIBILITY_FOCUS_CLEARED: {
                for (ControlListener l : this.listeners) {
                    l.onAccessibilityFocusCleared(node);
                }
                break;
            }
            case CALLBACK_APP_PERFORMED_ACCESSIBILITY_FOCUS_ACTION: {
                for (ControlListener l : this.listeners) {
                    l.onAppPerformedAccessibilityFocusAction(node);
                }
                break;
            }
            case CALLBACK_INPUT_FOCUS_CHANGED: {
                for (ControlListener l : this.listeners) {
                    l.onInputFocusChanged(node);
                }
                break;
            }
            case CALLBACK_HOVER_ENTER: {
                for (ControlListener l : this.listeners) {
                    l.onHoverEnter(node);
                }
                break;
            }
            case CALLBACK_HOVER_EXIT: {
                for (ControlListener l : this.listeners) {
                    l.onHoverExit(node);
                }
                break;
            }
            case CALLBACK_CONTROL_CLICKED: {
                for (ControlListener l : this.listeners) {
                    l.onControlClicked(node);
                }
                break;
            }
            case CALLBACK_CONTROL_LONG_CLICKED: {
                for (ControlListener l : this.listeners) {
                    l.onControlLongClicked(node);
                }
                break;
            }
            case CALLBACK_TEXT_CHANGED2: {
                AccessibilityEvent event = (AccessibilityEvent) data;
                final List<CharSequence> text = event.getText();
                // A null or empty text list gives null new content; otherwise the first entry
                // stands for the whole new text.
                final CharSequence newContent = (text == null || text.isEmpty()) ? null : text.get(0);
                for (ControlListener l : this.listeners) {
                    l.onTextChanged(node, event.getBeforeText(), newContent, event.getFromIndex(), event.getAddedCount(), event.getRemovedCount());
                }
                event.recycle();
                break;
            }
            case CALLBACK_TEXT_SELECTION_CHANGED: {
                final AccessibilityEvent event = (AccessibilityEvent) data;
                for (ControlListener l : this.listeners) {
                    l.onTextSelectionChanged(node, event.getFromIndex(), event.getToIndex());
                }
                event.recycle();
                break;
            }
            case CALLBACK_INPUT_METHOD_WINDOW_VISIBILITY_CHANGED: {
                final boolean visible = (boolean) data;
                for (ControlListener l : this.listeners) {
                    l.onInputMethodWindowVisibilityChanged(visible);
                }
                break;
            }
            case CALLBACK_ANNOUNCEMENT: {
                final AccessibilityEvent event = (AccessibilityEvent) data;
                for (ControlListener l : this.listeners) {
                    l.onAnnouncement(event);
                }
                event.recycle();
                break;
            }
            case CALLBACK_NOTIFICATION_POSTED: {
                AccessibilityEvent event = (AccessibilityEvent) data;
                final Parcelable parcel = event.getParcelableData();
                // The notification is null when the event has no parcelable data. The event's text
                // list is passed through as it is.
                Notification notification = parcel != null ? (Notification) parcel : null;
                final List<CharSequence> texts = event.getText();
                for (ControlListener l : this.listeners) {
                    l.onNotificationPosted(texts, notification);
                }
                event.recycle();
                break;
            }
            case CALLBACK_ON_CONTROL_SELECTION_CHANGED: {
                AccessibilityEvent event = (AccessibilityEvent) data;
                for (ControlListener l : this.listeners) {
                    l.onControlSelectionChanged(node, event);
                }
                event.recycle();
                break;
            }
            case CALLBACK_WINDOW_CONTENT_CHANGED: {
                final AccessibilityEvent event = (AccessibilityEvent) data;
                for (ControlListener l : this.listeners) {
                    l.onWindowContentChanged(node, event);
                }
                event.recycle();
                break;
            }
            case ACTION_ON_TOUCH_INTERACTION_END: {
                for (ControlListener l : this.listeners) {
                    l.onTouchInteractionEnd();
                }
                break;
            }
            default:
                break;
        }
    }

    @WorkerThread
    @Nullable
    public final AccessibilityNodeInfoControl getAccessibilityFocusControl() {
        // This returns the control that holds accessibility focus, refreshed from the new node
        // info, or null when no node has that focus.
        return this.service != null ? this.getControl(
                this.service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY), true) : null;
    }

    /**
     * Returns null when the service has no root node for the active window, because getControl
     * maps a null node to null. Otherwise the cached control comes back updated with the new root.
     */
    @WorkerThread
    @Nullable
    public final AccessibilityNodeInfoControl getActiveRootControl() {
        return this.getControl(this.service.getRootInActiveWindow(), true);
    }

    @WorkerThread
    @Nullable
    public final AccessibilityNodeInfoControl getInputFocusControl() {
        // This returns the control that holds input focus, refreshed from the new node info, or
        // null when no view has input focus.
        return this.service != null ? this.getControl(
                this.service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT), true) : null;
    }

    @AnyThread
    @NonNull
    public final NavigationCursor getCursor() {
        return this.cursor;
    }

    @NonNull
    @WorkerThread
    public final GranularityMenuManager getGranularityMenu() {
        return this.granularityMenu;
    }

    /**
     * Helper to apply muting functions based on setting change updates from received broadcast or
     * database observer.
     *
     * @param announce whether to announce the current mute status after changing mute settings.
     */
    public final void applyMuteSettings(@NonNull PreferenceSettings serviceConfiguration, boolean announce) {
        // Full mute is allowed only while a braille display is connected. If it is requested
        // without one, the preference is written back as false. With announce set, the spoken
        // confirmation must happen while speech is still unmuted. Example: braille is connected
        // and full mute turns on. isFullyMuted becomes true and mute_on is spoken with
        // interruption. The listener then applies the mute when that utterance finishes or is
        // stopped. Turning mute off unmutes first, so mute_off can be heard.
        final boolean serviceMute = service.isFeedbackDisabled();

        // Don't enable full mute if the braille display is not connected.
        boolean fullMute = serviceConfiguration.getBoolean("pref_toggle_full_mute", false);
        if (fullMute && !brailleManager.isConnected()) {
            preferences.putBoolean("pref_toggle_full_mute", false);
            fullMute = false;
        }

        // Apply new mute settings.
        isFullyMuted = fullMute || serviceMute;

        if (!isFullyMuted) {
            updateMuteState(isFullyMuted);

            if (announce) {
                final int resId = isFullyMuted ? R.string.mute_on : R.string.mute_off;
                speakText(service.getString(resId), true, null);
            }
        } else if (announce) {
            // Feedback must be enabled at this point to speak the text, so delay applying
            // isFullyMuted until the utterance starts or completes.
            Utterance.Listener listener = new Utterance.Listener() {
                // Both callbacks read isFullyMuted when they fire, not when they were created, so
                // a change made while the confirmation plays is the one that gets applied.
                @Override
                public final void onFinished() {
                    updateMuteState(isFullyMuted);
                }

                @Override
                public final void onStopped() {
                    updateMuteState(isFullyMuted);
                }
            };

            final int resId = isFullyMuted ? R.string.mute_on : R.string.mute_off;
            speakText(service.getString(resId), true, listener);
        } else {
            updateMuteState(isFullyMuted);
        }

        // Service info is refreshed on every path, after the mute state has been applied or
        // deferred.
        final LoganAccessibilityService service = this.service;
        if (service != null) {
            service.refreshServiceInfo();
        }
    }

    /**
     * An exact class-name match in controlFactoryMap wins outright, ahead of the structural checks
     * below. Otherwise a node without a parent gets WindowFactory, an editable node gets the
     * edit-text factory, and a node with collection info gets whatever factory is registered under
     * the GridView class name, which may be null. Any other case falls back to the plain control
     * constructor, so the result is never null.
     */
    @AnyThread
    @NonNull
    public final NodeControlFactory getControlFactory(@NonNull AccessibilityNodeInfo node) {
        NodeControlFactory factory = this.controlFactoryMap.get(node.getClassName());
        if (factory == null) {
            AccessibilityNodeInfo parent;
            try {
                // Failures fetching the parent are logged with a description of the node and
                // rethrown to the caller.
                parent = node.getParent();
            } catch (Exception e) {
                Log.e("LoganCore", "Failed to get parent node for " + DebugUtils.describe(node), e);
                throw e;
            }
            if (parent == null) {
                factory = WindowControl.WindowFactory.INSTANCE;
            } else if (node.isEditable()) {
                factory = EditTextControl2.Factory.INSTANCE;
            } else if (node.getCollectionInfo() != null) {
                final CharSequence className = GridView.class.getName();
                factory = this.controlFactoryMap.get(className);
            }

            if (parent != null) {
                parent.recycle();
            }
        }

        return factory != null ? factory : AccessibilityNodeInfoControl::new;
    }

    /**
     * Runs the pending runnable before posting the SCROLLED callback. On the core thread both run
     * inline; from another thread both go to the same handler in that order. Either way, the
     * runnable finishes before listeners hear of the scroll.
     */
    @AnyThread
    public final void dispatchScrolled(AccessibilityEvent event,
                                  @NonNull AccessibilityControl accessibilityControl, @Nullable Runnable runnable) {
        if (runnable != null) {
            if (Thread.currentThread().getId() == mainThreadId) {
                runnable.run();
            } else {
                handler.post(runnable);
            }
        }

        final AccessibilityEvent event2 = AccessibilityEvent.obtain(event);
        postCallback(CALLBACK_SCROLLED, accessibilityControl, event2);
    }

    /** Attempts to find pending action and its associated control for {@code event}. */
    @NonNull
    public final Pair<AccessibilityControl, Runnable> takePendingAction(@NonNull AccessibilityEvent event) {
        // Both elements are null when the event has no source. The runnable is null when none was
        // registered for that control. Removing the entry means each registered runnable is handed
        // out at most once.
        final AccessibilityNodeInfo nodeInfo = event.getSource();
        AccessibilityControl control = null;
        Runnable pendingAction = null;

        if (nodeInfo != null) {
            control = getControl(nodeInfo, true);
            nodeInfo.recycle();

            synchronized (pendingRunnables) {
                pendingAction = pendingRunnables.remove(control);
            }
        }
        return new Pair<>(control, pendingAction);
    }

    @WorkerThread
    @NonNull
    public final LoganAccessibilityService getService() {
        return service;
    }

    /**
     * Reloads every setting from the preferences in one pass. Identify-caps values outside 0 to 2
     * fall back to 1, so a stored 5 becomes 1. Sound volume is stored as a percent: 80 becomes
     * 0.8F. Mute settings are applied with announce off, so a bulk reload speaks nothing.
     */
    @Override
    @WorkerThread
    public final void onDatabaseChanged() {
        PreferenceSettings config = this.preferences;
        applyPunctuationLevel(config);

        final int identifyCaps = config.getInt("pref_identify_caps", 1);
        final int boundedIdentifyCaps = (identifyCaps >= 0 && identifyCaps <= 2) ? identifyCaps : 1;
        this.speechManager.setIdentifyCapsMode(boundedIdentifyCaps);
        SoundAlertPlayer.volume = config.getInt("pref_soundback_volume", ReadingSpeedDefaults.soundVolumeDefault) * 1.0F / 100.0F;
        this.speechManager.loadSettingsFromPreferences(config);
        this.inputService.loadSettingsFromPreferences(config);
        this.verbosityController.loadVerbosity(new VerbosityPrefsHelper(config).verbosityJson.toString());
        this.speechFeedbackEnabled = config.getBoolean("pref_toggle_speech_feedback", true);
        applyMuteSettings(config, false);
        applyBannerSetting(config);
    }

    /**
     * Both idle trackers restart at the current uptime. The power keeper's message 0 is then
     * removed and resent after screenOffTimeout, which pushes its timer back. The wake lock is
     * acquired only if it is not already held.
     */
    @AnyThread
    public final synchronized void resetIdleTimers() {
        synchronized (lastTouchTimestamp) {
            lastTouchTimestamp.startTime = SystemClock.uptimeMillis();
        }

        synchronized (lastKeyTimestamp) {
            lastKeyTimestamp.startTime = SystemClock.uptimeMillis();
        }
        final ScreenWakeHandler keeper = powerKeeper;
        synchronized (keeper) {
            keeper.removeMessages(0);
            keeper.sendEmptyMessageDelayed(0, keeper.screenOffTimeout);
            final PowerManager.WakeLock wakeLock = keeper.wakeLock;
            if (wakeLock != null && !wakeLock.isHeld()) {
                keeper.wakeLock.acquire();
            }
        }
    }

    /**
     * Only the listed keys trigger work; any other key is ignored. For pref_verbosity, the string
     * delivered with the change is passed straight to loadVerbosity, while the other keys reread
     * their current values from the preferences.
     */
    @Override
    @WorkerThread
    public final void onPreferenceChanged(@NonNull String key, @Nullable String prevValue) {
        PreferenceSettings config = this.preferences;
        switch (key) {
            case "pref_verbosity": {
                verbosityController.loadVerbosity(prevValue);
                break;
            }
            // A change to either the service feedback flag or full mute goes through the same
            // path, announcing the resulting mute state.
            case "com.amazon.logan.feedback.disabled":
            case "pref_toggle_full_mute": {
                applyMuteSettings(config, true);
                break;
            }
            case "pref_soundback_volume": {
                SoundAlertPlayer.volume = config.getInt("pref_soundback_volume", ReadingSpeedDefaults.soundVolumeDefault) * 1.0F / 100.0F;
                break;
            }
            // Acts only when the value actually changes. Turning speech on unmutes first, so the
            // speech_on text is audible, although updateMuteState keeps speech muted while full
            // mute is active. Turning it off queues speech_off with a SpeechCallbackForwarder
            // attached to that utterance.
            case "pref_toggle_speech_feedback": {
                final boolean enabled = config.getBoolean("pref_toggle_speech_feedback", true);
                if (enabled != this.speechFeedbackEnabled) {
                    this.speechFeedbackEnabled = enabled;
                    if (enabled) {
                        updateMuteState(false);
                        speechManager.addText(this.service.getString(R.string.speech_on));
                    } else {
                        final SpeechCallbackForwarder forwarder = new SpeechCallbackForwarder(this);
                        speechManager.addText(this.service.getString(R.string.speech_off), forwarder);
                    }
                    speechManager.speak();
                }
                break;
            }
            case "pref_identify_caps": {
                final int identifyCaps = config.getInt("pref_identify_caps", 1);
                // Same bounding as onDatabaseChanged: values outside 0 to 2 become 1.
                final int boundedIdentifyCaps = (identifyCaps >= 0 && identifyCaps <= 2) ? identifyCaps : 1;
                this.speechManager.setIdentifyCapsMode(boundedIdentifyCaps);
                break;
            }
            case "pref_reading_speed":
            case "pref_speech_volume": {
                this.speechManager.loadSettingsFromPreferences(config);
                break;
            }
            case "pref_key_echo": {
                this.inputService.loadSettingsFromPreferences(config);
                break;
            }
            case "pref_punctuation_level": {
                applyPunctuationLevel(config);
                break;
            }
            case "pref_banner_enabled": {
                applyBannerSetting(config);
                break;
            }
            // The state change is spoken without interrupting current speech. Listeners are then
            // called directly on this thread rather than through postCallback.
            case "pref_screen_curtain": {
                final boolean enabled = config.getBoolean("pref_screen_curtain", false);
                speakText(service.getString(enabled ? R.string.screen_curtain_enabled : R.string.screen_curtain_disabled), false, null);
                for (ControlListener l : this.listeners) {
                    l.onScreenCurtainToggled(enabled);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Restores the mute state to the full-mute setting, ending any temporary mute, resets focus
     * tracking, plays the screen-off cue and binds to the keyguard service.
     */
    @WorkerThread
    @Override
    public final void onScreenOff() {
        // updateMuteState(false) leaves speech and sounds muted when full mute is on. Knight
        // devices keep speaking through screen-off. Fire tablets play cue 2 and Fire TV plays cue
        // 23; other devices play no cue. A repeated bind while already bound is only logged.
        updateMuteState(false);
        focusTracker.reset();
        if (!SystemUtils.isKnightDevice()) {
            speechManager.stop();
        }
        if (SystemUtils.isFireTablet()) {
            soundAlertPlayer.announce(2);
        } else if (SystemUtils.isFireTV()) {
            soundAlertPlayer.announce(23);
        }
        bindKeyguardService();
    }

    /**
     * Restores feedback, plays the screen-on cue and reports the active window.
     */
    @Override
    @WorkerThread
    public final void onScreenOn() {
        // On non-Knight devices, one screen-on after skipNextScreenOn was set leaves the mute
        // state alone and consumes the flag. After the cue, the active window's root is reported
        // through dispatchFocusChange, which reaches both listeners and features.
        if (!SystemUtils.isKnightDevice()) {
            if (skipNextScreenOn) {
                skipNextScreenOn = false;
            } else {
                updateMuteState(false);
            }
        }

        if (SystemUtils.isFireTablet()) {
            soundAlertPlayer.announce(22);
        }
        if (!SystemUtils.isKnightDevice() && service != null) {
            final AccessibilityNodeInfo rootNode = service.getRootInActiveWindow();
            if (rootNode != null) {
                dispatchFocusChange(getControl(rootNode, true));
                rootNode.recycle();
            }
        }
    }

    /**
     * Applies the mute state to speech and sound feedback. Muting applies while full mute is
     * active or {@code targetState} is set; speech is also muted while spoken feedback is off.
     *
     * @param targetState Whether muting is requested.
     */
    @AnyThread
    public final void updateMuteState(boolean targetState) {
        // Speech mute is changed only when it differs from the speech manager's current state.
        // Example: with full mute off, targetState false and spoken feedback off, muted is false
        // and speechMuted is true, so sound cues keep playing while speech stays muted.
        final boolean muted = isFullyMuted || targetState;
        final boolean speechMuted = muted || !speechFeedbackEnabled;

        final boolean speakerMuted = this.speechManager.isMuted();
        if (speakerMuted != speechMuted) {
            this.speechManager.mute(speechMuted);
        }

        if (this.soundAlertPlayer.suppressed != muted) {
            this.soundAlertPlayer.suppressed = muted;
        }
    }

    /**
     * Built with Handler's no-argument constructor, so it runs on the looper of the thread that
     * created it, the core thread. It opens the what's-new screen on Knight devices while setup is
     * pending. pendingSetup is cleared before the activity starts, so repeated delayed messages
     * open it at most once. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
     * context.
     */
    public final class WhatsNewHandler extends Handler {
        @Override
        public final void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_IDLE:
                    if (IS_KNIGHT_DEVICE) {
                        final LoganAccessibilityService service = LoganCore.this.service;
                        if (service.pendingSetup) {
                            service.pendingSetup = false;
                            Intent intent = new Intent(service, WhatsNewDialogActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            service.startActivity(intent);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Receives the MSG_IDLE sent 100 ms after a hover enter with nothing speakable under the
     * pointer. It clears the hovered control and plays alert 13. Removing other queued MSG_IDLE
     * messages first means a burst of such messages plays the alert once.
     */
    public static final class FocusResetHandler extends Handler {
        @NonNull
        public final SoundAlertPlayer stateHelper;
        @NonNull
        public final LoganCore owner;

        public FocusResetHandler(@NonNull SoundAlertPlayer voiceFeedbackSource,
                @NonNull LoganCore owner) {
            this.stateHelper = voiceFeedbackSource;
            this.owner = owner;
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_IDLE: {
                    this.removeMessages(MSG_IDLE);
                    this.owner.hoverControl = null;
                    stateHelper.announce(13);
                    break;
                }
            }
        }
    }

    /**
     * Runs on the core thread and reads each event once. Most cases turn the source node into a
     * control through getControl, recycle the node, and post a callback, passing an obtained copy
     * of the event wherever the payload is an event. The batching delay is pushed back before the
     * screen check, so batched actions keep waiting even while events are ignored.
     */
    @WorkerThread
    public final void handleAccessibilityEvent(@NonNull AccessibilityEvent event) {
        // Reschedule the flush of batched actions.
        if (!pendingActions.isEmpty()) {
            // Each event that arrives while actions are queued moves the flush 100 ms later.
            // Example: events every 50 ms keep deferring the flush until a 100 ms gap occurs.
            handler.removeMessages(MSG_FLUSH_ACTIONS);
            handler.sendEmptyMessageDelayed(MSG_FLUSH_ACTIONS, BATCH_DELAY_MS);
        }

        if (DEBUG_ENABLED) {
            this.lastAccessibilityEventTime = SystemClock.uptimeMillis();
        }
        // While the screen is off, only the flush rescheduling and the debug timestamp happen, and
        // the event is otherwise dropped.
        if (!screenStateMonitor.screenOn) {
            return;
        }

        final Deadline deadline = DEBUG_ENABLED ? new Deadline() : null;
        if (DEBUG_ENABLED) {
            if (((SystemPropertyConfig.ENABLED ? SystemPropertyConfig.eventsLevel : 0) & 1) != 0) {
                final AccessibilityNodeInfo source = event.getSource();
                event.toString();
                Objects.toString(source);
                SystemClock.uptimeMillis();
                if (source != null) {
                    source.recycle();
                }
            }
        }
        switch (event.getEventType()) {
            // A hover enter with no source is logged and ends processing, skipping the debug
            // deadline check.
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER: {
                final AccessibilityNodeInfo source = event.getSource();
                if (source == null) {
                    Log.e("LoganCore",
                            "Hover enter event with no source from package " + event.getPackageName());
                    return;
                }
                AccessibilityNodeInfoControl control = getControl(source, true);
                // A node that should not be spoken is replaced by its nearest ancestor matching
                // ControlHelper.speakableFilter. That ancestor may be null.
                if (control != null && !ControlHelper.shouldSpeakNode(control)) {
                    control = (AccessibilityNodeInfoControl) ControlTraversal.getParentMatching(control,
                            ControlHelper.speakableFilter);
                }

                // Hovering the listed input-method package or class counts as a hit even when no
                // speakable control was found, so hovering a soft keyboard does not start the
                // reset timer.
                if (control != null || "com.nuance.swype.input".contentEquals(source.getPackageName()) ||
                        "android.inputmethodservice.SoftInputWindow".equals(source.getClassName())) {
                    // we got one, so cancel any pending reset event
                    this.hoverHandler.removeMessages(MSG_IDLE);

                    // ignore hover events over the same control
                    if (control != this.hoverControl) {
                        this.hoverControl = control;
                        postCallback(CALLBACK_HOVER_ENTER, control, null);
                    }
                } else {
                    // no control under the pointer, so reset the hover state unless a valid
                    // control is hovered before the timer runs out
                    this.hoverHandler.removeMessages(MSG_IDLE);
                    // With nothing usable under the pointer, the hover state is cleared only if no
                    // valid hover arrives within 100 ms; each miss restarts that wait.
                    this.hoverHandler.sendEmptyMessageDelayed(MSG_IDLE, 100L);
                }
                source.recycle();
                break;
            }
            // Updates the cached control with the changed node and requests one coalesced refresh
            // from the refresh thread before posting the change. Events without a source are
            // skipped.
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED: {
                AccessibilityNodeInfo source = event.getSource();
                if (source == null) {
                    break;
                }
                final AccessibilityNodeInfoControl control = getControl(source, true);
                source.recycle();
                refreshThread.handler.removeMessages(1);
                refreshThread.handler.sendEmptyMessage(1);
                final AccessibilityEvent event2 = AccessibilityEvent.obtain(event);
                postCallback(CALLBACK_WINDOW_CONTENT_CHANGED, control, event2);
                break;
            }
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END: {
                this.hoverControl = null;
                postCallback(ACTION_ON_TOUCH_INTERACTION_END, null, null);
                break;
            }
            // When the event has no source, the active window's root stands in for it. If neither
            // exists, the event is skipped.
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
                AccessibilityNodeInfo source = event.getSource();
                if (source == null) {
                    source = this.service != null ? this.service.getRootInActiveWindow() : null;
                }

                if (source == null) {
                    break;
                }

                // A window change turns off magnifier explore mode, but only while the magnifier's
                // callback is enabled.
                if(service.screenMagnifier != null && service.screenMagnifier.callbackEnabled) {
                    if (service.screenMagnifier.exploreMode) {
                        service.screenMagnifier.setExploreMode(false);
                    }
                }

                AccessibilityWindowInfo nodeWindow = source.getWindow();
                // A source in an inactive window is not treated as a new window. A copy of the
                // event goes to listeners as an announcement instead.
                if (nodeWindow != null && !nodeWindow.isActive()) {
                    postCallback(CALLBACK_ANNOUNCEMENT, null, AccessibilityEvent.obtain(event));
                    source.recycle();
                    break;
                }

                AccessibilityNodeInfoControl selectedNode = getControl(source, true);
                if (selectedNode instanceof WindowControl) {
                    WindowControl windowControl = (WindowControl) selectedNode;
                    synchronized (windowControl) {
                        // The window control keeps its own copy of this event. It is marked with
                        // the Dialog role if its class is a Dialog or the event's class name is
                        // one of the three listed. The lock on the control guards both writes.
                        windowControl.pipEvent = AccessibilityEvent.obtain(event);
                        if(windowControl.isInstanceOfClass(Dialog.class)
                           || TextUtils.equals(event.getClassName(),"com.amazon.android.widget.sidesheet.SideSheetDialog")
                           || TextUtils.equals(event.getClassName(),"com.android.server.power.AccessibilityPowerDialog")
                           || TextUtils.equals(event.getClassName(),"com.android.packageinstaller.permission.ui.GrantPermissionsActivity")){
                            windowControl.primaryRole = ControlRole.Dialog;
                        }
                    }
                }

                dispatchFocusChange(selectedNode);
                source.recycle();
                break;
            }
            // Clicks and long clicks are posted even when the event has no source; listeners then
            // receive a null control.
            case AccessibilityEvent.TYPE_VIEW_CLICKED: {
                final AccessibilityNodeInfo source = event.getSource();
                final AccessibilityNodeInfoControl control = source != null ? getControl(source, true) : null;
                if (source != null) {
                    source.recycle();
                }
                postCallback(CALLBACK_CONTROL_CLICKED, control, null);
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED: {
                final AccessibilityNodeInfo source = event.getSource();
                final AccessibilityNodeInfoControl control = source != null ? getControl(source, true) : null;
                if (source != null) {
                    source.recycle();
                }
                postCallback(CALLBACK_CONTROL_LONG_CLICKED, control, null);
                break;
            }
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                postCallback(CALLBACK_NOTIFICATION_POSTED, null, AccessibilityEvent.obtain(event));
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START: {
                inputService.processTouchInteractionStart();
                // On Knight devices with setup pending, every touch start schedules the what's-new
                // check 305 ms later on its own handler.
                if (IS_KNIGHT_DEVICE && service.pendingSetup) {
                    whatsNewHandler.sendEmptyMessageDelayed(MSG_IDLE, 305L);
                }
                break;
            }
            case AccessibilityEvent.TYPE_ANNOUNCEMENT: {
                AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(event);
                postCallback(CALLBACK_ANNOUNCEMENT, null, accessibilityEvent);
                break;
            }
            // Notifies listeners only when the presence of an input-method window changes, and
            // stores the new value afterwards. Example: a keyboard appearing while
            // hasInputMethodWindow is false posts true once; later window changes that still
            // include the keyboard post nothing.
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED: {
                if (this.service != null) {
                    this.windows = this.service.getWindows();
                }
                boolean foundAnyWindow = false;
                for (AccessibilityWindowInfo window : this.windows) {
                    if (window.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                        foundAnyWindow = true;
                        break;
                    }
                }

                if (hasInputMethodWindow != foundAnyWindow) {
                    postCallback(CALLBACK_INPUT_METHOD_WINDOW_VISIBILITY_CHANGED, null,
                            foundAnyWindow);
                    hasInputMethodWindow = foundAnyWindow;
                }

                refreshThread.handler.removeMessages(1);
                refreshThread.handler.sendEmptyMessage(1);
                break;
            }
            // Unlike most cases, a selection event is handled directly by the control on this
            // thread, with no listener callback. A missing source is logged and ends processing.
            case AccessibilityEvent.TYPE_VIEW_SELECTED: {
                final AccessibilityNodeInfo source = event.getSource();
                if (source == null) {
                    Log.w("LoganCore", "Bogus view selected event with no source.");
                    return;
                }

                AccessibilityNodeInfoControl control = getControl(source, true);
                source.recycle();
                control.processViewSelectedEvent(event);
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED: {
                final AccessibilityNodeInfo source = event.getSource();
                if (source != null) {
                    final AccessibilityNodeInfoControl control = getControl(source, true);
                    source.recycle();
                    final AccessibilityEvent event2 = AccessibilityEvent.obtain(event);
                    postCallback(CALLBACK_TEXT_SELECTION_CHANGED, control, event2);
                } else {
                    Log.w("LoganCore", "Bogus text selection changed event with no source.");
                    return;
                }
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_FOCUSED: {
                final AccessibilityNodeInfo source = event.getSource();
                final AccessibilityNodeInfoControl control = source != null ? getControl(source, true) : null;
                if (source != null) {
                    source.recycle();
                }
                postCallback(CALLBACK_INPUT_FOCUS_CHANGED, control, null);
                break;
            }
            // Focus events are matched against the tracker under its lock so they cannot
            // interleave with setAccessibilityFocus. Only focus changes that do not match the
            // tracked request reach listeners. Example: after setAccessibilityFocus(X) is
            // performed, the focused event for X advances the tracker silently, while a focused
            // event for some other control Y resets it and posts ACCESSIBILITY_FOCUS_CHANGED for
            // Y.
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED: {
                final ActionStateMachine tracker = this.focusTracker;
                synchronized (tracker) {
                    final AccessibilityNodeInfo source = event.getSource();
                    final AccessibilityNodeInfoControl control = source != null ? tracker.manager.getControl(source, true) : null;
                    final int eventType = event.getEventType();
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        if (control == tracker.currentNode) {
                            tracker.advance();
                        } else if (control == tracker.nextNode) {
                            tracker.reset();
                        } else {
                            tracker.reset();
                            ((LoganCore) tracker.listener).postCallback(CALLBACK_ACCESSIBILITY_FOCUS_CHANGED, control, null);
                        }
                    } else if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                        final int state;
                        synchronized (tracker) {
                            state = tracker.state;
                        }
                        // In state 2, a focus-cleared event only sets state 3 and is not reported.
                        // In any other state, the tracker resets and listeners are told focus was
                        // cleared.
                        if (state == 2) {
                            tracker.setState(3);
                        } else {
                            tracker.reset();
                            ((LoganCore) tracker.listener).postCallback(CALLBACK_ACCESSIBILITY_FOCUS_CLEARED, control, null);
                        }
                    }
                    if (source != null) {
                        source.recycle();
                    }
                }
                break;
            }
            // A text-changed event with no source is logged and ends processing, with no callback.
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED: {
                final AccessibilityNodeInfo source = event.getSource();
                if (source == null) {
                    Log.w("LoganCore", "Bogus text changed event with no source.");
                    return;
                }
                final AccessibilityNodeInfoControl control = getControl(source, true);
                source.recycle();
                final AccessibilityEvent event2 = AccessibilityEvent.obtain(event);
                postCallback(CALLBACK_TEXT_CHANGED2, control, event2);
                break;
            }
            // Scroll events without a source are skipped. Scrolls on a slider without
            // accessibility focus are also dropped, as the existing comment notes.
            case AccessibilityEvent.TYPE_VIEW_SCROLLED: {
                AccessibilityNodeInfo source = event.getSource();
                if (source == null) {
                    break;
                }
                final AccessibilityNodeInfoControl control = getControl(source, true);
                source.recycle();

                // Ignore scrolling of sliders that are not accessibility focused.
                if (control instanceof SliderControl && !control.isAccessibilityFocused()) {
                    break;
                }

                // When performScrollAction registered a runnable for this control, the scroll is
                // dispatched at once with that runnable and skips the coalescing queue.
                Pair<AccessibilityControl, Runnable> pendingAction = this.takePendingAction(event);
                if (pendingAction.second != null) {
                    dispatchScrolled(event, pendingAction.first, pendingAction.second);
                    break;
                }

                // Queue the scroll event so that bursts of scroll events are coalesced.
                final AccessibilityEventHandler scrollHandler = this.scrollEventHandler;
                // With no source here, any pending action is taken and dispatched straight away
                // when it has a control. Otherwise, any earlier queued event for the same source
                // hash is replaced by a copy of this one, delayed by DELAY_MILLIS, so only the
                // last event of a burst is delivered.
                final AccessibilityNodeInfo scrolledSource = event.getSource();
                if (scrolledSource == null) {
                    Log.w("LoganScrollEventHandler", "Unable to queue scroll event with null source.");
                    final LoganCore dispatcher = (LoganCore) scrollHandler.dispatcher;
                    final Pair<AccessibilityControl, Runnable> action = dispatcher.takePendingAction(event);
                    if (action.first != null) {
                        dispatcher.dispatchScrolled(event, action.first, action.second);
                    }
                    break;
                }
                final Handler queueHandler = scrollHandler.handler;
                queueHandler.removeMessages(scrolledSource.hashCode());
                queueHandler.sendMessageDelayed(queueHandler.obtainMessage(scrolledSource.hashCode(), AccessibilityEvent.obtain(event)),
                        AccessibilityEventHandler.DELAY_MILLIS);
                scrolledSource.recycle();
                break;
            }
            default:
                break;
        }
        if (DEBUG_ENABLED) {
            AccessibilityEvent.eventTypeToString(event.getEventType());
            deadline.check();
        }
    }

    /**
     * Posts NEW_WINDOW to listeners, then a ContextEvent to the registered features. From another
     * thread, both go to the same handler in order, so listeners always see the window before the
     * features do. On the core thread both run inline in the same order.
     */
    public final void dispatchFocusChange(@Nullable AccessibilityNodeInfoControl control) {
        if (DEBUG_ENABLED) {
            SystemPropertyConfig.refresh();
        }
        postCallback(CALLBACK_NEW_WINDOW, control, null);

        ContextEvent contextEvent = new ContextEvent(control);
        if (Thread.currentThread().getId() == mainThreadId) {
            dispatchFeatureEvent(contextEvent);
        } else {
            final Handler h = this.handler;
            h.sendMessage(h.obtainMessage(MSG_DISPATCH_FEATURE_EVENT, contextEvent));
        }
    }

    /**
     * Returns true only when the feature's name was free and it could also be linked. A duplicate
     * name returns false and changes nothing. When linking fails, the name stays in settingsMap.
     * The voice listeners are merged into a copy of the receiver's list, and the copy replaces the
     * original only when none of them was already present. Each pending context listener is then
     * registered, and the first refusal stops the loop and leaves the feature unattached.
     */
    public final boolean registerFeature(@NonNull FeatureBase feature) {
        final FeatureRegistry registry = this.featureRegistry;
        //1. check feature is present in memory.
        boolean success = registry.settingsMap.putIfAbsent(feature.featureName, feature) == null;
        if (success) {
            feature.registry = registry;
        }
        if (!success) {
            if (DEBUG_ENABLED) {
                Log.w("LoganCore", "Unable to add feature: ".concat(feature.getClass().getName()));
            }
            return false;
        }

        //2. check feature can be linked.
        success = false;
        if (registry.settingsMap.containsKey(feature.featureName) && !registry.listenerSet.contains(feature)) {
            boolean linked = false;
            final FeatureRegistry ownerRegistry = feature.registry;
            if (ownerRegistry != null) {
                final VoiceBroadcastReceiver receiver = ownerRegistry.receiver;
                final ArrayList merged = new ArrayList<>(receiver.listeners);
                boolean added = true;
                final Iterator interactionIterator = feature.listeners.iterator();
                while (interactionIterator.hasNext()) {
                    final VoiceInteractionListener listener = (VoiceInteractionListener) interactionIterator.next();
                    if (merged.contains(listener)) {
                        added = false;
                        break;
                    }
                    merged.add(listener);
                }
                if (added) {
                    receiver.listeners = merged;
                    linked = true;
                    final Iterator contextIterator = feature.pendingListeners.iterator();
                    while (contextIterator.hasNext()) {
                        if (!feature.registry.register((ContextEvent.ContextEventListener) contextIterator.next())) {
                            linked = false;
                            break;
                        }
                    }
                    if (linked) {
                        feature.attached = true;
                    }
                }
            }
            if (linked) {
                registry.listenerSet.add(feature);
                success = true;
            }
        }
        if (!success) {
            if (DEBUG_ENABLED) {
                Log.w("LoganCore", "Unable to enable feature: ".concat(feature.getClass().getName()));
            }
            return false;
        }
        return true;
    }

    /** Shows or hides the banner according to the preference. */
    public final void applyBannerSetting(@NonNull PreferenceSettings serviceConfiguration) {
        // The banner is created on first call. A setting of 1, which is also the default, shows
        // it; any other value hides it.
        if (this.warningBanner == null) {
            this.warningBanner = new WarningBanner(service, this);
        }

        final int showBanner = serviceConfiguration.getInt("pref_banner_enabled", 1);
        if (showBanner == 1) {
            this.warningBanner.showBanner();
        } else {
            this.warningBanner.hideBanner();
        }
    }

    /**
     * Levels above 3 are clamped to 3. The level's punctuation string lists the symbols that are
     * spoken. Every symbol-map key whose first code point is neither alphabetic nor in that list
     * is quoted with Pattern.quote and joined into one alternation. Example: keys "#" and "&" with
     * "#" in the level string give the single group for "&". Only the first code point of each key
     * is tested.
     */
    @SuppressWarnings("unchecked")
    public final void applyPunctuationLevel(@NonNull PreferenceSettings config) {
        int punctuationLevel = config.getInt("pref_punctuation_level", 1);
        if (punctuationLevel > 3) {
            punctuationLevel = 3;
        }
        final PunctuationProcessor processor = this.speechManager.getPunctuationProcessor();

        // Updates speak punctuation level
        processor.punctuationLevel = punctuationLevel;
        StringBuilder pattern = new StringBuilder();

        // Code points that are spoken at this level are left out of the pattern.
        HashSet<Integer> punctuationCodePointSet = new HashSet<>();
        final String punctuation = processor.punctuationModes[processor.punctuationLevel];
        final int length = punctuation.length();
        // Steps through the string by code point rather than by char, so a symbol outside the
        // Basic Multilingual Plane counts as one entry instead of two surrogate halves.
        for (int offset = punctuation.offsetByCodePoints(0, 0); offset < length; offset = punctuation.offsetByCodePoints(offset, 1)) {
            punctuationCodePointSet.add(punctuation.codePointAt(offset));
        }

        boolean first = true;

        for (String symbolString : (Set<String>) processor.symbolMap.keySet()) {
            int symbolCodePoint = symbolString.codePointAt(0);
            if (!Character.isAlphabetic(symbolCodePoint) && !punctuationCodePointSet.contains(symbolCodePoint)) {
                final String quotedSymbol = Pattern.quote(symbolString);
                if(!first) {
                    pattern.append("|");
                }

                pattern.append(String.format("(%1$s)", quotedSymbol));
                first = false;
            }
        }

        processor.pattern = Pattern.compile(pattern.toString());
    }

    /**
     * Returns false without registering anything when the control is null or lacks the scroll
     * action for the requested direction. Example: a control offering only ACTION_SCROLL_FORWARD,
     * asked to scroll backward, returns false. The runnable is stored before the action runs, so a
     * scroll event arriving immediately can already find it. A failed action removes it again,
     * because no scroll event will come to consume it.
     */
    @WorkerThread
    public final boolean performScrollAction(@Nullable AccessibilityControl control, boolean forward,
                                              @NonNull Runnable pendingAction) {
        if (control == null) {
            return false;
        }

        final int action = forward
                ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;

        if ((control.getActions() & action) == 0) {
            return false;
        }

        // Run the action when the resulting scroll event arrives.
        synchronized (pendingRunnables) {
            pendingRunnables.put(control, pendingAction);
        }

        boolean actionSucceeded = control.performAction(action);
        if (!actionSucceeded) {
            // Action didn't actually perform so we won't get any scroll event.
            synchronized (pendingRunnables) {
                pendingRunnables.remove(control);
            }
        }
        return actionSucceeded;
    }

    /**
     * A flush is scheduled only when the queue goes from empty to one entry. Later additions ride
     * on that flush, which incoming events may push back.
     */
    @WorkerThread
    public final void postPendingAction(ActionRunnable runnable) {
        synchronized (pendingActions) {
            pendingActions.add(runnable);
            // Schedule a flush when the first action is queued.
            if (pendingActions.size() == 1 && !pendingActions.isEmpty()) {
                final Handler h = handler;
                h.removeMessages(MSG_FLUSH_ACTIONS);
                h.sendEmptyMessageDelayed(MSG_FLUSH_ACTIONS, BATCH_DELAY_MS);
            }
        }
    }

    /**
     * Speech always starts right away: the text is queued and speak is called, after current
     * speech is stopped when interrupt is set.
     */
    @WorkerThread
    public final void speakText(String text, boolean interrupt, Utterance.Listener listener) {
        SpeechManager speechManager = this.speechManager;
        // With interrupt set, current speech stops first, so this text interrupts it. The
        // listener, which may be null, is attached to the new text.
        if (interrupt) {
            speechManager.stop();
        }
        speechManager.addText(text, listener);
        speechManager.speak();
    }

    /**
     * Does nothing on devices without a keyguard manager. A SecurityException from bind is logged
     * and not rethrown. This method never sets keyguardBound itself, so a bind that throws leaves
     * the flag false and the next screen-off tries again.
     */
    public final void bindKeyguardService() {
        if (this.keyguardBound) {
            Log.w("LoganCore", "Call to bind when we're already bound.");
        } else {
            if (this.keyguardManager != null && !this.keyguardBound) {
                AmazonKeyguardManager unbind = this.keyguardManager;
                try {
                    unbind.bind(this.keyguardConnection);
                } catch (SecurityException e) {
                    Log.w("LoganCore", "Unable to bind to keyguard service.");
                }
            }

        }
    }

}
