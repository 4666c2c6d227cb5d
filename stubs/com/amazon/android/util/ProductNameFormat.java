// Stand-in for the device maker's product-name formatter com.amazon.android.util.ProductNameFormat. Off the
// device there is no product-name table: the resource string is formatted as it is, whatever the type.
package com.amazon.android.util;

import android.content.res.Resources;

public final class ProductNameFormat {
    public enum Type {
        GENERIC, SHORT, MEDIUM, LONG, FULL, GENERATIONAL, DEFAULT
    }

    public static String format(Resources res, int id, Type type, Object... formatArgs) {
        return res.getString(id, formatArgs);
    }
}
