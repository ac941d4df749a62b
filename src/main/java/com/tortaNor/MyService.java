package com.tortaNor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth serial-port (RFCOMM) link to the controller board. It reports to the handler with the
 * codes in Constant: Device_Name once connected, Device_DATA for each read, and test with "3"
 * when the connect fails.
 */
public class MyService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final Handler mHandler;
	private BluetoothSocket mSocket;
	private InputStream mInStream;
	private OutputStream mOutStream;
	private volatile boolean stopped = false;

	public MyService(Context context, Handler handler) {
		mHandler = handler;
	}

	public void connect(final BluetoothDevice device) {
		new Thread() {
			public void run() {
				try {
					mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					mSocket.connect();
					mInStream = mSocket.getInputStream();
					mOutStream = mSocket.getOutputStream();
				} catch (IOException e) {
					send(Constant.test, CA6_main_Activity.DeviceDATA, "3");
					return;
				}
				send(Constant.Device_Name, CA6_main_Activity.DeviceName, device.getName());
				// One reply a message, with its CR LF, as the handler parses it.
				BufferedReader reader = new BufferedReader(new InputStreamReader(mInStream));
				try {
					for (String line; (line = reader.readLine()) != null; )
						send(Constant.Device_DATA, CA6_main_Activity.DeviceDATA, line + "\r\n");
				} catch (IOException e) {
					// the link is closed
				}
			}
		}.start();
	}

	private void send(int what, String key, String value) {
		if (stopped)
			return;
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	public void write(byte[] buffer) {
		try {
			if (mOutStream != null) {
				mOutStream.write(buffer);
				mOutStream.flush();
			}
		} catch (IOException e) {
			// the link is closed
		}
	}

	public void stop() {
		stopped = true;
		try {
			if (mOutStream != null) {
				mOutStream.close();
				mInStream.close();
			}
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
