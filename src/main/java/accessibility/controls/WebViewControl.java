/*
 * Wraps WebView nodes with the WebView role while reporting the control as not speakable, with no
 * role speech and no spoken content updates, so the WebView node itself passes none of these three
 * speech checks.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class WebViewControl extends AccessibilityNodeInfoControl {

	public static final class WebViewFactory implements NodeControlFactory {
		public static final WebViewFactory INSTANCE = new WebViewFactory();

		@Override
		@NonNull
		public String[] getSupportedClassNames() {
			return new String[]{WebView.class.getName()};
		}

		@Override
		@NonNull
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			return new WebViewControl(node, service);
		}
	}

	public WebViewControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
		super(node, service, ControlRole.WebView);
	}

	@Override
	public boolean shouldSpeakContentUpdates() {
		return false;
	}

	@Override
	public boolean shouldSpeakRole() {
		return false;
	}

	@Override
	public boolean isSpeakable() {
		return false;
	}
}
