/*
 * Shows text in an accessibility overlay banner, wrapping a title and an optional body into lines
 * that fit the banner width and grouping them into pages of as many lines as fit its height. The
 * constructor reads settings and screen size and registers for configuration and preference
 * callbacks. showPages builds the overlay window through createBanner on first use, wraps text via
 * paginateText sized by computeLinesPerPage, and fills the two text views for the requested page.
 * Lines at page edges get rewind and fast-forward markers, whose width is reserved while wrapping.
 * Break iterators and screen size are refreshed by onConfigurationChanged, settings are reloaded
 * by onDatabaseChanged, and the overlay layout is created and read under this object's lock.
 */
package app.accessibility4;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import accessibility.tasks.BannerSetting;
import accessibility.tasks.DispatchTask;
import accessibility.tasks.ServiceTask;
import app.accessibility3.ConfigChangeReceiver;
import accessibility3.LocaleUtils;
import app.dialogs.BuildUtils;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;

import java.lang.reflect.Field;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens for configuration changes to rebuild break iterators and screen size, and for preference
 * changes to reload or queue settings work; showPage only proceeds on the looper passed to the
 * constructor.
 */
public final class TextOverlayBanner implements ConfigChangeReceiver.ConfigListener, PreferenceSettings.PreferenceListener {

    private static final String TAG = "TextOverlayBanner";
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    // Direction for scrolling
    public enum ScrollDirection {
        SCROLL_FORWARD, SCROLL_BACKWARD
    }

    /**
     * Source of banner settings; getSetting passes a resource default to it on each lookup.
     */
    public final @NonNull PreferenceSettings provider;

    /**
     * Character-boundary iterator for the current locale, used to back a line off one character at
     * a time when a run is too wide; replaced on locale changes.
     */
    public BreakIterator cb;
    /**
     * Line-break iterator supplying wrap points to paginateText; its text is reset for each
     * paragraph, so pagination changes its state.
     */
    public BreakIterator lb;

    // Layout views
    public TextView titleView;
    public TextView bodyView;
    /**
     * Inflating with attachToRoot true returns the root, so this is overlayLayout itself and id
     * lookups search the inflated banner children.
     */
    public @Nullable View bannerView;
    /**
     * Created in showPages under this lock on first use; applyStyle does nothing while it is null.
     */
    @GuardedBy("this")
    public volatile @Nullable FrameLayout overlayLayout;

    // Text pages and display mode
    public volatile @Nullable String pendingText;
    /**
     * Body shown after the title lines; null means title only. pendingText holds the title, and
     * when it is null showPages hides the banner.
     */
    public volatile @Nullable String bodyText;
    /**
     * Index of the page last shown by showPages after clamping; left unchanged when pendingText is
     * null.
     */
    public int currentPage;
    /**
     * Last mode passed to showPages: 2 shows only title lines, any other value pages title and
     * body; starts at 1.
     */
    public volatile int displayMode;

    // Gravity for displaying title and body text
    public int titleGravity;
    /**
     * Gravity values read as decimal integers from settings and applied to the views in
     * applyStyle.
     */
    public int bodyGravity;

    // Banner display time
    public int delayMillis;

    // The maximum width and height fraction of screen
    public float maxWidthRatio;
    /**
     * Width ratio sets the wrap width and the layout weights; height ratio sets the lines per page
     * and any forced height.
     */
    public float maxHeightRatio;

    public int textColor;
    public int backgroundColor;
    /**
     * Alpha applied to the background color in applyStyle, replacing the stored color's own alpha.
     */
    public int backgroundOpacity;
    /**
     * In sp, the stored factor times 20; a factor of 1.5 gives 30sp.
     */
    public float textSize;

    /**
     * Fast-forward is appended to the last line of a page and rewind prepended to the first line
     * of each later page.
     */
    public String fastForwardText;
    public String rewindText;

    /**
     * Compared with resource strings in applyPositions; a value matching none leaves that axis as
     * it is.
     */
    public @Nullable String verticalPosition;
    public @Nullable String horizontalPosition;

    /**
     * When true the text box height is fixed at maxHeightRatio of the screen height; otherwise it
     * wraps its content.
     */
    public boolean forceMaxDimensions;

