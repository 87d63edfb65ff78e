/*
 * Implements ICache over a SharedPreferences that each subclass supplies through getPreferences.
 * Booleans, strings, ints, longs and floats use the typed put and get calls. Other objects are
 * stored as JSON strings through JSONHelper and parsed back with a given Type. Each write opens
 * its own editor and commits it before returning.
 */
package com.gardevik.field365.common.cache;

import android.content.SharedPreferences;
import android.util.Log;

import com.gardevik.field365.common.exception.AppSysException;
import com.gardevik.field365.common.tools.JSONHelper;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 定义了常用的默认动作
 */
abstract class AbstractDefaultCache implements ICache {
	protected abstract SharedPreferences getPreferences();

	/**
	 * 缓存一个对象，目前支持的对象类型有 Boolean、Integer、Long、Float以及String
	 * @param key 缓存键值
	 * @param value 缓存对象
	 * @param <T> 其他对象类型将被抛出AppSysException
	 */
	@Override
	public <T> void set(String key, T value) {
		SharedPreferences.Editor localEditor = getPreferences().edit();
		// A null value throws before anything is written, so nothing reaches the editor.
		if(value == null){
			throw new NullPointerException();
		}else if(value instanceof Boolean){
			localEditor.putBoolean(key, (Boolean)value);
		}else if(value instanceof String){
			localEditor.putString(key, (String)value);
		}else if(value instanceof Integer){
			localEditor.putInt(key, (Integer)value);
		}else if(value instanceof Long){
			localEditor.putLong(key, (Long)value);
		}else if(value instanceof Float){
			localEditor.putFloat(key, (Float)value);
		}else{
			// Other types, such as a Double, throw with code 0, and the opened editor is never
			// committed.
			throw new AppSysException(0, String.format("缓存不支持的数据类型[%s]", value.getClass()));
		}
		// commit writes synchronously, so the value can be read back as soon as this returns.
		localEditor.commit();
	}

	@Override
	public long getLong(String key){
		// A missing key returns -1, which looks the same as a stored -1; use isContain to tell
		// them apart. getInt and getFloat behave the same way.
		return getPreferences().getLong(key, -1);
	}

	@Override
	public int getInt(String key){
		return getPreferences().getInt(key, -1);
	}

	@Override
	public float getFloat(String key){
		return getPreferences().getFloat(key, -1);
	}

	@Override
	public String getString(String key){
		return getPreferences().getString(key, null);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return getPreferences().getBoolean(key, defaultValue);
	}

	@Override
	public void clearByLikeStr(String startWithStr) {
		// All matching keys are removed in one commit; an empty prefix matches, and so clears,
		// every key.
		Map<String, ?> all = getPreferences().getAll();
		SharedPreferences.Editor localEditor = getPreferences().edit();
		for(String key : all.keySet()){
			if(key.startsWith(startWithStr)){
				localEditor.remove(key);
			}
		}
		localEditor.commit();
	}

	@Override
	public void clearObject(String key) {
		if(key == null || key == ""){
			return;
		}
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove(key);
		editor.commit();
	}

	@Override
	public boolean isContain(String key) {
		if(key == null || key == ""){
			return false;
		}
		return getPreferences().contains(key);
	}

	@Override
	public <T> void setObject(String key, T obj) {
		if(key == null || key == "" || obj == null){
			return;
		}
		SharedPreferences.Editor editor = getPreferences().edit();
		// Objects are stored as JSON text, so getString on the same key returns that JSON. A null
		// obj is ignored without error.
		editor.putString(key, JSONHelper.toJson(obj));
		editor.commit();
	}

	@Override
	public <T> T getObject(String key, Type type) {
		if(key == null || key == ""){
			return null;
		}
		if(!getPreferences().contains(key)){
			return null;
		}
		String jsonStr = getPreferences().getString(key, "");
		if(jsonStr == null || jsonStr == ""){
			return null;
		}

		T val = null;
		try{
			// A parse failure is logged and the method returns null, the same result as a missing
			// key.
			val = JSONHelper.fromJson(jsonStr, type);
		}catch(Exception ce){
			// 解析失败时记录一个错误并返回空
			Log.e("Field365", ce.getMessage());
		}
		return val;
	}
}
