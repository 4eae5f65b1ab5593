/*
 * Tells whether the phone's Android version has the LE scanner that the app needs.
 */
package com.dortarix.bletrigger;

import android.os.Build;

public class DeviceHelper {
	/**
	 * BluetoothLeScanner, which BluetoothLeService scans with, came in Android 5.0, so an older
	 * phone is not supported.
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
