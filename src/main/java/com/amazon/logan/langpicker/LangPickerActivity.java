/*
 * Runs a full-screen spoken language chooser: it builds rows of languages, reads their prompts
 * aloud in a loop, and lets the user move between rows with touches and flings and confirm one
 * with a double tap. Loading runs as messages on mainHandler: MSG_INIT adds the text-only
 * languages, MSG_SPEECH and MSG_RELOAD wait up to a second for the SoundController, and
 * MSG_CONTINUE adds the sounded ones before finishLoading shows the top list. loadDisplay rebuilds
 * the rows and the announcement loop for whichever list is current, while a history stack keeps
 * the lists above an open variant submenu. A row's focusListener runs when it becomes selected and
 * its selectListener on a double tap; confirming a final language applies its locale and turns on
 * the screen reader, while the exit row or an idle timeout speaks a goodbye and finishes.
 */
package com.amazon.logan.langpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.ConfigChangeReceiver;

import com.amazon.logan.R;
import com.amazon.logan.langpicker.SoundController.SoundEvent;
import com.amazon.logan.langpicker.SoundController.SoundItem;
import com.amazon.logan.provider.PreferenceSettings;

import app.dialogs.AccessibilityServiceHelper;
import app.dialogs.BuildUtils;
import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;

import app.metrics.MetricGroup;

import app.metrics2.MetricsRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Stack;

/**
 * Acts as the Handler.Callback for mainHandler, as its own gesture and double-tap listener, and as
 * a listener of both the SoundController and the config receiver; those two registrations are made
 * in onResume and undone in onPause.
 */
