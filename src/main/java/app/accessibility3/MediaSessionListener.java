package app.accessibility3;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import app.accessibility4.HearingAidToast;
import app.dialogs.BuildUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Monitors all active media sessions and posts messages to the callback host's handler when the
 * playback state of a session changes.
 */
public final class MediaSessionListener
    implements MediaSessionManager.OnActiveSessionsChangedListener {

  public static final boolean DEBUG = BuildUtils.isDevBuild;
  public final Object lock = new Object();
  /**
   * Keyed by session token, so a session that shows up again in a later active-sessions list keeps
   * its single callback.
   */
  public final HashMap<MediaSession.Token, MediaController.Callback> controllerCallbacks =
      new HashMap<>();
  public final HearingAidToast callbackHost;

  /**
   * Creates an instance of the listener. {@link Context} can't be null. Actively checks the active
   * media sessions in the system and adds listeners to them.
   */
  public MediaSessionListener(HearingAidToast callbackHost, @NonNull Context context) {
    this.callbackHost = callbackHost;
    MediaSessionManager mediaSessionManager =
        (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
    // getSystemService may return null; the listener then starts with no callbacks registered.
    if (mediaSessionManager != null) {
      List<MediaController> controllers = mediaSessionManager.getActiveSessions(null);
      addControllers(controllers);
    }
  }

  public void addControllers(@NonNull List<MediaController> controllers) {
    for (MediaController controller : controllers) {
      // The check and the put share one lock, so two concurrent calls cannot both register a
      // callback for the same token.
      synchronized (lock) {
        // Has a callback already been registered for this controller? If yes, early exit.
        if (controllerCallbacks.get(controller.getSessionToken()) != null) {
          continue;
        }
        // This is a new controller.
        if (DEBUG) {
          Log.i(
              "ASHAMediaSessionListener",
              "Adding listener for new controller: " + controller.getPackageName());
        }
        // Seeding with the controller's current state makes the first change event compare against
        // the real state rather than STATE_NONE.
        PlaybackStateCallback callback =
            new PlaybackStateCallback(controller.getPlaybackState(), controller.getPackageName());
        controller.registerCallback(callback);
        controllerCallbacks.put(controller.getSessionToken(), callback);
      }
    }
  }

  @Override
  public void onActiveSessionsChanged(@Nullable List<MediaController> controllers) {
    if (controllers == null) {
      return;
    }
    addControllers(controllers);
  }

  /**
   * One instance of this callback is registered with the system for each MediaController object in
   * the system.
   */
  @VisibleForTesting
  public final class PlaybackStateCallback extends MediaController.Callback {

    /**
     * The current playback state of this media session. It is initialized to
     * PlaybackState.STATE_NONE by default.
     */
    public int playbackState = PlaybackState.STATE_NONE;

    public final Object lock = new Object();

    public PlaybackStateCallback(@Nullable PlaybackState playbackState, String packageName) {
      synchronized (lock) {
        // A null initial state leaves STATE_NONE in place.
        if (playbackState != null) {
          this.playbackState = playbackState.getState();
        }
      }
    }

    @Override
    public void onPlaybackStateChanged(@Nullable PlaybackState state) {
      synchronized (lock) {
        int oldState = playbackState;
        int newState = state != null ? state.getState() : PlaybackState.STATE_NONE;

        // Repeated reports of the same state send nothing, so a pending delayed message is neither
        // cancelled nor re-posted.
        if (newState == oldState) {
          return;
        }

        // Active states cancel any pending message 1 and send message 2 at once. STATE_STOPPED
        // and STATE_PAUSED post message 1 after 200 ms, so a pause followed by playback within
        // 200 ms never delivers message 1.
        switch (newState) {
          case PlaybackState.STATE_PLAYING:
          case PlaybackState.STATE_FAST_FORWARDING:
          case PlaybackState.STATE_REWINDING:
          case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
          case PlaybackState.STATE_SKIPPING_TO_NEXT:
          case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM:
            Handler handler = callbackHost.handler;
            handler.removeMessages(1);
            handler.sendEmptyMessage(2);
            break;
          case PlaybackState.STATE_STOPPED:
          case PlaybackState.STATE_PAUSED:
            handler = callbackHost.handler;
            handler.sendEmptyMessageDelayed(1, 200);
            break;
          // Other states, such as buffering or error, send nothing but are still stored as the
          // current state below.
          default:
            break;
        }
        playbackState = newState;
      }
    }
  }
}
