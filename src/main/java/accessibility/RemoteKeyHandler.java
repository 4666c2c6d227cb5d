package accessibility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility2.BaseScriptingListener;
import app.accessibility2.NavigationEventHandler;

/**
 * Screen handler registered with the navigation handler's scripts. It handles no text input.
 */
public final class RemoteKeyHandler extends BaseScriptingListener {
    public RemoteKeyHandler(@NonNull final NavigationEventHandler navigationEventHandler) {
        super(navigationEventHandler);
    }

    @Override
    public boolean onTextInput(@Nullable final CharSequence charSequence) {
        return false;
    }
}
