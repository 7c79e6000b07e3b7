/*
 * Reads the device id from the system's ANDROID_ID secure setting; the result is null if the
 * setting is missing.
 */
package com.dalnorix.tianwei.sdk.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdentifier {

	/**
	 * 设备标识，取系统的ANDROID_ID
	 */
	public static String getAAADeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
