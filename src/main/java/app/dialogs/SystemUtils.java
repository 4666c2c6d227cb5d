package app.dialogs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.amazon.android.util.LocaleSettings;

import accessibility.controls.AccessibilityControl;
import app.accessibility3.LoganCore;
import accessibility3.FeatureChecker;
import app.nameformat.ProductNameFormatter;
import app.speech.DispatchFunction;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** System and device utility methods. */
public final class SystemUtils {
    public static final boolean LOG = BuildUtils.isDevBuild;
    private static final String TAG = "LoganSystemUtils";

    /** Key of the table navigation override. */
    private static final String LOGAN_TABLE_NAVIGATION_OVERRIDE =
            "com.amazon.logan.table_navigation";

    /** Table navigation override, or null if none is set. */
    @Nullable
    public static Boolean tableNavigationOverride;

    /** Cached package eligibility results, keyed by package name. */
    @NonNull
    public static final HashMap computedCache = new HashMap<String, Boolean>();
    public static Boolean cachedFlag;

    @NonNull
    public static DeviceType deviceType;

    @NonNull
    public static final String boardHash;

    /** Prefix hashed ahead of every text in {@link #hashWithPrefix(String)}. */
    private static final String APPLICATION_ID_PREFIX = "com.amazon.logan";

    /* Kinds of device the app can run on. */
    public enum DeviceType {
        FireTablet,
        FireTV,
        Knight,
        Unknown
    }

    @Nullable
    public static final MessageDigest sha1Digest;

