/*
 * Recognizes supported braille displays among Bluetooth devices and builds a driver for each.
 * getDevicesPreferringAddress filters the adapter's bonded devices through isSupportedDevice and
 * moves the one matching a given address to the front, while createDriver maps a device to a
 * display class by running the same checks in the same order: three driver compatibility tests
 * around four device-name prefix tests.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import app.braille.device.BrailleAdvanceDisplay;
import app.braille.device.BrailleDisplay;
import app.braille.device.FreedomFocusDisplay;
import app.braille.device.HandyTechDisplay;
import app.braille.device.HimsEdgeDisplay;
import app.braille.device.HimsSmartBeetleDisplay;
import app.braille.device.OrbitReaderDisplay;
import app.braille.device.VarioDisplay;

public final class BluetoothDevices {

    /**
     * Fetches all paired devices, filtering out devices that aren't supported.
     * @return A list of BluetoothDevice objects, with the device matching the given address first.
     */
    @NonNull
    public static ArrayList<BluetoothDevice> getDevicesPreferringAddress(String deviceAddress) {
        // Stays empty when there is no adapter, the adapter is off, or no bonded device is
        // supported.
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.isEnabled()) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    if (isSupportedDevice(device)) {
                        // Inserting at 0 puts the match first, e.g. bonded A, B, C with the
                        // address of C gives C, A, B; a null or unmatched address keeps bonded-set
                        // order.
                        if (device.getAddress().equals(deviceAddress)) {
                            devices.add(0, device);
                        }
                        else {
                            devices.add(device);
                        }
                    }
                }
            }
        }
        return devices;
    }

    /**
     * Creates a driver for the given Bluetooth device, or null if no driver can be
     * retrieved to manage it.
     * @param device The device to connect to.
     * @return A BrailleDisplay instance managing the device.
     */
    @Nullable
    public static BrailleDisplay createDriver(@NonNull BluetoothDevice device) {
        // The first passing check wins, so the order decides which driver a device gets when more
        // than one check would accept it; null is returned exactly when isSupportedDevice is
        // false.
        if (OrbitReaderDisplay.isCompatible(device)) return new OrbitReaderDisplay(device);
        if (VarioDisplay.isCompatible(device)) return new VarioDisplay(device);
        String name = device.getName();
        // Name tests need a non-empty name and are case-sensitive prefix matches, so a device with
        // no name falls through to the last compatibility check.
        if (!TextUtils.isEmpty(name) && name.startsWith("Brailliant")) return new BrailleAdvanceDisplay(device);
        name = device.getName();
        if (!TextUtils.isEmpty(name) && name.startsWith("BrailleEDGE")) return new HimsEdgeDisplay(device);
        name = device.getName();
        if (!TextUtils.isEmpty(name) && name.startsWith("SmartBeetle")) return new HimsSmartBeetleDisplay(device);
        name = device.getName();
        if (!TextUtils.isEmpty(name) && name.startsWith("Focus")) return new FreedomFocusDisplay(device);
        if (HandyTechDisplay.isCompatible(device)) return new HandyTechDisplay(device);
        return null;
    }

    /**
     * Must stay in step with createDriver: a device accepted here but not there would be listed
     * yet get a null driver.
     */
    public static boolean isSupportedDevice(@NonNull BluetoothDevice device) {
        if (OrbitReaderDisplay.isCompatible(device) || VarioDisplay.isCompatible(device)) return true;
        String name = device.getName();
        if (!TextUtils.isEmpty(name) && name.startsWith("Brailliant")) return true;
        name = device.getName();
        if (!TextUtils.isEmpty(name) && name.startsWith("BrailleEDGE")) return true;
        name = device.getName();
        if (!TextUtils.isEmpty(name) && name.startsWith("SmartBeetle")) return true;
        name = device.getName();
        if (!TextUtils.isEmpty(name) && name.startsWith("Focus")) return true;
        return HandyTechDisplay.isCompatible(device);
    }

}
