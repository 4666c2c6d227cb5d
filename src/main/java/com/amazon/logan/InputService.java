/*
 * Loads the gesture ids allowed by the bundled policy.json asset and tracks a gesture-version
 * secure setting. It dispatches gestures, key events, interrupts and touch starts to registered
 * EventCallback instances in registration order, and stops at the first callback that consumes a
 * key or gesture. A gesture is first offered to the running tutorial lesson, and gestures 102 and
 * 17 may click the current control directly before callbacks see them. Every interaction passes
 * through the synchronized applyInteraction, which may stop or pause speech, resets idle timers
 * and records the last input source. Typed text is echoed as characters or words according to an
 * echo bitmask read from preferences.
 */
package com.amazon.logan;

import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.accessibility2.GranularityMenuManager;
import app.accessibility2.TvTouchGestureManager;
import app.accessibility3.LoganCore;
import app.dialogs.AnalyticsCounter;
import app.dialogs.BuildUtils;
import app.dialogs.PlatformSettings;
import app.dialogs.SwipeGestureNames;
import app.dialogs.SystemUtils;
import app.tutorial.TutorialLesson;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.NavigationCursor;
import accessibility.controls.Segment;
import accessibility.controls.SegmentContainer;
import accessibility.controls.SegmentNavigator;
import accessibility.tasks.InputSource;
import accessibility.tasks.ServiceTask;

import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.util.Collections;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles user input such as gestures and key events and dispatches it to registered callbacks.
 * Also loads the set of enabled gestures from the bundled policy.
 */
public class InputService {
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    /**
     * A copy-on-write list lets callbacks be added or removed from any thread while a dispatch
     * loop walks its own snapshot.
     */
    @NonNull
    public final CopyOnWriteArrayList<EventCallback> eventCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Both iterators are reused across performKeyEcho calls, and each call resets their text
     * before searching.
     */
    @NonNull
    public final BreakIterator characterIterator = BreakIterator.getCharacterInstance();

    @NonNull
    public final BreakIterator lineIterator = BreakIterator.getLineInstance();

    /**
     * Holds the gesture ids the policy allows. It is unmodifiable, and it is empty, never null,
     * when the policy cannot be read or lists no usable ids.
     */
    @NonNull
    public final Set<Integer> supportedGestures;

    @NonNull
    public final TvTouchGestureManager touchDelegate;

    @NonNull
    public final LoganCore serviceContext;

    @NonNull
    public final ContentResolver contentResolver;

    public final boolean touchable;
    public final boolean remoteDevice;

    /**
     * True only while the gesture-version setting equals ONE_GESTURE. The main-looper observer
     * rewrites it, and onGesture reads it to turn off direct activation.
     */
    public boolean gestureVersionOne = false;

    /**
     * A bitmask of ECHO_CHARACTERS and ECHO_WORDS. It is 0, meaning no echo, until
     * loadSettingsFromPreferences runs.
     */
    public int echoMode;

    @GuardedBy("this")
    public volatile InputSource lastInteractionType;

