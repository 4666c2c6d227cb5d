/*
 * Shows an on-screen text banner for the control that has accessibility focus: a label line built
 * from the control or its children, and a description built from related labels, hints,
 * orientation text and recent announcements. Accessibility callbacks arrive on a worker thread and
 * mostly just debounce a refresh on RefreshHandler. DelayedHandler fills in the description 500 ms
 * after a focus change, and ActionHandler runs the toggle and page-scroll commands that onKeyEvent
 * starts from the media keys. The work only runs after onRegistered has created the handlers and
 * the banner view, and only while the text_banner_on preference is true. The user can also hide
 * and re-show the banner with the active flag, and the banner's mode is saved in bannerState so it
 * can be restored.
 */
package accessibility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.accessibility2.BaseScriptingListener;
import app.accessibility2.NavigationEventHandler;
import app.accessibility3.ConfigChangeReceiver;
import app.accessibility3.LoganCore;
import app.accessibility4.OverlayWindow;
import app.accessibility4.TextOverlayBanner;
import app.accessibility4.UiUpdateTask;
import app.dialogs.BuildUtils;
import app.dialogs.SystemUtils;
import app.dialogs.TextBannerTutorialActivity;
import app.metrics2.SystemMetrics;
import accessibility.controls.AccessibilityControl;
import accessibility.controls.CheckBoxControl;
import accessibility.controls.ControlRole;
import accessibility.controls.ControlTraversal;
import accessibility.controls.ControlTracker;
import accessibility.controls.SliderControl;
import accessibility.tasks.BannerSetting;
import accessibility.tasks.ServiceTask;
import braille.ActionRunnable;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;
import com.amazon.logan.provider.PreferenceSettings;

import amazon.fluid.widget.IntEnums;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

// Text banner that shows the label and description of the focused control.
//
// Play/Pause toggles the banner while it is enabled.
// Fast forward shows the next page, rewind the previous page.

public final class TextBanner extends BaseScriptingListener implements ConfigChangeReceiver.ConfigListener, PreferenceSettings.PreferenceListener {
    static {
        boolean devBuild = BuildUtils.isDevBuild;
    }

    @NonNull  public final LoganCore core;
    @NonNull  public final LoganAccessibilityService service;
    @NonNull  public final ConfigChangeReceiver configReceiver;
    @NonNull  public final PreferenceSettings prefs;
              /**
               * Read once from SystemUtils. When false, onRegistered and onUnregistered return at
               * once, so no handlers or banner are ever created.
               */
              public final boolean supportsFeature;
    @NonNull  public final Looper looper;
    /**
     * Volatile because onKeyEvent reads it on the main thread while the preference callbacks write
     * it on the worker thread. It mirrors the text_banner_on preference.
     */
    public volatile boolean enabled;
              /**
               * The user's show/hide state, flipped by the play/pause toggle. It only matters
               * while enabled is true, and it is set back to true whenever the banner is enabled.
               */
              public boolean active;
              public AccessibilityControl focusedNode;
    @Nullable public TextOverlayBanner bannerView;
              /**
               * The banner's displayMode, saved when the toggle hides the banner, so the next
               * toggle can restore the same kind of view. It is reset to 1 on each focus change.
               */
              public int bannerState;
    /**
     * Paired with replacements by index. buildBannerText applies them only when both arrays have
     * the same length.
     */
    @Nullable public String[] regexes;
    @Nullable public String[] replacements;
              /**
               * Wraps slider values, checkbox states and the group header, and separates the
               * second child label in buildLabel.
               */
              public String startValue;
              public String endValue;
              public String announceBegin;
              public String announceEnd;
    /**
     * Never null. An empty string means there is no pending announcement, and buildBannerText
     * tests isEmpty before putting one in front of the description.
     */
    @NonNull  public String announcement;
              public boolean showOrientation;
              public boolean showDescribedBy;
              public boolean showUsageHints;
              public boolean showStaticText;
    /**
     * The last label and description pushed to the banner. RefreshHandler compares new text
     * against them so it only redraws on a real change.
     */
    @Nullable public String lastLabel;
    @Nullable public String lastDescription;
    @Nullable public RefreshHandler refreshHandler;
    @Nullable public DelayedHandler delayedHandler;
    @Nullable public ActionHandler actionHandler;
    /**
     * Maps each key code held down to the result returned for its ACTION_DOWN, so the matching
     * ACTION_UP gets the same consumed or not-consumed answer.
     */
    @NonNull  public final HashMap<Integer, Boolean> pressedKeys = new HashMap<>();


