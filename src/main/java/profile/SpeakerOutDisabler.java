/*
 * Chooses audio attributes for the default speech engine from the block_cec_standby secure setting
 * and reapplies them whenever that setting changes. The constructor registers a SettingsObserver
 * on the setting's URI. Each change recomputes the attributes through getAudioAttributes and
 * applies them only when the core's default engine is an AndroidSpeechEngine. On legacy devices a
 * value of 1 adds the speaker-out flag and any other outcome adds the auto-out flag; on other
 * devices the builder is built without extra flags.
 */
package profile;

import amazon.media.AmazonAudioManager;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioAttributes;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import app.speech.AndroidSpeechEngine;
import app.speech.SpeechEngine;
import app.dialogs.AudioHelper;
import app.dialogs.SystemUtils;

public final class SpeakerOutDisabler {
  @NonNull
  public final LoganCore feature;
  @NonNull
  public final Context context;
  public boolean enabled;
  @NonNull
  public final SettingsObserver observer;

  public SpeakerOutDisabler(@NonNull Context context, @NonNull LoganCore feature) {
    this.feature = feature;
    this.context = context;
    // A Handler made with no looper binds to the constructing thread, so onChange is delivered on
    // that thread.
    this.observer = new SettingsObserver(new Handler(), context);
    // The true argument also reports changes to URIs beneath the setting's URI.
    context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("block_cec_standby"), true, this.observer);
    this.enabled = true;
  }

  // Speaker output while block_cec_standby is 1, automatic output otherwise or on errors
  public static AudioAttributes getAudioAttributes(@NonNull Context context) {
    try {
      // getInt without a default throws SettingNotFoundException when the setting is absent, which
      // lands in the auto-out fallback below.
      int flag = Settings.Secure.getInt(context.getContentResolver(), "block_cec_standby");
      switch (flag) {
        case 0: {
          AudioAttributes.Builder builder = AudioHelper.createAudioAttributesBuilder();
          if (SystemUtils.isFireTVLegacy())    {
            builder.setFlags(AmazonAudioManager.FLAG_AUTO_OUT);
          }
          return builder.build();
        }
        case 1: {
          AudioAttributes.Builder builder = AudioHelper.createAudioAttributesBuilder();
          if (SystemUtils.isFireTVLegacy())    {
            builder.setFlags(AmazonAudioManager.FLAG_SPEAKER_OUT);
          }
          return builder.build();
        }
        // A value such as 2 is logged and leaves the switch, so it gets the same auto-out
        // attributes as an error.
        default: {
          Log.e("LoganSpeakerOutDisabler", "Unknown setup flow value returned. value = " + flag);
        }
      }
    } catch (Settings.SettingNotFoundException exception) {
      Log.e("LoganSpeakerOutDisabler", "SettingNotFoundException occurred when determining if Logan was in setup flow. mContext = " + context + " e  = " + exception);
    } catch (Exception exception) {
      Log.e("LoganSpeakerOutDisabler", "Unknown error occurred when updating the audio attributes. e = " + exception);
    }
    {
      AudioAttributes.Builder builder = AudioHelper.createAudioAttributesBuilder();
      if (SystemUtils.isFireTVLegacy())    {
        builder.setFlags(AmazonAudioManager.FLAG_AUTO_OUT);
      }
      return builder.build();
    }
  }

  public final class SettingsObserver extends ContentObserver {
    @NonNull
    public final Context context;

    public SettingsObserver(Handler handler, Context context) {
      super(handler);
      this.context = context;
    }

    @Override
    public final void onChange(boolean selfChange) {
      // The selfChange argument is ignored; the setting is reread on every notification.
      AudioAttributes attributes = getAudioAttributes(context);
      LoganCore feature = SpeakerOutDisabler.this.feature;
      SpeechEngine speechEngine = feature.speechManager.getDefaultSpeechEngine();
      // Engines of other types keep whatever attributes they already had.
      if (speechEngine instanceof AndroidSpeechEngine) {
        ((AndroidSpeechEngine)speechEngine).setAudioAttributes(attributes);
      }
    }
  }
}
