/*
 * Accessibility delegate that reports its host view as a collection with one row per tip string, a
 * single column and no hierarchy.
 */
package com.amazon.logan.tutorial;

import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

final class TipsCollectionDelegate extends View.AccessibilityDelegate {

    TipsCollectionDelegate(String[] strArray) {
        items = strArray;
    }

    private final String[] items;

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // The CollectionInfo constructor is used from API 30; older releases use the obtain
        // factory with the same row, column and hierarchy arguments.
        info.setCollectionInfo(Build.VERSION.SDK_INT >= 30 ?
                new AccessibilityNodeInfo.CollectionInfo(items.length, 1, false) :
                AccessibilityNodeInfo.CollectionInfo.obtain(items.length, 1, false));
    }
}
