/*
 * Lets the user scan for BLE devices, pick one, connect to it and watch its trigger state, while
 * all Bluetooth work is done by a bound BluetoothLeService. A button click records a pending task
 * ("scan" or "connect") and binds and starts the service; onServiceConnected stores the service
 * and runWhenServiceReady then runs that task. The service reports back through broadcasts that
 * BleDeviceReceiver turns into list rows, button visibility and status text. The chosen address is
 * kept in default SharedPreferences under "ptt_device", which the click handlers, the receiver and
 * onResume all share. On stop an idle service is closed and unbound, while a connected one stays
 * running.
 */
package com.dortarix.bletrigger;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dortarix.devkit.about.AboutActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Null whenever the activity holds no bound service; the row click handler and startBleService
	 * use null to decide whether to bind first.
	 */
	private BluetoothLeService bluetoothLeService;
	private BleDeviceReceiver bleDeviceReceiver;
	/**
	 * Set only by the scan started and stopped broadcasts and by onStop; while false, found-device
	 * broadcasts are ignored.
	 */
	private boolean isScanning = false;
	private ListView deviceList;
	/**
	 * Holds addresses in the same order as the adapter's rows, so a clicked row's position indexes
	 * its address here; both are cleared together in startDeviceScan.
	 */
	private final List<String> foundDevices = new ArrayList<>();
	private ArrayAdapter<String> deviceAdapter;
	/**
	 * Either "scan", "connect" or null; it is set before binding and consumed once the service is
	 * available.
	 */
	private String runWhenServiceReadyTask = null;
	/**
	 * Loaded from preferences in onResume and replaced when a connection is reported; used as the
	 * label in trigger updates.
	 */
	private String selectedAddress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Unsupported hardware only shows a warning; setup still goes on.
		if (!DeviceHelper.isSupported()) {
			TextView tvHW = findViewById(R.id.textHardware);
			tvHW.setText("This device (" + Build.MODEL + ") is not supported by BLE Trigger!");
			tvHW.setVisibility(View.VISIBLE);
		}

		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		// The rest of setup is skipped here, so no list, button listeners or binding exist; the
		// dialog cannot be cancelled and its only button finishes the activity.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			new AlertDialog.Builder(this)
					.setTitle("Bluetooth not enabled!")
					.setMessage("You must enable bluetooth to use this app!")
					.setCancelable(false)
					.setPositiveButton("Exit", ((dialog, which) -> finish()))
					.show();
			return;
		}

		deviceList = findViewById(R.id.deviceList);
		deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener((parent, view, position, id) -> {
			String address = foundDevices.get(position);
			if (bluetoothLeService == null) {
				// onStop let the idle service go: this row's device is saved and connected once
				// the service is bound again.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ptt_device", address).apply();
				connectButton();
				return;
			}
			Toast.makeText(MainActivity.this, "Connecting to " + address, Toast.LENGTH_SHORT).show();
			// Scanning is stopped before connecting to the chosen row's address.
			bluetoothLeService.stopDeviceScan();
			bluetoothLeService.connect(address);
		});

		findViewById(R.id.buttonStartScan).setOnClickListener(v -> startDeviceScan());
		findViewById(R.id.buttonStopScan).setOnClickListener(v -> bluetoothLeService.stopDeviceScan());
		findViewById(R.id.buttonConnect).setOnClickListener(v -> {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			String savedDevice = settings.getString("ptt_device", null);
			// TextUtils.isEmpty treats a missing preference (null) and an empty string alike.
			if (TextUtils.isEmpty(savedDevice)) {
				new AlertDialog.Builder(this)
						.setTitle("No device selected!")
						.setMessage("You must select a device to connect to first!")
						.setPositiveButton("OK", null)
						.setNeutralButton("Scan", ((dialog, which) -> startDeviceScan()))
						.show();
			} else {
				connectButton();
			}
		});
		// The buttons are switched to the disconnected layout at once, and the field is cleared
		// before unbinding so later clicks bind a fresh service.
		findViewById(R.id.buttonDisconnect).setOnClickListener(v -> {
			bluetoothLeService.disconnect();
			bluetoothLeService.close();
			bluetoothLeService = null;
			updateDeviceButtons(BluetoothProfile.STATE_DISCONNECTED);
			unbindService(bleServiceConnection);
		});

		// Reattaches to a service left running, for example one kept connected past onDestroy,
		// without starting it again; no task is pending, so only the buttons are updated from its
		// state.
		if (isMyServiceRunning(BluetoothLeService.class)) {
			Intent intent = new Intent(this, BluetoothLeService.class);
			bindService(intent, bleServiceConnection, BIND_AUTO_CREATE);
		}


		// All three permissions are requested together; any refusal disables the whole UI below.
		String[] permissions = new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN,
		};
		Dexter.withContext(this)
				.withPermissions(
						permissions
				).withListener(new MultiplePermissionsListener() {
					@Override
					public void onPermissionsChecked(MultiplePermissionsReport report) {
						// The four buttons are enabled only when every permission was granted.
						boolean areAllPermissionsGranted = report.areAllPermissionsGranted();
						findViewById(R.id.buttonStartScan).setEnabled(areAllPermissionsGranted);
						findViewById(R.id.buttonStopScan).setEnabled(areAllPermissionsGranted);
						findViewById(R.id.buttonConnect).setEnabled(areAllPermissionsGranted);
						findViewById(R.id.buttonDisconnect).setEnabled(areAllPermissionsGranted);

						if (!areAllPermissionsGranted) {
							new AlertDialog.Builder(MainActivity.this)
									.setTitle("Permissions required!")
									.setMessage("You need to allow all required permissions to use this app!\n\nPlease start the app again and allow all permissions.")
									.setPositiveButton("OK", ((dialog, which) -> finish()))
									.show();
						}

					}

					@Override
					public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
						// OK lets the permission request continue; Exit finishes the activity.
						new AlertDialog.Builder(MainActivity.this)
								.setTitle("Permissions required!")
								.setMessage("You need to allow all required permissions to use this app!\n\nLocation access is required to scan for nearby BLE devices.")
								.setPositiveButton("OK", ((dialog, which) -> token.continuePermissionRequest()))
								.setNegativeButton("Exit", ((dialog, which) -> finish()))
								.show();
					}
				}).check();
	}

	private void updateScanButtons() {
		findViewById(R.id.buttonStartScan).setVisibility(isScanning ? View.GONE : View.VISIBLE);
		findViewById(R.id.buttonStopScan).setVisibility(isScanning ? View.VISIBLE : View.GONE);
	}

	private void updateDeviceButtons(int connectionState) {
		// Only STATE_CONNECTED shows Disconnect; every other state, such as connecting or
		// disconnecting, shows Connect.
		findViewById(R.id.buttonConnect).setVisibility(connectionState == BluetoothProfile.STATE_CONNECTED ? View.GONE : View.VISIBLE);
		findViewById(R.id.buttonDisconnect).setVisibility(connectionState == BluetoothProfile.STATE_CONNECTED ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_about) {
			new AboutActivity.Builder(this)
					.setIcon(R.mipmap.ic_launcher)
					.setIsRelease(true)
					.setVersionName("1.1.0")
					.setAttributionsAsset(null)
					.setUtmSource("ble_trigger")
					.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void startDeviceScan() {
		// Old results are cleared before the new scan; the scan itself starts in the service once
		// it is bound.
		deviceAdapter.clear();
		foundDevices.clear();
		runWhenServiceReadyTask = "scan";
		startBleService();
	}

	private void connectButton() {
		runWhenServiceReadyTask = "connect";
		startBleService();
	}

	/**
	 * When unbound, the service is both bound and started, so it survives a later unbind; the
	 * pending task then runs from onServiceConnected. When already bound, the task runs at once.
	 */
	private void startBleService() {
		if (bluetoothLeService == null) {
			Log.v(TAG, "creating with bindService");
			Intent intent = new Intent(this, BluetoothLeService.class);
			bindService(intent, bleServiceConnection, BIND_AUTO_CREATE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}
		} else {
			runWhenServiceReady();
		}
	}

	/**
	 * Runs the task recorded by startDeviceScan or connectButton; a null or unknown task does
	 * nothing. The task is reset so a later bind, such as the one in onCreate, does not repeat it.
	 * For "connect", the address comes from preferences, so a row click with no service connects
	 * to the row it just saved.
	 */
	private void runWhenServiceReady() {
		if ("scan".equals(runWhenServiceReadyTask)) {
			bluetoothLeService.startDeviceScan();
		} else if ("connect".equals(runWhenServiceReadyTask)) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			String savedDevice = settings.getString("ptt_device", null);
			Toast.makeText(this, "Connecting to " + savedDevice, Toast.LENGTH_SHORT).show();
			bluetoothLeService.connect(savedDevice);
		}
		runWhenServiceReadyTask = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A pause without a stop kept the earlier receiver; it is replaced, not doubled.
		if (bleDeviceReceiver != null) {
			unregisterReceiver(bleDeviceReceiver);
		}
		bleDeviceReceiver = new BleDeviceReceiver();
		IntentFilter filter = new IntentFilter();
		// The actions the service broadcasts; the receiver is registered as not exported, so only
		// broadcasts from within this app reach it.
		filter.addAction("com.example.bluetooth.le.ACTION_SCAN_STARTED");
		filter.addAction("com.example.bluetooth.le.ACTION_SCAN_STOPPED");
		filter.addAction("com.example.bluetooth.le.ACTION_DEVICE_FOUND");
		filter.addAction("com.example.bluetooth.le.ACTION_TRIGGER_CHANGED");
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		ContextCompat.registerReceiver(this, bleDeviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Reread on every resume, because a connection made elsewhere may have saved a new
		// address.
		selectedAddress = settings.getString("ptt_device", null);
		TextView textView = findViewById(R.id.textView);

		if (TextUtils.isEmpty(selectedAddress)) {
			textView.setText("No device selected yet");
		} else {
			textView.setText(selectedAddress);
		}

		updateScanButtons();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (bleDeviceReceiver != null) {
			unregisterReceiver(bleDeviceReceiver);
			bleDeviceReceiver = null;
		}
		// Only a service this activity is still bound to is handled here.
		if (bluetoothLeService != null) {
			bluetoothLeService.stopDeviceScan();
			// The receiver is gone, so ACTION_SCAN_STOPPED no longer arrives to clear this.
			isScanning = false;
			int connectionState = bluetoothLeService.getConnectionState();
			Log.v(TAG, "onStop: ConnectionState=" + connectionState);
			// An idle service is closed and unbound so it can stop; a connecting or connected one
			// stays bound so its link outlives the hidden activity.
			if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
				bluetoothLeService.disconnect();
				bluetoothLeService.close();
				bluetoothLeService = null;
				unbindService(bleServiceConnection);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Still bound while connected; the started service keeps the link after unbinding.
		if (bluetoothLeService != null) {
			unbindService(bleServiceConnection);
		}
	}

	/**
	 * Matches running services by fully qualified class name; the first match returns true.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public class BleDeviceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Found devices count only while a scan is active; the address is the key, so a device
			// reported twice adds just one row.
			if ("com.example.bluetooth.le.ACTION_DEVICE_FOUND".equals(intent.getAction()) && isScanning) {
				String found_address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DEVICE_ADDRESS");
				String found_name = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DEVICE_NAME");
				if (!foundDevices.contains(found_address)) {
					Log.d(TAG, "found device: " + found_name + " @ " + found_address);
					// The address is recorded at once while the row is added through post, so a
					// repeat broadcast arriving before the post runs is still filtered out.
					foundDevices.add(found_address);
					deviceList.post(() -> deviceAdapter.add(found_name + "\n" + found_address));
				}
			} else if ("com.example.bluetooth.le.ACTION_SCAN_STARTED".equals(intent.getAction())) {
				isScanning = true;
				updateScanButtons();
			} else if ("com.example.bluetooth.le.ACTION_SCAN_STOPPED".equals(intent.getAction())) {
				isScanning = false;
				updateScanButtons();
			} else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(intent.getAction())) {
				String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DEVICE_ADDRESS");
				Toast.makeText(context, "Connected to " + address + "!", Toast.LENGTH_SHORT).show();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				// The connected device becomes the saved default, so a later Connect click or app
				// start reuses it.
				settings.edit().putString("ptt_device", address).apply();
				selectedAddress = address;
				updateDeviceButtons(BluetoothProfile.STATE_CONNECTED);
				TextView textView = findViewById(R.id.textView);
				textView.post(() -> textView.setText(address));
			} else if ("com.example.bluetooth.le.ACTION_TRIGGER_CHANGED".equals(intent.getAction())) {
				// A missing extra reads as false, which shows the released state.
				boolean triggerPressed = intent.getBooleanExtra("com.example.bluetooth.le.EXTRA_DATA", false);
				Log.v(TAG, "onReceive for " + intent.getAction() + " with " + triggerPressed);
				TextView textView = findViewById(R.id.textView);
				// "[D]" means the trigger is pressed and "[U]" released. The address shown is the
				// saved one, or the one connected since.
				textView.setText(selectedAddress + " " + (triggerPressed ? "[D]" : "[U]"));
			}
		}
	}

	private final ServiceConnection bleServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.v(TAG, "onServiceConnected");
			// The binder is cast to BluetoothLeService.LocalBinder to get the service instance.
			bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// If the service cannot initialize, the activity finishes and the pending task never
			// runs.
			if (!bluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
				return;
			}
			int connectionState = bluetoothLeService.getConnectionState();
			Log.v(TAG, "onServiceConnected with state: " + connectionState);
			// Buttons follow the service's real state, which matters when reattaching to a service
			// that is already connected.
			updateDeviceButtons(connectionState);
			runWhenServiceReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.v(TAG, "onServiceDisconnected");
			// The platform calls this only when the service connection is lost, not after
			// unbindService; clearing the field makes the next action bind again.
			bluetoothLeService = null;
		}

	};
}
