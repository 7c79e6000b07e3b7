/*
 * Gives millisecond timestamps that strictly increase between calls.
 */
package com.dalnorix.tianwei.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志时间
 */
public class LoggerTime {

	private static long lastTime;

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * 当前时间，精确到毫秒，连续两次调用得到不同的值（用作缓存目录名与zip条目名）
	 */
	public static synchronized String getCurrentTime() {
		// Two calls in the same millisecond yield t and t + 1, so later stamps can run ahead of
		// the clock.
		lastTime = Math.max(currentTimeMillis(), lastTime + 1);
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(lastTime));
	}
}
