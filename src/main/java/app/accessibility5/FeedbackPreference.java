/*
 * Shows a preference row whose title may wrap onto several lines and whose summary is capped at 20
 * lines, with optional spoken descriptions for screen readers and optional tappable email
 * addresses in the summary. The constructor fixes every setting, and onBindView applies them each
 * time the framework binds the row's view.
 */
package app.accessibility5;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FeedbackPreference extends Preference {
    @Nullable
    public final String summaryDescription;
    @Nullable
    public final String titleDescription;
    public final int maxSummaryLines;
    public final boolean linkifySummary;

    /**
     * titleDescription is always null and maxSummaryLines is always 20 here; a null or empty
     * summaryDescription leaves the summary's default spoken text in place.
     */
    public FeedbackPreference(Context context, @Nullable String summaryDescription, boolean linkifySummary) {
        super(context);
        this.titleDescription = null;
        this.maxSummaryLines = 20;
        this.summaryDescription = summaryDescription;
        this.linkifySummary = linkifySummary;
    }

    @Override
    public final void onBindView(@NonNull View view) {
        super.onBindView(view);
        TextView textView = view.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(false);
            if (!TextUtils.isEmpty(this.titleDescription)) {
                textView.setContentDescription(this.titleDescription);
            }
        }
        TextView textView2 = view.findViewById(android.R.id.summary);
        if (textView2 != null) {
            textView2.setMaxLines(this.maxSummaryLines);
            if (!TextUtils.isEmpty(this.summaryDescription)) {
                textView2.setContentDescription(this.summaryDescription);
            }
            // Email addresses in the summary are marked as links, and LinkMovementMethod lets the
            // summary respond to taps on them.
            if (this.linkifySummary) {
                textView2.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                textView2.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
