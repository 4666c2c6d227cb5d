/*
 * A segment of control text that is either plain text or a link. getRole reports Link exactly when
 * an action is present, and activate runs that link. A URL span with a non-empty address opens a
 * view intent. Any other span, or a URL span with an empty address, has its own onClick called.
 */
package accessibility.controls;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class TextSegment implements Segment {
    @NonNull
    public final String text;
    @Nullable
    public final SegmentAction action;

    public TextSegment(@NonNull String text, @Nullable LinkAction action) {
        this.text = text;
        this.action = action;
    }

    @Override
    public boolean hasAction() {
        return action != null;
    }

    @Override
    @NonNull
    public ControlRole getRole() {
        return action == null ? ControlRole.Text : ControlRole.Link;
    }

    @Override
    public void activate() {
        if(action != null) {
            // This cast holds because the constructor only accepts a LinkAction.
            LinkAction callback = (LinkAction) action;
            AccessibilityNodeInfoControl control = callback.control;
            ClickableSpan span = callback.span;
            // URL spans are opened in a viewer activity; other spans handle the click themselves.
            if (span instanceof URLSpan) {
                String url = ((URLSpan) span).getURL();
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The new-task flag is needed to start an activity from a context that is not
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        control.cache.service.startActivity(intent);
                        // After an attempt to open the URL, whether it succeeds or fails, the
                        // span's onClick is not called.
                        return;
                    } catch (Exception e) {
                        Log.w("EmbeddedLinkControl", "Error starting activity for link: " + e);
                        return;
                    }
                }
            }
            try {
                // onClick gets null as its view, and any exception it throws is logged and
                // swallowed.
                span.onClick(null);
            } catch (Exception e) {
                Log.w("EmbeddedLinkControl", "Error calling onClick ", e);
            }
        }
    }

    @NonNull
    @Override
    public String getText() {
        return text;
    }

    /**
     * Marker type for what a segment does when activated; LinkAction implements it.
     */
    public interface SegmentAction {
    }

    /** The link a segment activates: the span and the control whose text holds it. */
    public static final class LinkAction implements SegmentAction {
        @NonNull
        public final AccessibilityNodeInfoControl control;
        @NonNull
        public final ClickableSpan span;

        public LinkAction(@NonNull AccessibilityNodeInfoControl control, @NonNull ClickableSpan span) {
            this.control = control;
            this.span = span;
        }
    }
}
