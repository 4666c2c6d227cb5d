/*
 * Tracks which segment of the current control the navigation cursor is on. It registers with the
 * cursor when built and attaches itself to each new SegmentContainer that becomes current. After
 * each navigation it moves position to the first or last segment according to the direction.
 * getCurrent returns null whenever no container is attached or position is out of range.
 */
package accessibility.controls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SegmentNavigator implements NavigationCursor.NavigationListener {

    public int position;
    public boolean wrapping;
    public boolean reachedStart;
    public boolean reachedEnd;

    @Nullable
    public SegmentContainer container;

    public SegmentNavigator(@NonNull NavigationCursor cursor) {
        cursor.listeners.add(this);
    }

    @Nullable
    public Segment getCurrent() {
        return container != null && position >= 0 && (position < container.getSegments().size()) ?
                container.getSegments().get(position) : null;
    }

    @Override
    public void onCurrentControlChanged(@Nullable AccessibilityControl current, boolean reset) {
        // A control that is not a SegmentContainer, or the same container again, leaves the
        // attached container and position as they are.
        if (current instanceof SegmentContainer && current != container) {
            if (container != null) {
                container.setNavigator(null);
            }

            container = null;
            position = 0;
            reachedEnd = false;
            container = (SegmentContainer)current;
            container.setNavigator(this);
        }
    }

    @Override
    public void onNavigationCompleted(@NonNull NavigationCursor.NavigationUnit unit,
                                      @NonNull NavigationCursor.NavigationDirection dir, boolean success) {
        // Direction ordinals other than 0, 1 and 2 leave all flags unchanged, and ordinal 0 sets
        // reachedStart but keeps wrapping as it was.
        switch (dir.ordinal()) {
            case 1:
                this.wrapping = false;
                this.reachedStart = false;
                break;
            case 0:
                this.reachedStart = true;
                break;
            case 2:
                this.wrapping = true;
                this.reachedStart = false;
                break;
        }

        if(container != null) {
            if(reachedStart) {
                position = 0;
            } else if(wrapping && !reachedEnd) {
                // Moving by direction ordinal 2 lands on the last segment: four segments give
                // position 3. An empty list gives -1, which getCurrent reports as null.
                position = container.getSegments().size() - 1;
            }
        }
    }
}
