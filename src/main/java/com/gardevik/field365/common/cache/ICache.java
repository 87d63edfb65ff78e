package com.gardevik.field365.common.cache;

import java.lang.reflect.Type;

public interface ICache {
	/**
	 * 缓存一个对象，目前支持的对象类型有 Boolean、Integer、Long、Float以及String
	 * @param key 缓存键值
	 * @param value 缓存对象
	 * @param <T> 其他对象类型将被抛出AppSysException
	 */
	<T> void set(String key, T value);
	/**
	 * Missing keys return -1 from getLong, getInt and getFloat and null from getString in the
	 * default implementation.
	 */
	long getLong(String key);
	int getInt(String key);
	float getFloat(String key);
	String getString(String key);
	boolean getBoolean(String key, boolean defaultValue);

	/**
	 * 缓存对象，将对象转为JSON，已可支持缓存所有对象
	 * @param key	缓存键值
	 * @param object	要缓存的对象
	 * @param <T>
	 */
	<T> void setObject(String key, T object);

	/**
	 * 获取缓存对象,将缓存的JSON数据转换为指定类型的对象，适应于所有对象的缓存与取出
	 * @param key	缓存键值
	 * @param type	强制转换后的对象类型
	 * @param <T>
	 * @return 缓存对象
	 */
	<T> T getObject(String key, Type type);
	/**
	 * 清除以该string开头的缓存对象
	 * @param startWithStr
	 */
	void clearByLikeStr(String startWithStr);
	/**
	 * 清除对象
	 * @param key	缓存键值
	 */
	void clearObject(String key);

	/**
	 *	是否包含对象
	 * @param key	缓存键值
	 * @return 是否已经缓存了这个键值
	 */
	boolean isContain(String key);
}
