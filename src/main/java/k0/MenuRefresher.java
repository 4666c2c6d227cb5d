package k0;

import android.os.Handler;

/** Rebuilds the shown menu level when refreshTask runs on handler. */
public final class MenuRefresher implements MenuModel.Presenter {
    public final Handler handler;
    public final Runnable refreshTask;

    public MenuRefresher(final Handler handler, final Runnable refreshTask) {
        this.handler = handler;
        this.refreshTask = refreshTask;
    }
}