    static {
        // Read once at class load. Boolean.valueOf yields true only for "true" in any case; any
        // other non-empty text yields false.
        final String override = HiddenApiReflector.getSystemPropertyString(LOGAN_TABLE_NAVIGATION_OVERRIDE);
        if (!TextUtils.isEmpty(override)) {
            tableNavigationOverride = Boolean.valueOf(override);
            if (LOG) {
                Log.i(TAG, "Table navigation override: "
                        + (tableNavigationOverride.booleanValue() ? "ENABLED" : "DISABLED"));
            }
        } else {
            // With no property set, isTableNavigationEnabled falls back to the device type.
            tableNavigationOverride = null;
        }

        // If SHA-1 is unavailable, sha1Digest stays null and every hashWithPrefix call returns "".
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
        }
        catch (final NoSuchAlgorithmException e) {
            // SHA-1 unavailable; hashes will be empty
        }
        sha1Digest = messageDigest;
    }


    /* The device type is resolved from the hashed build flavor. */
    static {
        // This block must stay after the one that sets sha1Digest, because static initializers run
        // in textual order. If it ran first, every hash here would be empty.
        boardHash = hashWithPrefix(Build.BOARD);

        final String flavorHash = hashWithPrefix("tablet");
        final DeviceType resolvedType;
        // Matches the prefixed hash against fixed hex digests, one per device type.
        switch (flavorHash) {
            case "4b055323dc4b02aef46cff9832395d22cd1d1435":
                resolvedType = DeviceType.FireTV;
                break;
            case "7f873c61e39e5a45bd647fb7ab1fa3910936eb1e":
                resolvedType = DeviceType.Knight;
                break;
            case "2b3b2c4a4cd09dc9b7b9308c477b5a5a641483f8":
                resolvedType = DeviceType.FireTablet;
                break;
            default:
                Log.w(TAG, "Unrecognized flavor matches no known device type: " + flavorHash + " (tablet)");
                // On dev builds an unrecognized flavor ends the process; other builds continue as
                // Unknown.
                if (LOG) {
                    Log.e(TAG, "Exiting Logan...",
                            new Error("Fatal error: device type not recognized"));
                    System.exit(0);
                }
                resolvedType = DeviceType.Unknown;
                break;
        }
        deviceType = resolvedType;

        deviceType = deviceType;
        cachedFlag = null;
    }

    /** Returns the formatted string for the given resource.  */
    @NonNull
    public static String getStringForResource(@NonNull final Context context, @StringRes final int resId) {
        return ProductNameFormatter.format(context.getPackageManager(), context.getResources(), resId);
    }

    /**
     * @return the hex-encoded SHA-1 of the app prefix followed by the given text, or an empty
     * string if SHA-1 is unavailable.
     */
    @NonNull
    public static synchronized String hashWithPrefix(@NonNull final String hashText) {
        // With no digest, every board and device comparison sees an empty string.
        if (sha1Digest == null) {
            return "";
        }

        // All callers share one MessageDigest, which is not thread-safe. The method is
        // synchronized for that reason, and the digest is reset before each use.
        sha1Digest.reset();
        sha1Digest.update(APPLICATION_ID_PREFIX.getBytes(StandardCharsets.UTF_8));
        sha1Digest.update(hashText.getBytes(StandardCharsets.UTF_8));
        final byte[] results = sha1Digest.digest();
        final StringBuilder sb = new StringBuilder(results.length * 2);
        for (final byte b : results) {
            // Each byte becomes two lowercase hex digits, so SHA-1's 20 bytes give 40 characters.
            // A negative byte prints as its unsigned value, for example -1 as "ff".
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * Compares with the prefixed hash of Build.BOARD, so callers pass hashes, not board names.
     */
    public static boolean matchesBoardHash(@NonNull final String boardHash) {
        return SystemUtils.boardHash.equals(boardHash);
    }

    public static boolean isKnightDevice() {
        return deviceType == DeviceType.Knight;
    }
    public static boolean isFireTV() {
        return deviceType == DeviceType.FireTV;
    }

    public static boolean isFireTablet() {
        return deviceType == DeviceType.FireTablet;
    }

    /**
     * True only on FireTV with one of two board hashes.
     */
    public static boolean isFireTVVariant() {
        return (
                DeviceType.FireTV == deviceType
                && (matchesBoardHash("dbe509e9b94695d938a7d3390c9f0b138908f8f3")
                || matchesBoardHash("42aa87fc988e6bf70c487276cacdd738293608aa")));
    }

    /** True on the FireTV board that takes touch input. */
    public static boolean isTvTouchSupported() {
        return DeviceType.FireTV == deviceType
                && matchesBoardHash("dbe509e9b94695d938a7d3390c9f0b138908f8f3");
    }

    /**
     * Whether the remote has the 2-1-8 button layout (TV tutorial). Nothing in the app tells the
     * remote's layout, so the remote counts as the generic 2-1-7 one.
     */
    public static boolean isButtons218Remote() {
        return false;
    }

    /** Whether the current locale's country is the US. */
    public static boolean isUsa(@NonNull final Context context) {
        return accessibility3.LocaleUtils.getCurrentLocale(context).getCountry().equals(Locale.US.getCountry());
    }

    public static boolean isKnightVariant() {
        // True only on Knight with one of three board hashes.
        return (
                (DeviceType.Knight == deviceType
                && matchesBoardHash("fdf3337b9e8b1d23f57f0405e43e415eb93d51f2"))
                || (DeviceType.Knight == deviceType
                && matchesBoardHash("a62d367a2ddfc56ac3d986abad1bccb5d2cad176"))
                || (DeviceType.Knight == deviceType
                && matchesBoardHash("d455f693df1d7c1696962c96c365df01b09b1f72")));
    }

    public static boolean hasInternetConnection(@NonNull final Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, and getNetworkCapabilities then returns null,
        // giving false.
        final Network network = cm.getActiveNetwork();
        final NetworkCapabilities nc = cm.getNetworkCapabilities(network);
        // Both capabilities are required, so a connected but unvalidated network counts as
        // offline.
        return (nc != null
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    }

    /**
     * Check if the current device is a fire tablet running on Android v14
     * @return True if device is a fire tablet running on android 14, false otherwise;
     */
    public static boolean isAndroid14FireTablet() {
        // Requires API 34 or later and the FireTablet device type.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && SystemUtils.deviceType == DeviceType.FireTablet);
    }

    /** Returns true if table navigation is enabled on this device.  */
    public static boolean isTableNavigationEnabled() {
        // With no override, only Fire tablets get table navigation.
        if (tableNavigationOverride == null) {
            return isFireTablet();
        }
        return tableNavigationOverride;
    }

    /**
     * Returns whether the control's package is eligible; only Knight variants can be eligible.
     * @param control  control whose package name is checked
     * @param core the core used to compute eligibility for a package
     */
    public static boolean isPackageEligible(@Nullable AccessibilityControl control, @NonNull final LoganCore core) {
        boolean packageIsOnTheList = false;
        // Only Knight variants with a non-null package name reach the lookup; every other case
        // returns false.
        if (isKnightVariant() && control != null && control.getPackageName() != null) {
            if (control.getPackageName().equals("com.amazon.cloud9")) {
                return false; // this package is never eligible
            }
            if (control.getPackageName() == null) {
                if (core.getInputFocusControl() == null || core.getInputFocusControl().getPackageName() == null) {
                    return packageIsOnTheList;
                }
                else {
                    // fall back to the input-focused control
                    control = core.getInputFocusControl();
                }
            }
            final String packageNameString = control.getPackageName().toString();
            // Each package's result is computed once and kept for the life of the process.
            packageIsOnTheList = (Boolean) computedCache.computeIfAbsent(packageNameString, new DispatchFunction(1, core));
        }
       return packageIsOnTheList;
    }

    public static void applyOverlayWindowType(@Nullable final Window window) {
        // Applied only at API 30 or lower; later versions leave the window type unchanged.
        if (Build.VERSION.SDK_INT <= 30 && window != null) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
    }



    public static boolean isFireTVLegacy() {
        return (DeviceType.FireTV == deviceType && matchesBoardHash("de669b3e3483dd1adff9f8fab8d16d2a0e0c9e59"));
    }

    /** set system locale */
    public static void setSystemLocale(@NonNull final Context context, @NonNull final Locale locale) {
        final boolean hasI18nManager =
                FeatureChecker.hasFeature(context, "com.fireos.sdk.amazon_i18n_manager");

        // When the feature exists, LocaleSettings does the update and failures are only logged;
        // the fallback below is not tried.
        if (hasI18nManager) {
            try {
                LocaleSettings.updateLocale(locale);
            } catch (final Exception e) {
                Log.e(TAG, "Failure updating the system locale to " + locale, e);
            }
            return;
        }

        // Without that feature, nothing changes below API 34.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.e(TAG, "Failed to update locale, i18n feature not available and API < 34");
            return;
        }

        // Retrieve existing locales
        Class<?> localePickerClass;
        LocaleList existingLocales;

        try {
            // Uses reflection on LocalePicker. Any failure is logged and the locale stays as it
            // was.
            localePickerClass = Class.forName("com.android.internal.app.LocalePicker");
            existingLocales = (LocaleList)
                    localePickerClass.getDeclaredMethod("getLocales").invoke(null);
        } catch (final Exception e) {
            Log.e(TAG, "Failure updating the system locale to " + locale, e);
            return;
        }

        // Build the new LocaleList with the current locale added in front
        final ArrayList<Locale> newLocales = new ArrayList<>();
        // The requested locale goes first so it takes priority; existing locales follow in their
        // current order.
        newLocales.add(locale);
        for (int i = 0; i < existingLocales.size(); i++) {
            if (!locale.equals(existingLocales.get(i))) {
                newLocales.add(existingLocales.get(i));
            }
        }

        try {
            // Invoked as a static method, hence the null receiver.
            localePickerClass
                    .getDeclaredMethod("updateLocales", LocaleList.class)
                    .invoke(null, new LocaleList(newLocales.toArray(new Locale[0])));

        } catch (final Exception e) {
            Log.e(TAG, "Failure updating the system locale to " + locale, e);
        }
    }
}
