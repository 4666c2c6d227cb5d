/*
 * Connects a Bluetooth display that speaks HimsProtocol with a small key set. Routing keys report
 * a press on release, and key-up codes carrying bit 0x20 or 0x40 pan the listener.
 */
package app.braille.device;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.annotation.NonNull;

import app.bluetooth.BluetoothTransport;
import app.bluetooth.BrailleTransport;
import braille.HimsProtocol;

public final class HimsSmartBeetleDisplay extends BrailleDisplay {

  public static final int DEFAULT_CODE = 0;

  public HimsSmartBeetleDisplay(BluetoothDevice device) {
    super(new HimsProtocol());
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
   * Replaces the base long-press timer. A routing key-up is reported at once as a plain press, and
   * key-down is ignored.
   */
  @Override
  public void onRouting(int index, boolean down) {
    if (!down) {
      final BrailleDisplayListener listener = this.listener;
      if (listener != null) {
        listener.onCursorButtonPressed(this, index);
      }
    }
  }

  @Override
  public void onButton(final int code, final boolean down) {
    final BrailleDisplayListener listener = this.listener;
    if (listener == null) {
      return;
    }
    boolean forward;
    // Key-down events are logged and dropped, so the pan happens on release.
    if (down) {
      Log.w(
          "LoganHimsSmartBeetleDisplay",
          "Received a key-down event from HIMS Smart Beetle display. Only key-up events are expected.");
      return;
    }
    // Bit 0x20 wins over 0x40, so code 0x60 pans backward. A code with neither bit does nothing.
    if ((code & 0x20) != 0) {
      forward = false;
    } else if ((code & 0x40) != 0) {
      forward = true;
    } else {
      return;
    }
    listener.onPanDisplay(this, forward);
  }
}
