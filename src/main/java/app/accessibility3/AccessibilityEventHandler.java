package app.accessibility3;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import accessibility.controls.AccessibilityControl;
import app.dialogs.BuildUtils;
import app.dialogs.Deadline;

import java.util.concurrent.TimeUnit;

/**
 * Processes accessibility events posted to its handler: takes the pending action for each event
 * from the core and dispatches it, then recycles the event.
 */
public final class AccessibilityEventHandler implements Handler.Callback {

  /** Marker for the object that handles the events; it is used as a {@link LoganCore}. */
  public interface EventDispatcher {}

  public static final boolean DEBUG = BuildUtils.isDevBuild;

  public static final long DELAY_MILLIS = TimeUnit.MILLISECONDS.toMillis(200);

  /**
   * The handler binds to the looper of the thread that constructs this object, so every event is
   * handled on that thread.
   */
  @NonNull public final Handler handler = new Handler(this);
  @NonNull public final EventDispatcher dispatcher;

  public AccessibilityEventHandler(@NonNull EventDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public boolean handleMessage(@NonNull Message message) {
    Deadline deadline = null;
    if (DEBUG) {
      deadline = new Deadline();
    }
    // message.obj must be an AccessibilityEvent and the dispatcher must be a LoganCore, or these
    // casts throw.
    AccessibilityEvent event = (AccessibilityEvent) message.obj;
    LoganCore core = (LoganCore) dispatcher;
    Pair<AccessibilityControl, Runnable> result = core.takePendingAction(event);
    if (result.first != null) {
      core.dispatchScrolled(event, result.first, result.second);
    }
    // The event is recycled after dispatch, so nothing may keep a reference to it past this call.
    event.recycle();
    if (DEBUG) {
      deadline.check();
    }
    return true;
  }
}
