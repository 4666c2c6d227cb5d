package accessibility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility2.BaseScriptingListener;
import app.accessibility2.NavigationEventHandler;

/**
 * Screen handler registered with the navigation handler's scripts. It handles no text input.
 */
public final class BannerGestureHandler extends BaseScriptingListener {
    public BannerGestureHandler(@NonNull final NavigationEventHandler navigationEventHandler) {
        super(navigationEventHandler);
    }

    @Override
    public boolean onTextInput(@Nullable final CharSequence charSequence) {
        return false;
    }
}
