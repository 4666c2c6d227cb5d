/*
 * Lists nearby Bluetooth devices during discovery and hands the one the user picks to a broadcast,
 * then closes. onCreate registers two receivers, then checks in turn for an adapter, for Bluetooth
 * being on and for the scan permission. Nothing is listed until the discover button is pressed,
 * because that press creates the list adapter and the device receiver drops devices while it is
 * null. The devices list and the adapter's names stay index-aligned, so a clicked list position
 * selects the matching device.
 */
package com.amazon.logan.braille;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.bluetooth.BluetoothDevices;

import com.amazon.logan.R;

import java.util.ArrayList;

/**
 * Scans for BT devices that might be braille displays.
 */
@RequiresApi
public class SelectBrailleDisplayActivity extends ListActivity
    implements AdapterView.OnItemClickListener {
  /**
   * Holds the devices in the same order as the names in deviceAdapter. onItemClick indexes this
   * list with the clicked position, so entries are added and cleared only together with the
   * adapter's.
   */
  public final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
  /**
   * Stays null until the first discover click, and found devices are ignored until then.
   */
  public ArrayAdapter<String> deviceAdapter;
  /**
   * Kept so that the OK button of the missing-Bluetooth dialog can dismiss it.
   */
  public AlertDialog discoverDialog;
  public BluetoothAdapter bluetoothAdapter;
  public final DeviceFoundReceiver deviceFoundReceiver = new DeviceFoundReceiver();
  public final DiscoveryStateReceiver discoveryReceiver = new DiscoveryStateReceiver();

  /**
   * One request code serves both the enable-Bluetooth request and the permission request; they are
   * told apart by which callback receives them.
   */
  private static final int BLUETOOTH_SCAN = 0;

  /**
   * What discovery needs: the scan permission from Android 12, with the connect permission that
   * reads a found device's name and connects to it; fine location from Android 10; coarse location
   * before that.
   */
  private static final String[] SCAN_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
      : new String[] {Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION};

  /** Discovery state: discovery has finished. */
  private static final int DISCOVERY_FINISHED = 1;

  /** Discovery state: discovery is in progress. */
  private static final int DISCOVERY_STARTED = 2;

  /**
   * Listens for Bluetooth devices and adds supported ones to the list.
   */
  private class DeviceFoundReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, @NonNull Intent intent) {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      String name = device.getName();

      // Devices without a name are skipped, since the list shows names and duplicates are detected
      // by name.
      if (TextUtils.isEmpty(name)) {
        return;
      }

      if (deviceAdapter == null) {
        return;
      }

      // Duplicates are matched by name alone. For example, a second device with the same name as
      // one already listed is dropped even if it is a different device.
      for (int i = 0; i < deviceAdapter.getCount(); i++) {
        if (name.equals(deviceAdapter.getItem(i))) {
          return;
        }
      }

      // Adding to both collections in the same step keeps position i in the adapter pointing at
      // devices.get(i).
      if (BluetoothDevices.isSupportedDevice(device)) {
        devices.add(device);
        deviceAdapter.add(name);
      }
    }
  }

  /**
   * Maps discovery start and finish broadcasts onto button states and ignores any other action.
   */
  private class DiscoveryStateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, @NonNull Intent intent) {
      int state;

      if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
        state = DISCOVERY_STARTED;
      } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
        state = DISCOVERY_FINISHED;
      } else {
        return;
      }

      updateDiscoverButton(SelectBrailleDisplayActivity.this, state);
    }
  }

  /**
   * Updates the state of the discover button based on bluetooth discovery state changes.
   *
   * @param state the Bluetooth discovery state to be reflected by the button
   */
  public static void updateDiscoverButton(SelectBrailleDisplayActivity activity, int state) {
    // findViewById returns null when the button is not in the current layout, and the button is
    // then left alone.
    Button discoverButton = activity.findViewById(R.id.discover_button);
    if (discoverButton != null) {
      // While a scan runs, the button is disabled so that a second scan cannot be started; when
      // the scan finishes, it is re-enabled with retry text.
      if (state == DISCOVERY_STARTED) {
        discoverButton.setText(R.string.discover_button_in_progress);
        discoverButton.setEnabled(false);
      } else if (state == DISCOVERY_FINISHED) {
        discoverButton.setText(R.string.discover_button_retry);
        discoverButton.setEnabled(true);
      }
    }
  }

  public final void showBluetoothMissing() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.no_bluetooth);
    builder.setMessage(R.string.bluetooth_required_for_braille);
    builder.setPositiveButton(
        android.R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The screen cannot work without Bluetooth, so confirming the dialog also closes the
            // activity.
            discoverDialog.dismiss();
            finish();
          }
        });
    discoverDialog = builder.show();
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The only activity started for a result here is the enable-Bluetooth request, so any result
    // other than RESULT_OK, such as a refusal or cancel, is treated as no Bluetooth.
    if (resultCode != RESULT_OK) {
      showBluetoothMissing();
    } else {
      // The request is made only when the first listed permission is not yet granted, and it then
      // asks for the whole list.
      if (checkSelfPermission(SCAN_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(SCAN_PERMISSIONS, BLUETOOTH_SCAN);
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set up a receiver that will notify the UI of discovered devices
    IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    // The receivers are registered before any Bluetooth check, and onDestroy unregisters them,
    // including when the missing-Bluetooth dialog finishes the activity.
    registerReceiver(deviceFoundReceiver, intentFilter, Context.RECEIVER_EXPORTED);

    IntentFilter discoveryFilter = new IntentFilter();
    discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    registerReceiver(discoveryReceiver, discoveryFilter, Context.RECEIVER_EXPORTED);

    // getDefaultAdapter returns null on hardware without Bluetooth.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      showBluetoothMissing();
    } else if (!bluetoothAdapter.isEnabled()) {
      // The outcome arrives in onActivityResult, which continues with the permission step.
      startActivityForResult(
          new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_SCAN);
    } else {
      if (checkSelfPermission(SCAN_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(SCAN_PERMISSIONS, BLUETOOTH_SCAN);
      }
    }
    // The layout is set on every path, so the discover button exists once onCreate returns.
    setContentView(R.layout.select_braille_display);
  }

  @Override
  public final void onDestroy() {
    unregisterReceiver(deviceFoundReceiver);
    unregisterReceiver(discoveryReceiver);
    // Stops a running scan so that it does not outlast the screen.
    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
      bluetoothAdapter.cancelDiscovery();
    }
    super.onDestroy();
  }

  /**
   * Initiates a scan for bluetooth devices.
   *
   * @param v the discover button that was pressed.
   */
  public void onDiscoverButtonClick(View v) {
    ListView discoverList = getListView();
    discoverList.setOnItemClickListener(this);

    // Keep the device list in step with the new, empty adapter.
    devices.clear();
    // Each click starts from an empty list. The devices list is cleared just before this, so index
    // i in both collections refers to the same device.
    deviceAdapter = new ArrayAdapter<String>(getBaseContext(),
        android.R.layout.simple_list_item_1, new ArrayList<String>());
    setListAdapter(deviceAdapter);

    // Results come back through the two receivers registered in onCreate.
    bluetoothAdapter.startDiscovery();
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View v, int which, long id) {
    // Discovery is stopped before the chosen device is handed off.
    bluetoothAdapter.cancelDiscovery();

    Intent intent = new Intent("com.amazon.logan.braille.Manager.CONNECT_BT_BRAILLE_DISPLAY");
    // The clicked position indexes devices directly, which relies on the alignment kept with
    // deviceAdapter.
    intent.putExtra("bluetoothDevice", devices.get(which));
    sendBroadcast(intent);

    finish();
  }

  @Override
  public final void
  onRequestPermissionsResult(int requestCode,
                             @NonNull String[] permissions,
                             @NonNull int[] grantResults) {
    // Only a refused discovery permission finishes the activity. Other results are ignored.
    switch (requestCode) {
      case BLUETOOTH_SCAN:
        // permissions and grantResults are parallel arrays. An empty result, as from a cancelled
        // request, finishes nothing.
        for (int i = 0; i < permissions.length; i++) {
          switch (permissions[i]) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.BLUETOOTH_SCAN:
            case Manifest.permission.BLUETOOTH_CONNECT:
              if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                finish();
              }
              break;
          }
        }
        break;
    }
  }
}
