/*
 * Device helpers that read the screen size, the first non-loopback IPv4 address, and whether a
 * network is connected, the last through the Context that Logger holds.
 */
package com.dalnorix.tianwei.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.dalnorix.tianwei.sdk.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class AppUtils {

	/**
	 * 屏幕分辨率，宽x高
	 */
	public static String getWindowResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	/**
	 * 本机第一个非回环的IPv4地址，没有时返回空串
	 */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and addresses are walked in the order the system lists them, so with
			// several networks the first IPv4 address found wins; any exception gives the empty
			// string.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 网络是否连接，使用Logger.start时保存的Context
	 */
	public static boolean isConnected() {
		// Gives false, not an exception, when Logger has no context yet or its reference has been
		// cleared.
		Context context = Logger.SContext == null ? null : Logger.SContext.get();
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
