/*
 * Runs one deferred navigation step for a NavigationCursor. Direction 0 moves forward and any
 * other value moves backward. When the cursor has no current control, or refreshing it fails, the
 * cursor seeks a focusable node in that direction instead of stepping from the stale control.
 */
package accessibility.controls;

public final class NavigateRunnable implements Runnable {
    public final int direction;
    public final NavigationCursor owner;

    public NavigateRunnable(NavigationCursor owner, int direction) {
        this.direction = direction;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.direction) {
            case 0:
                // Short-circuit evaluation means refresh runs only when a current control exists.
                if (this.owner.currentControl == null || !this.owner.currentControl.refresh()) {
                    this.owner.seekFocusableNode(NavigationCursor.NavigationDirection.Forward);
                    return;
                } else {
                    this.owner.navigateForward();
                    return;
                }
            default:
                if (this.owner.currentControl == null || !this.owner.currentControl.refresh()) {
                    this.owner.seekFocusableNode(NavigationCursor.NavigationDirection.Backward);
                    return;
                } else {
                    this.owner.navigateBackward();
                    return;
                }
        }
    }
}