    /**
     * Registers for configuration changes and loads flags and resource strings. Handlers and the
     * banner view are created later in onRegistered, so they stay null until it runs.
     */
    @WorkerThread
    public TextBanner(@NonNull NavigationEventHandler eventHandler, @NonNull Looper looper) {
        super(eventHandler);

        // Starts at 1, the same value a focus change sets, so a toggle before any hide has a
        // defined mode to restore.
        bannerState = 1;
        announcement = "";

        core = eventHandler.environment;
        service = core.service;
        configReceiver = core.configReceiver;
        // Preferences get their own instance on the supplied looper. Its listener is only
        // registered in onRegistered.
        prefs = new PreferenceSettings(eventHandler.environment.service, looper);
        supportsFeature = SystemUtils.isFireTV();
        this.looper = looper;

        // Locale changes reload the resource strings through onConfigurationChanged, even before
        // the banner exists.
        configReceiver.addListener(this);

        // Populate the field values before the banner is first created
        loadSettings();
        // Flags and strings must be loaded here because buildLabel and buildBannerText read them
        // as soon as the first focus event arrives.
        loadResources();
    }

    @Override
    @WorkerThread
    public final boolean onNodeFocused(@Nullable AccessibilityControl node) {
        Thread.currentThread().getId();
        // Focus changes are recorded only while enabled. When the banner is hidden by the user,
        // the node is still stored so a later toggle shows the current control.
        if (enabled) {
            focusedNode = node;
            // The saved mode is reset because a new control starts a new banner view.
            bannerState = 1;
            if (active) showBanner();
        }
        return false;
    }

    @Override
    @WorkerThread
    public final boolean onWindowContentChanged(@NonNull AccessibilityControl node) {
        Thread.currentThread().getId();
        // Each content change only restarts the 500 ms refresh timer, so a burst of changes leads
        // to one rebuild.
        if (enabled && active) scheduleRefresh();
        return false;
    }

    @Override
    @WorkerThread
    public final void onControlTextChanged() {
        Thread.currentThread().getId();
        if (enabled && active) scheduleRefresh();
    }

    @Override
    @WorkerThread
    public final void onAnnouncement(@NonNull AccessibilityEvent event) {
        if (enabled && active) {
            // Cleared first, so an event with no text removes any earlier announcement from the
            // banner.
            announcement = "";

            List<CharSequence> texts = event.getText();
            Iterator<CharSequence> iterator = (texts != null) ? texts.iterator() : null;
            // Entries are joined with a newline placed only between items that follow non-empty
            // text. For example, texts "Saved" and "3 items" become "Saved\n3 items" before the
            // begin and end strings wrap it.
            while (iterator != null && iterator.hasNext()) {
                CharSequence text = iterator.next();
                if (text != null) {
                    announcement += text;
                    if (!announcement.isEmpty() && iterator.hasNext()) {
                        announcement += '\n';
                    }
                }
            }
            if (!announcement.isEmpty()) {
                announcement += announceEnd;
                announcement = announceBegin + announcement;
                // Removing the pending clear before sending a new one restarts the 3 s lifetime,
                // so the newest announcement always stays up for the full 3 s.
                refreshHandler.removeMessages(RefreshHandler.CLEAR_ANNOUNCEMENT);
                refreshHandler.sendEmptyMessageDelayed(RefreshHandler.CLEAR_ANNOUNCEMENT, 3000L);
            }

            // buildBannerText puts the announcement in front of the description, so the
            // description is rebuilt here instead of waiting for a refresh.
            lastDescription = buildBannerText(focusedNode);
            bannerView.setBodyText(lastDescription);

            // Page index from the number of lines the label text takes
            int page = 0;
            TextView labelView = bannerView.titleView;
            if (labelView != null && bannerView.pendingText != null) {
                View textLayout = bannerView.bannerView.findViewById(R.id.textLayout);
                // The lines per page come from the banner's height limit, which is screenHeight
                // times maxHeightRatio, minus the text layout's top and bottom padding.
                int linesPerPage = bannerView.computeLinesPerPage(
                        (int) (bannerView.screenHeight * bannerView.maxHeightRatio)
                                - textLayout.getPaddingTop() - textLayout.getPaddingBottom());
                page = bannerView.paginateText(bannerView.pendingText, labelView, linesPerPage, 0, false,
                        bannerView.bodyText != null).size() / linesPerPage;
            }
            bannerView.postShowPage(page);
        }
    }

    @Override
    @WorkerThread
    public final void onControlCheckedStateChanged() {
        Thread.currentThread().getId();
        if (enabled && active) scheduleRefresh();
    }

    @Override
    @WorkerThread
    public final boolean isActiveInPackage(@Nullable CharSequence packageName) {
        Objects.toString(packageName);
        Thread.currentThread().getId();
        // Returns supportsFeature whatever the package is. When the banner is showing, it also
        // queues a debounced refresh.
        if (supportsFeature && enabled && active) scheduleRefresh();
        return supportsFeature;
    }

    @Override
    @WorkerThread
    public final void onControlContentDescriptionChanged() {
        Thread.currentThread().getId();
        if (enabled && active) scheduleRefresh();
    }

