/*
 * Prints the menu types and then the article rows that the main screen shows, one line per article
 * with id, type, title and vote counts, after waiting for at least one row. It asserts nothing.
 */
package com.duowan.huabao;

import android.widget.ListView;

import com.duowan.huabao.adapter.ArticleAdapter;
import com.duowan.huabao.entity.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host against the stub server and prints what the main screen shows.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ServerSupport {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) activity.findViewById(R.id.menu_listview);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("菜单: " + menu.getAdapter().getItem(i));
		}
		ArticleAdapter rows = rows(activity);
		waitFor(() -> rows.getCount() > 0);
		for (int i = 0; i < rows.getCount(); i++) {
			Article article = (Article) rows.getItem(i);
			// Every field falls back to empty text when an article lacks it, or to 0 for the two
			// vote counts.
			System.out.println(article.getString(Article.ID, "") + " [" + article.getString(Article.TYPE, "") + "] "
					+ article.getString(Article.TITLE, "") + "  顶 " + article.getString(Article.DING, "0")
					+ " 踩 " + article.getString(Article.CAI, "0"));
		}
	}
}
