/*
 * Writes error logs only in debug builds and drops them otherwise.
 */
package com.duowan.huabao.util;

import com.duowan.huabao.BuildConfig;

public class Log {
	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.e(tag, msg);
		}
	}
}
