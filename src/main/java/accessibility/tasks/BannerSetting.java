/*
 * Defines every banner preference as one enum constant that bundles its title and detail strings,
 * its preference key, its default-value resource and a log label. Choice settings pass label and
 * value array resources through the seven-argument constructor; toggles use the five-argument one,
 * which sets both array fields to 0. The default resource follows the same split: every choice
 * constant points at a string resource and every toggle at a boolean resource, so a reader can
 * tell which to load by testing labelsRes for 0.
 */
package accessibility.tasks;

import androidx.annotation.NonNull;

import com.amazon.logan.R;

/**
 * Declaration order is the only ordering the constants have, so values() and ordinal() follow it;
 * moving a constant changes both.
 */
public enum BannerSetting {

    // Banner
    TEXT_SIZE            (R.string.title_pref_banner_text_size, R.string.detail_pref_banner_text_size, R.array.pref_banner_text_size_entries, R.array.pref_banner_text_size_values,
                          "pref_banner_text_size",             R.string.pref_banner_text_size_default, "TextSize"),
    /**
     * TEXT_COLOR and BACKGROUND_COLOR share one label and value array pair, so editing those
     * arrays changes the choices for both settings.
     */
    TEXT_COLOR           (R.string.title_pref_banner_text_color, R.string.detail_pref_banner_text_color, R.array.pref_banner_color_entries, R.array.pref_banner_color_values,
                          "pref_banner_text_color",            R.string.pref_banner_text_color_default, "TextColor"),
    BACKGROUND_COLOR     (R.string.title_pref_banner_background_color, R.string.detail_pref_banner_background_color, R.array.pref_banner_color_entries, R.array.pref_banner_color_values,
                          "pref_banner_background_color",      R.string.pref_banner_background_color_default, "BackgroundColor"),
    BACKGROUND_OPACITY   (R.string.title_pref_banner_background_opacity, R.string.detail_pref_banner_background_opacity, R.array.pref_banner_background_opacity_entries, R.array.pref_banner_background_opacity_values,
                          "pref_banner_background_opacity",    R.string.pref_banner_background_opacity_default, "BackgroundOpacity"),
    /**
     * Shares the size arrays with MAX_HEIGHT, as the two justification settings below share
     * theirs.
     */
    MAX_WIDTH            (R.string.title_pref_banner_width, R.string.detail_pref_banner_width, R.array.pref_banner_size_entries, R.array.pref_banner_size_values,
                          "pref_banner_width",                 R.string.pref_banner_width_default, "MaxWidth"),
    MAX_HEIGHT           (R.string.title_pref_banner_height, R.string.detail_pref_banner_height, R.array.pref_banner_size_entries, R.array.pref_banner_size_values,
                          "pref_banner_height",                R.string.pref_banner_height_default, "MaxHeight"),
    /**
     * First toggle: no arrays are passed, so labelsRes and valuesRes become 0, and its default is
     * a boolean resource rather than a string.
     */
    FORCE_MAX_DIMENSIONS (R.string.title_pref_banner_force_max_dimensions, R.string.detail_pref_banner_force_max_dimensions,
                          "pref_banner_force_max_dimensions",  R.bool.pref_banner_force_max_dimensions_default, "ForceMaxDimensions"),
    HORIZONTAL_POSITION  (R.string.title_pref_banner_position_horizontal, R.string.detail_pref_banner_position_horizontal, R.array.pref_banner_position_horizontal_entries, R.array.pref_banner_position_horizontal_values,
                          "pref_banner_position_horizontal",   R.string.pref_banner_position_horizontal_default, "HorizontalPosition"),
    VERTICAL_POSITION    (R.string.title_pref_banner_position_vertical, R.string.detail_pref_banner_position_vertical, R.array.pref_banner_position_vertical_entries, R.array.pref_banner_position_vertical_values,
                          "pref_banner_position_vertical",     R.string.pref_banner_position_vertical_default, "VerticalPosition"),
    TITLE_JUSTIFICATION  (R.string.title_pref_banner_title_justification, R.string.detail_pref_banner_title_justification, R.array.pref_banner_justification_entries, R.array.pref_banner_justification_values,
                          "pref_banner_title_justification",   R.string.pref_banner_title_justification_default, "TitleJustification"),
    BODY_JUSTIFICATION   (R.string.title_pref_banner_body_justification, R.string.detail_pref_banner_body_justification, R.array.pref_banner_justification_entries, R.array.pref_banner_justification_values,
                          "pref_banner_body_justification",    R.string.pref_banner_body_justification_default, "BodyJustification"),
    SHOW_DESCRIBEDBY     (R.string.title_pref_banner_show_describedby, R.string.detail_pref_banner_show_describedby,
                          "pref_banner_show_describedby",      R.bool.pref_banner_show_describedby_default, "ShowDescribedBy"),
    SHOW_STATIC_TEXT     (R.string.title_pref_banner_show_static_text, R.string.detail_pref_banner_show_static_text,
                          "pref_banner_show_static_text",      R.bool.pref_banner_show_static_text_default, "ShowStaticText"),
    SHOW_USAGE_HINTS     (R.string.title_pref_banner_show_usage_hints, R.string.detail_pref_banner_show_usage_hints,
                          "pref_banner_show_usage_hints",      R.bool.pref_banner_show_usage_hints_default, "ShowUsageHints"),
    SHOW_ORIENTATION_TEXT(R.string.title_pref_banner_show_orientation_text, R.string.detail_pref_banner_show_orientation_text,
                          "pref_banner_show_orientation_text", R.bool.pref_banner_show_orientation_text_default, "ShowOrientationText"),
    SHOW_INDICATOR       (R.string.title_pref_banner_show_indicator, R.string.detail_pref_banner_show_indicator,
                          "pref_banner_show_indicator",        R.bool.pref_banner_show_indicator_default, "ShowIndicator"),

    /**
     * Last constant, closed by the semicolon; each prefKey and logName here is distinct, and since
     * they are plain strings a typo or clash in a new entry goes unnoticed at build time.
     */
    DELAY                (R.string.title_pref_banner_delay, R.string.detail_pref_banner_delay, R.array.pref_banner_delay_entries, R.array.pref_banner_delay_values,
                          "pref_banner_delay",                 R.string.pref_banner_delay_default, "Delay");

    public final String prefKey;
    @NonNull
    public final Integer defaultValueRes;
    public final String logName;
    /** Title and detail shown in the text banner control panel. */
    @NonNull
    public final Integer titleRes;
    /**
     * Filled from the detailRes constructor argument, so summary and detail name the same
     * resource.
     */
    @NonNull
    public final Integer summaryRes;
    /** Labels and stored values of a choice setting; 0 for a toggle. */
    public final int labelsRes;
    /**
     * Zero exactly when labelsRes is zero in every constant here, since both come from the same
     * constructor path.
     */
    public final int valuesRes;

    // Toggles have no labels or values.
    BannerSetting(int titleRes, int detailRes, String prefKey, int defaultValueRes, String logName) {
        // Delegates so every field is assigned in one place; 0 works as the no-array marker
        // because generated resource ids are never 0.
        this(titleRes, detailRes, 0, 0, prefKey, defaultValueRes, logName);
    }

    BannerSetting(int titleRes, int detailRes, int labelsRes, int valuesRes, String prefKey, int defaultValueRes, String logName) {
        this.titleRes = titleRes;
        this.summaryRes = detailRes;
        this.labelsRes = labelsRes;
        this.valuesRes = valuesRes;
        this.prefKey = prefKey;
        this.defaultValueRes = defaultValueRes;
        this.logName = logName;
    }
}
