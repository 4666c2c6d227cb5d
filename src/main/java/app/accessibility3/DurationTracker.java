package app.accessibility3;

import android.os.SystemClock;

import androidx.annotation.AnyThread;

/** Tracks how long an operation takes to complete. */
public final class DurationTracker {

  public long startTime = -1;
  public long minDuration = 0;
  public long maxDuration = 0;
  public long totalDuration;
  public long sampleCount;

  @AnyThread
  public DurationTracker() {}

  /**
   * Advertises the time at which the operation completes and updates measurements.
   *
   * <p>Warning: If no start time is set, no sample is recorded.
   */
  @AnyThread
  public synchronized void stop() {
    // Calling stop() without a pending start, or twice in a row, records nothing because startTime
    // is reset to -1.
    if (startTime == -1) return;
    long thisDuration = SystemClock.uptimeMillis() - startTime;
    startTime = -1;
    totalDuration += thisDuration;
    ++sampleCount;
    // The first sample always sets minDuration.
    if (sampleCount == 1 || thisDuration < minDuration) minDuration = thisDuration;
    if (thisDuration > maxDuration) maxDuration = thisDuration;
  }
}