    @WorkerThread
    public InputService(@NonNull final LoganCore serviceContext,
            @SuppressWarnings("UnusedParameters") @NonNull final GranularityMenuManager gm) {
        this.serviceContext = serviceContext;
        final Context context = serviceContext.service;

        final AssetManager assetManager = context.getAssets();

        Set<Integer> supportedGestures;
        // The stream and reader close on every exit. A read or parse failure, which readPolicy
        // wraps as IOException, leaves no gestures enabled rather than failing construction.
        try (
                InputStream policyFile = assetManager.open("policy.json");
                BufferedReader policyReader
                        = new BufferedReader(new InputStreamReader(policyFile, StandardCharsets.UTF_8))
        ) {
            supportedGestures = readPolicy(policyReader);
        } catch (@NonNull final IOException e) {
            Log.e("LoganInputService", "Failed to load configured policy from policy.json", e);
            supportedGestures = Collections.emptySet();
        }

        this.supportedGestures = supportedGestures;

        contentResolver = context.getContentResolver();
        // Instance field initializers run before this constructor body, so the observer declared
        // further down already exists here. Passing false means only this exact setting's URI
        // triggers it.
        contentResolver.registerContentObserver(
                Settings.Secure.getUriFor("com.amazon.accessibility.gesture.version"),
                false, gestureVersionObserver);

        // Registering an observer does not report the current value, so the value is read once
        // now.
        this.refreshGestureVersion();

        this.touchDelegate = serviceContext.tvTouchGestures;

        // When SystemUtils.isFireTV() holds, the device starts in Remote mode and is marked
        // touchable. remoteDevice excludes the variant, so the variant, like other devices, keeps
        // the direct activation path in onGesture.
        if (SystemUtils.isFireTV()) {
            this.lastInteractionType = InputSource.Remote;
            this.remoteDevice = !SystemUtils.isFireTVVariant();
            this.touchable = true;
        } else {
            this.lastInteractionType = InputSource.Touch;
            this.remoteDevice = false;
            this.touchable = false;
        }
    }

