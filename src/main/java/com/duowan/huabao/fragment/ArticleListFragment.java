/*
 * Shows one category of articles in a pull-to-refresh list with a load-more footer button. The
 * category comes from the arguments or the saved state. Creating the view first fills the retained
 * articles list from the cached JSON, then may request newer items through refresh, whose handler
 * prepends them or replaces the list. The footer button requests older items after the last
 * article's id, and its handler appends them. The refreshing and addMoreing flags drop a second
 * request while one is pending, and onStop and onDestroyView write the first ten articles back to
 * the cache.
 */
package com.duowan.huabao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.duowan.huabao.DetailActivtiy;
import com.duowan.huabao.R;
import com.duowan.huabao.adapter.ArticleAdapter;
import com.duowan.huabao.cache.CacheManager;
import com.duowan.huabao.entity.Article;
import com.duowan.huabao.util.Common;
import com.duowan.huabao.util.Loader;
import com.duowan.huabao.util.Loader.StringResponseHandler;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListFragment extends SherlockFragment
		implements OnItemClickListener, OnPullEventListener<ListView>,
		OnRefreshListener<ListView> {
	private static final String REFRESH_URL = "http://news.example/api/refresh.php";
	private static final String ADD_MORE_URL = "http://news.example/api/more.php";
	private static final int PAGE_SIZE = 10;

	/**
	 * Shared by every instance in the process and keyed by category: once a category is marked
	 * true, later views of it skip the automatic refresh unless their list is empty.
	 */
	private static HashMap<String, Boolean> initFlag = new HashMap<String, Boolean>();

	public static ArticleListFragment newInstance(String type) {
		ArticleListFragment f = new ArticleListFragment();

		Bundle args = new Bundle();
		args.putString("type", type);
		f.setArguments(args);

		return f;
	}

	private View view;
	private PullToRefreshListView mRefreshListView;
	private Button addMoreBtn;

	private String type = "主页";
	private ArticleAdapter adapter;
	/**
	 * Index 0 holds the newest article and the last element the oldest; onRefresh and the
	 * load-more button rely on this order for the ids they send.
	 */
	private LinkedList<Article> articles = new LinkedList<Article>();

	private ListView mListView;
	private boolean refreshing = false;
	private boolean addMoreing = false;

	private CacheManager cacheManager = CacheManager.getInstance();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Retaining the instance keeps articles and both flags across configuration changes, so
		// onCreateView can find a list that is already filled.
		setRetainInstance(true);

		// A restored state wins over the arguments; without a saved state, the arguments set by
		// newInstance must be present.
		if (savedInstanceState != null) {
			type = savedInstanceState.getString("type");
		} else {
			type = getArguments().getString("type");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.huabao_article_list, null);
		mRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.article_list);
		adapter = new ArticleAdapter(getActivity(), articles);
		mListView = mRefreshListView.getRefreshableView();
		mListView.addFooterView(getListViewFooter());

		mRefreshListView.setOnItemClickListener(this);
		mRefreshListView.setOnPullEventListener(this);
		mRefreshListView.setOnRefreshListener(this);

		String initData = cacheManager.getString("huabao_article_list_" + type);
		// The cache is read only into an empty list, so a retained list keeps its live contents. A
		// malformed entry stops parsing at that point, keeping the articles parsed before it and
		// showing no error.
		if (initData != null && articles.isEmpty()) {
			try {
				articles.clear();
				JSONArray records = new JSONArray(initData);
				int len = records.length();

				for (int i = 0; i < len; i++) {
					Article article = new Article(records.getJSONObject(i));
					articles.add(article);
				}
			} catch (JSONException e) {
			}
		}

		mListView.setAdapter(adapter);

		// Refreshes on the first view of a category in this process, or whenever nothing came from
		// memory or cache. The flag is set before the request, so a recreated view does not repeat
		// it.
		if (allowInit(type) || articles.isEmpty()) {
			initFlag.put(type, true);
			mRefreshListView.setRefreshing(false);
			// setRefreshing only shows the header; the request itself is started here.
			onRefresh(mRefreshListView);
		}

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only the first PAGE_SIZE entries, the newest, are cached: with 25 articles, indexes 0 to
		// 9 are written under the category's key. An empty list leaves the old cache entry
		// untouched.
		int len = Math.min(articles.size(), PAGE_SIZE);
		if (len != 0) {
			JSONArray records = new JSONArray();
			for (int i = 0; i < len; i++) {
				records.put(articles.get(i).getRecord());
			}
			cacheManager.putString("huabao_article_list_" + type,
					records.toString());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("type", type);
		super.onSaveInstanceState(outState);
	}

	public View getListViewFooter() {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.huabao_list_add_more, null, false);

		addMoreBtn = (Button) view.findViewById(R.id.list_add_more_btn);
		addMoreBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Loads items after the oldest shown article; with an empty list, or a last
				// article without an id, the click does nothing.
				int aid = -1;
				if (!articles.isEmpty()) {
					aid = articles.getLast().getInt("id", -1);
				}
				if (aid != -1) {
					addMore(aid, PAGE_SIZE);
				}
			}
		});
		return view;
	}

	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView,
			State state, Mode direction) {
		// Labels are set each time a pull starts, so the last-updated text shows the moment of
		// this pull.
		if (state.equals(State.PULL_TO_REFRESH)) {
			refreshView.getLoadingLayoutProxy().setPullLabel("继续下拉刷新");
			refreshView.getLoadingLayoutProxy().setReleaseLabel("释放以刷新");
			refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在载入");
			String label = DateUtils.formatDateTime(getActivity(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy()
					.setLastUpdatedLabel("更新时间:" + label);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		int size = articles.size();
		// Positions are shifted by one, so position 1 is articles index 0. Position 0 and anything
		// past the list, such as the footer at size + 1, are ignored, as are articles without an
		// id.
		if (position >= 1 && position <= size) {
			Article article = articles.get(position - 1);
			Intent intent = new Intent(getActivity(), DetailActivtiy.class);

			String aid = article.getString("id", "");
			if (!"".equals(aid)) {
				intent.putExtra("id", aid);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Requests items relative to the newest article's id; 0 is sent when the list is empty or
		// the first article has no id.
		int id = 0;
		if (!articles.isEmpty()) {
			id = articles.getFirst().getInt("id", 0);
		}
		refresh(id, PAGE_SIZE);

	}

	private void refresh(int id, int count) {
		// While a refresh is pending, further calls are dropped; only refreshHandler clears the
		// flag.
		if (!refreshing) {
			refreshing = true;

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", type);
			params.put("id", id + "");
			params.put("count", count + "");
			Loader.getString(REFRESH_URL, params, 3, refreshHandler);
		}
	}

	private void addMore(int id, int count) {
		// Same single-request guard as refresh, with the button text showing progress until
		// addMoreHandler restores it.
		if (!addMoreing) {

			addMoreing = true;
			addMoreBtn.setText(R.string.add_more_ing);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", type);
			params.put("id", id + "");
			params.put("count", count + "");
			Loader.getString(ADD_MORE_URL, params, 3, addMoreHandler);
		}
	}

	private boolean allowInit(String type) {
		Boolean flag = initFlag.get(type);
		return flag == null || !flag;
	}

	private StringResponseHandler refreshHandler = new StringResponseHandler() {

		@Override
		public void dealResponse(int state, String responseBody) {
			if (state == Loader.STATE_FAIL) {
				Toast.makeText(Common.getAppContext(), "获取网络数据失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject res = new JSONObject(responseBody);
					JSONArray data = res.getJSONArray("data");
					int more = res.getInt("more");

					int len = data.length();
					if (len > 0) {
						
						// A positive more value replaces the whole list; otherwise the new items
						// go in front of the old ones. Walking the array backwards with addFirst
						// keeps server order: data [a, b, c] placed before old x gives a, b, c, x.
						if(more > 0) {
							articles.clear();
						}

						for (int i = len - 1; i >= 0; i--) {
							articles.addFirst(new Article(data.getJSONObject(i)));
						}

						adapter.notifyDataSetChanged();
					}

				} catch (Exception e) {
					Toast.makeText(Common.getAppContext(), "数据解析异常", Toast.LENGTH_SHORT)
							.show();
				}
			}

			// Reached on success, on network failure and on parse failure alike, so the header
			// always closes and refresh can run again.
			mRefreshListView.onRefreshComplete();
			refreshing = false;
		}

	};

	private StringResponseHandler addMoreHandler = new StringResponseHandler() {
		@Override
		public void dealResponse(int state, String responseBody) {
			if (state == Loader.STATE_FAIL) {
				Toast.makeText(Common.getAppContext(), "获取网络数据失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject res = new JSONObject(responseBody);
					JSONArray data = res.getJSONArray("data");
					int more = res.getInt("more");

					// A more value of 0 hides the footer button for the rest of this view, even
					// when this page still carries items.
					if (more == 0) {
						addMoreBtn.setVisibility(View.GONE);
					}

					int len = data.length();
					if (len > 0) {
						// Appended in server order after the current oldest article.
						for (int i = 0; i < len; i++) {
							articles.addLast(new Article(data.getJSONObject(i)));
						}

						adapter.notifyDataSetChanged();
					}

				} catch (Exception e) {
					Toast.makeText(Common.getAppContext(), "数据解析异常", Toast.LENGTH_SHORT)
							.show();
				}
			}

			// Reset on every outcome, so the button works again after a failure.
			addMoreing = false;
			addMoreBtn.setText(R.string.add_more);
		}

	};

	@Override
	public void onDestroyView() {
		// Repeats the onStop cache write with the list as it stands when the view goes away;
		// super.onDestroyView runs in both branches.
		int len = Math.min(articles.size(), PAGE_SIZE);
		if(len != 0) {
			JSONArray records = new JSONArray();
			for (int i = 0; i < len; i++) {
				records.put(articles.get(i).getRecord());
			}
			cacheManager.putString("huabao_article_list_" + type, records.toString());
			super.onDestroyView();
		} else {
			super.onDestroyView();
		}
	}

}
