/*
 * Holds a dev-build flag computed once when the class loads, and a helper that returns a JSON
 * exception's stack trace as a string.
 */
package app.dialogs;

import android.os.Build;

import androidx.annotation.NonNull;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;

public final class BuildUtils {
    public static final boolean isDevBuild;

    static {
        final String buildTags = Build.TAGS;
        // A null Build.TAGS counts as not a dev build; otherwise any tag string containing
        // "dev-keys" counts as one.
        isDevBuild = (buildTags != null && buildTags.contains("dev-keys"));
    }

    @NonNull
    public static String stackTraceToString(@NonNull final JSONException e) {
        final StringWriter sw = new StringWriter();
        // try-with-resources closes the PrintWriter, which flushes it into the StringWriter before
        // that text is read.
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }
}
