/*
 * Drives DetailActivtiy and CommentActivity against NewsServer. One test taps the first article
 * row and follows its intent to the detail page, then checks the loaded url, that menu item 2000
 * loads it again and that home finishes the screen. One checks the toasts after a ding, a cai and
 * a vote with no server. One opens the comments of article 7, checks their url and checks how Back
 * walks the WebView history.
 */
package com.duowan.huabao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest extends ServerSupport {

	/**
	 * The article id travels as a string extra named id, as in the intent a tapped row starts.
	 */
	private static DetailActivtiy openDetail(String id) {
		Intent intent = new Intent().putExtra("id", id);
		return Robolectric.buildActivity(DetailActivtiy.class, intent).setup().get();
	}

	@Test
	public void aTappedRowOpensItsArticlePage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> rows(main).getCount() == 10);
		ListView list = articleList(main);
		// The pull-to-refresh header takes position 0.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivtiy.class.getName(), intent.getComponent().getClassName());
		assertEquals("25", intent.getStringExtra("id"));

		DetailActivtiy detail = Robolectric.buildActivity(DetailActivtiy.class, intent).setup().get();
		WebView webView = (WebView) detail.findViewById(R.id.detail_webviw);
		String url = "http://news.example/api/detail.php?id=25";
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// Loads another page first, so the check after item 2000 proves the article url was loaded
		// again rather than left over.
		webView.loadUrl("file:///android_asset/page/error.html");
		shadowOf(detail).clickMenuItem(2000);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		shadowOf(detail).clickMenuItem(android.R.id.home);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void votesToastTheirResult() throws Exception {
		DetailActivtiy detail = openDetail("5");
		detail.findViewById(R.id.detail_ding).performClick();
		waitFor(() -> "顶一下".equals(ShadowToast.getTextOfLatestToast()));
		detail.findViewById(R.id.detail_cai).performClick();
		waitFor(() -> "踩一脚".equals(ShadowToast.getTextOfLatestToast()));
		useDeadServer();
		detail.findViewById(R.id.detail_ding).performClick();
		// With no server the vote cannot be sent, so the failure toast appears instead of the
		// vote's text.
		waitFor(() -> "网络异常，投票失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theCommentButtonOpensTheCommentsAndBackLeavesTheAddPage() throws Exception {
		DetailActivtiy detail = openDetail("7");
		detail.findViewById(R.id.detail_comment).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals("7", intent.getStringExtra("id"));

		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		WebView webView = (WebView) comments.findViewById(R.id.comment_webview);
		String url = shadowOf(webView).getLastLoadedUrl();
		// The last parameter is the current time in milliseconds divided by 432000000, so it stays
		// the same over spans of that length.
		assertTrue(url, url.startsWith("http://comment.example/index.php?r=phone/index&")
				&& url.contains("url=/detail/7.html") && url.endsWith("yd_ran=" + System.currentTimeMillis() / 432000000));
		// The comment list, then its link to the add-comment page, as the WebView records them.
		shadowOf(webView).pushEntryToHistory(url);
		shadowOf(webView).pushEntryToHistory("http://comment.example/index.php?r=phone/addcom&url=/detail/7.html");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With the add page on top of the history, Back is taken by the activity, which returns
		// true, and goes back to the comment list.
		assertTrue(comments.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(url, webView.getUrl());
		comments.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The second Back, on the list page itself, did not call goBack again.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(comments).clickMenuItem(android.R.id.home);
		assertTrue(comments.isFinishing());
	}
}
