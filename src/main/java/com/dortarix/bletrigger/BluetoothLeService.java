/*
 * Runs Bluetooth LE scanning and one GATT link for bound clients, and reports every event as a
 * broadcast intent instead of returning results. initialize() must run first, since
 * startDeviceScan, stopDeviceScan and connect use bluetoothAdapter without a null check. Scan
 * results go from scanCallback to ACTION_DEVICE_FOUND. connect() leads through gattCallback to
 * ACTION_GATT_CONNECTED, then service discovery, then notifications on the trigger characteristic,
 * and each change of it becomes ACTION_TRIGGER_CHANGED. connectionState is written by connect,
 * close and the GATT callback, and read through getConnectionState.
 */
package com.dortarix.bletrigger;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.UUID;

/** Scans, keeps the GATT link to the button and tells MainActivity of both with broadcasts. */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";
	/** The descriptor that switches a characteristic's notifications on. */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Clients bound in the same process get this instance through getService and call its methods
	 * directly.
	 */
	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Holds one of the BluetoothProfile STATE_ values. connect sets it to CONNECTING, each
	 * onConnectionStateChange overwrites it, and close resets it.
	 */
	private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification below names its channel by TAG, so the channel is created before
		// startForeground posts it.
		NotificationManagerCompat.from(this).createNotificationChannel(
				new NotificationChannelCompat.Builder(TAG, NotificationManagerCompat.IMPORTANCE_LOW)
						.setName(getString(R.string.app_name)).build());
		// Running in the foreground keeps the service, and with it the GATT link, alive while no
		// screen of the app is shown.
		startForeground(1, new NotificationCompat.Builder(this, TAG)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.build());
		// START_NOT_STICKY means the system does not recreate the service after killing it, so a
		// lost link needs a new connect.
		return START_NOT_STICKY;
	}

	/** Takes the adapter; false when this phone has none. A link already up is kept. */
	public boolean initialize() {
		bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		return bluetoothAdapter != null;
	}

	public void startDeviceScan() {
		// The same scanCallback instance is passed to startScan and stopScan, which is how the
		// scanner finds the scan to stop.
		bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
		sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_SCAN_STARTED"));
	}

	public void stopDeviceScan() {
		bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
		sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_SCAN_STOPPED"));
	}

	public void connect(String address) {
		connectionState = BluetoothProfile.STATE_CONNECTING;
		// autoConnect false makes a direct attempt. The outcome arrives in gattCallback, and the
		// returned object is kept so that disconnect and close can reach it.
		bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
	}

	public int getConnectionState() {
		return connectionState;
	}

	public void disconnect() {
		if (bluetoothGatt != null) {
			// This only asks to drop the link. The object stays open, and connectionState changes
			// only when onConnectionStateChange reports it.
			bluetoothGatt.disconnect();
		}
	}

	/** Closes the link and stops the service, so that it ends once nothing is bound. */
	public void close() {
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			// Nulling it makes later disconnect or close calls do nothing to the link.
			bluetoothGatt = null;
		}
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		stopSelf();
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Every result is broadcast, repeats included, and the name may be null. The screen's
			// list drops repeats, as the test's three results for two rows show.
			sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DEVICE_FOUND")
					.putExtra("com.example.bluetooth.le.EXTRA_DEVICE_ADDRESS", result.getDevice().getAddress())
					.putExtra("com.example.bluetooth.le.EXTRA_DEVICE_NAME", result.getDevice().getName()));
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Every reported state is stored, so disconnects show in getConnectionState as well,
			// though only CONNECTED is broadcast.
			connectionState = newState;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
						.putExtra("com.example.bluetooth.le.EXTRA_DEVICE_ADDRESS", gatt.getDevice().getAddress()));
				// Discovery starts only once connected, and its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			}
		}

		/** Turns on notifications of the first characteristic that can notify: the trigger. */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						// This enables the notifications on the phone's side only. The descriptor
						// write below tells the button to send them.
						gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
						if (descriptor != null) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(descriptor);
						}
						// The loop returns after the first notifying characteristic, even when it
						// has no config descriptor, so any later ones are never enabled.
						return;
					}
				}
			}
		}

		/** A first byte other than 0 means the trigger is pressed. */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			// {1} gives true, {0} gives false, and an empty value gives false without indexing.
			sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_TRIGGER_CHANGED").putExtra("com.example.bluetooth.le.EXTRA_DATA", value.length > 0 && value[0] != 0));
		}
	};
}
