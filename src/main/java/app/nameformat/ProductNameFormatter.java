/*
 * Formats a product-name string resource through one of two ProductNameFormat libraries. On first
 * use, format checks whether the system lists a shared library matching the first import's package
 * and caches the answer. When present, that library is used with the type from getType. Otherwise
 * the other library is used with its own Type enum, mapped from the same ordinal.
 */
package app.nameformat;

import amazon.fluid.widget.IntEnums;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.annotation.VisibleForTesting;

import com.amazon.i18n.util.ProductNameFormat;

import java.util.Arrays;

public final class ProductNameFormatter {
    /**
     * Null until the first format call, then holds the cached lookup for the life of the process,
     * so later calls never query the package manager again.
     */
    public static Boolean sharedLibraryPresent;

    public static String format(PackageManager pm, Resources res, int id, Object... formatArgs) {
        boolean hasLib;
        // The outer check avoids locking after the first call, and the inner recheck stops two
        // racing threads from both querying.
        if (sharedLibraryPresent == null) {
            synchronized (ProductNameFormatter.class) {
                if (sharedLibraryPresent == null) {
                    String[] libNames = pm.getSystemSharedLibraryNames();
                    // A null name list is treated as the library being absent.
                    if (libNames != null) {
                        hasLib = Arrays.asList(libNames).contains("com.amazon.i18n.util");
                    } else {
                        hasLib = false;
                    }
                    sharedLibraryPresent = hasLib;
                }
            }
        }
        if (sharedLibraryPresent.booleanValue()) {
            return ProductNameFormat.format(res, id, getType(), formatArgs);
        }
        // Same ordinal mapping as getType: ordinals 0–5 pick matching types, and anything else,
        // including 6, gives DEFAULT.
        com.amazon.android.util.ProductNameFormat.Type pnfType;
        switch (IntEnums.ordinal(3)) {
            case 0:
                pnfType = com.amazon.android.util.ProductNameFormat.Type.GENERIC;
                break;
            case 1:
                pnfType = com.amazon.android.util.ProductNameFormat.Type.SHORT;
                break;
            case 2:
                pnfType = com.amazon.android.util.ProductNameFormat.Type.MEDIUM;
                break;
            case 3:
                pnfType = com.amazon.android.util.ProductNameFormat.Type.LONG;
                break;
            case 4:
                pnfType = com.amazon.android.util.ProductNameFormat.Type.FULL;
                break;
            case 5:
                pnfType = com.amazon.android.util.ProductNameFormat.Type.GENERATIONAL;
                break;
            default:
                pnfType = com.amazon.android.util.ProductNameFormat.Type.DEFAULT;
                break;
        }
        return com.amazon.android.util.ProductNameFormat.format(res, id, pnfType, formatArgs);
    }

    @VisibleForTesting
    public static ProductNameFormat.Type getType() {
        // Ordinals 0–5 map to types in order; 6 and any unlisted value both return DEFAULT.
        switch (IntEnums.ordinal(3)) {
            case 0:
                return ProductNameFormat.Type.GENERIC;
            case 1:
                return ProductNameFormat.Type.SHORT;
            case 2:
                return ProductNameFormat.Type.MEDIUM;
            case 3:
                return ProductNameFormat.Type.LONG;
            case 4:
                return ProductNameFormat.Type.FULL;
            case 5:
                return ProductNameFormat.Type.GENERATIONAL;
            case 6:
                return ProductNameFormat.Type.DEFAULT;
            default:
                return ProductNameFormat.Type.DEFAULT;
        }
    }
}
