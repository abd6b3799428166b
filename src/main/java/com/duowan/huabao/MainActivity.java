/*
 * Hosts two fragments: a MenuFragment in menu_frame and an ArticleListFragment for
 * Article.TYPE_ALL in content_frame, both created only on a fresh start. switchContent swaps
 * whatever sits in content_frame for the given fragment. An options item opens SettingActivity,
 * and every resume and pause is reported to MobclickAgent.
 */
package com.duowan.huabao;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.duowan.huabao.entity.Article;
import com.duowan.huabao.fragment.ArticleListFragment;
import com.duowan.huabao.fragment.MenuFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the type menu beside the article list of the chosen type.
 */
public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Item id of the settings entry; onOptionsItemSelected matches on it, and MainActivityTest
	 * clicks 1000 directly, so the two must change together.
	 */
	private static final int SETTING_ID = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huabao_main);
		// The fragment manager restores both fragments itself after a restart.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.menu_frame, new MenuFragment())
					.replace(R.id.content_frame, ArticleListFragment.newInstance(Article.TYPE_ALL))
					.commit();
		}
	}

	/**
	 * Replaces only content_frame and leaves the menu in place. The transaction is not added to
	 * the back stack, so Back does not return to the previous list.
	 */
	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, SETTING_ID, 1, "设置").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SETTING_ID) {
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// MainActivityTest expects this call and the one in onPause to appear in the MobclickAgent
		// log in that order.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
