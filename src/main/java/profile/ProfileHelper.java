/*
 * Keeps accessibility features in step with the active device profile. syncFeatures reads which
 * features are on now, from preferences and secure settings, and records the profile id in each
 * one's pipe-separated list. applyProfile goes the other way: it collects the features whose list
 * holds the current id and passes them to ToggleUtils.transitionToState. updateProfile reopens the
 * database when the profile differs and queues a sync on the handler. applyProfile runs any queued
 * sync first, so the lists are current before it reads them.
 */
package profile;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;

import accessibility.tasks.ServiceTask;

import app.dialogs.BuildUtils;
import app.dialogs.PlatformSettings;
import app.dialogs.ToggleUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class ProfileHelper {
  public static final boolean DEBUG = BuildUtils.isDevBuild;
  public static ProfileHelper instance;
  /**
   * Built with no looper argument, so it runs on the thread that created the ProfileHelper. A
   * message with what 0 carries the Context in obj and runs syncFeatures.
   */
  public final Handler handler = new Handler() {
    @Override
    public final void handleMessage(@NonNull Message msg) {
      if (msg.what == 0) {
        syncFeatures((Context)msg.obj);
      }
    }
  };

  /**
   * Creates the instance on the first call and returns that same object afterwards.
   */
  @NonNull
  public static ProfileHelper getInstance() {
    if (instance == null) {
      instance = new ProfileHelper();
    }

    return instance;
  }

  /**
   * Does nothing when the device profile id equals the one the database is open for. Otherwise it
   * stores the voiceview_on preference in ToggleUtils.signOffMessage before reopening the
   * database; applyProfile later sets that field back to null.
   */
  public static void refreshProfile(@NonNull Context context) {
    String id = PlatformSettings.getDeviceProfileId(context);
    if (id.equals(ProfileDatabaseHelper.profileId)) {
      return;
    }

    ToggleUtils.signOffMessage = new PreferenceSettings(context, Looper.myLooper()).getBoolean("voiceview_on", false);
    reopenDatabase(context);
  }

  /**
   * Closes and reopens the profile database for the current profile. The write lock keeps readers
   * out meanwhile.
   */
  private static void reopenDatabase(@NonNull Context context) {
    // The lock is taken before the try so that the finally block only unlocks a lock that is
    // actually held.
    ProfileDatabaseHelper.lock.writeLock().lock();
    try {
      ProfileDatabaseHelper.closeInstance();
      ProfileDatabaseHelper.getInstance(context);
    } finally {
      ProfileDatabaseHelper.lock.writeLock().unlock();
    }
  }

  public static void syncFeatures(@NonNull Context fileId) {
    final boolean DEBUG = ToggleUtils.debugEnabled;
    // A set, so each feature name is recorded at most once however many checks add it.
    HashSet guids = new HashSet();

    PreferenceSettings preferences = new PreferenceSettings(fileId, Looper.myLooper());
    if (preferences.getBoolean("voiceview_on", false)) {
      guids.add("voice_view");
    }

    if (PlatformSettings.isMagnificationEnabled(fileId.getContentResolver())) {
      guids.add("screen_magnifier");
    }

    if (preferences.getBoolean("text_banner_on", false)) {
      guids.add("text_banner");
    }

    ContentResolver contentResolver = fileId.getContentResolver();
    // A missing setting reads as 0, so only a stored value of 1 counts as enabled.
    if (Settings.Secure.getInt(contentResolver, "high_text_contrast_enabled", 0) == 1) {
      guids.add("high_contrast_text");
    }

    if (DEBUG) {
      guids.toString();
    }

    // Record every enabled feature for the active profile
    Iterator iterator = guids.iterator();
    while (iterator.hasNext()) {
      String guid = (String)iterator.next();
      // An empty profile id skips the write for every feature. Features that are off are never
      // passed, so this loop only reports features that are on.
      String id = PlatformSettings.getDeviceProfileId(fileId);
      if (!id.isEmpty()) {
        PlatformSettings.updatePipeList(fileId, guid, id, true);
      }
    }
  }

  public final void applyProfile(@NonNull Context context) {
    String id = PlatformSettings.getDeviceProfileId(context);
    // Without a profile id the features, the focus-rectangle setting and signOffMessage are all
    // left untouched.
    if (id.isEmpty()) {
      Log.w("ProfileHelper", "No active profile!");
      return;
    }

    // A sync queued by updateProfile would otherwise run after this method had already read the
    // lists. Removing it and syncing inline makes the lists include the features that are on now.
    if (handler.hasMessages(0)) {
      handler.removeMessages(0);
      syncFeatures(context);
    }

    HashSet guids = new HashSet();
    for (String item : ToggleUtils.supportedTechs) {
      if (PlatformSettings.getPipeSeparatedList(context, item).contains(id)) {
        guids.add(item);
      }
    }

    ToggleUtils.transitionToState(guids, context, true);

    // Example: voice_view and text_banner both listed for the profile gives false and writes 0;
    // voice_view alone gives true and writes 1.
    boolean flag = PlatformSettings.getPipeSeparatedList(context, "voice_view").contains(id)
        && !PlatformSettings.getPipeSeparatedList(context, "text_banner").contains(id);
    PlatformSettings.writeSecureIntAsync(context.getContentResolver(), "draw_accessibility_rect", flag? 1 : 0);
    LoganAccessibilityService instance = LoganAccessibilityService.instance;
    // The setting is written even when no service instance exists; only the direct appearance
    // update is skipped.
    if (instance != null) {
      instance.setFocusAppearance(flag);
    }

    ToggleUtils.signOffMessage = null;
  }

  /**
   * With an empty id and delayUpdate set, it posts ServiceTask code 4 to the main looper after
   * TimeUnit.SECONDS.toMillis(5) = 5000 ms. With an empty id and delayUpdate clear, it does
   * nothing.
   */
  public final void updateProfile(@NonNull Context context, boolean delayUpdate) {
    String id = PlatformSettings.getDeviceProfileId(context);
    if (TextUtils.isEmpty(id) && delayUpdate) {
      new Handler(Looper.getMainLooper()).postDelayed(new ServiceTask(this, context, 4), TimeUnit.SECONDS.toMillis(5L));
    } else if (!TextUtils.isEmpty(id)) {
      if (!id.equals(ProfileDatabaseHelper.profileId)) {
        reopenDatabase(context);
      }

      // Message.obtain sets what to 0 and obj to the context, which is what handleMessage and
      // applyProfile's hasMessages check look for.
      Message message = Message.obtain(handler, 0, context);
      handler.sendMessage(message);
    }
  }
}
