/*
 * Checks that one article row shows its article's fields and loads its picture. It waits for the
 * first page of ten rows, then compares row 0's summary and row 6's title, cut summary, time, ding
 * and cai with the article itself. Next it waits for the picture to replace the default image at
 * screen width and checks that it was cached. With no server left, a fresh view for row 6 must
 * still get the picture from the cache.
 */
package com.duowan.huabao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.huabao.adapter.ArticleAdapter;
import com.duowan.huabao.cache.CacheManager;
import com.duowan.huabao.entity.Article;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleAdapterTest extends ServerSupport {

	@Test
	public void aRowShowsItsArticleAndAPictureThatIsCachedForNextTime() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ArticleAdapter rows = rows(activity);
		ListView list = articleList(activity);
		waitFor(() -> rows.getCount() == 10);
		Article shortOne = (Article) rows.getItem(0);
		assertEquals(shortOne.getString(Article.SUMMARY, ""), text(rows.getView(0, null, list), R.id.article_item_summary));
		// Article 19 has a summary of 70 characters.
		Article article = (Article) rows.getItem(6);
		View row = rows.getView(6, null, list);
		assertEquals(article.getString(Article.TITLE, ""), text(row, R.id.article_item_title));
		String summary = text(row, R.id.article_item_summary);
		// A long summary is cut to its first 63 characters plus three dots, while row 0's summary
		// above is compared whole.
		assertEquals(article.getString(Article.SUMMARY, "").substring(0, 63) + "...", summary);
		// The time is in seconds, so it is multiplied by 1000 for Date and formatted in the
		// default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700068400L * 1000)),
				text(row, R.id.article_item_time));
		assertEquals("18", text(row, R.id.article_item_ding));
		assertEquals("2", text(row, R.id.article_item_cai));

		ImageView pic = (ImageView) row.findViewById(R.id.article_item_pic);
		assertEquals(R.drawable.article_list_default_image, shadowOf(pic.getDrawable()).getCreatedFromResId());
		// The placeholder is a bitmap too, but not one as wide as the screen.
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		waitFor(() -> ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == width);
		// The height follows the picture's own proportions, which this check expects to be 64 wide
		// to 40 high: at a width of 480 that is 300.
		assertEquals(width * 40 / 64, ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight());
		assertTrue(CacheManager.getInstance().containsKey(article.getString(Article.IMG, "")));

		// From here no request can succeed, so the picture below can only come from the disk
		// cache.
		useDeadServer();
		ImageView again = (ImageView) rows.getView(6, null, list).findViewById(R.id.article_item_pic);
		waitFor(() -> ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth() == width);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
