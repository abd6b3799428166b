package com.duowan.huabao;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
