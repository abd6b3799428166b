/*
 * Holds a JSON record and exposes typed getters that return a caller-supplied default instead of
 * throwing.
 */
package com.duowan.huabao.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity {
	private JSONObject record;
	
	public Entity(JSONObject record){
		this.record = record;
	}
	
	/**
	 * A missing key makes record.getString throw, which is swallowed, so res stays null and
	 * defaultValue is returned.
	 */
	public String getString(String key, String defaultValue){
		String res = null;
		try {
			res = record.getString(key);
		} catch (JSONException e) {}
		if(res == null)
			res = defaultValue;
		return res;
	}
	
	/**
	 * Any JSONException, from a missing key or an unconvertible value, yields defaultValue;
	 * getLong and getDouble follow the same pattern.
	 */
	public int getInt(String key, int defaultValue){
		int res ;
		try {
			res = record.getInt(key);
		} catch (JSONException e) {
			res = defaultValue;
		}
		return res;
	}
	
	public long getLong(String key, long defaultValue){
		long res ;
		try {
			res = record.getLong(key);
		} catch (JSONException e) {
			res = defaultValue;
		}
		return res;
	}
	
	public double getDouble(String key, double defaultValue){
		double res ;
		try {
			res = record.getDouble(key);
		} catch (JSONException e) {
			res = defaultValue;
		}
		return res;
	}

	public JSONObject getRecord() {
		return record;
	}
	
	
	
}
