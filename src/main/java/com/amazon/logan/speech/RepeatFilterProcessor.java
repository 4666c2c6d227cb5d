package com.amazon.logan.speech;

import androidx.annotation.NonNull;

import com.amazon.logan.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RepeatFilterProcessor implements Utterance.UtteranceConsumer {
    @NonNull
    public final SpeechManager speechManager;
    @NonNull
    public static final Pattern nonAlphanumericPattern = Pattern.compile("([^0-9a-zA-Z\\s])\\1{3,}");

    public RepeatFilterProcessor(@NonNull SpeechManager speechManager) {
        this.speechManager = speechManager;
    }

    @Override
    public final void onUtterance(@NonNull Utterance utterance) {
        CharSequence text = utterance.getText();
        Matcher matcher = nonAlphanumericPattern.matcher(text);
        String descriptor;
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // Found repeating punctuation, replace it
            PunctuationProcessor processor = this.speechManager.getPunctuationProcessor();
            // The run repeats a single symbol, so its first code point is looked up to describe
            // the whole run.
            descriptor = processor.symbolMap.get(
                    new String(Character.toChars(matcher.group().codePointAt(0))));

            // A run whose first symbol has no mapping stays unchanged in the text.
            if (descriptor == null) {
                // Skip symbols that aren't found in the map
                continue;
            }

            // The length counts UTF-16 chars, not code points.
            int len = matcher.group().length();

            matcher.appendReplacement(buffer,
                    String.format(this.speechManager.getContext().getString(R.string.repeat_filter),
                            descriptor, len));
        }
        matcher.appendTail(buffer);
        utterance.setText(buffer.toString());
    }
}
