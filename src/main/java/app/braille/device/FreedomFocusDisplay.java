/*
 * Connects a Bluetooth braille display that speaks FreedomScientificProtocol, linking protocol and
 * transport to each other and turning four button codes into pan requests.
 */
package app.braille.device;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.annotation.NonNull;

import app.bluetooth.BluetoothTransport;
import app.bluetooth.BrailleTransport;
import braille.FreedomScientificProtocol;

public final class FreedomFocusDisplay extends BrailleDisplay {

  public static final int DEFAULT_CODE = 0;

  public FreedomFocusDisplay(BluetoothDevice device) {
    super(new FreedomScientificProtocol());
    BrailleTransport transport = new BluetoothTransport(device);
    this.protocol.transport = transport;
    transport.packetListener = this.protocol;
    this.device = device;
  }

  @Override
  public @NonNull String getPin() {
    return "0000";
  }

  /**
   * The down flag is not checked, so each reported event with a matching code pans once. Two codes
   * pan backward and two pan forward. Any other code logs a warning and is dropped, and nothing
   * happens without a listener.
   */
  @Override
  public void onButton(final int code, final boolean down) {
    final BrailleDisplayListener listener = this.listener;
    if (listener == null) {
      return;
    }
    boolean forward;
    switch (code) {
      case 0x05010000:
      case 0x05190000:
        forward = false;
        break;

      case 0x05090000:
      case 0x05110000:
        forward = true;
        break;

      default:
        Log.w("LoganFreedomFocusDisplay", "Unexpected button event.");
        return;
    }
    listener.onPanDisplay(this, forward);
  }
}
