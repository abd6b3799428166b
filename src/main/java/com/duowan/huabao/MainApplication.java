/*
 * Runs once when the process starts: sets up Common with the application, then initialises the
 * shared CacheManager instance.
 */
package com.duowan.huabao;

import android.app.Application;

import com.duowan.huabao.cache.CacheManager;
import com.duowan.huabao.util.Common;

public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Common.init(this);
		// 初始化缓存管理器
		CacheManager.getInstance().init();
	}

}
