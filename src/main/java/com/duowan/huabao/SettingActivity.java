/*
 * Drives the settings screen built from R.xml.setting and mirrors its choices into the default
 * SharedPreferences. The keys are read from string resources, so the same strings find each
 * Preference and name its stored value. onCreate restores the last cache-clear time and both
 * checkbox states; onPreferenceTreeClick writes them back, starts ClearService or opens Umeng
 * feedback, depending on the key clicked.
 */
package com.duowan.huabao;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.duowan.huabao.service.ClearService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingActivity extends SherlockPreferenceActivity {

	private String CLEAR_CACHE;
	private String OFFLINE_DOWNLOAD;
	private String PUSH_MSG;
	private String FEEDBACK;
	private String ABOUT;

	private SharedPreferences shp;
	private Preference pClearCache;
	private CheckBoxPreference pPushMsg;
	private CheckBoxPreference pOfflineDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		// These strings must equal the keys declared in R.xml.setting, or findPreference finds
		// nothing and the calls on those preferences below throw.
		CLEAR_CACHE = getResources().getString(R.string.setting_clear_cache);
		OFFLINE_DOWNLOAD = getResources().getString(R.string.setting_offline_download);
		PUSH_MSG = getResources().getString(R.string.setting_push_msg);
		FEEDBACK = getResources().getString(R.string.setting_feedback);
		ABOUT = getResources().getString(R.string.setting_about);
		shp = PreferenceManager.getDefaultSharedPreferences(this);

		pClearCache = findPreference(CLEAR_CACHE);
		pPushMsg = (CheckBoxPreference) findPreference(PUSH_MSG);
		pOfflineDownload = (CheckBoxPreference) findPreference(OFFLINE_DOWNLOAD);

		long clearCacheTime = shp.getLong(CLEAR_CACHE, 0);
		boolean isOfflineDownload = shp.getBoolean(OFFLINE_DOWNLOAD, false);
		boolean isPushMsg = shp.getBoolean(PUSH_MSG, false);
		// A stored time of 0, the default when nothing was saved, means the cache was never
		// cleared, so the existing summary is left as is.
		if (clearCacheTime != 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			String timeStr = sdf.format(new Date(clearCacheTime));
			pClearCache.setSummary("上次清除时间：" + timeStr);
		}
		pOfflineDownload.setChecked(isOfflineDownload);
		pPushMsg.setChecked(isPushMsg);

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		SharedPreferences.Editor editor = shp.edit();
		// The clear time is stored and the summary is refreshed immediately in the same format
		// used at startup; ClearService empties the cache.
		if (key.equals(CLEAR_CACHE)) {
			long currTime = System.currentTimeMillis();
			editor.putLong(CLEAR_CACHE, currTime);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			String timeStr = sdf.format(new Date(currTime));
			pClearCache.setSummary("上次清除时间：" + timeStr);
			// commit writes the new time synchronously before ClearService is started.
			editor.commit();
			startService(new Intent(this, ClearService.class));
		} else if (key.equals(OFFLINE_DOWNLOAD)) {
			// By the time this runs the checkbox has already toggled, so isChecked is the new
			// state the user chose.
			editor.putBoolean(OFFLINE_DOWNLOAD, pOfflineDownload.isChecked());
			editor.commit();
		} else if (key.equals(PUSH_MSG)) {
			editor.putBoolean(PUSH_MSG, pPushMsg.isChecked());
			editor.commit();
		} else if (key.equals(FEEDBACK)) {
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
		} else if (key.equals(ABOUT)) {

		}
		// Returning true for every key marks each click as handled here.
		return true;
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
