package com.gardevik.field365.common.cache;

public class ICacheFactory {
	/**
	 * 获取公共缓存局域
	 * @return 全局唯一的缓存
	 */
	public static ICache getShareCache(){
		return AppShareCache.getInstance();
	}

	/**
	 * 获取自定义的缓存区域
	 * @return 缓存区
	 * @param cacheName 缓存区名称，需要区分其他缓存名称
	 */
	public static synchronized ICache getCache(String cacheName){
		// Creates a new wrapper on each call, but the same name always resolves to the same
		// preferences file; synchronized so concurrent calls do not race on CustomCache's map.
		return new CustomCache(cacheName);
	}
}