    // current screen size for computing height/width
    public volatile int screenWidth;
    /**
     * Volatile so sizes written by onConfigurationChanged are seen by the next pagination.
     */
    public volatile int screenHeight;

    /**
     * Handler on the constructor's looper; showPage checks against it, and postShowPage and
     * onPreferenceChanged queue work on it.
     */
    public final @NonNull Handler handler;
    public final @NonNull Context context;
    /**
     * Its handler receives the BannerTask posted by createBanner.
     */
    public final OverlayWindow overlayWindowHost;

    /**
     * Receives message 1, re-armed by showPages in title-only mode after delayMillis.
     */
    public final @NonNull ResetHandler messageHandler;

    /**
     * Order matters: context and provider must be assigned before loadSettings, because getSetting
     * reads both.
     */
    @WorkerThread
    public TextOverlayBanner(
            final @NonNull LoganAccessibilityService service,
            final @NonNull ConfigChangeReceiver configChangeReceiver,
            final @NonNull Looper looper) {

        final PreferenceSettings settings = new PreferenceSettings(service, looper);
        final OverlayWindow overlayWindow = new OverlayWindow(service, looper);
        final BreakIterator cb = BreakIterator.getCharacterInstance(LocaleUtils.getCurrentLocale(service));
        final BreakIterator lb = BreakIterator.getLineInstance(LocaleUtils.getCurrentLocale(service));
        // Size comes from Resources.getSystem() display metrics, the same source
        // onConfigurationChanged reads after rotation.
        final int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        final int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        handler = new Handler(looper);
        context = service;

        // configure global services
        provider = settings;
        overlayWindowHost = overlayWindow;
        configChangeReceiver.addListener(this);

        // configure line and character break iterators
        this.cb = cb;
        this.lb = lb;

        // set the preference listener at the end of the member initializations
        provider.registerListener(this);

        screenWidth = width;
        screenHeight = height;
        displayMode = 1;

        loadSettings();
        messageHandler = new ResetHandler(TextOverlayBanner.this, looper);
    }

