/*
 * Displays one article, whose id arrives as the "id" intent extra, by loading a detail URL into a
 * WebView with JavaScript off and cache preferred over network. Four image buttons close the
 * screen, vote up or down, or open CommentActivity with the same id. A vote goes through Loader as
 * a one-off request, and its result state only decides which toast appears. The reload menu item
 * reloads the stored url, and resume and pause are reported to Umeng analytics.
 */
package com.duowan.huabao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.duowan.huabao.util.Loader;
import com.umeng.analytics.MobclickAgent;

public class DetailActivtiy extends SherlockActivity implements View.OnClickListener {

	// 投票地址
	private final static String VOTE_URL = "http://news.example/vote/";

	private static final int BASE_ID = 2000;

	private WebView webView;
	private String articleId;
	private ImageButton backButton;
	private ImageButton dingButton;
	private ImageButton caiButton;
	private ImageButton commentButton;
	private ProgressBar articleLoading;

	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huabao_article_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		articleId = getIntent().getStringExtra("id");
		if (articleId == null) {
			finish();
		}

		url = "http://news.example/api/detail.php?id=" + articleId;

		webView = (WebView) findViewById(R.id.detail_webviw);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				view.loadUrl("file:///android_asset/page/error.html");

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// articleLoading is assigned only near the end of onCreate; loadUrl just starts
				// the load and this callback arrives later on the UI thread, so that assignment
				// has to stay inside onCreate.
				articleLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				articleLoading.setVisibility(View.INVISIBLE);
			}

		});
		webView.loadUrl(url);

		backButton = (ImageButton) findViewById(R.id.detail_back);
		dingButton = (ImageButton) findViewById(R.id.detail_ding);
		caiButton = (ImageButton) findViewById(R.id.detail_cai);
		commentButton = (ImageButton) findViewById(R.id.detail_comment);
		articleLoading = (ProgressBar) findViewById(R.id.article_loading);
		backButton.setOnClickListener(this);
		dingButton.setOnClickListener(this);
		caiButton.setOnClickListener(this);
		commentButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One listener serves all four buttons and dispatches on view id; any other id is ignored.
		switch (v.getId()) {
		case R.id.detail_back:
			finish();
			break;
		case R.id.detail_ding:
			vote("ding", articleId);
			break;
		case R.id.detail_cai:
			vote("cai", articleId);
			break;
		case R.id.detail_comment:
			// The extra key must stay "id", the key CommentActivity reads; without it that screen
			// finishes at once.
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("id", articleId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void vote(final String type, String id) {
		// Appending the current time makes each vote URL unique, so a second vote a moment later
		// differs in ran and no cached reply can stand in for the new request.
		String url = VOTE_URL + type + "/" + id + "?ran=" + System.currentTimeMillis();
		Loader.getStringFromNetwork(url, null, new Loader.StringResponseHandler() {

			@Override
			public void dealResponse(int state, String responseBody) {
				// 2 表示网络异常
				if (state == Loader.STATE_FAIL) {
					Toast.makeText(DetailActivtiy.this, "网络异常，投票失败", Toast.LENGTH_SHORT).show();
				} else {
					// Every state other than STATE_FAIL is treated as success, whatever the body
					// says. The toast is created with empty text, centred, and then given the
					// message for the vote type.
					Toast toast = Toast.makeText(DetailActivtiy.this, "", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					// type is final so this callback can read it; any value other than "ding" gets
					// the down-vote message.
					if ("ding".equals(type)) {
						toast.setText("顶一下");
					} else {
						toast.setText("踩一脚");
					}
					toast.show();
				}
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, BASE_ID, 1, "重新加载").setIcon(R.drawable.reload)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSuccess = true;
		switch (item.getItemId()) {
		// Reloads the original detail URL, not whatever page the user has navigated to inside the
		// WebView.
		case BASE_ID:
			if (webView != null && url != null) {
				webView.loadUrl(url);
			}
			break;
		// The action-bar home arrow, enabled in onCreate, closes this screen the same way the back
		// image button does.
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
