/*
 * Moves music-stream volume changes off the main thread and reports the applied level back to the
 * UI. The constructor starts a background HandlerThread and keeps one handler for it and one for
 * the main looper. VolumeSetter writes the requested level through AudioManager and reads back the
 * level actually applied. It then hands both values to the single shared VolumeUpdater, which it
 * posts to the main handler. VolumeUpdater moves the button's seek bar only when the applied level
 * differs from the request, and always stamps the change time.
 */
package amazon.fluid.widget;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A convenience class for changing the volume on the background thread and updating the UI on the
 * main thread.
 */
public final class AsyncVolumeController {
  public final Handler backgroundHandler;
  public final Handler mainHandler;

  /**
   * Written by the constructor and by VolumeSetter, and read from another thread, so it is held in
   * an AtomicInteger rather than a plain int.
   */
  public final AtomicInteger maxVolume = new AtomicInteger(0);

  public final int streamType;
  public final AudioManager audioManager;

  public final VolumeUpdater volumeUpdater = new VolumeUpdater();
  public final VolumeSetter volumeSetter = new VolumeSetter(); // surrogate to call AudioManager
  public final VolumeListener listener;

  public AsyncVolumeController(Context context, VolumeButton.VolumeCallback listener) {
    HandlerThread handlerThread = new HandlerThread("AsyncVolumeChanger.CallbackHandler",
      Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();
    backgroundHandler = new Handler(handlerThread.getLooper());
    mainHandler = new Handler(Looper.getMainLooper());
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    streamType = AudioManager.STREAM_MUSIC;
    maxVolume.set(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    this.listener = listener;
  }

  /**
   * One instance is reused for every update. Both of its fields are written and read only under
   * its own monitor, so a run always sees a matching target and current pair.
   */
  public final class VolumeUpdater implements Runnable {
    public int targetVolume;
    public int currentVolume;

    @Override
    public final void run() {
      if (listener != null) {
        VolumeButton button = ((VolumeButton.VolumeCallback) listener).button;
        int currentVolume;
        int targetVolume;
        synchronized (this) {
          currentVolume = this.currentVolume;
          targetVolume = this.targetVolume;
        }
        if (targetVolume == currentVolume) {
          // the requested volume was applied, so only record the time of the change
          button.lastVolumeChangeTime = System.currentTimeMillis();
        } else {
          // Scales the applied level to seek bar units with integer division. For example, a bar
          // max of 100 and level 7 of 15 gives 700 / 15 = 46.
          VolumeButton.applySeekBarProgress(button,
            button.seekBar.getMax() * currentVolume / button.volumeControl.maxVolume.get());
          button.lastVolumeChangeTime = System.currentTimeMillis();
        }
      }
    }
  }

  public final class VolumeSetter implements Runnable {
    public int targetVolume;

    @Override
    public final void run() {
      // Flags 0 requests no extra platform behaviour. The stream may apply a different level than
      // targetVolume, so the real level is read back below.
      audioManager.setStreamVolume(streamType, targetVolume, 0);
      maxVolume.set(audioManager.getStreamMaxVolume(streamType));
      int actualVolume = audioManager.getStreamVolume(streamType);
      if (listener != null) {
        // Dropping any queued update before posting keeps at most one pending on the main queue,
        // and it carries the newest values.
        mainHandler.removeCallbacks(volumeUpdater);
        synchronized (volumeUpdater) {
          volumeUpdater.targetVolume = targetVolume;
          volumeUpdater.currentVolume = actualVolume;
        }
        mainHandler.post(volumeUpdater);
      }
    }
  }

  public interface VolumeListener {
  }
}
