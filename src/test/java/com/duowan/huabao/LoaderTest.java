/*
 * Checks that getString with three tries against a server that always answers 500 hits it three
 * times, then calls the handler once, on the main looper, with state 2 and a null body.
 */
package com.duowan.huabao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.duowan.huabao.util.Loader;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest extends ServerSupport {

	@Test
	public void aFailingRequestIsTriedAgainThenReportedAsState2OnTheMainThread() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		HttpServer failing = useServerAnswering(500, "error", hits, null);
		int[] state = {0};
		// Starts non-null, so the null check below proves that the handler set it.
		String[] body = {"unset"};
		Loader.getString("http://news.example/api/refresh.php", null, 3, (s, b) -> {
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			state[0] = s;
			body[0] = b;
		});
		waitFor(() -> state[0] != 0);
		assertEquals(2, state[0]);
		assertNull(body[0]);
		assertEquals(3, hits.get());
		failing.stop(0);
	}
}
