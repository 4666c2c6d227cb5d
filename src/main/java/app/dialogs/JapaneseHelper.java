/*
 * Provides text helpers for accessibility nodes and loads a lookup table from two CSV assets into
 * the static kanjiMap, keyed by code point. loadKanjiTables must run before kanjiMap is read, and
 * it also stores the service in the static context field used to open the assets. normalizeBoolean
 * turns boolean words into "1" or "0". textEquals compares two texts after trimming.
 * hasClickableSpan looks for a ClickableSpan in a node's text.
 */
package app.dialogs;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.LoganAccessibilityService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class JapaneseHelper {
    @Nullable
    public static HashMap kanjiMap;

    /*
     * Normalize boolean to string.
     */
    public static String normalizeBoolean(@Nullable final String value) {
        // The comparison ignores case and surrounding spaces, so " TRUE " gives "1". Any other
        // value, including null or "yes", is returned unchanged and untrimmed.
        if (value != null) {
            if ("true".equalsIgnoreCase(value.trim())) {
                return "1";
            } else if ("false".equalsIgnoreCase(value.trim())) {
                return "0";
            }
        }
        return value;
    }

    public static final int[] stateLastOrders = {5, 2, 3, 4};
    public static final int[] stateFirstOrders = {2, 3, 4, 5};

    public static boolean textEquals(
            @Nullable final CharSequence text1,
            @Nullable final CharSequence text2) {

        // The same reference, including both values being null, counts as equal before the null
        // check.
        if (text1 == text2) {
            return true;
        }

        if (text1 == null || text2 == null) {
            return false;
        }

        // Only leading and trailing whitespace is ignored, so "a b" and "a  b" still differ.
        final String text1Trim = text1.toString().trim();
        final String text2Trim = text2.toString().trim();

        return text1Trim.equals(text2Trim);
    }

    public static Context context;


    public static boolean hasClickableSpan(@NonNull final AccessibilityNodeInfo node) {
        final CharSequence text = node.getText();
        if (text == null) {
            return false;
        }

        // Plain strings cannot carry spans, so only Spannable text is searched.
        if (!(text instanceof Spannable)) {
            return false;
        }

        final Spannable spannedText = (Spannable) text;
        // The search covers the whole text, so one link anywhere is enough for true.
        return (spannedText.getSpans(0, text.length(), ClickableSpan.class).length > 0);
    }

    public static void loadKanjiTables(@NonNull final LoganAccessibilityService service) {
        JapaneseHelper.context = service;
        final int kanjiMapSize = 10000;
        // The map is replaced, not cleared, so entries from an earlier load are dropped. The
        // capacity only sizes the initial table.
        kanjiMap = new HashMap(kanjiMapSize);

        final String kanaAlphaNumCSV = "kana_alpha_numeric.csv";

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(context.getAssets().open(kanaAlphaNumCSV)))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Only lines with exactly two comma-separated fields are stored. Others, such as
                // blank lines or values that contain a comma, are skipped.
                final String[] symTr = line.split(",");
                if (symTr.length == 2) {
                    // Integer.decode accepts decimal, hex with 0x or #, and octal with a leading
                    // 0, so "0x41" and "65" both give the key 65.
                    kanjiMap.put(Integer.decode(symTr[0]), symTr[1]);
                }
            }
        } catch (final IOException e) {
            Log.e("JapaneseHelper", "Failed to read kanji file.", e);
        }

        // This file is read after the first one, so a code point found in both keeps this file's
        // value.
        final String kanjiSymKanaCSV = "kanji_list.csv";

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(context.getAssets().open(kanjiSymKanaCSV)))) {
            String line;

            while ((line = br.readLine()) != null) {
                final String[] symTr = line.split(",");
                if (symTr.length == 2) {
                    // The key is the code point of the field's first character, so a longer key
                    // field keeps only its first character.
                    kanjiMap.put(symTr[0].codePointAt(0), symTr[1]);

                }
            }
        } catch (final IOException e) {
            // Each file has its own try block, so a read failure in one file does not stop the
            // other from loading.
            Log.e("JapaneseHelper", "Failed to read kanji symbols file.", e);
        }
    }
}
