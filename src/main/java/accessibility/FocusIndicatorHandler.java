package accessibility;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility2.BaseScriptingListener;
import app.accessibility2.NavigationEventHandler;

/**
 * Screen handler registered with the navigation handler's scripts, given the looper the handlers
 * run on. It is active in no package.
 */
public final class FocusIndicatorHandler extends BaseScriptingListener {
    @NonNull
    public final Looper looper;

    public FocusIndicatorHandler(@NonNull final NavigationEventHandler navigationEventHandler, @NonNull final Looper looper) {
        super(navigationEventHandler);
        this.looper = looper;
    }

    @Override
    public boolean isActiveInPackage(@Nullable final CharSequence packageName) {
        return false;
    }
}
