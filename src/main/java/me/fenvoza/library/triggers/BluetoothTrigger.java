/*
 * Picker of paired Bluetooth devices: onCreate copies each bonded device into devices and a
 * matching name-newline-address label into names, so both lists share indexes and a tapped row's
 * position picks its device. The picked name and address go back with RESULT_OK and the screen
 * closes. With no adapter or no paired devices the list stays empty and the empty view shows.
 */
package me.fenvoza.library.triggers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import si.torvenia.simplephone.library.R;

/**
 * Lists the paired Bluetooth devices; the one tapped is returned as the in-car trigger device
 * (package + EXTRA_DEVICE_NAME, package + EXTRA_DEVICE_ADDRESS).
 */
public class BluetoothTrigger extends Activity {

	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_trigger);

		ArrayList<String> names = new ArrayList<String>();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null)
		{
			for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
			{
				devices.add(device);
				names.add(device.getName() + "\n" + device.getAddress());
			}
		}

		ListView list = (ListView) findViewById(R.id.bluetooth_trigger_list);
		list.setEmptyView(findViewById(R.id.bluetooth_trigger_empty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = devices.get(position);
				Intent result = new Intent();
				// Keys are prefixed with the package name, so the caller must build them the same
				// way to read them.
				result.putExtra(getApplicationContext().getPackageName()+TriggerConstants.EXTRA_DEVICE_NAME, device.getName());
				result.putExtra(getApplicationContext().getPackageName()+TriggerConstants.EXTRA_DEVICE_ADDRESS, device.getAddress());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
