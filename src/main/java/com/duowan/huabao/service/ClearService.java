/*
 * Calls Common.clearData on the IntentService worker thread for each intent received, ignoring the
 * intent's contents.
 */
package com.duowan.huabao.service;

import android.app.IntentService;
import android.content.Intent;

import com.duowan.huabao.util.Common;

public class ClearService extends IntentService {
	
	public ClearService() {
		super("ClearService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Common.clearData();
	}

}
