package app.accessibility3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Thread that carries accessibility events into the core. The service task fills the queues with
 * copies; this thread hands each copy to LoganCore.handleAccessibilityEvent in order and recycles
 * it. Message 1 drains pendingEvents. The newest focus event waits in delayedEvents for message 2,
 * so a window change that arrives with it is handled first.
 */
public final class EventProcessor extends Thread implements Handler.Callback {

  public final LoganCore core;

  @NonNull public final ActionStateMachine focusTracker;

  @GuardedBy("pendingEvents")
  public final Deque<AccessibilityEvent> pendingEvents = new ArrayDeque<>();

  @GuardedBy("delayedEvents")
  public final Deque<AccessibilityEvent> delayedEvents = new ArrayDeque<>();

  /** Hover and touch-interaction events, moved to pendingEvents by flushEvents. */
  @GuardedBy("windowEvents")
  public final Deque<AccessibilityEvent> windowEvents = new ArrayDeque<>();

  /** The newest focus event not yet flushed. */
  @GuardedBy("this")
  @Nullable public AccessibilityEvent pendingTextEvent;

  /** Window of the last window state change. */
  @GuardedBy("this")
  public int windowId = -1;

  /** Whether message 1 is queued or running. */
  @GuardedBy("this")
  public boolean processing;

  @Nullable public Looper looper;
  public Handler handler;

  public EventProcessor(@NonNull LoganCore core) {
    this.core = core;
    this.focusTracker = core.focusTracker;
  }

  /** Drops every event of a queue. */
  public static void cancel(@NonNull Deque<AccessibilityEvent> queue) {
    synchronized (queue) {
      for (AccessibilityEvent event : queue) {
        event.recycle();
      }
      queue.clear();
    }
  }

  /** Queues a copy of the event. */
  public void dispatch(@NonNull AccessibilityEvent event) {
    synchronized (pendingEvents) {
      pendingEvents.add(AccessibilityEvent.obtain(event));
    }
    notifyPending();
  }

  /** Schedules message 1 unless it is already queued or running. */
  public synchronized void notifyPending() {
    if (!processing) {
      processing = true;
      handler.sendEmptyMessage(1);
    }
  }

  /** Moves the hover and touch events to pendingEvents and the newest focus event to delayedEvents. */
  public void flushEvents() {
    synchronized (windowEvents) {
      if (!windowEvents.isEmpty()) {
        synchronized (pendingEvents) {
          pendingEvents.addAll(windowEvents);
        }
        windowEvents.clear();
      }
    }
    synchronized (this) {
      if (pendingTextEvent != null) {
        synchronized (delayedEvents) {
          delayedEvents.add(pendingTextEvent);
        }
        pendingTextEvent = null;
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, LoganCore.BATCH_DELAY_MS);
      }
    }
    notifyPending();
  }

  public synchronized boolean isSameWindow(@NonNull AccessibilityEvent event) {
    return event.getWindowId() == windowId;
  }

  /** Drops the focus events still waiting, which belong to the window that was left. */
  public void resetState() {
    handler.removeMessages(2);
    cancel(delayedEvents);
  }

  @Override
  public boolean handleMessage(@NonNull Message message) {
    switch (message.what) {
      case 2:
        synchronized (delayedEvents) {
          synchronized (pendingEvents) {
            pendingEvents.addAll(delayedEvents);
          }
          delayedEvents.clear();
        }
        // fall through
      case 1:
        while (true) {
          AccessibilityEvent event;
          synchronized (this) {
            synchronized (pendingEvents) {
              event = pendingEvents.poll();
            }
            if (event == null) {
              processing = false;
              return true;
            }
          }
          core.handleAccessibilityEvent(event);
          event.recycle();
        }
      default:
        return false;
    }
  }

  @Override
  public void run() {
    Looper.prepare();
    looper = Looper.myLooper();
    handler = new Handler(looper, this);
    // Notify the initiator that the new thread is all set up.
    synchronized (this) {
      notify();
    }
    Looper.loop();
  }
}
