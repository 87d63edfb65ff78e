/*
 * Cache backed by a private preferences file chosen by name. A static map keeps one
 * SharedPreferences per name, shared across all CustomCache objects.
 */
package com.gardevik.field365.common.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardevik.field365.base.MyApplication;

import java.util.HashMap;
import java.util.Map;

class CustomCache extends AbstractDefaultCache {
	private SharedPreferences _sharedPreferences = null;
	private static Map<String, SharedPreferences> _map = null;

	CustomCache(String cacheName){
		if(_map == null){
			synchronized (new Object()){
				if(_map == null){
					_map = new HashMap<String, SharedPreferences>();
				}
			}
		}
		// Two instances built with the same name, for example "a", share one SharedPreferences, so
		// writes through either are seen by both.
		if(_map.containsKey(cacheName)){
			_sharedPreferences = _map.get(cacheName);
		}else{
			// The first use of a name opens its file through MyApplication, which must already be
			// created, and records it in the map.
			_sharedPreferences = MyApplication.getInstance().getSharedPreferences(cacheName, Context.MODE_PRIVATE);
			_map.put(cacheName, _sharedPreferences);
		}
	}

	@Override
	protected SharedPreferences getPreferences() {
		return _sharedPreferences;
	}
}
