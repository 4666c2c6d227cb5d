package app.dialogs;

import android.os.SystemClock;

import app.accessibility3.SystemPropertyConfig;

import com.amazon.logan.controls.AccessibilityNodeInfoControl;

/**
 * Represents a fixed-time deadline.
 */
public final class Deadline {
  public final long startTime;
  public final long timeoutMillis;

  /**
   * Returns a new deadline using the time limit specified in
   * {@link SystemPropertyConfig#perfLevel}.
   */
  public Deadline() {
    // When the config is enabled, perfLevel is read as milliseconds; otherwise -1 builds a
    // deadline that never expires.
    this(SystemPropertyConfig.ENABLED ? SystemPropertyConfig.perfLevel : -1);
  }

  /**
   * Returns a new deadline that expires after the specified duration.
   * @param timeoutMillis time limit in milliseconds,
   *                      or -1 to disable the deadline.
   */
  public Deadline(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
    // Uptime stops during deep sleep. A disabled deadline keeps startTime at 0, which check()
    // never reads.
    this.startTime = timeoutMillis >= 0 ? SystemClock.uptimeMillis() : 0;
    AccessibilityNodeInfoControl.getIpcCount();
  }

  /** Queries the IPC count if the time limit has passed, otherwise does nothing. */
  @SuppressWarnings("UnusedReturnValue")
  public void check () {
    final long timeoutMillis = this.timeoutMillis;
    // Elapsed time is compared as a difference. With start 1000 and timeout 500, checks from 1500
    // on pass.
    if (timeoutMillis >= 0 && SystemClock.uptimeMillis() - this.startTime >= timeoutMillis) {
      AccessibilityNodeInfoControl.getIpcCount();
    }
  }
}
