/*
 * Covers the main screen against NewsServer: the six menu types and the newest ten home articles,
 * refresh over a cached list, and toasts for a failed or unparsable refresh. It also covers paging
 * with the footer button, rows kept through a rotation, the cached first page shown with no
 * server, a type's own list, the settings item and the analytics calls. Rows are read from the
 * ArticleAdapter inside the list's header adapter, and every network step is awaited with waitFor.
 */
package com.duowan.huabao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.duowan.huabao.adapter.ArticleAdapter;
import com.duowan.huabao.cache.CacheManager;
import com.duowan.huabao.entity.Article;
import com.duowan.huabao.fragment.ArticleListFragment;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerSupport {

	private static int id(ArticleAdapter rows, int position) {
		// -1 marks an article with no id field.
		return ((Article) rows.getItem(position)).getInt(Article.ID, -1);
	}

	/** The footer's button, which follows the header and the ten rows of a first page. */
	private static Button addMoreButton(MainActivity activity) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) articleList(activity).getAdapter();
		// The footer is at this position only while exactly one page of ten rows is shown, so this
		// must be called before loading more.
		return (Button) adapter.getView(adapter.getHeadersCount() + 10, null, articleList(activity))
				.findViewById(R.id.list_add_more_btn);
	}

	@Test
	public void startShowsTheTypesAndTheNewestHomeArticles() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) activity.findViewById(R.id.menu_listview);
		String[] types = {Article.TYPE_ALL, Article.TYPE_CNM, Article.TYPE_SWX, Article.TYPE_SSJ,
				Article.TYPE_XY, Article.TYPE_LSC};
		assertEquals(types.length, menu.getAdapter().getCount());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], menu.getAdapter().getItem(i));
		}
		ArticleAdapter rows = rows(activity);
		waitFor(() -> rows.getCount() == 10);
		// Newest first: ids 25 down to 16.
		assertEquals(25, id(rows, 0));
		assertEquals(16, id(rows, 9));
	}

	@Test
	public void refreshPutsNewerArticlesFirstAndReplacesAListThatIsTooOld() throws Exception {
		// Two runs: one with a cached list topped by id 20 and one topped by id 3, each holding
		// three ids counting down.
		for (int newest : new int[] {20, 3}) {
			JSONArray cached = new JSONArray();
			for (int id = newest; id > newest - 3; id--) {
				cached.put(new JSONObject().put(Article.ID, id));
			}
			CacheManager.getInstance().putString("huabao_article_list_" + Article.TYPE_ALL, cached.toString());
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			ArticleListFragment list = (ArticleListFragment) activity.getSupportFragmentManager()
					.findFragmentById(R.id.content_frame);
			ArticleAdapter rows = rows(activity);
			// A first show refreshes by itself; a pull asks for what is newer still, which is none.
			list.onRefresh(null);
			// Waits until the list no longer holds just the three cached rows.
			waitFor(() -> rows.getCount() != 3);
			assertEquals(25, id(rows, 0));
			// For 20, 19, 18 the five newer ids 25 to 21 are put on top, giving 8 rows that end at
			// 18. For 3, 2, 1 the list is replaced by the plain first page, 25 to 16.
			assertEquals(newest == 20 ? 8 : 10, rows.getCount());
			assertEquals(newest == 20 ? 18 : 16, id(rows, rows.getCount() - 1));
		}
	}

	@Test
	public void failedOrBrokenRefreshToasts() throws Exception {
		useDeadServer();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> "获取网络数据失败".equals(ShadowToast.getTextOfLatestToast()));
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer broken = useServerAnswering(200, "<html>", new AtomicInteger(), answer);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list is left for another type before its refresh fails.
		((ListView) activity.findViewById(R.id.menu_listview)).performItemClick(null, 2, 2);
		// Lets the type switch finish on the main thread before the held answer is released.
		shadowOf(Looper.getMainLooper()).idle();
		answer.countDown();
		// The count includes the failure toast of the first activity; the latest must be the parse
		// error.
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertEquals("数据解析异常", ShadowToast.getTextOfLatestToast());
		broken.stop(0);
	}

	@Test
	public void loadMoreAppendsOlderArticlesUntilNoneRemain() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ArticleAdapter rows = rows(activity);
		waitFor(() -> rows.getCount() == 10);
		Button addMore = addMoreButton(activity);
		addMore.performClick();
		// While a page loads, the button shows the loading text.
		assertEquals(activity.getString(R.string.add_more_ing), addMore.getText());
		waitFor(() -> rows.getCount() == 20);
		assertEquals(View.VISIBLE, addMore.getVisibility());
		assertEquals(activity.getString(R.string.add_more), addMore.getText());
		addMore.performClick();
		// The second click brings the last five articles, ids 5 to 1, and with none left the
		// button is hidden.
		waitFor(() -> rows.getCount() == 25);
		// Row 10 is the first appended row, so older pages go after the first page.
		assertEquals(15, id(rows, 10));
		assertEquals(1, id(rows, 24));
		assertEquals(View.GONE, addMore.getVisibility());
	}

	@Test
	public void loadedArticlesStayThroughARotation() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> rows(controller.get()).getCount() == 10);
		addMoreButton(controller.get()).performClick();
		waitFor(() -> rows(controller.get()).getCount() == 20);
		// The 20 rows must be there at once after recreate, without any wait.
		controller.recreate();
		assertEquals(20, rows(controller.get()).getCount());
		assertEquals(6, id(rows(controller.get()), 19));
	}

	@Test
	public void theFirstPageIsCachedAndShownOnTheNextOpen() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		ArticleAdapter rows = rows(first.get());
		waitFor(() -> rows.getCount() == 10);
		// The first activity is ended fully before the server goes away, so the second can only
		// show the cached page.
		first.pause().stop().destroy();
		useDeadServer();
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(10, rows(second).getCount());
		assertEquals(25, id(rows(second), 0));
	}

	@Test
	public void aTypeTappedInTheMenuShowsItsOwnList() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) activity.findViewById(R.id.menu_listview);
		menu.performItemClick(null, 2, 2);
		// Position 2 is TYPE_SWX, which has five articles.
		waitFor(() -> rows(activity).getCount() == 5);
		for (int i = 0; i < 5; i++) {
			assertEquals(Article.TYPE_SWX, ((Article) rows(activity).getItem(i)).getString(Article.TYPE, ""));
		}
	}

	@Test
	public void theOptionsMenuOpensTheSettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 1000 is MainActivity's SETTING_ID.
		shadowOf(activity).clickMenuItem(1000);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void screensReportResumeAndPauseToAnalytics() {
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		String logs = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			logs += item.msg + ";";
		}
		// Only the onResume and onPause of MainActivity, in that order, must appear in the log.
		assertTrue(logs, logs.contains("onResume MainActivity;onPause MainActivity;"));
	}
}
