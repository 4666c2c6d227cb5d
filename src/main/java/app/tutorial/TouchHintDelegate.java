package app.tutorial;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.amazon.logan.R;
import com.amazon.logan.tutorial.FireTVTouchExperienceDialog;

/**
 * An {@link View.AccessibilityDelegate} that adds the touch usage hint to a view's node info.
 */
public final class TouchHintDelegate extends View.AccessibilityDelegate
{
    /**
     * The dialog from which the hint string is fetched.
     */
    public final FireTVTouchExperienceDialog dialog;

    /**
     * Create a new instance of this {@link View.AccessibilityDelegate}.
     *
     * @param dialog A {@link FireTVTouchExperienceDialog} from which the text is
     * fetched.
     */
    public TouchHintDelegate(FireTVTouchExperienceDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    /**
     * Runs each time node info is built for the host, so the hint string is re-read and stored in
     * the node extras under the fixed key below. Readers must use that exact key.
     */
    @Override
    public final void onInitializeAccessibilityNodeInfo(
            @NonNull View host, @NonNull AccessibilityNodeInfo info)
    {
        // super runs first so the default node fields are filled before the extra is added.
        super.onInitializeAccessibilityNodeInfo(host, info);

        Bundle extras = info.getExtras();
        String hint = dialog.getString(R.string.tv_touch_hint);
        extras.putString("com.amazon.accessibility.usageHint.touch", hint);
    }
}
