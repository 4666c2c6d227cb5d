/*
 * Connects Bluetooth displays that speak BaumProtocol under three name prefixes. The constructor
 * links protocol and transport, and key-down codes 2 and 16 pan the listener. getPin chooses
 * whether to offer a pairing PIN from a model number derived from the device name, and
 * isCompatible selects devices by the same prefixes.
 */
package app.braille.device;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import amazon.fluid.widget.IntEnums;
import app.bluetooth.BluetoothTransport;
import app.bluetooth.BrailleTransport;
import braille.BaumProtocol;

public final class VarioDisplay extends BrailleDisplay {

  public VarioDisplay(BluetoothDevice device) {
    super(new BaumProtocol());
    BrailleTransport transport = new BluetoothTransport(device);
    this.protocol.transport = transport;
    transport.packetListener = this.protocol;
    this.device = device;
  }

  /**
   * Picks a model number from the name prefix: 2, 3 or 4 for the three known prefixes, and 1
   * otherwise, including a null device or null name. No PIN is returned only when
   * IntEnums.ordinal gives 2 for that number.
   */
  @Override
  public @Nullable String getPin() {
    // Starts empty so that a null device falls through to model 1. getName may still return null,
    // which the next check covers.
    String deviceName = "";
    if (device != null) {
      deviceName = device.getName();
    }
    int productModel = 1;
    if (deviceName != null) {
      if (deviceName.startsWith("VarioConnect")) {
        productModel = 2;
      } else if (deviceName.startsWith("VarioUltra")) {
        productModel = 3;
      } else if (deviceName.startsWith("Baum SVario")) {
        productModel = 4;
      }
    }
    if (IntEnums.ordinal(productModel) != 2) {
      return "1234";
    }
    return null;
  }

  @Override
  public void onButton(int dots, boolean down) {
    if (down) {
      BrailleDisplayListener listener = this.listener;
      if (listener != null) {
        boolean forward;
        // Only code 2 or code 16 on key-down pans. Other codes, key-up events and a missing
        // listener do nothing.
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
    // These are the same prefixes getPin tests, so a compatible device, once wrapped, gets model
    // 2, 3 or 4 there.
    if (TextUtils.isEmpty(name)) {
      return false;
    } else {
      return name.startsWith("VarioConnect")
          || name.startsWith("VarioUltra")
          || name.startsWith("Baum SVario");
    }
  }
}
