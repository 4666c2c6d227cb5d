/*
 * Splits a text control into segments when its text holds clickable spans. Links become segments
 * that activate their span, and the plain text between and after them becomes text segments. A
 * SegmentNavigator attaches through the container methods. While it points at a segment, the
 * control reports that segment's role instead of its own.
 */
package accessibility.controls;

import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.LoganCore;
import app.dialogs.JapaneseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SpannableTextControl extends TextControl implements SegmentContainer {
    @NonNull
    public final ArrayList<TextSegment> segments;

    @Nullable
    public SegmentNavigator navigator;

    public SpannableTextControl(@NonNull AccessibilityNodeInfo textSource, @NonNull LoganCore service,
                                @NonNull ControlRole primaryRole) {
        super(textSource, service, primaryRole);

        ArrayList<TextSegment> segmentsList = new ArrayList<>();
        if(JapaneseHelper.hasClickableSpan(textSource)) {
            // Try to parse into discrete segments with separate focus / callbacks.
            int textPos = 0;
            // The node text is read as a Spannable so span positions can be queried.
            Spannable linkText = (Spannable)textSource.getText();
            ClickableSpan[] clickableSpans = linkText.getSpans(0, linkText.length(), ClickableSpan.class);
            // Spans are walked in start order, so textPos only moves forward. For "Read the terms
            // now" with a span over 9 to 14, the segments are "Read the ", the link "terms" and "
            // now".
            Arrays.sort(clickableSpans, Comparator.comparingInt(linkText::getSpanStart));
            for(ClickableSpan span : clickableSpans) {
                int spanStart = linkText.getSpanStart(span);
                int spanEnd = linkText.getSpanEnd(span);

                if(spanStart < 0 || spanStart >= linkText.length() || spanEnd < 0
                        || spanEnd > linkText.length() || spanStart > spanEnd) {
                    // A span with an out-of-range position stops the walk, dropping it and every
                    // later span. The text from textPos to the end still becomes a trailing
                    // segment below.
                    break;
                }

                // A span that starts before the previous one ended gets no gap segment, and its
                // link text is still taken from its own start.
                if(textPos < spanStart) {
                    String subText = linkText.subSequence(textPos, spanStart).toString();
                    if(!TextUtils.isEmpty(subText)) {
                        // Gaps holding only spaces or punctuation are skipped, and the (?s) flag
                        // lets the match run across line breaks.
                        if(subText.matches("(?s).*[\\p{L}\\p{N}].*")) {
                            segmentsList.add(new TextSegment(subText, null));
                        }
                    }
                }

                String linkContent = linkText.subSequence(spanStart, spanEnd).toString();
                // A span whose start equals its end adds no link segment, but textPos still moves
                // to its end.
                if (!TextUtils.isEmpty(linkContent)) {
                    segmentsList.add(new TextSegment(linkContent, new TextSegment.LinkAction(this, span)));
                }

                textPos = spanEnd;
            }

            if(textPos < linkText.length()) {
                String trailingText = linkText.subSequence(textPos, linkText.length()).toString();
                if(!TextUtils.isEmpty(trailingText)) {
                    if(trailingText.matches("(?s).*[\\p{L}\\p{N}].*")) {
                        segmentsList.add(new TextSegment(trailingText, null));
                    }
                }
            }
        }
        // Without clickable spans the list stays empty, so a navigator finds no current segment.
        this.segments = segmentsList;
    }

    @Override
    @NonNull
    public List<TextSegment> getSegments() {
        // Callers get a read-only view, so only this constructor fills the list.
        return Collections.unmodifiableList(segments);
    }

    @Override
    @Nullable
    public SegmentNavigator getNavigator() {
        return navigator;
    }

    @Override
    public void setNavigator(SegmentNavigator navigator) {
        this.navigator = navigator;
    }

    @NonNull
    @Override
    public ControlRole getPrimaryRole() {
        return navigator != null && navigator.getCurrent() != null ?
                navigator.getCurrent().getRole() : super.getPrimaryRole();
    }
}
