/*
 * Runs HTTP GETs on a shared pool of three threads and posts each outcome to the main looper.
 * getString builds the query, retries the fetch and hands the UTF-8 body or a failure state to a
 * handler. asynImage takes a bitmap from CacheManager or else the network, and caches a downloaded
 * one before scaling it. It sets the bitmap only if the view's tag still names the same url. read
 * does the fetching for both, and runOnMainThread the hand-back.
 */
package com.duowan.huabao.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.duowan.huabao.cache.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads strings and pictures off the main thread and hands the results back on the main thread.
 */
public class Loader {
	public static final int STATE_SUCCESS = 1;
	/**
	 * Every try failed: a network error or an HTTP status of 400 or above.
	 */
	public static final int STATE_FAIL = 2;

	private static final String TAG = Loader.class.getName();
	/**
	 * In milliseconds, applied to connecting and again to each read.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * At most three loads run at once and further calls queue, so pictures and string requests can
	 * delay each other.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	public interface StringResponseHandler {
		void dealResponse(int state, String responseBody);
	}

	public static void getStringFromNetwork(String url, Map<String, String> params,
			StringResponseHandler handler) {
		// A single try, so one network error reports STATE_FAIL at once.
		getString(url, params, 1, handler);
	}

	/**
	 * Sends params as the query of a GET and tries up to tryTimes times before reporting
	 * STATE_FAIL.
	 */
	public static void getString(final String url, final Map<String, String> params,
			final int tryTimes, final StringResponseHandler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				// Stops at the first body read, even an empty one, because only null counts as
				// failure. A tryTimes of 0 or less makes no request and reports STATE_FAIL.
				for (int i = 0; i < tryTimes && body == null; i++) {
					try {
						// read throws for a status of 400 or above, so a server error is also a
						// failed try and is retried; LoaderTest sees three hits for tryTimes 3.
						body = new String(read(withQuery(url, params)), "UTF-8");
					} catch (IOException e) {
						Log.e(TAG, url + " " + e);
					}
				}
				final String result = body;
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// result is null exactly when every try failed, so the handler gets either
						// STATE_FAIL with null or STATE_SUCCESS with the text.
						handler.dealResponse(result == null ? STATE_FAIL : STATE_SUCCESS, result);
					}
				});
			}
		});
	}

	/**
	 * Shows the picture at url in view, from the disk cache or else from the network, scaled to
	 * width; a height of 0 keeps the picture's proportions. A view reused for another url in the
	 * meantime is left alone.
	 */
	public static void asynImage(final ImageView view, final String url, final int width,
			final int height) {
		// The tag is set on the calling thread before the work is queued. A later call for the
		// same view overwrites it, and this load's result is then dropped at the tag check below.
		view.setTag(url);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				CacheManager cacheManager = CacheManager.getInstance();
				Bitmap bitmap = cacheManager.getBitmap(url);
				if (bitmap == null) {
					try {
						byte[] data = read(url);
						// decodeByteArray gives null for data that is not a picture. Both that and
						// a network error leave the view untouched and cache nothing.
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					} catch (IOException e) {
						Log.e(TAG, url + " " + e);
					}
					if (bitmap == null) {
						return;
					}
					// The unscaled bitmap is cached, so later callers scale from the original
					// size, whatever width they ask for.
					cacheManager.putBitmap(url, bitmap);
				}
				if (width > 0) {
					// With height 0 the proportions are kept: a 640x400 picture at width 320 gets
					// 400*320/640 = 200. Multiplying first keeps integer division from losing more
					// than the last fraction.
					int h = height > 0 ? height : bitmap.getHeight() * width / bitmap.getWidth();
					bitmap = Bitmap.createScaledBitmap(bitmap, width, h, true);
				}
				final Bitmap result = bitmap;
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Rows get reused, so the view may by now show another url; only a
						// matching tag receives this picture.
						if (url.equals(view.getTag())) {
							view.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private static String withQuery(String url, Map<String, String> params) throws IOException {
		if (params == null || params.isEmpty()) {
			return url;
		}
		// Joins onto a query already in url with &, and otherwise starts one with ?.
		StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
		for (Map.Entry<String, String> param : params.entrySet()) {
			sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
		}
		return sb.substring(0, sb.length() - 1);
	}

	private static byte[] read(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			// Statuses of 400 and above become an IOException, so callers treat them like network
			// errors.
			if (conn.getResponseCode() >= 400) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// Runs whether the read worked or threw.
			conn.disconnect();
		}
	}

	private static void runOnMainThread(Runnable runnable) {
		// Posting only queues the runnable, so it runs after the main thread's current work.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