    @Override
    @WorkerThread
    public final void onUnregistered() {
        Thread.currentThread().getId();
        if (!supportsFeature) return;

        // Shutdown order: stop preference callbacks, hide the overlay, release the banner's own
        // listener, then drop the banner. After this, enabled is false, so later callbacks do
        // nothing.
        prefs.unregisterListener();
        if (bannerView != null) {
            // Cancels message 1 on the banner's handler before the overlay is removed, so a queued
            // banner update cannot run against a removed layout.
            bannerView.messageHandler.removeMessages(1);
            synchronized (bannerView) {
                if (bannerView.overlayLayout != null) {
                    OverlayWindow window = bannerView.overlayWindowHost;
                    FrameLayout layout = bannerView.overlayLayout;
                    // The layout removal is posted to the overlay window's handler. The layout
                    // field is then nulled and displayMode set to 1 under the banner's lock, so
                    // other readers of overlayLayout see the hidden state.
                    window.handler.post(new ServiceTask(window, layout, 5));
                    bannerView.overlayLayout = null;
                    bannerView.displayMode = 1;
                }
            }
            bannerView.provider.unregisterListener();
            bannerView = null;
        }

        enabled = false;
    }

    @Override
    @WorkerThread
    public final void onRegistered() {
        Thread.currentThread().getId();
        if (!supportsFeature) return;

        // All three handlers share the looper given to the constructor, so their messages run in
        // order on one thread.
        refreshHandler = new RefreshHandler(looper);
        delayedHandler = new DelayedHandler(looper);
        actionHandler = new ActionHandler(looper);
        bannerView = new TextOverlayBanner(service, configReceiver, looper);

        prefs.registerListener(this);
        enabled = prefs.getBoolean("text_banner_on", false);
        if (enabled) {
            active = true;
            // Sends an immediate refresh instead of calling showBanner, because a control may
            // already be focused when the service registers.
            refreshHandler.sendEmptyMessage(RefreshHandler.REFRESH_BANNER);
            if (prefs.getBoolean("show_text_banner_tutorial", true)) {
                // The flag is cleared before the activity starts, so the tutorial is offered only
                // once, even if the start fails.
                prefs.putBoolean("show_text_banner_tutorial", false);
                Context appContext = service.getApplicationContext();
                if (appContext != null) {
                    Intent intent = new Intent(appContext, TextBannerTutorialActivity.class);
                    // NEW_TASK is needed because the start comes from the application context
                    // rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    appContext.startActivity(intent);
                }
            }
        }
    }

    @Override
    @WorkerThread
    public final void onControlSelectedStateChanged() {
        Thread.currentThread().getId();
        if (enabled && active) scheduleRefresh();
    }

    @Override
    @WorkerThread
    public final void onConfigurationChanged(Configuration config, int changes) {
        // Only a locale change alters the resource strings. Text already on the banner keeps the
        // old strings until it is next rebuilt.
        if ((changes & ActivityInfo.CONFIG_LOCALE) != 0) {
            loadResources();
        }
    }

    @Override
    @WorkerThread
    public final void onDatabaseChanged() {
        boolean wasEnabled = prefs.getBoolean("text_banner_on", false);
        // Catches a text_banner_on change that arrived without a preference callback. The two
        // values differ, so !enabled is the stored value, and passing it runs the normal enable or
        // disable path.
        if (enabled != wasEnabled) {
            onPreferenceChanged("text_banner_on", "" + !enabled);
        }
        loadSettings();
    }