    @NonNull
    public final ContentObserver gestureVersionObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            if (DEBUG) {
                Log.i("LoganInputService", "Detected change in gesture version value");
            }
            refreshGestureVersion();
        }
    };

    /**
     * Holds key codes whose down event a callback consumed. The matching up event is then reported
     * as consumed too, even if no callback claims it.
     */
    @NonNull
    public final HashSet<Integer> pressedKeys = new HashSet<>();

    /**
     * The injection can be refused with a SecurityException, which is only logged, so the caller
     * gets no signal that the tap failed.
     */
    public static void injectMotionEvent (@NonNull final MotionEvent motionEvent) {
        final Instrumentation instrumentation = new Instrumentation();
        try {
            instrumentation.sendPointerSync(motionEvent);
        } catch (final SecurityException e) {
            Log.w("LoganInputService", "Error injecting motion events " + e);
        }
    }

    @AnyThread
    public void addEventCallback(@NonNull final EventCallback listener) {
        eventCallbacks.add(listener);
    }

    /**
     * Joins every line with newlines into one JSON text. An UncheckedIOException thrown by the
     * lines() stream mid-read and a JSONException from malformed JSON both become IOException, so
     * the constructor's single catch covers them.
     */
    @NonNull
    public final Set<Integer> readPolicy(@NonNull final BufferedReader policyReader)
            throws IOException {
        try {
            final String policyRaw = policyReader.lines().collect(Collectors.joining("\n"));
            
            if (DEBUG) {
                Log.i("LoganInputService", "loadPolicy: configured policy:" + policyRaw);
            }
            final JSONObject policyJson = new JSONObject(policyRaw);
            return getPolicyGestures(policyJson);
        } catch (JSONException | UncheckedIOException e) {
            throw new IOException("Failed to parse policy from policy.json", e);
        }
    }

    /**
     * Returns the array under key, or default_return when the key is absent or its value is not an
     * array, because getJSONArray then throws and is caught. Callers detect the fallback by
     * comparing the result with the default by identity.
     */
    public static JSONArray getPolicyArray(@NonNull final JSONObject policyJson,
            @NonNull final String key, final JSONArray default_return) {
        JSONArray value = default_return;
        try {
            if (policyJson.has(key)) {
                value = policyJson.getJSONArray(key);
            } else if (DEBUG) {
                Log.w("LoganInputService", "Policy entry for [" + key + "] not found, " +
                        "return default value");
            }
        } catch (final JSONException e) {
            Log.e("LoganInputService", "Couldn't get policy key [" + key + "], " +
                    "return default value", e);
        }
        Objects.toString(value);
        return value;
    }

    /**
     * Starts from enabled_gestures, which is replaced by enabled_gestures_tv_touch on the TV
     * variant or enabled_gestures_mm_tv on the other variant when that key holds an array. For
     * example, {"enabled_gestures":[1,2]} on a device that is neither variant yields {1, 2}.
     */
    @NonNull
    public Set<Integer> getPolicyGestures(@NonNull final JSONObject policyJson) {
        // Default gestures

        JSONArray enabledGestures = getPolicyArray(policyJson, "enabled_gestures", null);
        final boolean fireTvVariant = SystemUtils.isFireTVVariant();
        final boolean multimodalTv = SystemUtils.isKnightVariant();
        if (fireTvVariant) {
            final JSONArray gestures = getPolicyArray(policyJson, "enabled_gestures_tv_touch",
                                                       enabledGestures);
            // The identity check is true only when the variant key was missing or unusable,
            // because a successful getJSONArray returns a different object from the default.
            if (gestures == enabledGestures) {
                Log.w("LoganInputService", "FireTV Touch gestures are not supported when they should have been. "
                      + "Falling back to the standard gestures");
            }
            enabledGestures = gestures;
        }
        else if (multimodalTv) {
            final JSONArray gestures = getPolicyArray(policyJson, "enabled_gestures_mm_tv",
                                                       enabledGestures);
            if (gestures == enabledGestures) {
                Log.w("LoganInputService", "Multimodal TV gestures are not supported when they should have been. "
                      + "Falling back to the standard gestures");
            }
            enabledGestures = gestures;
        }

        // A null array means neither the base key nor a variant override gave an array. The
        // warning is skipped only when isFireTV() holds and the device is not the variant.
        if (enabledGestures == null) {
            if (!SystemUtils.isFireTV() || fireTvVariant) {
                Log.w("LoganInputService", "Standard gestures are not supported on this device.");
            }
            return Collections.emptySet();
        }

        final HashSet<Integer> supportedGestures = new HashSet<>();

        final int len = enabledGestures.length();
        enabledGestures.toString();
        for (int i = 0; i < len; i++) {
            try {
                // Numeric strings are coerced by getInt, while an entry that is not a number is
                // logged by index and skipped. For example, [1, "x", 3] yields {1, 3}.
                supportedGestures.add(enabledGestures.getInt(i));
            } catch (final JSONException e) {
                Log.w("LoganInputService", "no key found at ix: " + i);
            }
        }
        // An empty array, or one whose entries all fail, also ends as the immutable empty set.
        if (supportedGestures.isEmpty()) {
            Log.w("LoganInputService", "gestures are not supported on this device.");
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(supportedGestures);
    }

    @AnyThread
    public boolean isSupportedGesture(final int gesture) {
        return supportedGestures.contains(gesture);
    }

    @AnyThread
    public void removeEventCallback(@NonNull final EventCallback listener) {
        eventCallbacks.remove(listener);
    }

    @WorkerThread
    public void loadSettingsFromPreferences(@NonNull final PreferenceSettings prefs) {
        // When the preference is missing, the value falls back to ECHO_ALL, so both characters and
        // words are echoed.
        echoMode = prefs.getInt("pref_key_echo", ECHO_ALL);
    }

    /**
     * A missing setting reads as 0, which leaves gestureVersionOne false. Only the exact value
     * ONE_GESTURE turns it on.
     */
    public final void refreshGestureVersion () {
        final String profile = PlatformSettings.cachedProfileId;
        final int gestureVersion = Settings.Secure.getInt(contentResolver,
                "com.amazon.accessibility.gesture.version", 0);
        if (DEBUG) {
            Log.i("LoganInputService", "New gestureVersion value read. Value = " + gestureVersion);
        }
        gestureVersionOne = gestureVersion == ONE_GESTURE;
    }

    @WorkerThread
    public boolean onGesture(final int gesture) {
        AccessibilityTutorialActivity lesson = null;
        // The tutorial gets the first look. When its activity is resumed and the displayed
        // lesson's onStepChanged returns true, nothing else sees the gesture. lesson is non-null
        // whenever a current resumed tutorial exists, even if the step did not consume the
        // gesture, so the instructions below are redrawn either way.
        boolean consumed = AccessibilityTutorialActivity.isResumed && (lesson = AccessibilityTutorialActivity.current) != null
                && ((TutorialLesson) lesson.viewAnimator.getChildAt(lesson.viewAnimator.getDisplayedChild())).onStepChanged(gesture);
        if (!consumed) {
            final boolean analyticsEnabled = AnalyticsCounter.DEBUG;
            // Each gesture the tutorial does not take is counted under its name, or under
            // "Unknown" when the id has no name.
            AnalyticsCounter.incrementCounter(SwipeGestureNames.gestureNames.get(gesture, "Unknown"),
                    AnalyticsCounter.counters);

            final LoganCore core = this.serviceContext;

            // Direct activation is skipped on remote devices and when the single-gesture version
            // is active. Gestures 102 and 17 then reach the callbacks like any other gesture.
            final boolean enhancementsActive = remoteDevice || gestureVersionOne;
            final boolean boundsReached = (core.getGranularityMenu().getCurrentCategory() == NavigationCursor.NavigationUnit.EndOfTable
                    || core.getGranularityMenu().getCurrentCategory() == NavigationCursor.NavigationUnit.EndOfList);

            // Gestures that activate the current control
            if (!enhancementsActive && (gesture == 102
                    || gesture == 17)) {
                // The granularity menu gets the activation first, and the current control is
                // clicked only if the menu declines it.
                if (core.getGranularityMenu().performGranularityAction()) {
                    consumed = true;
                } else {
                    final AccessibilityControl rootNode = core.getCursor().getCurrentControl();
                    if (rootNode != null) {
                        // A control not eligible per SystemUtils.isPackageEligible is clicked
                        // through its node: first the current segment's action, then ACTION_CLICK,
                        // then a fallback. On touchable devices this also needs the touchable
                        // extra. In every other case a double tap is sent through the touch
                        // gesture manager.
                        if (!SystemUtils.isPackageEligible(rootNode, core)
                             && (!touchable || rootNode.getExtraString("com.amazon.accessibility.touchable") != null)) {
                            SegmentNavigator navigator;
                            Segment segment;
                            if (rootNode instanceof SegmentContainer
                                    && (navigator = ((SegmentContainer) rootNode).getNavigator()) != null
                                    && (segment = navigator.getCurrent()) != null
                                    && segment.hasAction()) {
                                segment.activate();
                            } else if (!rootNode.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                                // API 34 and later click through the service's touch interaction
                                // controller on the default display. Older versions inject a tap
                                // from a new thread through ServiceTask, which keeps the injection
                                // off the calling thread.
                                if (Build.VERSION.SDK_INT >= 34) {
                                    core.getService().getTouchInteractionController(android.view.Display.DEFAULT_DISPLAY).performClick();
                                } else {
                                    Log.w("LoganInputService", "App team didn't handle click action correctly. Falling back to injecting tap");
                                    final Thread thread = new Thread(new ServiceTask(this, rootNode, 0));
                                    thread.start();
                                }
                            }
                        } else {
                            touchDelegate.performDoubleTap();
                        }

                        // The gesture counts as consumed whenever a current control existed,
                        // whichever path ran. With no current control it stays unconsumed.
                        consumed = true;
                    }
                }
            }

            // Callbacks are offered the gesture if it is still unconsumed, or if the current
            // granularity category is neither EndOfTable nor EndOfList. An activation handled
            // above therefore still reaches the callbacks unless one of those categories is
            // current. The first callback returning true ends the loop.
            if (!consumed || !boundsReached) {
                ListIterator<EventCallback> callbacks = eventCallbacks.listIterator();
                while (callbacks.hasNext()) {
                    if (callbacks.next().onGesture(gesture)) {
                        consumed = true;
                        break;
                    }
                }
            }
        }
        // Runs whether or not the gesture was consumed and redraws the lesson's instructions. An
        // secondary message of -1 shows the primary alone, and the primary is then reset to -1.
        if (lesson != null) {
            TutorialLesson tutorialLesson = (TutorialLesson) lesson.viewAnimator.getChildAt(lesson.viewAnimator.getDisplayedChild());
            if (tutorialLesson.secondaryMessageResId == -1) {
                tutorialLesson.showInstructions(tutorialLesson.primaryMessageResId, tutorialLesson.primaryMessageResId, true);
            } else {
                tutorialLesson.showInstructions(tutorialLesson.primaryMessageResId, tutorialLesson.secondaryMessageResId, true);
            }
            tutorialLesson.primaryMessageResId = -1;
        }
        return consumed;
    }

    @MainThread
    public boolean onKeyEvent(@NonNull final KeyEvent event) {
        final int eventAction = event.getAction();
        final int keyCode = event.getKeyCode();
        boolean result = false;

        // Only down events count as an interaction. The volume keys and the media rewind and
        // fast-forward keys still reset idle timers and record the source, but they do not cut off
        // speech.
        if (eventAction == KeyEvent.ACTION_DOWN) {
            final boolean interrupt = keyCode != KeyEvent.KEYCODE_VOLUME_UP
                    && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                    && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND
                    && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;

            final InputSource inputSource =
                    SystemUtils.isFireTV() ? InputSource.Remote
                    : InputSource.Keyboard;

            applyInteraction(inputSource, interrupt);
        }

        // Callbacks see both down and up events, and result ends as the first true or stays false.
        final ListIterator<EventCallback> callbacks = eventCallbacks.listIterator();
        while (callbacks.hasNext()) {
            result = callbacks.next().onKeyEvent(event);
            if (result) {
                break;
            }
        }

        final HashSet<Integer> pressedKeys = this.pressedKeys;
        // Each claimed down is paired with its up. For example, if a callback claims the down of
        // key 21, 21 is stored; on the up, 21 is removed and true is returned even if no callback
        // claims it. Other actions leave the set untouched.
        if (eventAction == KeyEvent.ACTION_DOWN) {
            if (result) {
                pressedKeys.add(keyCode);
            }
        } else if (eventAction == KeyEvent.ACTION_UP){
            if (pressedKeys.contains(keyCode)) {
                pressedKeys.remove(keyCode);
                result = true;
            }
        }

        return result;
    }

    /**
     * The echo mode is a bitmask in which 0x01 echoes characters, 0x02 echoes words, and ECHO_ALL
     * sets both bits.
     */
    private static final int ECHO_CHARACTERS = 0x01;
    private static final int ECHO_WORDS = 0x02;

    private static final int ECHO_ALL = 0x03;
    private static final int ECHO_NONE = 0x00;

    /**
     * The gesture-version setting value that turns gestureVersionOne on.
     */
    private static final int ONE_GESTURE = 0x01;

    @WorkerThread
    public void performKeyEcho(@NonNull final String text, final int insertionPoint) {
        if (echoMode == ECHO_NONE) {
            return;
        }

        final BreakIterator characterIterator = this.characterIterator;
        characterIterator.setText(text);

        final SpeechManager speechManager = serviceContext.speechManager;

        // The echoed code point is the one at insertionPoint, so insertionPoint must lie from 0 to
        // text.length() - 1, or codePointAt throws.
        final int codePoint = Character.codePointAt(text, insertionPoint);

        // A code point of 0 is never spoken. The utterance is marked done before it is queued and
        // speech is started.
        if (((echoMode & ECHO_CHARACTERS) > 0) && (codePoint != 0)) {
            final Utterance utterance = new Utterance(new String(Character.toChars(codePoint)));

            utterance.markDone();
            speechManager.addUtterance(utterance);
            speechManager.speak();
        }


        // Word echo fires only when the character at insertionPoint is whitespace and the
        // character before it is not, which is when a word has just ended. It then speaks from the
        // preceding line-break opportunity up to insertionPoint. For example, in "hi there" with
        // insertionPoint 2, the previous character starts at 1 ('i'), the preceding line boundary
        // is 0, and "hi" is spoken.
        if ((echoMode & ECHO_WORDS) > 0) {

            if (!Character.isWhitespace(codePoint)) {
                return;
            }

            final int wordBoundaryIx = characterIterator.preceding(insertionPoint);
            // preceding returns BreakIterator.DONE (-1) when no boundary lies before
            // insertionPoint, for example when insertionPoint is 0.
            if (wordBoundaryIx == -1) {
                return;
            }

            if (Character.isWhitespace(text.codePointAt(wordBoundaryIx))) {
                return;
            }

            final BreakIterator lineIterator = this.lineIterator;
            lineIterator.setText(text);

            final int lineBoundaryIx = lineIterator.preceding(insertionPoint);
            if (lineBoundaryIx == -1) {
                return;
            }

            final String str = text.substring(lineBoundaryIx, insertionPoint);

            final Utterance utterance = new Utterance(str);

            utterance.markDone();
            speechManager.addUtterance(utterance);
            speechManager.speak();
        }
    }

    @WorkerThread
    public void processInterrupt() {
        // Every callback is told of the interrupt, and none can stop the loop.
        final CopyOnWriteArrayList<EventCallback> callbacks = eventCallbacks;

        final ListIterator<EventCallback> iterator = callbacks.listIterator();
        while (iterator.hasNext()) {
            iterator.next().onInterrupt();
        }
    }

    @AnyThread
    public void userInteraction(@NonNull final InputSource inputSource) {
        applyInteraction(inputSource, true);
    }

    /**
     * With no source given, Remote or Keyboard is chosen by the same device check that key events
     * use, and speech is always interrupted.
     */
    public void userInteraction() {
        final InputSource inputSource =
                SystemUtils.isFireTV() ? InputSource.Remote
                               : InputSource.Keyboard;

        applyInteraction(inputSource, true);
    }


    @WorkerThread
    public void processTouchInteractionStart() {
        // The touch is recorded, pausing speech, before callbacks are told, so they see Touch as
        // the latest interaction.
        userInteraction(InputSource.Touch);

        final CopyOnWriteArrayList<EventCallback> callbacks = eventCallbacks;
        final ListIterator<EventCallback> iterator = callbacks.listIterator();

        while (iterator.hasNext()) {
            iterator.next().onTouchInteractionStart();
        }
    }

    @WorkerThread
    public InputSource getMostRecentUserInteractionType() {
        return lastInteractionType;
    }

    /**
     * Synchronized on this instance, so interactions from key, touch and worker threads apply one
     * at a time. With interrupt set, a touch pauses speech, while other sources stop it only if it
     * is speaking, and mute is cleared. Idle timers reset and the source is recorded in every
     * case.
     */
    public final synchronized void applyInteraction(@NonNull final InputSource event, final boolean interrupt) {

        final LoganCore context = serviceContext;
        final SpeechManager speech = context.speechManager;

        if (interrupt) {
            if (event == InputSource.Touch) {
                speech.pauseSpeech(Utterance.Source.UserInteraction);
            } else if (speech.isSpeaking()) {
                speech.stop(Utterance.Source.UserInteraction);
            }

            context.updateMuteState(false);
        }

        context.resetIdleTimers();

        lastInteractionType = event;
    }

    /**
     * The key and gesture methods return true to consume the event and end dispatch. onInterrupt
     * and onTouchInteractionStart reach every callback.
     */
    public interface EventCallback {
        boolean onKeyEvent(@NonNull KeyEvent keyEvent);

        boolean onGesture(int gesture);

        void onInterrupt();

        void onTouchInteractionStart();
    }
}
