/*
 * Wraps the native library louis_jni, which is loaded once when the class is first initialized.
 * Every instance method is native, so its work happens in that library, and results marked
 * nullable may come back null.
 */
package com.amazon.logan.braille;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Louis {
    private static final String TAG = "Louis";

    static {
        // This runs before any instance exists; if the library cannot be found, loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be initialized.
        System.loadLibrary("louis_jni");
        Log.i(TAG, "LibLouis loaded. Version = " + getVersion());
    }

    @Nullable
    public native TranslationResult backtranslate(@NonNull String charsToDotsTableName,
            @NonNull String dotsToTranslate, int backtranslationMode);

    @Nullable
    public native String backtranslateString(@NonNull String charsToDotsTableName,
            @NonNull String dotsToTranslate, int backtranslationMode);

    @Nullable
    public native String charToDots(@NonNull String charsToDotsTableName,
            @NonNull String charsToDotTranslate);

    @Nullable
    public native String dotsToChar(@NonNull String charsToDotsTableName,
            @NonNull String dotsToCharTranslate);

    public native void free();

    @Nullable
    public native TranslationResult translate(@NonNull String charsToDotsTableName,
            @NonNull String charsToDotTranslate, int charsToDotsMode);

    @Nullable
    public native String translateString(@NonNull String charsToDotsTableName,
            @NonNull String charsToDotTranslate, int charsToDotsMode);

    public native void setLogFileName(@Nullable String logFileName);

    public static native String getVersion();
}
