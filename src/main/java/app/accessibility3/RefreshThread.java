package app.accessibility3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.controls.AccessibilityControl;
import app.dialogs.BuildUtils;
import app.dialogs.Deadline;

/** Thread that refreshes cached AccessibilityControls and drops those that fail to refresh. */
public final class RefreshThread extends Thread implements Handler.Callback {
  public static final boolean DEBUG = BuildUtils.isDevBuild;

  public final LoganCore owner;

  @Nullable public Looper looper;
  public Handler handler;

  public RefreshThread(@NonNull LoganCore owner) {
    this.owner = owner;
  }

  /**
   * Only message 1 triggers a refresh, but every message is reported as handled, including other
   * codes.
   */
  @Override
  public boolean handleMessage(@NonNull Message message) {
    if (message.what == 1) {
      Deadline deadline = null;
      if (DEBUG) deadline = new Deadline();
      // To minimize thread lock contention, clone controlCache while synchronized, then
      // re-synchronize only as needed when a control needs to be deleted.
      LongSparseArray<? extends AccessibilityControl> snapshot;
      synchronized (owner.controlCache) {
        snapshot = owner.controlCache.clone();
      }
      int size = snapshot.size();
      for (int i = 0; i < size; i++) {
        AccessibilityControl control = snapshot.valueAt(i);
        // refresh() runs without holding the cache lock, so slow controls do not block other users
        // of the cache.
        if (!control.refresh()) {
          boolean wasRemoved;
          synchronized (owner.controlCache) {
            // The cache may have changed since the snapshot, so presence is checked again under
            // the lock. Only a removal made here is announced, so this thread never reports the
            // same control removed twice.
            boolean isPresent = (owner.controlCache.get(control.checkSum(), null) != null);
            if (isPresent) {
              owner.controlCache.remove(control.checkSum());
              wasRemoved = true;
            } else {
              wasRemoved = false;
            }
          }
          // The callback is posted after the lock is released.
          if (wasRemoved) {
            owner.postCallback(2, control, null);
          }
        }
      }
      if (DEBUG) deadline.check();
    }
    return true;
  }

  @Override
  public void run() {
    Looper.prepare();
    looper = Looper.myLooper();
    handler = new Handler(this);
    // Notify the initiator that the new thread is all set up.
    synchronized (this) {
      notify();
    }
    Looper.loop();
  }
}
