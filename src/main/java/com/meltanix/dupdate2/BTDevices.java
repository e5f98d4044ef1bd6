package com.meltanix.dupdate2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

// Lists any paired devices and devices detected in the area after discovery.
// When a device is selected, its name and MAC address are sent back to
// the calling Activity in an Intent. If no devices are found, a
// message is shown to that effect.
public class BTDevices extends Activity {
  /**
   * Alias of Activity.RESULT_CANCELED.
   */
  public static final int resultCancelled = android.app.Activity.RESULT_CANCELED;

  public BluetoothAdapter adapter;
  public ArrayAdapter<String> pairedAdapter;  // Adapters for the two ListViews.
  public ArrayAdapter<String> newDevicesAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.bt_devices);  // Set up the window.
    setTitle(R.string.select_device);
    // The caller gets RESULT_CANCELED if the user leaves without picking a device.
    setResult(Activity.RESULT_CANCELED);  // Default result until a device is picked.
    ((Button) this.findViewById(R.id.button_scan))  // Set up scan button.
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            BTDevices.this.
              setTitle(R.string.scanning);
            BTDevices.this.
              findViewById(R.id.button_scan).setVisibility(View.GONE);  // Hide the scan button.
            BTDevices.this.
              findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);  // Show the new devices list.
            BTDevices.this.
              findViewById(R.id.new_devices).setVisibility(View.VISIBLE);
            // A scan already running is cancelled so discovery starts again from the beginning.
            if (BTDevices.this.adapter.isDiscovering())     // Restart discovery.
              BTDevices.this.adapter.cancelDiscovery();
            BTDevices.this.adapter.startDiscovery();
          }
        });
    pairedAdapter = new ArrayAdapter<String>(this, R.layout.bt_device);  // Initialize array adapters.
                                                                         // One for already paired devices and
                                                                         // one for newly discovered devices.
    newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bt_device);
    ListView pairedListView = (ListView) findViewById(R.id.paired_devices);  // Find and set up the ListView for
    pairedListView.setAdapter(pairedAdapter);  // paired devices.
    pairedListView.setOnItemClickListener(itemClickListener);
    ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);  // Find and set up the ListView for
    newDevicesListView.setAdapter(newDevicesAdapter);  // newly discovered devices.
    newDevicesListView.setOnItemClickListener(itemClickListener);
    // The same receiver is registered three times; the single unregisterReceiver in onDestroy
    // removes it for all three filters.
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);     // Register for broadcasts when a
    this.registerReceiver(discoveryReceiver, filter);                         // device is discovered.
    filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);           // Register for broadcasts when a
    this.registerReceiver(discoveryReceiver, filter);                         // device name changes.
    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);    // Register for broadcasts when
    this.registerReceiver(discoveryReceiver, filter);                         // discovery has finished.
    adapter = BluetoothAdapter.getDefaultAdapter();   // Grab the default Bluetooth adapter.
    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();     // Get a set of currently paired devices.
    if (pairedDevices.size() > 0) {  // If there are paired devices, add them to the adapter.
      this.findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
      for (BluetoothDevice device : pairedDevices) {
        // Entries are "name\naddress"; itemClickListener relies on the address being the last 17
        // characters.
        pairedAdapter.add(device.getName() + "\n" + device.getAddress());
      }
    } else {
      String noDevices = getResources().getText(R.string.none_paired).toString();
      pairedAdapter.add(noDevices);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // adapter is null if onCreate did not get as far as reading it.
    if (adapter != null) {
      adapter.cancelDiscovery();
    }
    this.unregisterReceiver(discoveryReceiver);
  }

  // Receives newly discovered devices and the end of discovery.
  public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              // Name changes go through the same path, so a device first found without a name is
              // added once its name arrives.
              if (BluetoothDevice.ACTION_FOUND.equals(action) ||  BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);   // Get the BluetoothDevice
                BTDevices.addDiscoveredDevice(BTDevices.this, device);
              } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                BTDevices.this.setTitle(R.string.select_device);     // Retitle the window.
                // The placeholder is added only when discovery found nothing.
                if (BTDevices.this.newDevicesAdapter.getCount() == 0) {     // If nothing was found, put a
                                                                            // message there.
                  String none = BTDevices.this.getResources().getText(R.string.none_found).toString();
                  BTDevices.this.newDevicesAdapter.add(none);
                }
              }
            }
          };

  // Adds a named, unpaired device to the new devices list once.
  public static void addDiscoveredDevice(BTDevices devices, BluetoothDevice device) {
    if ((null != device.getName()) &&
        (device.getBondState() != BluetoothDevice.BOND_BONDED)) {
      String info = device.getName() + "\n" + device.getAddress();
      if (devices.newDevicesAdapter.getPosition(info) < 0) {
        devices.newDevicesAdapter.add(info);
      }
    }
  }

  // When a device is clicked, return its name and MAC address to the caller.
  public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      String info = ((TextView) view).getText().toString();     // Get the device name and MAC address from the view.
      if (info.indexOf('\n') < 0)     // The "none paired" or "none found" message is no device.
        return;
      // Discovery is cancelled before finishing this activity.
      adapter.cancelDiscovery();      // Stop discovery before returning.

      //  Extract the MAC address, expects it to be at the end
      String name = info.substring(0,info.length()-17-1);    //17=mac address length
      // A MAC address has 17 characters, and the extra 1 drops the newline. Example: "Dev" plus
      // newline plus address is 21 long, so name is characters 0 to 3 and address starts at 4.
      String address = info.substring(info.length()-17);
      Intent intent = new Intent();     //  Create the result intent and include the MAC address.
      // These extra keys are the ones BTSelectDevice reads in onActivityResult.
      intent.putExtra("device_name", name);
      intent.putExtra("device_addr", address);
      BTDevices.this.setResult(Activity.RESULT_OK, intent);  // Set result OK and finish.
      finish();
    }
  };
}