    @Override
    @MainThread
    @Nullable
    public final Boolean onKeyEvent(@Nullable KeyEvent event) {
        if (event == null) return null;
        SystemClock.uptimeMillis();
        event.getEventTime();
        Thread.currentThread().getId();

        // Media keys pass through untouched while the banner is disabled.
        if (!enabled) return null;

        int keyCode = event.getKeyCode();
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                Boolean eventResult = null;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                        eventResult = handleKeyAction(TEXT_BANNER_TOGGLE);
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                        eventResult = handleKeyAction(TEXT_BANNER_FORWARD);
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_REWIND: {
                        eventResult = handleKeyAction(TEXT_BANNER_BACKWARD);
                        break;
                    }
                }
                // A key that is not handled is stored with a null result, so its ACTION_UP also
                // returns null.
                pressedKeys.put(keyCode, eventResult);
                return eventResult;
            }
            case KeyEvent.ACTION_UP: {
                Boolean keyConsumed = pressedKeys.remove(keyCode);
                if (keyConsumed != null && keyConsumed) {
                    // The toggle waits 300 ms after key down. If play/pause is released before it
                    // runs, the toggle is cancelled and the key goes on as a normal play/pause
                    // global action. Only a press held past 300 ms toggles the banner.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                            && actionHandler.hasMessages(ActionHandler.TOGGLE_BANNER)) {
                        actionHandler.removeMessages(ActionHandler.TOGGLE_BANNER);
                        core.service.performGlobalActionCompat(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 22);
                    }
                    keyConsumed = true;
                }
                return keyConsumed;
            }
            default: return null;
        }
    }

    @Override
    @WorkerThread
    public final void onPreferenceChanged(@NonNull String key, @Nullable String value) {
        Thread.currentThread().getId();
        switch (key) {
            case "text_banner_on": {
                // Boolean.parseBoolean gives false for null or any text other than "true", so a
                // missing value disables the banner.
                enabled = Boolean.parseBoolean(value);
                if (enabled) {
                    active = true;
                    showBanner();
                    // Gives the same one-time tutorial as onRegistered when the user turns the
                    // banner on.
                    if (prefs.getBoolean("show_text_banner_tutorial", true)) {
                        prefs.putBoolean("show_text_banner_tutorial", false);
                        Context appContext = service.getApplicationContext();
                        if (appContext != null) {
                            Intent intent = new Intent(appContext, TextBannerTutorialActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            appContext.startActivity(intent);
                        }
                    }
                } else {
                    bannerView.messageHandler.removeMessages(1);
                    synchronized (bannerView) {
                        if (bannerView.overlayLayout != null) {
                            OverlayWindow window = bannerView.overlayWindowHost;
                            FrameLayout layout = bannerView.overlayLayout;
                            window.handler.post(new ServiceTask(window, layout, 5));
                            bannerView.overlayLayout = null;
                            bannerView.displayMode = 1;
                        }
                    }
                }
                break;
            }
            default: {
                // Any other key may be one of the display flags, so all four are reloaded.
                loadSettings();
                break;
            }
        }
    }

    public final boolean getFlagValue(@NonNull BannerSetting flag) {
        Resources res = service.getResources();
        String key = flag.prefKey;
        // The default comes from a boolean resource, so it can change by device configuration
        // while the stored preference still wins.
        boolean defVal = res.getBoolean(flag.defaultValueRes);
        return prefs.getBoolean(key, defVal);
    }
    public final void loadSettings() {
        showDescribedBy = getFlagValue(BannerSetting.SHOW_DESCRIBEDBY);
        showStaticText = getFlagValue(BannerSetting.SHOW_STATIC_TEXT);
        showUsageHints = getFlagValue(BannerSetting.SHOW_USAGE_HINTS);
        showOrientation = getFlagValue(BannerSetting.SHOW_ORIENTATION_TEXT);
    }
    
    public final void loadResources() {
        Resources res = service.getResources();
        regexes = res.getStringArray(R.array.banner_text_regex);
        replacements = res.getStringArray(R.array.banner_text_replacement);
        startValue = res.getString(R.string.banner_value_start);
        endValue = res.getString(R.string.banner_value_finish);
        announceBegin = res.getString(R.string.banner_announcement_begin);
        announceEnd = res.getString(R.string.banner_announcement_end);
    }

    // Show the banner with the label, then fill in the description after 500 ms.
    public final void showBanner() {
        // Only redraws while the banner is both enabled and user-visible. The timer steps below
        // run in every case.
        if (enabled && active) {
            bannerView.messageHandler.removeMessages(1);
            synchronized (bannerView) {
                // Reset under the banner's lock, like the other banner fields that code changes
                // while holding it.
                bannerView.currentPage = 0;
            }
            lastLabel = buildLabel(focusedNode);
            bannerView.pendingText = lastLabel;
            // The description is cleared at first, so the label appears quickly. DelayedHandler
            // fills it in after 500 ms unless another focus change restarts the timer.
            lastDescription = null;
            bannerView.setBodyText(null);
            bannerView.handler.post(new ActionRunnable(4, bannerView));
        }
        delayedHandler.removeMessages(DelayedHandler.UPDATE_BANNER);
        delayedHandler.sendEmptyMessageDelayed(DelayedHandler.UPDATE_BANNER, 500L);
        // A pending refresh is dropped because the label was just rebuilt and the delayed update
        // will rebuild the description.
        refreshHandler.removeMessages(RefreshHandler.REFRESH_BANNER);
    }
    
    public final String buildBannerText(@Nullable AccessibilityControl node) {
        if (node == null) return null;
        SystemClock.uptimeMillis();
        String desc = null;
        try {
            // With no input-focus control, the labels of the whole tree replace any describedBy
            // text. Otherwise static text is collected only when describedBy gave nothing and that
            // flag is on.
            if (showDescribedBy) desc = getDescribedByText(node);
            AccessibilityNodeInfoControl focus = core.getInputFocusControl();
            if (focus == null) {
                desc = collectLabels(node, true);
            } else if (desc == null) {
                if (showStaticText) desc = collectLabels(node, false);
            }
        } catch (Exception ex) {
            ex.toString();
            // A failure while gathering the base text gives no description at all, unlike failures
            // in the steps below.
            return null;
        }
        try {
            {
                String hints = showUsageHints ? getUsageHintText(node) : null;
                // Usage hints and then orientation text are added on new lines. Each is left out
                // when its flag is off or it finds nothing.
                if (hints != null) desc = (desc!=null) ? desc+'\n'+hints : hints;
                
                String orient = showOrientation ? getOrientationText(node) : null;
                if (orient != null) desc = (desc!=null) ? desc+'\n'+orient : orient;
            }
            if (desc != null && regexes != null && replacements != null
                    && regexes.length == replacements.length) {
                String temp = desc;
                // The replacements run one after another, so each pattern sees the output of the
                // ones before it. For example, a second pattern can match text the first one
                // inserted.
                for (int i = 0; i < regexes.length; i++) {
                    temp = temp.replaceAll(regexes[i], replacements[i]);
                }
                desc = temp;
            }
            if (!announcement.isEmpty()) {
                // A pending announcement always goes first, on its own line, even when there is no
                // other description.
                desc = (desc!=null) ? announcement+'\n'+desc : announcement;
            }
        } catch (Exception ex) {
            // Errors here keep whatever text was built before the failing step.
            ex.toString();
        }
        
        // A description equal to the group header is dropped, because buildLabel already adds that
        // header to the label.
        if (desc != null && !desc.equals(getGroupHeader(node))) {
            SystemClock.uptimeMillis();
            Thread.currentThread().getId();
            return desc;
        }
        return null;
    }

    // returns the label if one exists; otherwise returns the concatenated labels of the child nodes
    public final String buildLabel(@Nullable AccessibilityControl node) {
        if (node == null) return null;
        CharSequence label = node.getLabel();
        if (label == null) {
            // A control without its own label can show its value instead: a slider's percent or a
            // checkbox's checked state.
            if (node instanceof SliderControl) {
                label = formatSliderValue(node);
            } else if (node instanceof CheckBoxControl) {
                label = getCheckedLabel(node);
            }
        }
        if (label == null && node.getChildCount() > 0) {
            // index counts only children that have labels. Sliders and checkboxes without labels
            // add their value but do not move index.
            int index = 0;
            String labelText = "";
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityControl childNode = node.getChild(i);
                if (childNode == null) continue;
                if (childNode.getLabel() == null) {
                    if (childNode instanceof SliderControl) {
                        labelText += " " + formatSliderValue(childNode);
                    } else if (childNode instanceof CheckBoxControl) {
                        labelText += " " + getCheckedLabel(childNode);
                    }
                    continue;
                }
                CharSequence childLabel = childNode.getLabel();
                if (index == 0) {
                    labelText += (labelText.isEmpty() ? "" : " ") + childLabel;
                } else {
                    // For example, with wrap strings S and E and children labelled A, B and C, the
                    // text becomes "A SB C" and then "A SB CE". With only A and B, E is left off,
                    // because index ends at 2 only when there are three or more labels.
                    if (index == 1 && startValue != null) {
                        labelText += " " + startValue;
                    } else {
                        labelText += " ";
                    }
                    labelText += childLabel;
                }
                index++;
            }
            if (index > 1 && endValue != null) labelText += endValue;
            // When no child contributes text, the label becomes an empty string instead of null,
            // and the group header is then skipped by the length check below.
            label = labelText;
        }
        String groupHeader = getGroupHeader(node);
        if (label != null && label.length() > 0 && groupHeader != null
                && !groupHeader.isEmpty()) {
            // The group header is wrapped in startValue and endValue after the label, for example
            // "Item S Header E".
            label = label + " " + startValue + groupHeader + endValue;
        }
        // Newlines become spaces so the label stays on one line.
        return (label != null) ? label.toString().replace("\n", " ") : null;
    }

    public final String getCheckedLabel(AccessibilityControl node) {
        boolean isChecked = ((CheckBoxControl) node).isChecked();
        // toUpperCase uses the default locale, which matches the locale the strings were loaded
        // for.
        String result = isChecked
                ? service.getResources().getString(R.string.checked).toUpperCase()
                : service.getResources().getString(R.string.unchecked).toUpperCase();
        result = startValue + result + endValue;
        return result;
    }

    public final String formatSliderValue(AccessibilityControl node) {
        String label = null;
        SliderControl slider = (SliderControl) node;
        // Uses the range info when the control has it. Otherwise the slider's progress, itemCount
        // and currentIndex fields serve as min, max and current.
        float min = (slider.getRangeInfo() != null) ? slider.getRangeInfo().getMin()
                : slider.progress;
        float max = (slider.getRangeInfo() != null) ? slider.getRangeInfo().getMax()
                : slider.itemCount;
        float thisVal = (slider.getRangeInfo() != null) ? slider.getRangeInfo().getCurrent()
                : slider.currentIndex;
        // A zero span or a non-finite bound returns null, so buildLabel falls back to child
        // labels. For example, min 0, max 200 and current 50 give round(50*100/200), which is 25.
        if (min != max && Float.isFinite(min) && Float.isFinite(max)) {
            int percent = Math.round((thisVal - min) * 100 / (max - min));
            label = String.format(service.getResources().getString(R.string.slider_title), percent);
        }
        return label;
    }

    public final class DelayedHandler extends Handler {
        private static final int UPDATE_BANNER = 1;
        @NonNull  public final TextBanner owner = TextBanner.this;

        public DelayedHandler(@NonNull Looper looper)    { super(looper); }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case UPDATE_BANNER: {
                    Thread.currentThread().getId();
                    // The check runs again when the message is handled, because the banner may
                    // have been disabled or hidden during the 500 ms delay.
                    if (owner.enabled && owner.active) {
                        owner.lastDescription = owner.buildBannerText(owner.focusedNode);
                        owner.bannerView.setBodyText(owner.lastDescription);
                    }
                    break;
                }
            }
        }
    }

    public final void scheduleRefresh() {
        // Debounces: each call pushes the refresh back to 500 ms after the most recent change.
        refreshHandler.removeMessages(RefreshHandler.REFRESH_BANNER);
        refreshHandler.sendEmptyMessageDelayed(RefreshHandler.REFRESH_BANNER, 500L);
    }

    public final class RefreshHandler extends Handler {
        private static final int REFRESH_BANNER = 5;
        private static final int CLEAR_ANNOUNCEMENT = 6;

        @NonNull  public final TextBanner owner = TextBanner.this;

        public RefreshHandler(@NonNull Looper looper)    { super(looper); }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case REFRESH_BANNER: {
                    Thread.currentThread().getId();
                    // refresh() updates the node's data. When it fails or the node is no longer
                    // visible, the banner text is cleared instead of rebuilt.
                    if (owner.enabled && owner.active && owner.focusedNode != null) {
                        if (owner.focusedNode.isVisibleToUser()
                                && owner.focusedNode.refresh()) {
                            String newLabel = owner.buildLabel(owner.focusedNode);
                            String newDescription = owner.buildBannerText(owner.focusedNode);
                            // TextUtils.equals treats two nulls as equal, so a control that still
                            // has no text does not cause a redraw.
                            if (!TextUtils.equals(newLabel, owner.lastLabel)
                                    || !TextUtils.equals(newDescription, owner.lastDescription)) {
                                owner.lastLabel = newLabel;
                                owner.bannerView.pendingText = newLabel;
                                owner.lastDescription = newDescription;
                                owner.bannerView.setBodyText(newDescription);
                                // Mode 2 reposts the same runnable showBanner uses, and mode 3
                                // restarts at page 0. Other modes, such as 1 for hidden, only get
                                // the new text.
                                if (owner.bannerView.displayMode == 2) {
                                    owner.bannerView.handler.post(new ActionRunnable(4, owner.bannerView));
                                } else if (owner.bannerView.displayMode == 3) {
                                    owner.bannerView.postShowPage(0);
                                }
                            }
                        } else {
                            owner.lastLabel = null;
                            owner.bannerView.pendingText = null;
                            owner.lastDescription = null;
                            owner.bannerView.setBodyText(null);
                            owner.bannerView.postShowPage(owner.bannerView.currentPage);
                        }
                    }
                    break;
                }
                case CLEAR_ANNOUNCEMENT: {
                    Thread.currentThread().getId();
                    // Clearing alone would leave the old announcement in the displayed
                    // description, so a refresh is queued to rebuild it.
                    owner.announcement = "";
                    if (owner.enabled && owner.active) scheduleRefresh();
                    break;
                }
            }
        }
    }

    /**
     * Command codes for handleKeyAction. They share values with the ActionHandler message codes,
     * but handleKeyAction maps them one by one.
     */
    private static final int TEXT_BANNER_TOGGLE   = 2;
    private static final int TEXT_BANNER_FORWARD  = 3;
    private static final int TEXT_BANNER_BACKWARD = 4;

    public final class ActionHandler extends Handler {
        private static final int TOGGLE_BANNER   = 2;
        private static final int SCROLL_FORWARD  = 3;
        private static final int SCROLL_BACKWARD = 4;

        @NonNull  public final TextBanner owner = TextBanner.this;

        public ActionHandler(@NonNull Looper looper)    { super(looper); }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case TOGGLE_BANNER: {
                    if (owner.enabled) {
                        if (owner.active) {
                            // The current displayMode is saved before hiding, because hiding sets
                            // it to 1.
                            owner.bannerState = owner.bannerView.displayMode;
                            owner.bannerView.messageHandler.removeMessages(1);
                            synchronized (owner.bannerView) {
                                if (owner.bannerView.overlayLayout != null) {
                                    OverlayWindow window = owner.bannerView.overlayWindowHost;
                                    FrameLayout layout = owner.bannerView.overlayLayout;
                                    window.handler.post(new ServiceTask(window, layout, 5));
                                    owner.bannerView.overlayLayout = null;
                                    owner.bannerView.displayMode = 1;
                                }
                            }
                            SystemMetrics.recordEventValue("HideBanner", 1L);
                        } else {
                            // Showing again rebuilds the label for the node focused now, since
                            // focus may have moved while the banner was hidden.
                            owner.lastLabel = owner.buildLabel(owner.focusedNode);
                            owner.bannerView.pendingText = owner.lastLabel;
                            // Chooses how to show again from the ordinal IntEnums gives for the
                            // saved mode: ordinals 0 and 1 post the label runnable, and ordinal 2
                            // rebuilds the description and reshows the saved page. Any other
                            // ordinal sets only the text.
                            switch (IntEnums.ordinal(owner.bannerState)) {
                                case 0:
                                case 1: {
                                    owner.bannerView.handler.post(new ActionRunnable(4, owner.bannerView));
                                    break;
                                }
                                case 2: {
                                    owner.lastDescription = owner.buildBannerText(owner.focusedNode);
                                    owner.bannerView.setBodyText(owner.lastDescription);
                                    owner.bannerView.postShowPage(owner.bannerView.currentPage);
                                    break;
                                }
                            }
                            SystemMetrics.recordEventValue("ShowBanner", 1L);
                        }
                        // Flipped after both branches, so active holds the new visible state.
                        owner.active = !owner.active;
                    }
                    break;
                }
                case SCROLL_FORWARD: {
                    if (owner.enabled && owner.active) {
                        // In mode 2 the scroll keys just show page 0. Otherwise the page index
                        // goes up or down by one, and UiUpdateTask gets the direction to apply.
                        if (owner.bannerView.displayMode == 2)
                            owner.bannerView.postShowPage(0);
                        else
                            owner.bannerView.handler.post(new UiUpdateTask(owner.bannerView,
                                    owner.bannerView.currentPage + 1,
                                    TextOverlayBanner.ScrollDirection.SCROLL_FORWARD, 0));
                    }
                    break;
                }
                case SCROLL_BACKWARD: {
                    if (owner.enabled && owner.active) {
                        if (owner.bannerView.displayMode == 2)
                            owner.bannerView.postShowPage(0);
                        else
                            owner.bannerView.handler.post(new UiUpdateTask(owner.bannerView,
                                    owner.bannerView.currentPage - 1,
                                    TextOverlayBanner.ScrollDirection.SCROLL_BACKWARD, 0));
                    }
                    break;
                }
            }
        }
    }

    @NonNull
    public final Boolean handleKeyAction(int type) {
        // Toggle is always consumed. Forward and backward are consumed only when the overlay
        // exists and is VISIBLE, so otherwise the media key keeps its normal effect.
        boolean consumed = false;

        switch (type) {
            case TEXT_BANNER_TOGGLE: {
                // Delayed by 300 ms so the ACTION_UP handling in onKeyEvent can cancel it for a
                // short press.
                actionHandler.sendEmptyMessageDelayed(ActionHandler.TOGGLE_BANNER, 300L);
                consumed = true;
                break;
            }
            case TEXT_BANNER_FORWARD: {
                boolean visible;
                // The field is copied to a local once, so the null check and the locked read use
                // the same banner object.
                TextOverlayBanner banner = bannerView;
                if (banner == null) break;
                synchronized (banner) {
                    visible = banner.overlayLayout != null
                            && banner.overlayLayout.getVisibility() == View.VISIBLE;
                }
                if (visible) {
                    actionHandler.sendEmptyMessage(ActionHandler.SCROLL_FORWARD);
                    consumed = true;
                }
                break;
            }
            case TEXT_BANNER_BACKWARD: {
                boolean visible;
                TextOverlayBanner banner = bannerView;
                if (banner == null) break;
                synchronized (banner) {
                    visible = banner.overlayLayout != null
                            && banner.overlayLayout.getVisibility() == View.VISIBLE;
                }
                if (visible) {
                    actionHandler.sendEmptyMessage(ActionHandler.SCROLL_BACKWARD);
                    consumed = true;
                }
                break;
            }
        }
        return consumed;
    }

    // Text Utilities
    public static boolean lacksEndPunctuation(@Nullable CharSequence text) {
        // Returns true for null, empty or whitespace-only text, and for text whose last non-space
        // character is not '.' or ':'. The callers use this to join with ". " or " ", so "Name"
        // then "Bob" gives "Name. Bob", but "Name:" then "Bob" gives "Name: Bob".
        if (!TextUtils.isEmpty(text)) {
            String value = text.toString().trim();
            if (!value.isEmpty()) {
                char last = value.charAt(value.length()-1);
                switch (last) {
                    case '.':
                    case ':': {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Find labels from views specified by com.amazon.accessibility.describedBy
    // The value is a space separated list of view ids; their labels are joined into one line.
    @Nullable
    public static String getDescribedByText(@NonNull AccessibilityControl node) {
        String resids = node.getExtraString("com.amazon.accessibility.describedBy");
        CharSequence describedByText = null;
        if (resids == null) return null;
        AccessibilityControl root = ControlTraversal.getRootControl(node);
        if (root == null) return null;
        // Splits on single spaces. Each id may match several controls, and each match is walked on
        // its own.
        String[] resid_list = resids.split(" ");
        for (String resid : resid_list) {
            AccessibilityControl[] labeledByNodes = null;
            labeledByNodes = root.findControlsByViewId(resid);
            if (labeledByNodes == null) continue;
            for (AccessibilityControl labelNode : labeledByNodes) {
                if (labelNode == null) continue;
                // A new tracker for each label node stops the walk when addControl reports a node
                // already seen, so a cycle in the traversal cannot loop forever.
                ControlTracker tracker = new ControlTracker();
                AccessibilityControl curNode = labelNode;
                while (curNode != null) {
                    if (!tracker.addControl(curNode)) break;
                    CharSequence label = curNode.getLabel();
                    if (label != null) {
                        if (describedByText == null) {
                            describedByText = label;
                        } else {
                            if (lacksEndPunctuation(describedByText)) {
                                describedByText = describedByText+". "+label;
                            } else {
                                describedByText = describedByText+" "+label;
                            }
                        }
                    }
                    // Moves to the next focusable control, passing the label node as the second
                    // argument.
                    curNode = ControlTraversal.getNextFocusable(curNode, labelNode, false);
                }
            }
        }
        String label = (describedByText != null) ? describedByText.toString().replace("\n"," ") : null;
        return label;
    }

    // Collect labels from all views in the tree.
    // If addStaticLabels is false, collecting stops at the node itself or at the first collection item.
    // If addStaticLabels is true and the node has no label, labels of its direct children are skipped.
    @Nullable
    public static String collectLabels(@NonNull AccessibilityControl node, boolean addStaticLabels) {
        AccessibilityControl root = ControlTraversal.getRootControl(node);
        ControlTracker tracker = new ControlTracker();
        // Children of the node are skipped only when collecting the whole tree and the node has no
        // label of its own.
        boolean skipChildLabels = addStaticLabels && TextUtils.isEmpty(node.getLabel());
        CharSequence text = null;

        for (AccessibilityControl curNode = ControlTraversal.getNextFocusable(root, null, false);
             curNode != null;
             curNode = ControlTraversal.getNextFocusable(curNode, null, false)) {
            // In focused mode the walk ends on reaching the node itself or any collection item, so
            // only labels that come before them in traversal order are gathered. A repeated node
            // ends the walk in both modes.
            if ((!addStaticLabels && curNode == node) || !tracker.addControl(curNode)
                    || (!addStaticLabels && curNode.getCollectionItemInfo() != null)) break;
            if (!curNode.isVisibleToUser()) continue;
            // The node's own label is shown by buildLabel, so it is left out here even in the
            // full-tree mode.
            if (curNode == node) continue;
            if (skipChildLabels && curNode.getParent() == node) continue;
            CharSequence label = (CharSequence)curNode.getLabel();
            if (label == null) continue;
            if (text == null) {
                text = label;
            } else {
                if (lacksEndPunctuation(text)) {
                    text = text + ". " + label;
                } else {
                    text = text + " " + label;
                }
            }
        }
        String label = (text != null) ? text.toString().replace("\n"," ") : null;
        return label;
    }

    @Nullable
    public static String getUsageHintText(@Nullable AccessibilityControl node) {
        String desc = null;
        ControlTracker tracker = new ControlTracker();
        // Walks from the node up through its parents. Hints are joined with spaces from the
        // nearest node outward, and the walk stops at the root or at a repeated node.
        for (AccessibilityControl curNode = node; curNode != null; curNode = curNode.getParent()) {
            if (!tracker.addControl(curNode)) break;
            String hint = curNode.getExtraString("com.amazon.accessibility.usageHint.remote");
            if (hint != null) desc = (desc!=null) ? desc+' '+hint : hint;
        }
        return (desc != null) ? desc.replace("\n", " ") : desc;
    }

    @Nullable
    public static String getOrientationText(@Nullable AccessibilityControl node) {
        String desc = null;
        ControlTracker tracker = new ControlTracker();
        // Same ancestor walk as getUsageHintText, reading the orientation extra instead.
        while (node != null) {
            if (!tracker.addControl(node)) break;
            String orient = node.getExtraString("com.amazon.accessibility.orientationText");
            if (orient != null) desc = (desc!=null) ? desc+' '+orient : orient;
            node = node.getParent();
        }
        return (desc != null) ? desc.replace("\n", " ") : desc;
    }

    public static String getGroupHeader(@Nullable AccessibilityControl newNode) {
        AccessibilityControl node = (newNode != null) ? newNode.getParent() : null;
        // A header is found only for an item whose parent is a List or Grid. It is the first child
        // of that list's parent, and only when that child has the Text role and non-empty text.
        // For example, a section laid out as [title text, list] gives the title for every item in
        // the list.
        if (node != null && ((node.getPrimaryRole() == ControlRole.List) || (node.getPrimaryRole() == ControlRole.Grid))) {
            node = node.getParent();
            node = (node != null) ? node.getChild(0) : null;
            if (node != null && node.getPrimaryRole() == ControlRole.Text) {
                CharSequence text = node.getText();
                if (text != null && text.length() > 0)
                    return text.toString();
            }
        }
        return null;
    }
}
