/*
 * Connects Bluetooth displays that speak LoganHandyTechProtocol. The constructor links protocol
 * and transport, onButton maps key-down codes to pan requests, and isCompatible picks supported
 * devices by the prefix of their advertised name.
 */
package app.braille.device;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.bluetooth.BluetoothTransport;
import app.bluetooth.BrailleTransport;
import braille.LoganHandyTechProtocol;

public final class HandyTechDisplay extends BrailleDisplay {
  public HandyTechDisplay(BluetoothDevice device) {
    super(new LoganHandyTechProtocol());
    BrailleTransport transport = new BluetoothTransport(device);
    this.protocol.transport = transport;
    transport.packetListener = this.protocol;
    this.device = device;
  }

  @Override
  public void onButton(int code, boolean down) {
    if (down) {
      BrailleDisplayListener listener = this.listener;
      if (listener != null) {
        // Only the low seven bits are compared, so a set top bit is ignored. For example, 0x84
        // becomes 0x04 and pans backward, and 0x94 becomes 0x14 and pans forward.
        switch ((byte) (code & 0x7f)) {
          case 0x4:
          case 0xc:
            listener.onPanDisplay(this, false);
            return;

          case 0x8:
          case 0x14:
            listener.onPanDisplay(this, true);
            return;

          default:
            // Unknown codes are logged with the full, unmasked value.
            Log.w("LoganHandyTechBrailleDisplay", "Unknown button code: " + code);
            return;
        }
      }
    }
  }

  public static boolean isCompatible(@NonNull BluetoothDevice device) {
    final String name = device.getName();
    // A null or empty name, which getName can return, is never compatible.
    if (TextUtils.isEmpty(name)) {
      return false;
    } else {
      return name.startsWith("Active Braille")
          || name.startsWith("Active Star")
          || name.startsWith("Basic Braille")
          || name.startsWith("Actilino")
          || name.startsWith("Activator");
    }
  }
}