    /**
     * Modify the gravity of the parent layout.
     *
     * @param parent  The parent layout
     * @param gravity The gravity value to be set
     */
    public static void setLayoutGravity(@NonNull RelativeLayout parent, int gravity) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parent.getLayoutParams();
        params.gravity = gravity;
        parent.setLayoutParams(params);
    }

    /**
     * Modify the height of the parent layout.
     *
     * @param parent The parent layout
     * @param height The height value
     */
    public static void setLayoutHeight(@NonNull LinearLayout parent, int height) {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
        params.height = height;
        parent.setLayoutParams(params);
    }

    /**
     * Set the weight of the parent layout.
     * The weight's determine the width of a linear layout
     *
     * @param parent The parent layout
     * @param weight The weight value
     */
    public static void setLayoutWeight(@NonNull LinearLayout parent, float weight) {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
        params.weight = weight;
        parent.setLayoutParams(params);
    }

    /**
     * Decorate text with all the markers.
     */
    public final @NonNull String decorateText(boolean ff, boolean rw, final @NonNull String text) {
        // we need a decorated text
        if (ff && rw) {
            final StringBuilder builder = new StringBuilder();
            builder.append(rewindText).append(text).append(fastForwardText);
            return builder.toString();
        } else if (ff) {
            final StringBuilder builder = new StringBuilder();
            builder.append(text).append(fastForwardText);
            return builder.toString();
        } else if (rw) {
            final StringBuilder builder = new StringBuilder();
            builder.append(rewindText).append(text);
            return builder.toString();
        }
        // no decoration required
        return text;
    }

    @VisibleForTesting
    public final void createBanner() {

        this.overlayLayout = new FrameLayout(context);
        // Hides the banner and its children from accessibility services so the overlay's own text
        // is not exposed to them.
        this.overlayLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Setup the component layout in the overlay
        final LayoutInflater inflater = LayoutInflater.from(context);
        // If inflation yields null, no window is posted and titleView and bodyView stay unset.
        bannerView = (inflater != null) ? inflater.inflate(R.layout.text_banner, overlayLayout, true) : null;

        if (bannerView != null) {

            // Setup window manager layout parameters
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            int flags = params.flags;

            // Accessibility overlay is the window type accessibility services use to draw above
            // other apps.
            params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
            // Not focusable and not touchable so input passes to the apps below; the layout flags
            // let the window span the whole screen.
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            // Screen-on flags are cleared so showing the banner does not turn or keep the screen
            // on.
            flags &= ~WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

            params.flags = flags;
            // Transparent format lets areas outside the text box show the content beneath.
            params.format = PixelFormat.TRANSPARENT;

            // Set hidden private window flags via reflection
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    Field field = WindowManager.LayoutParams.class.getField("privateFlags");
                    field.setInt(params, field.getInt(params) | 0x600000);
                } catch (NoSuchFieldException | IllegalAccessException exception) {
                    Log.e("AccessibilityOverlay", "Unable to set private flags: " + exception);
                }
            }

            try {
                FrameLayout layer = overlayLayout;
                // The BannerTask runs later on the overlay handler's thread, so the code below
                // does not wait for it; exceptions from posting are swallowed.
                overlayWindowHost.handler.post(new BannerTask(overlayWindowHost, layer, params, 0));
            } catch (Exception exception) {
                if (DEBUG) {
                    exception.toString();
                }
            }

            // Set the text views
            this.titleView = bannerView.findViewById(R.id.title);
            this.bodyView = bannerView.findViewById(R.id.body);

            // Apply our styling
            applyStyle();

        } else if (DEBUG) {
            Log.e(TAG, "createBanner inflateLayout returned null");
        }
    }

    @VisibleForTesting
    @WorkerThread
    public final int showPage(int pageNum) {
        // Returns -1 without touching the banner when called off the handler's looper; otherwise
        // it pages in mode 3.
        int newPageNum = -1;
        if (Looper.myLooper() == this.handler.getLooper()) {
            newPageNum = showPages(pageNum, 3);
        }
        return newPageNum;
    }

    /**
     * Renders page pageNum and returns the page index actually shown, which may be lower than
     * asked when past the end. Title lines come first, body lines follow in one numbered sequence,
     * and each page holds computeLinesPerPage lines.
     */
    public final int showPages(int pageNum, int mode) {
        int newPageNum = pageNum;
        // Creation and the pendingText check share the lock with setBodyText and applyStyle, so
        // concurrent callers build the overlay only once.
        synchronized (this) {
            if (this.overlayLayout == null) {
                createBanner();
            }
            this.displayMode = mode;
            if (this.pendingText == null) {
                this.overlayLayout.setVisibility(View.GONE);
                return 0;
            }
        }
        View textLayout = this.bannerView.findViewById(R.id.textLayout);
        float boxHeight = this.maxHeightRatio;
        // Example: screenHeight 2000, ratio 0.25 and padding 20 top and bottom give
        // computeLinesPerPage(460).
        int maxLines = computeLinesPerPage((int)(this.screenHeight * boxHeight) - textLayout.getPaddingTop() - textLayout.getPaddingBottom());
        String newTitle = null;
        String newBody = null;
        // Mode 2 wraps the title with maxLines 0, so no markers, and shows only its first maxLines
        // lines; the returned page is pageNum unchanged.
        if (mode == 2) {
            ArrayList<String> titleParts = paginateText(this.pendingText, this.titleView, 0, 0, false, false);
            for (int i = 0; i < maxLines; ++i) {
                if (i < titleParts.size()) {
                    String part = titleParts.get(i);
                    if (part != null) {
                        if (newTitle != null) {
                            part = newTitle + "\n" + part;
                        }
                        newTitle = part;
                    }
                }
            }
            this.titleView.setText(newTitle);
            synchronized (this) {
                this.overlayLayout.setVisibility(View.VISIBLE);
            }
            this.titleView.setVisibility(View.VISIBLE);
            this.bodyView.setVisibility(View.GONE);
            // Removing message 1 first makes each new title-only display restart the hide
            // countdown instead of stacking messages.
            if (this.delayMillis > 0) {
                this.messageHandler.removeMessages(1);
                this.messageHandler.sendEmptyMessageDelayed(1, this.delayMillis);
            }
        } else {
            final String body = this.bodyText;
            // bodyFollows keeps the title's final line from losing a fast-forward marker when that
            // line ends a page.
            ArrayList<String> titleParts = paginateText(this.pendingText, this.titleView, maxLines, 0, false, body != null);
            ArrayList<String> bodyParts = null;
            if (body != null) {
                int titleLen = titleParts.size();
                int lastLength = titleLen % maxLines;
                bodyParts = paginateText(body, this.bodyView, maxLines, lastLength, true, false);
            }
            // maxPage holds the total line count of title plus body, not a page count.
            int maxPage = bodyParts != null ? titleParts.size() + bodyParts.size() : titleParts.size();
            if (maxPage == 0) {
                synchronized (this) {
                    this.overlayLayout.setVisibility(View.GONE);
                }
                newPageNum = 0;
            } else {
                newPageNum = pageNum < 0 ? 0 : pageNum;
                int nextPageCharStart = maxLines * newPageNum;
                while (nextPageCharStart >= maxPage) {
                    nextPageCharStart = maxLines * --newPageNum;
                }
                // Each of the page's slots takes a title line if its index is in the title range,
                // else the matching body line; slots past the end are skipped and lines are joined
                // by newlines.
                for (int i = 0; i < maxLines; ++i) {
                    int linePos = nextPageCharStart + i;
                    if (linePos < titleParts.size()) {
                        String part;
                        part = titleParts.get(linePos);
                        if (part != null) {
                            if (newTitle != null) {
                                part = newTitle + "\n" + part;
                            }
                            newTitle = part;
                        }
                        continue;
                    }
                    if ((bodyParts == null) || (linePos >= maxPage)) {
                        continue;
                    }
                    String part = bodyParts.get(linePos - titleParts.size());
                    if (part != null) {
                        if (newBody != null) {
                            part = newBody + "\n" + part;
                        }
                        newBody = part;
                    }
                }
                synchronized (this) {
                    this.overlayLayout.setVisibility(View.VISIBLE);
                }
                // A view with no lines on this page is hidden, so a page wholly in the body shows
                // only the body view.
                if (newTitle != null) {
                    this.titleView.setText(newTitle);
                    this.titleView.setVisibility(View.VISIBLE);
                } else {
                    this.titleView.setVisibility(View.GONE);
                }
                if (newBody != null) {
                    this.bodyView.setText(newBody);
                    this.bodyView.setVisibility(View.VISIBLE);
                } else {
                    this.bodyView.setVisibility(View.GONE);
                }
            }
        }
        synchronized (this) {
            this.currentPage = newPageNum;
        }
        return newPageNum;
    }

    @AnyThread
    public final void postShowPage(int pageNum) {
        // Callable from any thread: it only queues a DispatchTask carrying pageNum, which runs
        // later on the handler's looper.
        this.handler.post(new DispatchTask(pageNum, 1, TextOverlayBanner.this));
    }

    public final float getFloatSetting(@NonNull BannerSetting setting) {
        final String value = getSetting(setting);
        // A value that does not parse throws, so a bad stored setting stops loadSettings.
        return Float.parseFloat(value);
    }

    /**
     * Colors and opacity are read with radix 16, delay and gravity with radix 10.
     */
    public final int getIntSetting(@NonNull BannerSetting setting, int radix) {
        final String value = getSetting(setting);
        return Integer.parseInt(value, radix);
    }

    /**
     * Returns the lines in display order, each wrapped to the text box width and decorated with
     * markers. lineCount is the first line's position within its page and maxLines the page size;
     * together they decide markers, and maxLines 0 adds none.
     */
    public final @NonNull ArrayList<String> paginateText(
            final @NonNull String text,
            final @NonNull TextView view,
            int maxLines,
            int lineCount,
            boolean isBodyText,
            boolean bodyFollows) {

        final ArrayList<String> paragraphLines = new ArrayList<>();
        final TextPaint paint = view.getPaint();

        // Compute the width text can fill
        View textLayout = this.bannerView.findViewById(R.id.textLayout);
        // Example: 1080 px at ratio 0.8 with 16 px side padding each gives 864 - 32 = 832.
        int layoutWidth = (int)(screenWidth * maxWidthRatio) - textLayout.getPaddingLeft() - textLayout.getPaddingRight();

        // split drops trailing empty strings, and an empty paragraph yields no line, so blank
        // lines do not appear in the banner.
        String[] paragraphList = text.split("\n");
        for (int pidx = 0; pidx < paragraphList.length; ++pidx) {
            String paragraph = paragraphList[pidx];
            // Both iterators are reset per paragraph, so the offsets below index into that
            // paragraph.
            this.cb.setText(paragraph);
            this.lb.setText(paragraph);

            // wpos starts the current line and cpos is the last break where it still fit;
            // atNewLine lets a paragraph's first word join the line untested.
            int wpos = 0;
            int cpos = this.lb.first();
            float wordLen = 0;
            boolean atNewLine = true;
            boolean showFF = this.fastForwardText != null && maxLines != 0 && lineCount % maxLines == maxLines - 1;
            boolean showRW = this.shouldShowMarker(maxLines, lineCount, isBodyText);
            // Marker width is reserved so a decorated line still fits.
            int markerWidth = this.measureAffixWidth(showFF, showRW, paint);
            while (true) {
                int npos = this.lb.next();
                if (npos == -1) {
                    break;
                }
                // wordLen measures the whole line from wpos through the next break, not one word.
                wordLen = paint.measureText(paragraph, wpos, npos);
                if (DEBUG) {
                    String s0 = paragraph.substring(wpos, npos);
                }
                // On overflow the line ends at the previous break; the inner loop backs cpos off
                // by characters in case even that is too wide, as with a long first word.
                if (!atNewLine && (wordLen >= layoutWidth - markerWidth)) {
                    while (paint.measureText(paragraph, wpos, cpos) >= layoutWidth - markerWidth) {
                        cpos = this.cb.preceding(cpos);
                    }
                    paragraphLines.add(this.decorateText(showFF, showRW, paragraph.substring(wpos, cpos)));

                    // The current word starts the next line
                    lineCount++;
                    // The overflowing word starts the next line; atNewLine stays false so it is
                    // width-tested with what follows, and markers are recomputed for the new line.
                    wpos = cpos;
                    atNewLine = false;
                    showFF = this.fastForwardText != null && maxLines != 0 && lineCount % maxLines == maxLines - 1;
                    showRW = this.shouldShowMarker(maxLines, lineCount, isBodyText);
                    markerWidth = this.measureAffixWidth(showFF, showRW, paint);
                } else {
                    atNewLine = false;
                }
                cpos = npos;
            }
            // While there are characters remaining
            while (wpos != paragraph.length()) {
                cpos = paragraph.length();
                while (paint.measureText(paragraph, wpos, cpos) >= layoutWidth - markerWidth) {
                    cpos = this.cb.preceding(cpos);
                }
                // No fast forward marker after the very last line of the text
                if ((cpos == paragraph.length()) && (!bodyFollows) && (pidx == paragraphList.length - 1)) {
                    showFF = false;
                }
                paragraphLines.add(this.decorateText(showFF, showRW, paragraph.substring(wpos, cpos)));
                lineCount++;
                wpos = cpos;
                cpos = paragraph.length();
                showFF = this.fastForwardText != null && maxLines != 0 && lineCount % maxLines == maxLines - 1;
                showRW = this.shouldShowMarker(maxLines, lineCount, isBodyText);
                markerWidth = this.measureAffixWidth(showFF, showRW, paint);
            }
        }
        return paragraphLines;
    }

    @VisibleForTesting
    public final int computeLinesPerPage(int boxHeight) {
        Paint.FontMetrics fm = this.titleView.getPaint().getFontMetrics();
        int lineHeight = (int)Math.ceil(fm.bottom - fm.top);
        int spacing = (int)Math.ceil(this.titleView.getLineSpacingExtra());
        int textBoxHeight = boxHeight - this.titleView.getPaddingTop() - this.titleView.getPaddingBottom();
        // Body padding counts too since both views stack in one box; the title paint serves both
        // because applyStyle gives them the same size.
        if (this.bodyView != null) {
            textBoxHeight -= this.bodyView.getPaddingTop() + this.bodyView.getPaddingBottom();
        }
        // Figure out how many lines can fit in the text box,
        // always returning at least 1
        int div = lineHeight + spacing;
        return div == 0 ? 1 : Math.max((int) ((float) (textBoxHeight + spacing) / div), 1);
    }

    /**
     * Views are not touched here; new values reach the screen only through applyStyle or the next
     * pagination.
     */
    public final void loadSettings() {

        // Load width and height factors for displaying the banner
        this.maxWidthRatio = getFloatSetting(BannerSetting.MAX_WIDTH);
        this.maxHeightRatio = getFloatSetting(BannerSetting.MAX_HEIGHT);

        // Load delay time for hiding the banner
        this.delayMillis = getIntSetting(BannerSetting.DELAY, 10);

        // Load fast forward and rewind marker texts
        Resources resources = context.getResources();
        this.fastForwardText = resources.getString(R.string.banner_fast_forward);
        this.rewindText = resources.getString(R.string.banner_rewind);

        // Load banner text size, text color and background color
        this.textSize = getFloatSetting(BannerSetting.TEXT_SIZE) * 20.0f;
        this.textColor = getIntSetting(BannerSetting.TEXT_COLOR, 16);
        this.backgroundOpacity = getIntSetting(BannerSetting.BACKGROUND_OPACITY, 16);
        this.backgroundColor = getIntSetting(BannerSetting.BACKGROUND_COLOR, 16);

        // Load banner text justification
        this.titleGravity = getIntSetting(BannerSetting.TITLE_JUSTIFICATION, 10);
        this.bodyGravity = getIntSetting(BannerSetting.BODY_JUSTIFICATION, 10);

        // Load the banner force max dimensions setting
        String flag = getSetting(BannerSetting.FORCE_MAX_DIMENSIONS);
        // true only for "true" in any case; null or other text gives false.
        this.forceMaxDimensions = Boolean.parseBoolean(flag);

        // Load the banner horizontal and vertical alignment
        this.horizontalPosition = getSetting(BannerSetting.HORIZONTAL_POSITION);
        this.verticalPosition = getSetting(BannerSetting.VERTICAL_POSITION);
    }

    public final @Nullable String getSetting(@NonNull BannerSetting setting) {
        final Resources resources = context.getResources();
        final String prefKey = setting.prefKey;
        final String prefValue = resources.getString(setting.defaultValueRes);
        return provider.getStringOrDefault(prefKey, prefValue);
    }

    /**
     * Each marker width is truncated to whole pixels before summing; 0 when neither is shown.
     */
    public final int measureAffixWidth(boolean showFF, boolean showRW, @NonNull TextPaint paint) {
        int markerWidth = 0;
        if (showFF) {
            markerWidth = (int) paint.measureText(this.fastForwardText, 0, this.fastForwardText.length());
        }
        if (showRW) {
            markerWidth += (int) paint.measureText(this.rewindText, 0, this.rewindText.length());
        }
        return markerWidth;
    }

    /**
     * Takes effect at the next showPages call; nothing is redrawn here.
     */
    @AnyThread
    public final synchronized void setBodyText(@Nullable String value) {
        this.bodyText = value;
    }

    @Override
    @WorkerThread
    public final void onConfigurationChanged(@NonNull Configuration config, int changes) {

        // A locale change swaps both iterators for ones using the new primary locale's break
        // rules.
        if((changes & ActivityInfo.CONFIG_LOCALE) != 0) {
            final Locale locale = LocaleUtils.getPrimaryLocale(config);
            this.cb = BreakIterator.getCharacterInstance(locale);
            this.lb = BreakIterator.getLineInstance(locale);
        }

        // New sizes are used from the next pagination and applyPositions call.
        if((changes & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            this.screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            this.screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        }
    }

    @Override
    @WorkerThread
    public final void onDatabaseChanged() {
        this.loadSettings();
    }

    @Override
    @WorkerThread
    public final void onPreferenceChanged(final @NonNull String key, final @Nullable String value) {
        // The value is unused; a ServiceTask with the key is queued so the work runs on the
        // handler's looper.
        this.handler.post(new ServiceTask(this, key, 6));
    }

    public final boolean shouldShowMarker(int maxLines, int lineCount, boolean isBodyText) {
        return (this.rewindText != null) && (maxLines != 0) && (isBodyText || lineCount!=0) && (lineCount % maxLines == 0);
    }

    /**
     * Example: centered with maxWidthRatio 0.6 gives weights 0.2, 0.6 and 0.2 for left spacer, box
     * and right spacer.
     */
    public final void applyPositions()
    {
        LinearLayout textLayoutLeft = this.bannerView.findViewById(R.id.textLayoutLeft);
        LinearLayout textLayout = this.bannerView.findViewById(R.id.textLayout);
        LinearLayout textLayoutRight = this.bannerView.findViewById(R.id.textLayoutRight);

        if (this.horizontalPosition != null) {
            String text = this.context.getResources().getString(R.string.value_banner_position_horizontal_left);
            String text2 = this.context.getResources().getString(R.string.value_banner_position_horizontal_center);
            String text3 = this.context.getResources().getString(R.string.value_banner_position_horizontal_right);
            if (this.horizontalPosition.equals(text)) {
                setLayoutWeight(textLayoutLeft, 0.0f);
                setLayoutWeight(textLayout, this.maxWidthRatio);
                setLayoutWeight(textLayoutRight, 1.0f - this.maxWidthRatio);
            } else if (this.horizontalPosition.equals(text3)) {
                setLayoutWeight(textLayoutLeft, 1.0f - this.maxWidthRatio);
                setLayoutWeight(textLayout, this.maxWidthRatio);
                setLayoutWeight(textLayoutRight, 0.0f);
            } else if (this.horizontalPosition.equals(text2)) {
                setLayoutWeight(textLayoutLeft, (1.0f - this.maxWidthRatio) / 2.0f);
                setLayoutWeight(textLayout, this.maxWidthRatio);
                setLayoutWeight(textLayoutRight, (1.0f - this.maxWidthRatio) / 2.0f);
            }
        }
        // -2 is WRAP_CONTENT; a forced height is in pixels, 0.3 of 2000 giving 600.
        setLayoutHeight(textLayout, this.forceMaxDimensions ? (int) (this.maxHeightRatio * this.screenHeight) : -2);
        if (this.verticalPosition != null) {
            String text2 = this.context.getResources().getString(R.string.value_banner_position_vertical_top);
            String text3 = this.context.getResources().getString(R.string.value_banner_position_vertical_bottom);
            // textBanner's params are cast as FrameLayout params, so it must be a direct child of
            // a FrameLayout.
            RelativeLayout textBanner = this.bannerView.findViewById(R.id.textBanner);
            if (this.verticalPosition.equals(text2)) {
                setLayoutGravity(textBanner, Gravity.TOP);
            } else if (this.verticalPosition.equals(text3)) {
                setLayoutGravity(textBanner, Gravity.BOTTOM);
            }
        }
    }

    /**
     * Needs titleView, bodyView and bannerView set, which createBanner does before calling it.
     */
    public final synchronized void applyStyle()
    {
        if(this.overlayLayout != null) {
            // Get the color values we need to apply
            // Text is always fully opaque
            final int textColor = Color.argb(0xff, Color.red(this.textColor), Color.green(this.textColor), Color.blue(this.textColor));
            final int backgroundColor =
                    Color.argb(this.backgroundOpacity, Color.red(this.backgroundColor), Color.green(this.backgroundColor), Color.blue(this.backgroundColor));

            // Apply the styling to the individual text views
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
            this.titleView.setTextColor(textColor);
            this.titleView.setBackgroundColor(Color.TRANSPARENT);
            this.titleView.setGravity(this.titleGravity);

            this.bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
            this.bodyView.setTextColor(textColor);
            this.bodyView.setBackgroundColor(Color.TRANSPARENT);
            this.bodyView.setGravity(this.bodyGravity);

            // Get the drawable from the xml resource layout and apply background and border
            GradientDrawable gradientDrawable =
                    (GradientDrawable) this.bannerView.findViewById(R.id.textLayout).getBackground();
            gradientDrawable.setColor(backgroundColor);
            gradientDrawable.setStroke(4, textColor);
            // Positions come last, using the ratios and position strings loaded with the style.
            applyPositions();
        }
    }

}
