/*
 * Window control for picture-in-picture windows whose text falls back to a fixed resource string
 * when the node's text is null or empty; WindowControl reports this subclass as speakable.
 */
package accessibility.controls;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.LoganCore;
import com.amazon.logan.R;

public final class PipWindowTextControl extends WindowControl {

	public PipWindowTextControl(@NonNull AccessibilityNodeInfo source, @NonNull LoganCore service) {
		super(source, service);
	}

	@Nullable
	@Override
	public synchronized CharSequence getText() {
		// An invalid control returns null before any fallback, so the placeholder appears only
		// while the node is valid.
		if (!checkValid()) {
			return null;
		}
		CharSequence text = super.getText();

		if (TextUtils.isEmpty(text)) {
			text = service.getString(R.string.pip_window_text);
		}
		return text;
	}
}
