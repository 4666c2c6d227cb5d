/*
 * Builds a lookup table from Android key codes to string resource IDs that describe remote control
 * keys. The constructor first fills the table from standard KeyEvent constants, then adds six
 * codes that HiddenApiReflector resolves by field name. It also keeps the service as a Context.
 */
package accessibility;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;

import app.dialogs.BuildUtils;
import app.dialogs.HiddenApiReflector;

public final class RemoteKeyMapper {
  public static final boolean DEBUG = BuildUtils.isDevBuild;

  @NonNull
  public final Context context;
  /**
   * SparseIntArray keeps its keys sorted and finds them by binary search; get on a code that was
   * never put returns 0, which is never a valid resource ID.
   */
  @NonNull
  public final SparseIntArray keyDescriptions = new SparseIntArray();

  public RemoteKeyMapper(@NonNull final LoganAccessibilityService service) {
    context = service;

    // Some entries pair a key code with a description named differently from the constant:
    // KEYCODE_SEARCH maps to the microphone string and KEYCODE_BUTTON_3 to the headphone string.
    keyDescriptions.put(KeyEvent.KEYCODE_POWER, R.string.remote_key_description_power);
    keyDescriptions.put(KeyEvent.KEYCODE_SEARCH, R.string.remote_key_description_microphone);
    keyDescriptions.put(KeyEvent.KEYCODE_DPAD_LEFT, R.string.remote_key_description_left);
    keyDescriptions.put(KeyEvent.KEYCODE_DPAD_RIGHT, R.string.remote_key_description_right);
    keyDescriptions.put(KeyEvent.KEYCODE_DPAD_UP, R.string.remote_key_description_up);
    keyDescriptions.put(KeyEvent.KEYCODE_DPAD_DOWN, R.string.remote_key_description_down);
    keyDescriptions.put(KeyEvent.KEYCODE_DPAD_CENTER, R.string.remote_key_description_select);
    keyDescriptions.put(KeyEvent.KEYCODE_BACK, R.string.remote_key_description_back);
    keyDescriptions.put(KeyEvent.KEYCODE_HOME, R.string.remote_key_description_home);
    keyDescriptions.put(KeyEvent.KEYCODE_MENU, R.string.remote_key_description_menu);
    keyDescriptions.put(KeyEvent.KEYCODE_MEDIA_REWIND, R.string.remote_key_description_rewind);
    // The play description is keyed by KEYCODE_MEDIA_PLAY_PAUSE; the separate KEYCODE_MEDIA_PLAY
    // and KEYCODE_MEDIA_PAUSE codes get no entry.
    keyDescriptions.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, R.string.remote_key_description_play);
    keyDescriptions.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, R.string.remote_key_description_fast_forward);
    keyDescriptions.put(KeyEvent.KEYCODE_GUIDE, R.string.remote_key_description_guide);
    keyDescriptions.put(KeyEvent.KEYCODE_VOLUME_UP, R.string.remote_key_description_volume_up);
    keyDescriptions.put(KeyEvent.KEYCODE_VOLUME_DOWN, R.string.remote_key_description_volume_down);
    keyDescriptions.put(KeyEvent.KEYCODE_VOLUME_MUTE, R.string.remote_key_description_volume_mute);
    keyDescriptions.put(KeyEvent.KEYCODE_CHANNEL_UP, R.string.remote_key_description_channel_up);
    keyDescriptions.put(KeyEvent.KEYCODE_CHANNEL_DOWN, R.string.remote_key_description_channel_down);
    // The NUMPAD digit codes are mapped, not KEYCODE_0 to KEYCODE_9, so keys reporting the top-row
    // digit codes find no description.
    keyDescriptions.put(KeyEvent.KEYCODE_NUMPAD_0, R.string.remote_key_description_numpad_0);
    keyDescriptions.put(KeyEvent.KEYCODE_NUMPAD_1, R.string.remote_key_description_numpad_1);
    keyDescriptions.put(KeyEvent.KEYCODE_NUMPAD_2, R.string.remote_key_description_numpad_2);
    keyDescriptions.put(KeyEvent.KEYCODE_NUMPAD_3, R.string.remote_key_description_numpad_3);
    keyDescriptions.put(KeyEvent.KEYCODE_NUMPAD_4, R.string.remote_key_description_numpad_4);
    keyDescriptions.put(KeyEvent.KEYCODE_NUMPAD_5, R.string.remote_key_description_numpad_5);
    keyDescriptions.put(KeyEvent.KEYCODE_NUMPAD_6, R.string.remote_key_description_numpad_6);
    keyDescriptions.put(KeyEvent.KEYCODE_NUMPAD_7, R.string.remote_key_description_numpad_7);
    keyDescriptions.put(KeyEvent.KEYCODE_NUMPAD_8, R.string.remote_key_description_numpad_8);
    keyDescriptions.put(KeyEvent.KEYCODE_NUMPAD_9, R.string.remote_key_description_numpad_9);
    keyDescriptions.put(KeyEvent.KEYCODE_PROG_RED, R.string.remote_key_description_red);
    keyDescriptions.put(KeyEvent.KEYCODE_PROG_GREEN, R.string.remote_key_description_green);
    keyDescriptions.put(KeyEvent.KEYCODE_PROG_YELLOW, R.string.remote_key_description_yellow);
    keyDescriptions.put(KeyEvent.KEYCODE_PROG_BLUE, R.string.remote_key_description_blue);
    keyDescriptions.put(KeyEvent.KEYCODE_SETTINGS, R.string.remote_key_description_settings);
    keyDescriptions.put(KeyEvent.KEYCODE_BUTTON_3, R.string.remote_key_description_headphone);

    // These key codes are looked up by name.
    final int recentsKeyCode = HiddenApiReflector.getStaticIntField("KEYCODE_RECENTS");
    final int appKey1KeyCode = HiddenApiReflector.getStaticIntField("KEYCODE_APP_1");
    final int appKey2KeyCode = HiddenApiReflector.getStaticIntField("KEYCODE_APP_2");
    final int appKey3KeyCode = HiddenApiReflector.getStaticIntField("KEYCODE_APP_3");
    final int appKey4KeyCode = HiddenApiReflector.getStaticIntField("KEYCODE_APP_4");
    final int liveTvKeyCode = HiddenApiReflector.getStaticIntField("KEYCODE_LIVE_TV");

    // put replaces any earlier value for the same key. If a reflected code equals one already in
    // the table, or two reflected codes are equal, the later line in this order wins;
    // liveTvKeyCode, put last, would override the others.
    keyDescriptions.put(recentsKeyCode, R.string.remote_key_description_recents);
    keyDescriptions.put(appKey1KeyCode, R.string.remote_key_description_app_1);
    keyDescriptions.put(appKey2KeyCode, R.string.remote_key_description_app_2);
    keyDescriptions.put(appKey3KeyCode, R.string.remote_key_description_app_3);
    keyDescriptions.put(appKey4KeyCode, R.string.remote_key_description_app_4);
    keyDescriptions.put(liveTvKeyCode, R.string.remote_key_description_live_tv);
  }
}