public class LangPickerActivity
        extends Activity
        implements SoundController.SoundListener, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, Handler.Callback, ConfigChangeReceiver.ConfigListener {
    public static final boolean debug = BuildUtils.isDevBuild;

    private static final String TAG = "LoganLangPickerActivity";

    /**
     * Callback type for every row action: removing a highlight, focusing and activating all
     * receive the row concerned.
     */
    public interface ChoiceListener {
        void onSelected(ChoiceView selected);
    }

    /**
     * One stop in the language cycle started from the exit row: the locale it belongs to and the
     * two prompts spoken for it, the name first and then the confirm prompt, whose callback is
     * replaced before each use.
     */
    public static final class LanguageEntry {
        public final Locale locale;
        public final SoundItem nameSpeech;
        public final SoundItem confirmSpeech;

        public LanguageEntry(Locale aspirant, @NonNull Pair<SoundItem, SoundItem> speech) {
            locale = aspirant;
            nameSpeech = speech.first;
            confirmSpeech = speech.second;
        }
    }

    /**
     * List with a wrapping cursor, used for the rows, the announcement loop and the language
     * cycle; cursor -1 means nothing reached yet, so the first step with (cursor + 1) % size lands
     * on 0.
     */
    public static final class ChoiceList<E> extends ArrayList<E> {
        public int cursor = -1;
        /**
         * Start index of a cycle search; setCursor raises moved when the cursor lands on it, which
         * nextLocaleListener uses to stop once the cursor returns to its start.
         */
        public int selectedIndex;
        public boolean moved = false;

        /**
         * Out-of-range indices are ignored and leave the cursor as it was; moved is only ever
         * raised here, so callers lower it themselves.
         */
        public final void setCursor(int n) {
            if (0 <= n && n < size()) {
                cursor = n;
                moved |= selectedIndex == n;
            }
        }

        /**
         * Resetting the cursor makes the next wrap-around step start again at index 0;
         * selectedIndex and moved keep their values.
         */
        @Override
        public final void clear() {
            super.clear();
            cursor = -1;
        }
    }

    /**
     * Handler whose message 0 runs timeoutAction; resetIdleTimer re-posts that message timeoutMs
     * ahead on every touch, so the action runs only after a full quiet period. It also holds the
     * wake lock kept while the user interacts.
     */
    public static final class IdleTimer extends Handler {
        public final Context context;
        @Nullable
        public PowerManager.WakeLock wakeLock;
        public Runnable timeoutAction;
        public int timeoutMs;

        public IdleTimer(Context context) {
            this.context = context;
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                timeoutAction.run();
            }
        }
    }

    /**
     * One row on screen for a LanguagePicker, showing its name utterance in large centred text.
     * loadDisplay assigns the two listener fields according to whether the row is a language, the
     * back row or the exit row, while highlightListener is taken from the activity.
     */
    public final class ChoiceView extends AppCompatTextView {
        public final LanguagePicker choice;
        public ChoiceListener selectListener;
        public ChoiceListener focusListener;
        public final ChoiceListener highlightListener;

        public ChoiceView(LanguagePicker pick) {
            // activity must already be set, which onCreate does before any row is built.
            super(LangPickerActivity.this.activity, null);
            choice = pick;
            setPadding(10, 10, 10, 10);
            setText((String) pick.utterances.get(LanguagePicker.PromptElement.ELEMENT_NAME));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 55.0F);
            // The first row created records the default background, which highlightListener later
            // puts back on rows that lose the selection.
            if (defaultBackground == null) {
                defaultBackground = getBackground();
            }
            setGravity(Gravity.CENTER);
            setId((int) System.currentTimeMillis());
            highlightListener = LangPickerActivity.this.highlightListener;
        }
    }

    /**
     * Depth-first search for the first leaf view, in child order, under a raw screen point. Each
     * leaf's visible rectangle is widened to the full display width, so only the vertical position
     * decides the hit and a touch at any x on a row's band selects that row. Group views are never
     * returned themselves, only their leaves.
     */
    @Nullable
    public final View findViewAt(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View found = findViewAt(viewGroup.getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        } else {
            Rect bounds = new Rect();
            view.getGlobalVisibleRect(bounds);
            bounds.left = 0;
            bounds.right = displayMetrics.widthPixels;
            if (bounds.contains(x, y)) {
                return view;
            }
        }
        return null;
    }

    public static boolean paused;
    /**
     * Set once the picker starts to leave, so the accessibility shortcut does not close it twice.
     */
    public static boolean exiting;
    /**
     * Static reference the constructor sets to the most recently created activity.
     */
    public static LangPickerActivity instance;
    /**
     * Pause after a focused row's instructions or a cycle entry before the next announcement.
     */
    private static final int PICKER_COOLDOWN_MS = 5000;

    /**
     * Loading steps; handleMessage depends on the order of their cases for fall-through, not on
     * these values.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_SPEECH = 1;
    private static final int MSG_RELOAD = 2;
    private static final int MSG_CONTINUE = 3;

    /**
     * Announcement steps: IDLE_NEXT advances the looping intro list and CYCLE_NEXT advances the
     * language cycle; cancelPending removes both.
     */
    private static final int MSG_IDLE_NEXT = 10;
    private static final int MSG_CYCLE_NEXT = 11;

    public LinearLayout container;
    public Handler mainHandler;
    public Drawable defaultBackground;

    /**
     * Set to this in onCreate and used as the context for rows and per-locale resources.
     */
    public LangPickerActivity activity;
    public ConfigChangeReceiver configReceiver;
    public PreferenceSettings loganProvider;
    public SoundController speechQueue;
    @Nullable
    public Drawable selectBackground;
    @Nullable
    public IdleTimer idleTimer;

    /**
     * Inflated once and kept across reloads; loadDisplay puts it first in container, and the row
     * height calculation subtracts its height.
     */
    public View banner;

    /**
     * Set by finishLoading; onResume restarts the announcement loop only once this is true.
     */
    public boolean ready = false;

    /**
     * Lists shown above the current one, pushed when a language with variants is confirmed and
     * popped by goBack. Empty means the top list is showing, which also picks the intro layout in
     * loadDisplay.
     */
    public Stack<List<LanguagePicker>> history;
    public List<LanguagePicker> currentChoices;
    /**
     * Rows in display order; its cursor follows flings and taps.
     */
    public ChoiceList<ChoiceView> choiceViews;
    /**
     * The looping announcements for the list on show.
     */
    public ChoiceList<SoundItem> speechItems;
    /**
     * Filled only while empty, so it holds the languages of the first list loadDisplay shows and
     * is never cleared afterwards.
     */
    public ChoiceList<LanguageEntry> cycleItems;
    public DisplayMetrics displayMetrics;
    /**
     * Size of the longest list, top level or submenu, so rows in every list share one height. With
     * everything loaded, English has seven variants plus back and exit, 9 rows, and the top list
     * has eight languages plus exit, also 9.
     */
    public int maxCount = 0;

    @NonNull
    public final LanguagePicker backChoice = new LanguagePicker();
    @NonNull
    public final LanguagePicker exitChoice = new LanguagePicker();

    /**
     * Added first and without sounds; the top list follows this order, so en-US is its first entry
     * and sets the exit row's language there.
     */
    public final String[] baseLanguages = {
            "en-US", "es-ES",
            "pt-BR", "fr-FR",
            "de-DE", "it-IT"
    };

    /**
     * Added with sounds, and only when the sound controller becomes ready within about one second
     * of MSG_SPEECH.
     */
    public final String[] voiceLanguages = {"ja-JP", "zh-CN"};

    /**
     * Tags listed here still appear but are inactive: focusing them speaks the disabled prompt and
     * confirming them never leaves the picker. zh-CN appears both here and in voiceLanguages.
     */
    public final List<String> disabledLanguages = Arrays.asList("zh-CN");

    /**
     * Looked up for each base language and handed to its LanguagePicker and to its variants;
     * languages without an entry get null.
     */
    public final FallbackLocaleMap fallbacks = new FallbackLocaleMap();

    /**
     * Base locales found here get a submenu of their variants.
     */
    public final LocaleVariantMap variants = new LocaleVariantMap();

    /**
     * Top list: one picker per added language, followed by exitChoice appended in finishLoading.
     */
    public ArrayList<LanguagePicker> allChoices;

    /**
     * The highlighted row; exitPicker(true) reads the chosen locale from it. loadDisplay resets it
     * to null so the first selection in a new list always counts as a change.
     */
    @Nullable
    public ChoiceView selectedView = null;

    /**
     * Uptime deadline set by MSG_SPEECH, after which MSG_RELOAD stops waiting for the speech
     * queue.
     */
    public long lastSoundTime;

    /* Handling touch events and gesture detection */
    public GestureDetectorCompat gestureDetector;
    /**
     * Most pointers seen since the last ACTION_DOWN, kept by onTouchEvent and read and then reset
     * to 0 by onFling.
     */
    public int pointerCount = 0;
    /**
     * Time of the last onDown or selection; onScroll uses it to space out selections.
     */
    public long lastEventTime = 0;

    // Restores the default background of a view that loses the selection
    public final ChoiceListener highlightListener = choice -> {
        choice.setBackground(defaultBackground);
    };

    /**
     * Focus action for the back row: stops the language cycle, then announces the row through
     * selectListener like any language.
     */
    public final ChoiceListener focusListener = choice -> {
        mainHandler.removeMessages(MSG_CYCLE_NEXT);
        this.selectListener.onSelected(choice);
    };

    /**
     * Activation of the back row; at the top list nothing happens because goBack ignores an empty
     * history.
     */
    public final ChoiceListener backListener = choice -> {
        goBack();
    };

    /**
     * Focus action for the exit row: highlights it and starts the language cycle at the language
     * of the list on show. exclude is the first entry's parent language, or the entry's own locale
     * at the top level.
     */
    public final ChoiceListener nextLocaleListener = choice -> {
        mainHandler.removeMessages(MSG_IDLE_NEXT);
        cancelPending();
        choice.setBackground(selectBackground);
        Locale exclude = currentChoices.get(0).dialParent != null ?
                currentChoices.get(0).dialParent.locale : currentChoices.get(0).locale;
        // Record where the search starts and lower the lap flag, so the loop stops once the cursor
        // comes back to its start. Locales are compared by identity. Example with eight entries,
        // cursor 3 and English at 0: the cursor steps to 4, 5, 6 and 7, entry 0 then matches, and
        // MSG_CYCLE_NEXT advances to 0 and speaks English.
        cycleItems.selectedIndex = Math.max(cycleItems.cursor, 0);
        cycleItems.moved = false;
        // Move the cycle so that the current language is announced next
        while (cycleItems.get((cycleItems.cursor + 1) % cycleItems.size()).locale != exclude
                && !cycleItems.moved) {
            cycleItems.setCursor((cycleItems.cursor + 1) % cycleItems.size());
            cycleItems.get(cycleItems.cursor);
        }
        // MSG_CYCLE_NEXT advances one step and speaks that entry; cycleCallback schedules the next
        // step five seconds after each one ends.
        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_CYCLE_NEXT));
    };

    /**
     * Activation of the exit row: records an exit metric, then speaks the goodbye and finishes
     * through exitPicker(false).
     */
    public final ChoiceListener exitListener = choice -> {
        MetricGroup metric = MetricsRecorder.createEvent("f6ou/2/02330400", "yh7eidcy");
        metric.addLong("Exited", 1L);
        MetricsRecorder.submitEvent(metric, null);
        exitPicker(false);
    };

    /**
     * Focus action for a language row: stops current speech and scheduled steps, highlights the
     * row, plays the select sound, and speaks the name followed by the confirm or disabled prompt.
     * Variants speak in their parent's spoken locale.
     */
    public final ChoiceListener selectListener = choice -> {
        cancelPending();
        choice.setBackground(selectBackground);
        this.speechQueue.dispatch(SoundEvent.SelectItem);
        LanguagePicker speaking = choice.choice;
        if (speaking != null) {
            if (debug) {
                Objects.toString(speaking.locale);
            }
            Locale spoken = speaking.dialParent != null ?
                    speaking.dialParent.spokenLocale : speaking.spokenLocale;
            SoundItem name = speaking.getSpeech(LanguagePicker.PromptElement.ELEMENT_NAME);
            name.locale = spoken;
            this.speechQueue.enqueue(name);
            SoundItem instructions = speaking.active ?
                    speaking.getSpeech(LanguagePicker.PromptElement.ELEMENT_CONFIRM) :
                    speaking.getSpeech(LanguagePicker.PromptElement.ELEMENT_DISABLED);
            instructions.locale = spoken;
            // Only the last prompt carries idleCallback, so the intro loop resumes five seconds
            // after the row has been fully announced, unless the activity is paused.
            instructions.callback = this.idleCallback;
            this.speechQueue.enqueue(instructions);
            this.speechQueue.play();
        }
    };

    /**
     * Activation of a language row. An active language with variants opens its submenu, an active
     * one without variants is the final choice, and an inactive one only repeats its disabled
     * prompt.
     */
    public final ChoiceListener confirmListener = choice -> {
        cancelPending();
        LanguagePicker chosen = choice.choice;
        if (chosen.active) {
            if (chosen.candidates != null) {
                // Pushed before loading so goBack can come back here and so loadDisplay finds a
                // non-empty history and uses the submenu intro layout.
                history.push(currentChoices);
                // The back row takes the opened language's locale, voice and back prompts, as
                // sound ids when it uses sounds or as confirm text otherwise.
                LanguagePicker parent = chosen.dialParent != null ? chosen.dialParent : chosen;
                backChoice.locale = parent.locale;
                backChoice.useSounds = parent.useSounds;
                backChoice.spokenLocale = parent.spokenLocale;
                backChoice.putUtterance(LanguagePicker.PromptElement.ELEMENT_NAME,
                        (String) parent.utterances.get(LanguagePicker.PromptElement.ELEMENT_BACK_NAME));
                if (parent.useSounds) {
                    backChoice.putSoundId(LanguagePicker.PromptElement.ELEMENT_BACK_NAME,
                            parent.getSoundId(LanguagePicker.PromptElement.ELEMENT_BACK_NAME));
                    backChoice.putSoundId(LanguagePicker.PromptElement.ELEMENT_BACK_CONFIRM,
                            parent.getSoundId(LanguagePicker.PromptElement.ELEMENT_BACK_CONFIRM));
                }
                else {
                    backChoice.putUtterance(LanguagePicker.PromptElement.ELEMENT_CONFIRM,
                            (String) parent.utterances.get(LanguagePicker.PromptElement.ELEMENT_BACK_CONFIRM));
                }
                // Returning here skips the play call at the end, because loadDisplay starts its
                // own announcement.
                loadDisplay(chosen.candidates);
                return;
            }
            else {
                SoundItem spoken = chosen.getSpeech(LanguagePicker.PromptElement.ELEMENT_CHOSEN);
                if (debug) {
                    Objects.toString(chosen.locale);
                }

                // The chosen language is recorded as a metric before anything is spoken.
                Locale loc = chosen.locale;
                MetricGroup metric = MetricsRecorder.createEvent("f6ou/2/02330400", "yh7eidcy");
                metric.addString("Language", loc.toString());
                MetricsRecorder.submitEvent(metric, null);

                // Sounded languages play the chosen sound and then the name sound; others speak
                // only the chosen prompt. The last item queued carries the callback, so
                // exitPicker(true) runs only after everything has played.
                if (chosen.useSounds) {
                    this.speechQueue.enqueue(spoken);
                    spoken = chosen.getSpeech(LanguagePicker.PromptElement.ELEMENT_NAME);
                }
                spoken.callback = new SoundItem.SoundItemCallback() {
                    @Override
                    public void onComplete() {
                        exitPicker(true);
                    }
                };
                this.speechQueue.enqueue(spoken);
            }
        }
        else {
            // Inactive language: repeat its name and disabled prompt, then resume the intro loop
            // through idleCallback.
            this.speechQueue.enqueue(
                    chosen.getSpeech(LanguagePicker.PromptElement.ELEMENT_NAME));
            SoundItem disabled = chosen.getSpeech(LanguagePicker.PromptElement.ELEMENT_DISABLED);
            disabled.callback = this.idleCallback;
            this.speechQueue.enqueue(disabled);
        }
        this.speechQueue.play();
    };

    /**
     * Resumes the intro loop five seconds after a prompt ends; nothing is scheduled while paused,
     * and onResume restarts the loop instead.
     */
    public final SoundItem.SoundItemCallback idleCallback = new SoundItem.SoundItemCallback() {
        @Override
        public void onComplete() {
            if (!paused) {
                mainHandler.sendMessageDelayed(
                        mainHandler.obtainMessage(MSG_IDLE_NEXT), PICKER_COOLDOWN_MS);
            }
        }
    };

    /**
     * Keeps the exit row's language cycle going, one entry five seconds after the previous one
     * ends, unless paused.
     */
    public final SoundItem.SoundItemCallback cycleCallback = new SoundItem.SoundItemCallback() {
        @Override
        public void onComplete() {
            if (!paused) {
                mainHandler.sendMessageDelayed(
                        mainHandler.obtainMessage(MSG_CYCLE_NEXT), PICKER_COOLDOWN_MS);
            }
        }
    };

    /**
     * Chains the intro loop: one second after each intro item ends, MSG_IDLE_NEXT speaks the next,
     * wrapping to the first after the last.
     */
    public final SoundItem.SoundItemCallback introCallback = new SoundItem.SoundItemCallback() {
        @Override
        public void onComplete() {
            if (!paused) {
                mainHandler.sendMessageDelayed(
                        mainHandler.obtainMessage(MSG_IDLE_NEXT), 1000);
            }
        }
    };

    /**
     * Builds the picker for one base language tag and appends it to allChoices. Its texts come
     * from the Resources of a configuration context set to that locale, so each row shows and
     * speaks its own language whatever the device locale.
     */
    public final void addLanguage(@NonNull String sourceName, boolean useSounds) {
        Pair<Locale, Boolean> sourceRecord =
                new Pair<>(Locale.forLanguageTag(sourceName), !disabledLanguages.contains(sourceName));
        Locale source = sourceRecord.first;
        Locale fallback = fallbacks.get(source);
        Configuration config = activity.getResources().getConfiguration();
        Configuration localeConfig = new Configuration(config);
        localeConfig.setLocale(source);
        Context languageContext = activity.createConfigurationContext(localeConfig);
        Resources resources = languageContext.getResources();
        if (debug) {
            Objects.toString(source);
            Objects.toString(sourceRecord.second);
        }
        LanguagePicker picker = new LanguagePicker(source, resources, useSounds, this, speechQueue,
                null, fallback, null);
        if (LanguagePicker.DEBUG) {
            Objects.toString(picker.locale);
        }
        // Active unless the tag is listed in disabledLanguages; each variant tag gets the same
        // check.
        picker.active = sourceRecord.second;
        // Variants reuse the base language's resources and fallback, take the base picker as their
        // dialParent, and are labelled with the variant's country named in the base language, for
        // example en-GB with its country name in English.
        if (variants.containsKey(source)) {
            String[] siblings = variants.get(source);
            ArrayList<LanguagePicker> choices = new ArrayList<>();
            for (String localeName : siblings) {
                sourceRecord =
                        new Pair<>(Locale.forLanguageTag(localeName), !disabledLanguages.contains(localeName));
                Locale sibling = sourceRecord.first;
                String alignment = sibling.getDisplayCountry(source);
                LanguagePicker child = new LanguagePicker(sibling, resources, useSounds,
                        this, this.speechQueue, picker, fallback, alignment);
                if (LanguagePicker.DEBUG) {
                    Objects.toString(child.locale);
                }
                child.active = sourceRecord.second;
                choices.add(child);
            }
            // A submenu ends with the shared back and exit rows, and maxCount grows to its size
            // when larger; English gives 7 + 2 = 9.
            picker.candidates = choices;
            if (backChoice != null) {
                picker.candidates.add(backChoice);
            }
            if (exitChoice != null) {
                picker.candidates.add(exitChoice);
            }
            maxCount = Math.max(picker.candidates.size(), maxCount);
        }
        allChoices.add(picker);
    }

    /**
     * Ends loading on either path: the exit row is appended last, the top list is shown, and ready
     * is set so later resumes restart speech.
     */
    public final void finishLoading() {
        allChoices.add(exitChoice);
        this.maxCount = Math.max(allChoices.size(), maxCount);
        loadDisplay(allChoices);
        ready = true;
    }

    /**
     * Runs on mainHandler for loading and announcement steps and returns false for any other
     * message. The loading cases are ordered for fall-through: MSG_SPEECH into MSG_RELOAD into
     * MSG_CONTINUE.
     */
    @Override
    public final synchronized boolean handleMessage(@NonNull Message msg) {
        if (debug) {
            Objects.toString(msg);
        }
        switch (msg.what) {
            // Advance the exit row's cycle one step with wrap-around, speak the entry's name and
            // confirm prompt, and let cycleCallback schedule the next step.
            case MSG_CYCLE_NEXT:
                cycleItems.setCursor((cycleItems.cursor + 1) % cycleItems.size());
                LanguageEntry language = cycleItems.get(cycleItems.cursor);
                if (debug) {
                    Objects.toString(language.nameSpeech);
                }
                speechQueue.enqueue(language.nameSpeech);
                SoundItem confirmSpeech = language.confirmSpeech;
                confirmSpeech.callback = cycleCallback;
                speechQueue.enqueue(confirmSpeech);
                speechQueue.play();
                return true;

            case MSG_IDLE_NEXT:
                // Announce the next item of the current speech list
                speakNext(speechItems);
                return true;

            case MSG_SPEECH:
                // Wait up to 1 s for the speech queue
                lastSoundTime = SystemClock.uptimeMillis() + 1000;
                // fall through

            case MSG_RELOAD:
                // Poll the speech queue every 10 ms until it is ready or the deadline passes
                if (!speechQueue.isReady()) {
                    // Example: MSG_SPEECH at uptime 5000 sets the deadline to 6000; while the
                    // queue is not ready it is polled about every 10 ms, and from 6000 on loading
                    // finishes without the sounded languages.
                    if (SystemClock.uptimeMillis() < lastSoundTime) {
                        mainHandler.sendMessageDelayed(
                                mainHandler.obtainMessage(MSG_RELOAD), 10);
                        return true;
                    }
                    Log.e(TAG, "Sound pool unavailable - omitting sounded options");
                    finishLoading();
                    return true;
                }
                // fall through

            case MSG_CONTINUE:
                // Start adding sounded languages
                for (String name : voiceLanguages) {
                    addLanguage(name, true);
                }
                finishLoading();
                return true;

            // First step, sent from onCreate: add the text-only languages, then either wait for
            // sound or finish at once when there are no sounded languages.
            case MSG_INIT:
                for (String name : baseLanguages) {
                    addLanguage(name, false);
                }
                if (voiceLanguages.length > 0) {
                    mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SPEECH));
                    return true;
                }
                finishLoading();
                return true;

            default:
                return false;
        }
    }

    /**
     * Shows a list: rebuilds the banner and rows, rewires the shared exit row, sizes rows once
     * laid out and restarts the intro loop. A null or empty list throws IllegalArgumentException
     * with the current stack trace in its message.
     */
    public final void loadDisplay(@Nullable List<LanguagePicker> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            throw new IllegalArgumentException("loadDisplay provided with empty choice list" +
                Log.getStackTraceString(new Exception()));
        }
        if (banner == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            banner = (inflater != null) ?
                    inflater.inflate(R.layout.warning_banner, null, true)
                    : null;
        }
        container.removeAllViews();
        if (banner != null) {
            container.addView(banner);
        } else {
            Log.e(TAG, "Not able to create banner view");
        }

        currentChoices = candidates;
        // The list's first entry, or its parent when it is a variant, decides the exit row's
        // locale, voice and exit prompts.
        LanguagePicker exclude = currentChoices.get(0);
        exclude = exclude.dialParent != null ? exclude.dialParent : exclude;
        exitChoice.locale = exclude.locale;
        exitChoice.useSounds = exclude.useSounds;
        exitChoice.spokenLocale = exclude.spokenLocale;
        exitChoice.putUtterance(LanguagePicker.PromptElement.ELEMENT_NAME,
                (String) exclude.utterances.get(LanguagePicker.PromptElement.ELEMENT_EXIT_NAME));
        if (exclude.useSounds) {
            exitChoice.putSoundId(LanguagePicker.PromptElement.ELEMENT_EXIT_NAME,
                    exclude.getSoundId(LanguagePicker.PromptElement.ELEMENT_EXIT_NAME));
            exitChoice.putSoundId(LanguagePicker.PromptElement.ELEMENT_EXIT_CONFIRM,
                    exclude.getSoundId(LanguagePicker.PromptElement.ELEMENT_EXIT_CONFIRM));
        }
        else {
            exitChoice.putUtterance(LanguagePicker.PromptElement.ELEMENT_CONFIRM,
                    (String) exclude.utterances.get(LanguagePicker.PromptElement.ELEMENT_EXIT_CONFIRM));
        }
        choiceViews.clear();
        // True only when the first list is being shown, since cycleItems is filled here and never
        // cleared.
        boolean firstLoad = cycleItems.isEmpty();
        for (LanguagePicker choice : candidates) {
            ChoiceView choiceView = new ChoiceView(choice);
            container.addView(choiceView);
            choiceViews.add(choiceView);
            // Back and exit rows get their own activation and focus actions; language rows
            // activate through confirmListener and announce through selectListener.
            if (choice == backChoice) {
                choiceView.selectListener = backListener;
                choiceView.focusListener = focusListener;
            }
            else if (choice == exitChoice) {
                choiceView.selectListener = exitListener;
                choiceView.focusListener = nextLocaleListener;
            }
            else {
                choiceView.selectListener = confirmListener;
                choiceView.focusListener = selectListener;
                if (firstLoad) {
                    // Active languages cycle with their exit name and exit confirm prompts;
                    // inactive ones have no name prompt and their disabled prompt as the second
                    // item.
                    Pair<SoundItem, SoundItem> speech = choice.active ?
                            new Pair<>(
                                    choice.getSpeech(LanguagePicker.PromptElement.ELEMENT_EXIT_NAME),
                                    choice.getSpeech(LanguagePicker.PromptElement.ELEMENT_EXIT_CONFIRM))
                            :
                            new Pair<>(
                                    null, choice.getSpeech(LanguagePicker.PromptElement.ELEMENT_DISABLED)
                            );

                     cycleItems.add(new LanguageEntry(choice.locale, speech));
                }
            }
        }
        // Sizes rows after layout, when the container and banner heights are known. Example: a
        // 1900 px container with a 100 px banner and maxCount 9 gives (1900 - 100) / 9 + 1 = 201
        // px per row; every TextView child also takes the container's full width.
        container.post(new Runnable() {
            @Override
            public void run() {
                int height = (container.getHeight() - banner.getHeight()) / maxCount + 1;
                for (int childNum = 0; childNum < container.getChildCount(); childNum++) {
                    View v = container.getChildAt(childNum);
                    if (v instanceof TextView) {
                        TextView textView = (TextView) v;

                        textView.setHeight(height);
                        textView.setWidth(container.getWidth());
                    }
                }
            }
        });

        speechItems.clear();
        // Submenu: first the first variant's intro, then each language of the list above with its
        // back-info or disabled prompt in its own spoken locale. Top list: each language's intro
        // or disabled prompt. Back and exit rows are skipped, and every item's introCallback
        // chains to the next.
        if (!history.isEmpty()) {
            LanguagePicker parent = currentChoices.get(0);
            SoundItem toLoad = parent.getSpeech(LanguagePicker.PromptElement.ELEMENT_INTRO);
            toLoad.callback = introCallback;
            speechItems.add(toLoad);
            for (LanguagePicker u : history.peek()) {
                if (u == backChoice || u == exitChoice) {
                    continue;
                }
                toLoad = u.active ?
                        u.getSpeech(LanguagePicker.PromptElement.ELEMENT_BACKINFO) :
                        u.getSpeech(LanguagePicker.PromptElement.ELEMENT_DISABLED);
                toLoad.locale = u.spokenLocale;
                toLoad.callback = introCallback;
                speechItems.add(toLoad);
            }
        } else {
            for (LanguagePicker u : currentChoices) {
                if (u == backChoice || u == exitChoice) {
                    continue;
                }
                SoundItem toLoad = u.active ?
                        u.getSpeech(LanguagePicker.PromptElement.ELEMENT_INTRO) :
                        u.getSpeech(LanguagePicker.PromptElement.ELEMENT_DISABLED);
                toLoad.locale = u.spokenLocale;
                toLoad.callback = introCallback;
                speechItems.add(toLoad);
            }
        }
        // Cleared so the first touch or fling in the new list always counts as a change in
        // setSelectedView.
        selectedView = null;

        // clear reset the cursor, so this speaks item 0 first.
        speakNext(speechItems);
    }

    /**
     * Returns to the previous list; when the stack is then empty, loadDisplay uses the top-level
     * intro layout.
     */
    public final void goBack() {
        if (!history.isEmpty()) {
            cancelPending();
            loadDisplay(history.pop());
        }
    }

    /**
     * Selects the row under the event's raw screen point and moves the row cursor to it, so later
     * flings continue from there. It also stamps lastEventTime, which spaces out scroll
     * selections.
     */
    public final void selectAtEvent(@NonNull MotionEvent motionEvent1) {
        lastEventTime = motionEvent1.getEventTime();
        int x = (int) motionEvent1.getRawX();
        int y = (int) motionEvent1.getRawY();
        View vu = findViewAt(container, x, y);
        if (vu != null && vu instanceof ChoiceView) {
            setSelectedView((ChoiceView) vu);
            choiceViews.setCursor(choiceViews.indexOf(selectedView));
        }
    }

    /**
     * Does nothing when the row is already selected, so repeated touches on one row do not
     * announce it again. Otherwise the old row loses its highlight before the new row's focus
     * action runs. The argument must not be null.
     */
    public final void setSelectedView(ChoiceView choice) {
        if (choice != selectedView) {
            if (selectedView != null && selectedView.highlightListener != null) {
                selectedView.highlightListener.onSelected(selectedView);
            }
            selectedView = choice;
            if (selectedView.focusListener != null) {
                selectedView.focusListener.onSelected(selectedView);
            }
        }
    }

    /**
     * Stops speech and all scheduled announcements: under the controller's lock it posts message 1
     * to the controller's handler and empties its pending queue, then removes both announcement
     * messages from mainHandler.
     */
    public final void cancelPending() {
        SoundController controller = this.speechQueue;
        synchronized (controller) {
            Handler handler = controller.handler;
            handler.sendMessage(handler.obtainMessage(1));
            controller.pending.clear();
        }
        mainHandler.removeMessages(MSG_IDLE_NEXT);
        mainHandler.removeMessages(MSG_CYCLE_NEXT);
    }

    /**
     * Advances the list's cursor with wrap-around and plays that item. Example: with 8 items and
     * cursor 7, (7 + 1) % 8 = 0; a fresh list at -1 starts at 0. The list must not be empty, since
     * % 0 throws ArithmeticException.
     */
    public final void speakNext(@NonNull ChoiceList<SoundItem> items) {
        items.setCursor((items.cursor + 1) % items.size());
        SoundItem speech = items.get(items.cursor);
        if (debug) {
            long timestamp = speech.timestamp;
        }
        this.speechQueue.enqueue(speech);
        this.speechQueue.play();
    }

    /**
     * Leaves the picker: applies the chosen locale and turns on the screen reader,
     * or says goodbye and finishes.
     * @param chosen true when a language was confirmed
     */
    public final void exitPicker(boolean chosen) {
        exiting = true;
        // Nothing queued or scheduled may speak over the exit.
        cancelPending();
        if (chosen) {
            // The locale comes from selectedView, the row whose activation led here; with no
            // selection the locale is left unchanged.
            if (selectedView != null) {
                Locale chosenLoc = selectedView.choice.locale;
                Log.i(TAG, "Setting locale to " + chosenLoc);
                SystemUtils.setSystemLocale(getBaseContext(), chosenLoc);
            } else {
                Log.i(TAG, "No locale chosen");
            }

            // On one device branch the request is marked in the preference provider and the screen
            // reader is enabled directly; otherwise a foreground service is started with an
            // explicit toggle intent, with a log entry if no service matches.
            if (SystemUtils.isAndroid14FireTablet()) {
                loganProvider.putBoolean("enable_logan_from_lang_picker", true);
                AccessibilityServiceHelper.enableScreenReader(getApplicationContext());
            } else {
                Intent intent = new Intent("com.amazon.logan.settings.TOGGLE_ON_OFF");
                intent.setPackage("com.amazon.logan");
                intent.putExtra("com.amazon.logan.EXTRA_SENDER_LOGAN_LANG_PICKER", true);
                if (startForegroundService(intent) == null) {
                    Log.wtf(TAG, "Couldn't find service for launching VoiceView after Lang Picker");
                }
            }
            finish();

        } else {
            // say goodbye
            Locale signoffLocale = Locale.US;
            // The goodbye is always read in US English, from the resources of a configuration
            // context set to that locale.
            Configuration config = getResources().getConfiguration();
            Configuration localeConfig = new Configuration(config);
            localeConfig.setLocale(signoffLocale);
            Context languageContext = createConfigurationContext(localeConfig);
            Resources resources = languageContext.getResources();
            String signoff = resources.getString(R.string.signoff_message);

            SoundItem.SoundItemCallback finishCallback = new SoundItem.SoundItemCallback() {
                @Override
                public void onComplete() {
                    finish();
                }
            };
            SoundItem signoffItem = new SoundItem(signoffLocale, signoff);
            signoffItem.callback = finishCallback;
            // Clear pending sounds and enqueue end screen message
            SoundController controller = this.speechQueue;
            synchronized (controller) {
                synchronized (controller) {
                    Handler handler = controller.handler;
                    handler.sendMessage(handler.obtainMessage(1));
                    controller.pending.clear();
                }
                // The queue now holds only the goodbye, whose callback finishes the activity once
                // it has been spoken.
                controller.pending.add(signoffItem);
            }
            this.speechQueue.play();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig, int changes) {
        // Only an orientation change rebuilds the list on screen, so rows are resized for the new
        // dimensions.
        if ((changes & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            cancelPending();
            // Re-shows the current list, or the top list when none has been shown yet; history is
            // left as it is.
            loadDisplay(currentChoices != null ? currentChoices : allChoices);
        }
    }

    /**
     * Finishes at once when setup is already complete, or when a screen reader is on outside one
     * device branch; the platform then goes straight to onDestroy, which is why it null-checks
     * configReceiver and speechQueue. Otherwise it builds the speech queue, handler, receiver,
     * layout and lists before posting MSG_INIT, so loading runs as a later message.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((AccessibilityServiceHelper.isScreenReaderEnabled(this) &&
             !SystemUtils.isAndroid14FireTablet()) || PlatformSettings.isSetupComplete(getContentResolver())) {
            finish();
            return;
        }
        activity = this;
        exiting = false;
        this.speechQueue = new SoundController(this, this);
        mainHandler = new Handler(this);

        loganProvider = new PreferenceSettings(activity, Looper.myLooper());

        ConfigChangeReceiver receiver = new ConfigChangeReceiver(this);
        configReceiver = receiver;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // registered is tracked so onDestroy unregisters only a receiver that was registered.
        receiver.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        receiver.registered = true;

        setContentView(R.layout.lang_picker_activity);
        selectBackground = getResources().getDrawable(R.drawable.lang_pick_select, null);

        container = findViewById(R.id.langPickerLayout);
        history = new Stack<>();
        speechItems = new ChoiceList<>();
        choiceViews = new ChoiceList<>();
        cycleItems = new ChoiceList<>();
        displayMetrics = new DisplayMetrics();

        // Screen width is read once here; findViewAt uses it to widen the hit area of each row.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        defaultDisplay.getMetrics(displayMetrics);

        gestureDetector = new GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);
        // With long press off, a held finger is handled only through the scroll and tap callbacks.
        gestureDetector.setIsLongpressEnabled(false);
        allChoices = new ArrayList<>();
        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_INIT));
    }

    /**
     * Unregisters the config receiver only when it was registered.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        ConfigChangeReceiver receiver = configReceiver;
        if (receiver != null && receiver.registered) {
            receiver.context.unregisterReceiver(receiver);
            receiver.registered = false;
        }
        // The picker's own speech engine and earcons are released with it.
        SoundController speechQueue = this.speechQueue;
        if (speechQueue != null) {
            speechQueue.stopCurrent();
            speechQueue.speechManager.tts.shutdown();
            speechQueue.earcons.release();
        }
    }

    /**
     * paused keeps the three speech callbacks from scheduling more announcements; speech and
     * scheduled steps are cancelled, both listener registrations are undone, and the idle timer is
     * stopped with its wake lock released and dropped.
     */
    @Override
    public final void onPause() {
        super.onPause();
        paused = true;
        cancelPending();
        if (this.speechQueue.listeners.contains(this)) {
            this.speechQueue.listeners.remove(this);
        }
        configReceiver.listeners.remove(this);
        IdleTimer timer = idleTimer;
        if (timer != null) {
            timer.removeMessages(0);
            PowerManager.WakeLock wakeLock = timer.wakeLock;
            if (wakeLock != null && wakeLock.isHeld()) {
                timer.wakeLock.release();
                timer.wakeLock = null;
            }
            idleTimer = null;
        }
    }

    /**
     * Hides the system bars, re-registers listeners and builds a fresh IdleTimer, since onPause
     * discards the old one.
     */
    @Override
    public final void onResume() {
        super.onResume();
        paused = false;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        this.speechQueue.listeners.add(this);
        configReceiver.addListener(this);
        IdleTimer timer = new IdleTimer(this);
        idleTimer = timer;
        Runnable onIdle = new Runnable() {
            @Override
            public void run() {
                exitPicker(false);
            }
        };
        PowerManager powerManager = (PowerManager) timer.context.getSystemService(Context.POWER_SERVICE);
        // timeoutAction is set only when a wake lock could be created; the lock is acquired later
        // by resetIdleTimer, not here.
        if (powerManager != null && (timer.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "com.amazon.logan.langpicker:USER_ACTIVITY_TIMEOUT_WAKELOCK")) != null) {
            timer.timeoutAction = onIdle;
        }
        // Three minutes without touch events run timeoutAction, which speaks the goodbye and
        // finishes.
        idleTimer.timeoutMs = 180000;
        resetIdleTimer();
        // Restart the intro loop that onPause cancelled; before loading finishes, loadDisplay
        // starts it instead.
        if (ready) {
            speakNext(speechItems);
        }
    }

    /**
     * Every gesture callback from here on restarts the idle timer first. onDown stamps the
     * gesture's start, so onScroll waits 300 ms before its first selection.
     */
    @Override
    public final boolean onDown(@NonNull MotionEvent motionEvent) {
        resetIdleTimer();
        lastEventTime = motionEvent.getEventTime();
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        resetIdleTimer();
        return true;
    }

    @Override
    public final void onShowPress(MotionEvent motionEvent) {
        resetIdleTimer();
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent) {
        resetIdleTimer();
    }

    /**
     * Selects the row under the finger while dragging, at most once per 300 ms, since each
     * selection moves lastEventTime. Example: down at 1000 ms, a scroll at 1200 is ignored, one at
     * 1350 selects, and the next can select from 1651.
     */
    @Override
    public final boolean onScroll(MotionEvent motionEvent, @NonNull MotionEvent motionEvent1, float v, float v1) {
        resetIdleTimer();
        if (motionEvent1.getEventTime() - lastEventTime > 300) {
            selectAtEvent(motionEvent1);
        }
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        resetIdleTimer();
        // Only horizontal flings count. pointerCount is the most fingers seen in the current
        // gesture. Two fingers go back in either direction. One finger moves to the previous row
        // (left) or the next row (right), wrapping around.
        if (Math.abs(v) > Math.abs(v1)) {
            boolean left = v < 0;
            switch (pointerCount) {
                case 2:
                    if (left) {
                        goBack();
                    } else {
                        goBack();
                    }
                    break;
                case 1:
                    if (left) {
                        // From no cursor, a left fling treats the cursor as 0 and so lands on the
                        // last row: with 9 rows, -1 becomes 0 and then (0 + 9 - 1) % 9 = 8. Adding
                        // size before subtracting keeps the result non-negative; a right fling
                        // from -1 lands on row 0.
                        if (choiceViews.cursor == -1) {
                            choiceViews.cursor = 0;
                        }
                        choiceViews.setCursor((choiceViews.cursor + choiceViews.size() - 1) % (choiceViews.size()));
                        setSelectedView(choiceViews.get(choiceViews.cursor));
                    } else {
                        choiceViews.setCursor((choiceViews.cursor + 1) % (choiceViews.size()));
                        setSelectedView(choiceViews.get(choiceViews.cursor));
                    }
                    break;
            }
        }
        // Reset so the next gesture counts its pointers afresh.
        pointerCount = 0;
        return true;
    }

    /**
     * Plays the activation sound, then runs the selected row's activation action: confirm, back or
     * exit. With no row selected only the sound plays.
     */
    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        resetIdleTimer();
        this.speechQueue.dispatch(SoundEvent.ActivateSelectedItem);
        if (selectedView != null && selectedView.selectListener != null) {
            selectedView.selectListener.onSelected(selectedView);
        }
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent motionEvent) {
        resetIdleTimer();
        return false;
    }

    /**
     * A confirmed single tap selects and so announces the row under it; activation needs a double
     * tap.
     */
    @Override
    public final boolean onSingleTapConfirmed(@NonNull MotionEvent motionEvent) {
        resetIdleTimer();
        selectAtEvent(motionEvent);
        return true;
    }

    /**
     * Counts pointers before the detector runs so onFling sees the most fingers used in this
     * gesture: ACTION_DOWN restarts the count and later events keep the maximum.
     */
    @Override
    public final boolean onTouchEvent(@NonNull MotionEvent event) {
        resetIdleTimer();
        pointerCount = event.getActionMasked() == MotionEvent.ACTION_DOWN ? event.getPointerCount()
                : Math.max(this.pointerCount, event.getPointerCount());
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    // Restarts the idle timeout and keeps the screen awake while the user interacts
    public final void resetIdleTimer() {
        IdleTimer timer = idleTimer;
        if (timer != null) {
            timer.removeMessages(0);
            timer.sendEmptyMessageDelayed(0, timer.timeoutMs);
            PowerManager.WakeLock wakeLock = timer.wakeLock;
            if (wakeLock != null && !wakeLock.isHeld()) {
                timer.wakeLock.acquire();
            }
        }
    }

    /**
     * The picker takes no action on speech start, stop, error or restart.
     */
    @Override
    public final void onSpeechStarted() {}

    @Override
    public final void onSpeechStopped() {}

    @Override
    public final void onSpeechError() {}

    @Override
    public final void onSpeechRestart() {}

    /**
     * Passes the screen-reader-on event to the sound controller as a sound event.
     */
    @Override
    public final void onScreenReaderOn() {
        this.speechQueue.dispatch(SoundEvent.ScreenReaderOn);
    }

    /**
     * Records this activity in the static instance field as soon as it is constructed, before
     * onCreate runs.
     */
    public LangPickerActivity() {
        super();
        instance = this;
    }
}
