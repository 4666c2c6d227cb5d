/*
 * Connects a Bluetooth braille display to the shared BrailleDisplay base. The constructor joins a
 * HumanwareProtocol and a Bluetooth transport in both directions. The protocol then reports keys
 * back through onButton, which turns four thumb-key codes into pan requests for the listener.
 */
package app.braille.device;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import app.bluetooth.BluetoothTransport;
import app.bluetooth.BrailleTransport;
import app.dialogs.AnalyticsCounter;
import braille.HumanwareProtocol;

public final class BrailleAdvanceDisplay extends BrailleDisplay {

  public static final int DEFAULT_CODE = 0;

  public BrailleAdvanceDisplay(BluetoothDevice device) {
    super(new HumanwareProtocol());
    BrailleTransport transport = new BluetoothTransport(device);
    // The protocol sends through this transport, and the transport hands received packets back to
    // the protocol. The super constructor has already made this display the protocol's button
    // listener.
    this.protocol.transport = transport;
    transport.packetListener = this.protocol;
    this.device = device;
  }

  @Override
  public @NonNull String getPin() {
    return "1234";
  }

  @Override
  public void onButton(int dots, boolean down) {
    if (down) {
      final BrailleDisplayListener listener = this.listener;
      if (listener != null) {
        String countName;
        // Only key-down events act. Codes 12 and 15 pan back and forward with no count. Codes 17
        // and 20 also pan and then record a named analytics event. Any other code, or no listener,
        // does nothing.
        switch (dots) {
          case 12:
            listener.onPanDisplay(this, false);
            return;
          case 15:
            listener.onPanDisplay(this, true);
            return;
          case 17:
            listener.onPanDisplay(this, false);
            countName = "BrailleBackAdvanceThumb";
            break;
          case 20:
            listener.onPanDisplay(this, true);
            countName = "BrailleAdvanceThumb";
            break;
          default:
            return;
        }
        AnalyticsCounter.countEvent(countName);
      }
    }
  }
}
