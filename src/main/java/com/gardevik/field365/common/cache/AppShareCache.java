/*
 * Holds a single cache backed by the private preferences file named PREFS_KEY, which is opened
 * once in the static initialiser.
 */
package com.gardevik.field365.common.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardevik.field365.base.MyApplication;

class AppShareCache extends AbstractDefaultCache {
	private static SharedPreferences _sharedPreferences = null;
	private static final String PREFS_KEY = "FIELD_CACHE_KEY";
	private static AbstractDefaultCache instance = null;
	
	static {
		// The initialiser runs on first use of this class, so MyApplication.onCreate must already
		// have set its instance, or opening the file fails.
		if(_sharedPreferences == null){
			_sharedPreferences = MyApplication.getInstance().getSharedPreferences(PREFS_KEY,
				     Context.MODE_PRIVATE);
		}
		// getInstance hands out this one object to every caller.
		instance = new AppShareCache();
	}
	@Override
	protected SharedPreferences getPreferences() {
		return _sharedPreferences;
	}

	static ICache getInstance(){
		return instance;
	}
}
