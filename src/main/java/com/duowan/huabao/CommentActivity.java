/*
 * Shows the comment page for one article, whose id arrives as the "id" intent extra, in a WebView
 * with JavaScript on and cache preferred over network. onCreate builds the page URL once and keeps
 * it in url, which the reload menu item loads again later. A WebViewClient keeps every link inside
 * the view, swaps load errors for a bundled error page and shows the progress bar while a page
 * loads. The back key steps back only from the add-comment page, and resume and pause go to Umeng
 * analytics.
 */
package com.duowan.huabao;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

public class CommentActivity extends SherlockActivity {

	// 评论地址
	private final static String COMMENT_BASE_URL = "http://comment.example/index.php?r=phone/index&domain=news.example&url=/detail/";

	/**
	 * Item id of the single reload action added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int BASE_ID = 2000;

	private String articleId;
	private String url;
	private WebView commentWebView;
	private ProgressBar commentLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huabao_article_comment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		articleId = getIntent().getStringExtra("id");
		if (articleId == null) {
			finish();
		}
		// 5天之内不需要重新刷新评论缓存
		long ran = System.currentTimeMillis() / 432000000;
		url = COMMENT_BASE_URL + articleId + ".html&assest&yd_ran=" + ran;
		commentWebView = (WebView) findViewById(R.id.comment_webview);
		commentLoading = (ProgressBar) findViewById(R.id.comment_loaing);

		WebSettings webSettings = commentWebView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		commentWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		commentWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				view.loadUrl("file:///android_asset/page/error.html");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				commentLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				commentLoading.setVisibility(View.INVISIBLE);
			}

		});
		commentWebView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only an unrepeated back press is intercepted, and only on the add-comment page; anywhere
		// else the key falls through to the default handling.
		if (commentWebView.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			String currentUrl = commentWebView.getUrl();
			if (currentUrl.contains("index.php?r=phone/addcom")) {
				commentWebView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, BASE_ID, 1, "重新载入").setIcon(R.drawable.reload)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSuccess = true;
		switch (item.getItemId()) {
		case BASE_ID:
			if (commentWebView != null && url != null) {
				// Reloads the URL built in onCreate, with its original ran value, not the page
				// currently shown.
				commentWebView.loadUrl(url);
			}
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			isSuccess = super.onOptionsItemSelected(item);

		}
		return isSuccess;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
