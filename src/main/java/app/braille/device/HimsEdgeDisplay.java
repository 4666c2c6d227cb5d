/*
 * Connects a Bluetooth display that speaks HimsProtocol. Routing keys report a press on release,
 * with no long-press timing. Front keys act only on key-up, and their code is read as a set of
 * bits.
 */
package app.braille.device;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.annotation.NonNull;

import app.bluetooth.BluetoothTransport;
import app.bluetooth.BrailleTransport;
import braille.HimsProtocol;

public final class HimsEdgeDisplay extends BrailleDisplay {

  public static final int DEFAULT_CODE = 0;

  public HimsEdgeDisplay(BluetoothDevice device) {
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
   * Overrides the base timer. Each routing key-up becomes onCursorButtonPressed at once, key-down
   * is ignored, and onCursorButtonLongPressed is never raised here.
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
    if (down) {
      Log.w(
          "LoganHimsBrailleEdgeDisplay",
          "Received a key-down event from HIMS Braille EDGE display. Only key-up events are expected.");
      return;
    }
    // Backward bits are tested first, so a code carrying both kinds of bit, such as 0x500, pans
    // backward.
    if ((code & 0x100) != 0 || (code & 0x200) != 0) {
      forward = false;
    } else if ((code & 0x400) != 0 || (code & 0x800) != 0) {
      forward = true;
    } else {
      // With no pan bit set, bit 0x2 alone reports a fixed dot-bits value to the listener. Any
      // other code is ignored.
      if ((code & 0x2) != 0) {
        notifyBrailleKeysPressed(309);
      }
      return;
    }
    listener.onPanDisplay(this, forward);
  }
}
