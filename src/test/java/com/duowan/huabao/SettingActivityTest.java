/*
 * Checks the settings screen. Clearing the cache sets a summary starting with the last-clear label
 * and starts ClearService, and the cached list is gone only once that service has run. The summary
 * also survives reopening. A second test checks that the two check boxes toggle their shared
 * preferences independently, that feedback logs one FeedbackAgent call and that about mentions
 * 1.0.
 */
package com.duowan.huabao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.duowan.huabao.cache.CacheManager;
import com.duowan.huabao.service.ClearService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * Clicks through the preference screen, as a tap would, so the activity's click handling and
	 * saving run.
	 */
	private static Preference click(SettingActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		preference.performClick(activity.getPreferenceScreen());
		return preference;
	}

	@Test
	public void clearingTheCacheShowsTheTimeAndEmptiesTheDiskCache() throws Exception {
		CacheManager cache = CacheManager.getInstance();
		cache.putString("huabao_article_list_主页", "[]");
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		String summary = click(activity, "clear_cache").getSummary().toString();
		assertTrue(summary, summary.startsWith("上次清除时间："));

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ClearService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started service, so the list is still cached here.
		assertNotNull(cache.getString("huabao_article_list_主页"));
		// Creates and starts the recorded service by hand, with flags 0 and start id 1.
		ClearService service = Robolectric.buildService(ClearService.class, started).create().startCommand(0, 1).get();
		// The service stops itself once clearing is done, which can finish on another thread.
		ServerSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertNull(cache.getString("huabao_article_list_主页"));

		SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The reopened screen shows the saved summary, not one built from the current time.
		assertEquals(summary, reopened.findPreference("clear_cache").getSummary().toString());
	}

	@Test
	public void checkBoxesPersistAndFeedbackAndAboutAnswer() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(activity, "offline_download");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(prefs.getBoolean("offline_download", false));
		assertFalse(prefs.getBoolean("push_msg", false));
		click(activity, "push_msg");
		click(activity, "offline_download");
		// The second click turned offline_download off again, while push_msg, clicked once, stays
		// on.
		assertFalse(prefs.getBoolean("offline_download", true));
		assertTrue(prefs.getBoolean("push_msg", false));

		click(activity, "feedback");
		assertEquals(1, ShadowLog.getLogsForTag("FeedbackAgent").size());
		assertTrue(click(activity, "about").getSummary().toString().contains("1.0"));
	}
}
