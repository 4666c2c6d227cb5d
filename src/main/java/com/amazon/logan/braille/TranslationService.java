/*
 * Builds a translator stub over a native Louis instance and the braille tables copied into app
 * storage, and returns it only to binds with one specific action. On destroy or low memory it
 * drops the stub and frees the native instance.
 */
package com.amazon.logan.braille;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import app.braille.translator.BrailleTableCopier;
import app.braille.translator.LouisTranslatorStub;

/**
 * Service for doing Braille translations.
 */
public class TranslationService extends Service {
  @Nullable public LouisTranslatorStub translator;
  @Nullable public Louis louis;

  private static final String TAG = "LoganTranslationService";

  @Override
  @Nullable
  public final IBinder onBind(@NonNull Intent intent) {
    if ("com.amazon.logan.api.BRAILLE_TRANSLATION_SERVICE".equals(intent.getAction())) {
      // This is null if setup failed or memory ran low, and the bind then receives no binder.
      return translator;
    }
    return null;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    try {
      BrailleTableCopier.copyTables(this);
    } catch (IOException | LinkageError e) {
      // A copy or library load failure is only logged; the translator setup below tries again.
      Log.w(TAG, "Error copying braille tables.", e);
    }

    try {
      // Catching Throwable also covers a failure to load the native library, which leaves
      // translator null.
      louis = new Louis();
      String brailleDir = getApplicationInfo().dataDir + "/app_tables/";
      translator = new LouisTranslatorStub(louis, brailleDir);
    } catch (Throwable t) {
      Log.e(TAG, "Error initializing Louis or Translator.");
    }
  }

  @Override
  public final void onDestroy() {
    if (louis != null) {
      // The stub is cleared before the native instance is freed, so later binds are not handed it.
      translator = null;
      louis.free();
      louis = null;
    }
    super.onDestroy();
  }

  @Override
  public final void onLowMemory() {
    super.onLowMemory();

    // After this the service has no translator until it is created again, since onCreate does not
    // run a second time.
    if (louis != null) {
      translator = null;
      louis.free();
      louis = null;
    }
  }
}
