/*
 * A control split into segments, holding the navigator that walks them while the control is
 * current.
 */
package accessibility.controls;

import androidx.annotation.Nullable;

import java.util.List;

public interface SegmentContainer {
    List<? extends Segment> getSegments();
    @Nullable SegmentNavigator getNavigator();
    void setNavigator(SegmentNavigator navigator);
}
