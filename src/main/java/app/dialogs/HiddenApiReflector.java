/*
 * Reads values that are not public API through reflection: a static int field of KeyEvent found by
 * name, and int, long or string system properties through android.os.SystemProperties. Each method
 * catches any exception and logs it under one tag. On failure, the field read returns 0 and the
 * property reads return null, so callers must handle those values.
 */
package app.dialogs;

import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;

public final class HiddenApiReflector {
    /**
     * getField finds only public fields, and getInt(null) reads the field statically. An unknown
     * name or a field that is not an int logs the error and returns 0, which callers cannot tell
     * apart from a real value of 0.
     */
    public static int getStaticIntField(@NonNull final String name) {
        try {
            return KeyEvent.class.getField(name).getInt(null);
        } catch (final Exception e) {
            Log.e("LoganHiddenApiReflector", "Exception caught while retrieving ".concat(name), e);
        }
        return 0;
    }

    @AnyThread
    @Nullable
    public static Integer getSystemPropertyInt(final String key, final int defaultValue) {
        try {
            final @SuppressWarnings("PrivateApi") Class<?> sp =
                    Class.forName("android.os.SystemProperties");
            final Method getInt = sp.getMethod("getInt", String.class, int.class);
            final Object invokeResult = getInt.invoke(null, key, defaultValue);
            // invoke boxes the primitive result, and this check guards the cast.
            if (invokeResult instanceof Integer) {
                return (Integer) invokeResult;
            }
        } catch (final Exception e) {
            Log.e("LoganHiddenApiReflector", "Exception caught inside getSystemProperty(String, int): ", e);
        }
        return null;
    }

    @AnyThread
    @Nullable
    public static Long
    getSystemPropertyLong(final String key, final long defaultValue) {
        try {
            final @SuppressWarnings("PrivateApi") Class<?> sp =
                    Class.forName("android.os.SystemProperties");
            final Method getLong = sp.getMethod("getLong", String.class, long.class);
            final Object invokeResult = getLong.invoke(null, key, defaultValue);
            if (invokeResult instanceof Long) {
                return (Long) invokeResult;
            }
        } catch (final Exception e) {
            Log.e("LoganHiddenApiReflector", "Exception caught inside getSystemProperty(String, long): ", e);
        }
        return null;
    }

    @Nullable
    public static String getSystemPropertyString(final String key) {
        try {
            final @SuppressWarnings("PrivateApi") Class<?> sp =
                    Class.forName("android.os.SystemProperties");
            final Method get = sp.getMethod("get", String.class);
            final Object invokeResult = get.invoke(null, key);
            if (invokeResult instanceof String) {
                return (String) invokeResult;
            }
        } catch (final Exception e) {
            Log.e("LoganHiddenApiReflector", "Exception caught inside getSystemProperty(String): ", e);
        }
        return null;
    }
}
