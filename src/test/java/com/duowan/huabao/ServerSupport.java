/*
 * Base class of the tests that use HTTP. Before each test it routes the app's requests, through
 * the proxy properties, to one NewsServer started once and reused. A test can then point the proxy
 * at a dead port or at a one-off server until the next test's setup. waitFor polls a condition
 * while running the main looper, and articleList and rows dig the ListView and ArticleAdapter out
 * of the pull-to-refresh view.
 */
package com.duowan.huabao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.duowan.huabao.adapter.ArticleAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import example.NewsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;

/**
 * Points the app's fixed URLs at the stub server, and waits for work that crosses threads.
 */
public abstract class ServerSupport {
	/**
	 * Static, so one server with its in-memory votes and comments serves every test in the run.
	 */
	private static NewsServer server;

	@Before
	public void useStubServer() throws IOException {
		if (server == null) {
			server = new NewsServer(0);
		}
		server.useAsProxy();
	}

	/** Sends the app's requests to a port where nothing listens. */
	static void useDeadServer() throws IOException {
		// Port 0 gets a free port; once the socket is closed nothing listens there, so connecting
		// fails.
		ServerSocket socket = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		socket.close();
	}

	/**
	 * Sends the app's requests to a server that answers every one with status and body, once
	 * release (when given) is counted down.
	 */
	static HttpServer useServerAnswering(int status, String body, AtomicInteger hits, CountDownLatch release)
			throws IOException {
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			hits.incrementAndGet();
			try {
				if (release != null) {
					// Holds this answer, and the thread serving it, until the test counts the
					// latch down.
					release.await();
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(status, body.getBytes("UTF-8").length);
			exchange.getResponseBody().write(body.getBytes("UTF-8"));
			exchange.close();
		});
		other.start();
		System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
		return other;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// Idles before the first check, so results already posted to the main looper, as Loader's
		// are, get delivered.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			// Fails after 15 seconds instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static ListView articleList(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.article_list)).getRefreshableView();
	}

	static ArticleAdapter rows(Activity activity) {
		return (ArticleAdapter) ((HeaderViewListAdapter) articleList(activity).getAdapter()).getWrappedAdapter();
	}
}
