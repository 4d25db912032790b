/*
 * Fills a list with the bonded devices at creation, then adds each device that discovery
 * broadcasts report, skipping entries already present. A tap cuts the address out of the chosen
 * entry and finishes with it as the result. The receiver is registered and discovery started in
 * onCreate, and both are undone in onDestroy, so the two calls must stay paired.
 */
package com.rr.synsong.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rr.synsong.R;

/**
 * Lists the paired devices and those found by discovery. Choosing one returns RESULT_OK with its
 * address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter bluetoothAdapter;
    // One entry per device: its name, a new line and its address
    private ArrayAdapter<String> devices;

    /**
     * Registered only for ACTION_FOUND, so each intent it gets carries the found device under
     * EXTRA_DEVICE.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    private void addDevice(BluetoothDevice device) {
        // A device with no name gives an entry such as "null" plus a new line and the address,
        // through string concatenation.
        String entry = device.getName() + "\n" + device.getAddress();
        // getPosition compares entries with equals, so a bonded device that discovery also finds
        // appears once.
        if (devices.getPosition(entry) < 0) {
            devices.add(entry);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_list);

        // Must be created before the bonded-device loop below, because addDevice writes into it.
        devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = (ListView) findViewById(R.id.listDevices);
        deviceList.setAdapter(devices);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entry = devices.getItem(position);
                Intent result = new Intent();
                // Takes the text after the last new line, so "Phone\n00:11:22:33:44:55" yields
                // "00:11:22:33:44:55" even if the name itself holds a new line.
                result.putExtra(EXTRA_DEVICE_ADDRESS, entry.substring(entry.lastIndexOf('\n') + 1));
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        // Registered before discovery starts so that no early ACTION_FOUND broadcast is missed.
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        // Discovery keeps running after the activity goes unless cancelled here.
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(foundReceiver);
        super.onDestroy();
    }
}
