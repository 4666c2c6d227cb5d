package accessibility3;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.LocaleList;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * This provides utility methods used to get locale information.
 */
public final class LocaleUtils {

  /**
   * Entries are matched against Locale.getLanguage(), so they must be lowercase language codes
   * without a country.
   */
  public static final List supportedLanguages =
      Collections.unmodifiableList(Arrays.asList(
          "da", // Danish
          "de", // German
          "en", // English
          "es", // Spanish
          "fr", // French
          "hi", // Hindi
          "is", // Icelandic
          "it", // Italian
          "ja", // Japanese
          "nl", // Dutch
          "pl", // Polish
          "pt", // Portuguese
          "sv"  // Swedish
      ));

  /**
   * Consulted only on API 34 and later, in place of specialLanguages.
   */
  public static final List rightToLeftLanguages =
      Collections.unmodifiableList(Arrays.asList(
          "ar"  // Arabic
      ));

  /**
   * Consulted only below API 34.
   */
  public static final List specialLanguages =
      Collections.unmodifiableList(Arrays.asList(
          "nb", // Norwegian
          "tr"  // Turkish
      ));

  /**
   * Fetches most possible {@link Locale} in the given {@link Context}.
   *
   * @param context Context allowing for getting locale information.
   * @return {@link Locale} for most possible {@link Locale}.
   */
  @NonNull
  public static Locale getCurrentLocale(@NonNull Context context) {
    // Fetch locale from system configuration.
    final Resources resources = context.getResources();
    final Configuration configuration = resources.getConfiguration();

    // Look up the default display.
    Display display = null;
    // WindowManager.getDefaultDisplay() is deprecated from API 30, so newer releases use
    // DisplayManager.
    if (Build.VERSION.SDK_INT >= 30) {
      Object service = context.getSystemService(Context.DISPLAY_SERVICE);
      if (service instanceof DisplayManager) {
        DisplayManager manager = (DisplayManager)service;
        display = manager.getDisplay(Display.DEFAULT_DISPLAY);
      }
    }
    else {
      // If neither service is available, display stays null and the rotation step is skipped.
      Object service = context.getSystemService(Context.WINDOW_SERVICE);
      if (service instanceof WindowManager) {
        WindowManager windowManager = (WindowManager) service;
        display = windowManager.getDefaultDisplay();
      }
    }

    // Derive the orientation from the display rotation.
    if (display != null) {
      int rotation = display.getRotation();
      configuration.orientation = Surface.ROTATION_0 == rotation
          ? Configuration.ORIENTATION_PORTRAIT
          : (Surface.ROTATION_90 == rotation
             ? Configuration.ORIENTATION_LANDSCAPE
             : (Surface.ROTATION_180 == rotation
                ? Configuration.ORIENTATION_PORTRAIT
                : (Surface.ROTATION_270 == rotation
                   ? Configuration.ORIENTATION_LANDSCAPE
                   : Configuration.ORIENTATION_UNDEFINED)));
    }

    // Fetch most possible primary locale.
    return LocaleUtils.getPrimaryLocale(configuration);
  }

  /**
   * Fetches most possible {@link Locale} in the given {@link Configuration}.
   *
   * @param configuration Configuration allowing to extract locale.
   * @return Most possible {@link Locale}.
   */
  @NonNull
  public static Locale getPrimaryLocale(@NonNull Configuration configuration) {
    final LocaleList list = configuration.getLocales();
    // An empty LocaleList returns null here, which the fallback below handles.
    final Locale preferred = list.get(0);

    // Fall back to the default locale if no locale is set.
    return null != preferred ? preferred : Locale.getDefault();
  }

  /**
   * Compares two {@link Locale} objects for matching strength. The result of this comparison is
   * one of the following values:
   * + 1 if the languages differ
   * + 2 if only the languages match
   * + 3 if language and country match but the variants differ
   * + 4 if language, country and variant match but the locales are not equal
   * + 5 if the locales are equal
   *
   * @param l0 First {@link Locale}, order does not matter for comparison.
   * @param l1 Second {@link Locale}, order does not matter for comparison.
   * @return Value indicating matching strength.
   */
  @SuppressWarnings("ConstantConditions")
  @NonNull
  public static int compareLocales(@NonNull Locale l0, @NonNull Locale l1) {
    // Identical locales are checked first so they return 5. Objects.equals also covers null
    // fields.
    if (Objects.equals(l0, l1)) {
      return 5;
    }

    if (!Objects.equals(l0.getLanguage(), l1.getLanguage())) {
      return 1;
    }

    // Example: en_US and en_GB give 2. en_US and en_US_POSIX give 3.
    if (!Objects.equals(l0.getCountry(), l1.getCountry())) {
      return 2;
    }
    else {
      // Returns 4 when only parts outside language, country and variant differ, such as the
      // script: en-Latn-US against en-US.
      return Objects.equals(l0.getVariant(), l1.getVariant())
          ? 4
          : 3;
    }
  }

  /**
   * Fetches the language of the provided {@link Locale} and verifies whether it is supported.
   *
   * @param locale Provide {@link Locale} with language which needs to be verified.
   * @return `true` if the language of the {@link Locale} has support, `false` otherwise.
   */
  public static boolean isSupportedLanguage(@NonNull Locale locale) {
    final String language = locale.getLanguage();
    // On API 34 and later, "ar" is accepted and "nb" and "tr" are not. Below 34 it is the reverse.
    final Collection rtl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ? rightToLeftLanguages
        : specialLanguages;
    // Languages in supportedLanguages are accepted on every API level.
    return supportedLanguages.contains(language) || rtl.contains(language);
  }
}
