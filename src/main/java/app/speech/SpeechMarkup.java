package app.speech;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;

import accessibility.controls.AccessibilityControl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.speech.Utterance;

import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;

/**
 * Utility methods that help build SSML markup for the TTS engine.
 */

public final class SpeechMarkup {

    // Basic text to SSML syntax conversion array
    public static final String ESCAPE_PAIRS[][] = {{"&", "<", ">", "\"", "'"},
                                                    {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"}};

    /**
     * Fills out the remaining SSML elements for the {@link Utterance} and sets the appropriate
     * format if an explicit "com.lab126.fireos.type" was set for the control.
     *
     * @param utterance Utterance that needs to be formatted
     * @param control Control that should be used to format the utterance
     */
    public static void applyFormat(@NonNull final Utterance utterance,
            @NonNull final AccessibilityControl control) {
        String type = control.getExtraString("com.lab126.fireos.type");
        if (type != null) {
            synchronized (utterance) {
                utterance.type = 2;
            }
            String format = control.getExtraString(type + ".format");
            if (format != null) {
                utterance.setText(MessageFormat.format(
                                "<speak><say-as interpret-as=\"{0}\" format=\"{2}\">{1}</say-as></speak>",
                                type, escapeXml(utterance.getText()), format));
            }
            else if (type.equals("simpleSpeak")) {
                utterance.setText(MessageFormat.format(
                        "<speak>{0}</speak>",
                        utterance.getText()));
            }
            else {
                utterance.setText(MessageFormat.format(
                                "<speak><say-as interpret-as=\"{0}\">{1}</say-as></speak>",
                                type, escapeXml(utterance.getText())));
            }
        }
    }

    /**
     * Split the text into regular {@link Utterance} segments and segments that had been decorated
     * into speech segments.
     *
     * @param results List to add the generated utterances to
     * @param text Text to break into segments
     * @param control Control that utterance should be associated with
     * @return The number of segments added to the list
     */
    public static int addSpeechSegments(@NonNull final ArrayList<Utterance> results,
            @Nullable final CharSequence text, @NonNull final AccessibilityControl control) {
        if (TextUtils.isEmpty(text)) {
            // Nothing to do for empty text
            return 0;
        }

        int count = 0;
        if (text instanceof SpannableString) {
            SpannableString speech = (SpannableString)text;
            int textLength = speech.length();
            int position = 0;
            int transition = speech.nextSpanTransition(position, textLength, Object.class);

            while (transition < textLength) {
                if (position != transition) {
                    results.add(createSegment(speech, position, transition, control));
                    count++;
                }
                position = transition;
                transition = speech.nextSpanTransition(transition, textLength, Object.class);
            }

            // Capture the last remaining segment
            if (position != transition) {
                results.add(createSegment(speech, position, transition, control));
                count++;
            }
        }
        else {
            // CharSequence is not a spanned string so don't break this into parts
            Utterance utterance = new Utterance(text);

            // Allow control to override utterance attributes
            applyFormat(utterance, control);
            results.add(utterance);
            count++;
        }

        return count;
    }

    public static @NonNull Utterance createSegment(@NonNull final SpannableString text,
            final int start, final int end, @NonNull final AccessibilityControl control) {
        Utterance segment = new Utterance(text.subSequence(start, end));

        // Discover any useful span types
        Object spans[] = text.getSpans(start, end, Object.class);
        for (Object span : spans) {
            if (span instanceof URLSpan) {
                // This piece of text is linked to a URL so mark it as such
                synchronized (segment) {
                    segment.type = 3;
                }
            }
        }

        // Allow control to override utterance attributes
        applyFormat(segment, control);
        return segment;
    }

    /**
     * Translate dangerous characters into their escaped counter parts.
     */
    @NonNull
    public static String escapeXml(@NonNull final CharSequence text) {
        StringCharacterIterator iterator = new StringCharacterIterator(text.toString());
        char character = iterator.first();
        StringBuilder result = new StringBuilder();

        while (character != CharacterIterator.DONE) {
            boolean matched = false;
            for (int i = 0; i < ESCAPE_PAIRS[0].length; i++) {
                if (ESCAPE_PAIRS[0][i].charAt(0) == character) {
                    matched = true;
                    result.append(ESCAPE_PAIRS[1][i]);
                    break;
                }
            }

            if (!matched) {
                result.append(character);
            }

            character = iterator.next();
        }

        return result.toString();
    }
}
