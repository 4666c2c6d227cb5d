/*
 * Connects Bluetooth displays that speak BaumProtocol under two name prefixes. The constructor
 * links protocol and transport, key-down codes 2 and 16 pan the listener, and isCompatible selects
 * devices by name.
 */
package app.braille.device;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.bluetooth.BluetoothTransport;
import app.bluetooth.BrailleTransport;
import braille.BaumProtocol;

public final class OrbitReaderDisplay extends BrailleDisplay {

  public OrbitReaderDisplay(BluetoothDevice device) {
    super(new BaumProtocol());
    BrailleTransport transport = new BluetoothTransport(device);
    // The protocol passed to super gets the Bluetooth link as its transport.
    this.protocol.transport = transport;
    // Incoming packets go to the protocol, which reports keys back to this display as its button
    // listener.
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
      BrailleDisplayListener listener = this.listener;
      if (listener != null) {
        boolean forward;
        // The whole code must match exactly. Code 2 pans backward and 16 pans forward. A
        // combination such as 18 falls to default and is ignored, as are key-up events.
        switch (dots) {
          default:
            return;

          case 2:
            forward = false;
            break;

          case 16:
            forward = true;
            break;
        }
        listener.onPanDisplay(this, forward);
      }
    }
  }

  public static boolean isCompatible(@NonNull BluetoothDevice device) {
    final String name = device.getName();
    // A null or empty name never matches.
    if (TextUtils.isEmpty(name)) {
      return false;
    } else {
      return name.startsWith("Refreshabraille") || name.startsWith("Orbit Reader");
    }
  }
}
