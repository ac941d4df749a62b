/*
 * Fills a ListView built in code with the default adapter's bonded devices, one row of name,
 * newline and address each, and returns the tapped row's address to the starting activity before
 * finishing. The result is set to RESULT_CANCELED first, so leaving with Back reports a cancel
 * with no address.
 */
package com.tortaNor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices. A tap returns RESULT_OK with the device's address under
 * EXTRA_DEVICE_ADDR.
 */
public class MyDeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDR = "device_address";
	private ArrayAdapter<String> pairedDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);

		pairedDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
			pairedDevices.add(device.getName() + "\n" + device.getAddress());

		ListView list = new ListView(this);
		list.setAdapter(pairedDevices);
		list.setOnItemClickListener(mDeviceClickListener);
		setContentView(list);
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The address is the last 17 characters of the row.
			String info = pairedDevices.getItem(position);
			Intent intent = new Intent();
			// For the row "Box\n00:11:22:33:44:55", of length 21, substring(21 - 17 = 4) starts
			// right after the newline and drops the name whatever its length.
			intent.putExtra(EXTRA_DEVICE_ADDR, info.substring(info.length() - 17));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};
}
