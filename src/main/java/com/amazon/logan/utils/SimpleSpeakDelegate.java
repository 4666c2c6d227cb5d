package com.amazon.logan.utils;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

/**
 * Gives the accessibility for voiceview and indicates to use simple speak for this TextView.
 */
public final class SimpleSpeakDelegate extends View.AccessibilityDelegate {
	@Override
	public final void onInitializeAccessibilityNodeInfo (View host, @NonNull AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(host, info);
		// super runs first to fill the node; the type extra with value simpleSpeak is then added
		// to it.
		info.getExtras().putString("com.lab126.fireos.type", "simpleSpeak");
	}
}
