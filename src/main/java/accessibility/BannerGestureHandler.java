package accessibility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility2.BaseScriptingListener;
import app.accessibility2.NavigationEventHandler;

/**
 * Screen handler registered with the navigation handler's scripts. It is active in no package.
 */
public final class BannerGestureHandler extends BaseScriptingListener {
    public BannerGestureHandler(@NonNull final NavigationEventHandler navigationEventHandler) {
        super(navigationEventHandler);
    }

    @Override
    public boolean isActiveInPackage(@Nullable final CharSequence packageName) {
        return false;
    }
}
