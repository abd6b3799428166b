/*
 * Keeps the application context in a static field set by init, so getAppContext returns null until
 * init has run. md5 turns any string into a fixed-length key, and clearData empties the disk cache
 * through CacheManager.
 */
package com.duowan.huabao.util;

import android.content.Context;

import com.duowan.huabao.cache.CacheManager;

import java.security.MessageDigest;

/**
 * Holds the application context and the small helpers the rest of the app shares.
 */
public class Common {
	private static Context appContext;

	public static void init(Context context) {
		// Keeping the application context, not the one passed in, means no activity is held for
		// the life of the process.
		appContext = context.getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Lower-case hex, so the result is always a valid DiskLruCache key.
	 */
	public static String md5(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x pads each byte to two digits, so the 16 digest bytes always give 32
				// characters; a byte 0x0a gives "0a", not "a".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Empties the disk cache. ClearService runs it off the main thread.
	 */
	public static void clearData() {
		CacheManager.getInstance().clearCache();
	}
}
