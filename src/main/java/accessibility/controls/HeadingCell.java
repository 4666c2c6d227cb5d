/*
 * Marks a table cell as a heading. It builds like any TableCellControl, and isHeading always
 * answers true, which heading filters and collectors test for.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;

public final class HeadingCell extends TableCellControl {
    public HeadingCell(@NonNull AccessibilityNodeInfo source, @NonNull TableControl parent,
                       @NonNull LoganCore service, @NonNull ControlRole controlRole) {
        super(source, parent, service, controlRole);
    }

    @Override
    public boolean isHeading() {
        return true;
    }
}
