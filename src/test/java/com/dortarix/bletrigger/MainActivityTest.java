/*
 * Robolectric tests that drive MainActivity through its views, with the real BluetoothLeService
 * bound through shadows and with shadow scanners and GATT objects in place of the radio. setUp
 * turns the adapter on, grants every permission and makes bindService hand over the service's
 * binder, and each test then removes what it needs to. The helpers launch the screen with Dexter's
 * permission activity, feed scan results, accept the GATT connection and press views and dialog
 * buttons. Each helper idles the main looper at its end, so broadcasts, toasts and dialogs have
 * arrived before the asserts run.
 */
package com.dortarix.bletrigger;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.dortarix.devkit.about.AboutActivity;
import com.karumi.dexter.DexterActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * accept() looks up the GATT connection by this address, so tests that connect must advertise
	 * or save this one.
	 */
	private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
	private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	/**
	 * A single service instance per test: setUp binds its binder, so the screen and the asserts
	 * work on the same object.
	 */
	private final ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class).create();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// With the adapter on, the Bluetooth-off dialog stays away; only the test that expects it
		// turns the adapter off.
		shadowOf(adapter).setEnabled(true);
		shadowOf(app).grantPermissions(LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		// As the system would, bindService hands over the service's own binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.get().onBind(null));
	}

	/** Opens the screen; returns Dexter's activity, which asks for what is not granted. */
	private Activity launch() {
		// setup() runs create, start and resume. MainActivity then starts Dexter's activity, which
		// is built from that started intent.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Activity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idle();
		return dexter;
	}

	private void answer(Activity dexter, int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
		// Every requested permission gets the same answer.
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, result);
		dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		idle();
	}

	private void idle() {
		// Runs what is queued on the main thread, such as broadcasts sent by the service and
		// dialogs or toasts posted by the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void tapFirstRow() {
		((ListView) activity.findViewById(R.id.deviceList)).performItemClick(null, 0, 0);
		idle();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void answerDialog(String title, int button) {
		// Checking the title first stops a test from pressing a button on the wrong dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	private Set<ScanCallback> scanCallbacks() {
		// The shadow scanner's registered callbacks; an empty set means no scan is running.
		return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
	}

	/** The device is seen by the scan that registered callback. */
	private void advertise(ScanCallback callback, String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// RSSI -50, a timestamp of 0 and no scan record are given, because the service reads only
		// the device.
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
		idle();
	}

	/** The button, offering these services, accepts the GATT connection that the app opened. */
	private BluetoothGatt accept(BluetoothGattService... services) {
		// get(0) throws unless the app has already called connect for this address.
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		for (BluetoothGattService gattService : services) {
			// Services are added before notifyConnection, because the service starts discovery as
			// soon as it hears of the connection.
			shadowOf(gatt).addDiscoverableService(gattService);
		}
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle();
		return gatt;
	}

	private BluetoothGatt connectByRow(BluetoothGattService... services) {
		launch();
		click(R.id.buttonStartScan);
		// The only registered callback is the service's own scanCallback.
		advertise(scanCallbacks().iterator().next(), ADDRESS, "PTT");
		tapFirstRow();
		assertEquals("Connecting to " + ADDRESS, ShadowToast.getTextOfLatestToast());
		return accept(services);
	}

	@Test
	public void opensWithTheSavedDevice() {
		launch();
		assertEquals("No device selected yet", text(R.id.textView));
		assertFalse(shown(R.id.textHardware));
		// commit() writes synchronously, so the second launch reads the saved address.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ptt_device", ADDRESS).commit();
		launch();
		assertEquals(ADDRESS, text(R.id.textView));
	}

	@Test
	public void warnsOnAnUnsupportedPhone() {
		// 20 is one below LOLLIPOP (21), so DeviceHelper.isSupported returns false.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
		// Installed, the app holds this permission of its own, which androidx.core uses before Android 13.
		shadowOf(app).grantPermissions(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
		launch();
		assertTrue(shown(R.id.textHardware));
		assertTrue(text(R.id.textHardware).contains("(" + Build.MODEL + ")"));
	}

	@Test
	public void bluetoothOffShowsTheDialogWhoseExitFinishes() {
		shadowOf(adapter).setEnabled(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		answerDialog("Bluetooth not enabled!", BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void permissionsGrantedEnableTheButtons() {
		launch();
		for (int id : new int[]{R.id.buttonStartScan, R.id.buttonStopScan, R.id.buttonConnect, R.id.buttonDisconnect}) {
			assertTrue(activity.findViewById(id).isEnabled());
		}
		// No dialog at all means neither a rationale nor a denial was shown.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void permissionDeniedDisablesTheButtonsAndOkFinishes() {
		shadowOf(app).denyPermissions(LOCATION);
		// Only location is missing, so Dexter asks for it, and answer() denies it.
		answer(launch(), PERMISSION_DENIED);
		assertFalse(activity.findViewById(R.id.buttonConnect).isEnabled());
		answerDialog("Permissions required!", BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rationaleOkContinuesTheRequestAndExitFinishes() {
		shadowOf(app).denyPermissions(LOCATION);
		// With a rationale due, the app first shows "Permissions required!", and OK lets the
		// request go on with location alone.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
		Activity dexter = launch();
		answerDialog("Permissions required!", BUTTON_POSITIVE);
		assertArrayEquals(new String[]{LOCATION}, shadowOf(dexter).getLastRequestedPermission().requestedPermissions);
		answer(dexter, PERMISSION_GRANTED);
		// Answering through Dexter doesn't grant the permission in the shadow app, so the second
		// launch shows the rationale again, and its negative button exits.
		launch();
		answerDialog("Permissions required!", BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scanListsEachDeviceOnceUntilStopped() {
		launch();
		click(R.id.buttonStartScan);
		assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Robolectric doesn't run onStartCommand for startService, so it is run here with flags 0
		// and startId 1 to reach startForeground.
		service.startCommand(0, 1);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		assertTrue(shown(R.id.buttonStopScan) && !shown(R.id.buttonStartScan));
		ScanCallback callback = scanCallbacks().iterator().next();
		advertise(callback, ADDRESS, "PTT");
		advertise(callback, "AA:BB:CC:DD:EE:02", "Other");
		advertise(callback, ADDRESS, "PTT");
		ListAdapter rows = ((ListView) activity.findViewById(R.id.deviceList)).getAdapter();
		// Three results with one address repeated give two rows.
		assertEquals(2, rows.getCount());
		// Each row is the name, a newline, then the address.
		assertEquals("PTT\n" + ADDRESS, rows.getItem(0));

		click(R.id.buttonStopScan);
		assertTrue(shown(R.id.buttonStartScan) && scanCallbacks().isEmpty());
		// The old callback still makes the service broadcast, yet the list stays at two rows after
		// stopping.
		advertise(callback, "AA:BB:CC:DD:EE:03", "Late");
		assertEquals(2, rows.getCount());
	}

	@Test
	public void tappingARowConnectsAndSavesTheDevice() {
		connectByRow();
		// Picking a row also stops the scan.
		assertTrue(scanCallbacks().isEmpty());
		assertEquals("Connected to " + ADDRESS + "!", ShadowToast.getTextOfLatestToast());
		assertEquals(ADDRESS, PreferenceManager.getDefaultSharedPreferences(app).getString("ptt_device", null));
		assertEquals(ADDRESS, text(R.id.textView));
		assertTrue(shown(R.id.buttonDisconnect) && !shown(R.id.buttonConnect));
	}

	@Test
	public void connectUsesTheSavedDeviceOrOffersAScan() {
		launch();
		click(R.id.buttonConnect);
		// The neutral button of the no-device dialog starts a scan.
		answerDialog("No device selected!", BUTTON_NEUTRAL);
		assertFalse(scanCallbacks().isEmpty());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ptt_device", ADDRESS).commit();
		click(R.id.buttonConnect);
		assertEquals("Connecting to " + ADDRESS, ShadowToast.getTextOfLatestToast());
		accept();
		assertTrue(shown(R.id.buttonDisconnect));
	}

	@Test
	public void triggerShowsDownAndUp() {
		BluetoothGattService gattService = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// The read-only characteristic comes first, so the service must skip it to find the
		// notifying one.
		gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_READ, 0));
		BluetoothGattCharacteristic trigger = new BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_NOTIFY, 0);
		// This is the UUID the service looks for. Without this descriptor nothing is written, and
		// the ENABLE_NOTIFICATION_VALUE check fails.
		BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
		trigger.addDescriptor(config);
		gattService.addCharacteristic(trigger);
		BluetoothGatt gatt = connectByRow(gattService);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
		for (byte value : new byte[]{1, 0}) {
			// As the system does: the value is set, then the callback gets it.
			trigger.setValue(new byte[]{value});
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, trigger, trigger.getValue());
			idle();
			// A value of 1 appends " [D]" to the address, and 0 appends " [U]".
			assertEquals(ADDRESS + (value == 1 ? " [D]" : " [U]"), text(R.id.textView));
		}
	}

	@Test
	public void disconnectClosesTheLinkAndStopsTheService() {
		BluetoothGatt gatt = connectByRow();
		click(R.id.buttonDisconnect);
		assertTrue(shadowOf(gatt).isClosed());
		// Disconnecting unbinds the screen once, and close() stops the service.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shown(R.id.buttonConnect));
	}

	@Test
	public void leavingStopsTheScanAndUnbindsOnlyWhenIdle() {
		launch();
		click(R.id.buttonStartScan);
		advertise(scanCallbacks().iterator().next(), ADDRESS, "PTT");
		controller.pause().resume().pause().stop();
		// Once stopped, the screen has ended the scan and unregistered its receivers, and with no
		// link it unbinds once.
		assertTrue(scanCallbacks().isEmpty() && shadowOf(app).getRegisteredReceivers().isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// After the restart the rows found earlier are still listed, so the first row can be
		// tapped without a new scan.
		controller.restart().resume();
		assertTrue(shown(R.id.buttonStartScan));
		tapFirstRow();
		accept();
		assertTrue(shown(R.id.buttonDisconnect));
		controller.pause().stop();
		// With a link up, stopping the screen keeps it bound, so the service lives on.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void comingBackBindsToTheRunningService() {
		connectByRow();
		controller.pause().stop().destroy();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, BluetoothLeService.class);
		// The relaunched screen learns from ActivityManager that the service runs, binds again and
		// shows Disconnect.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		launch();
		assertTrue(shown(R.id.buttonDisconnect));
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		launch();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		String shown = shadowOf(about.getWindow().getDecorView()).innerText();
		// The shown text is the failure message, so a mismatch prints what the screen held.
		assertTrue(shown, shown.contains("BLE Trigger") && shown.contains("Version 1.1.0"));
	}
}
