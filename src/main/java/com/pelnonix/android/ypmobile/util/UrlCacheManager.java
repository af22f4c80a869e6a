/*
 * Keeps a single shared in-memory cache from URI strings to content strings, capped at 50 entries
 * with least-recently-used eviction. All add, get and remove calls synchronize on the manager
 * instance.
 */
package com.pelnonix.android.ypmobile.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class UrlCacheManager {

	private static UrlCacheManager instance = null;

	private static final int CACHE_SIZE = 50;
	private LRUMap<String, String> m_cache;

	private UrlCacheManager(){
		m_cache = new LRUMap<String, String>(16, 0.75f, CACHE_SIZE);
	}

	/***
	 * This function returns the only instance of the UrlCacheManager class
	 * 
	 * @return instance of UrlCacheManager
	 */
	public static UrlCacheManager getInstance() {

		// The instance is created lazily on the first call.
		if (instance == null) {
			instance = new UrlCacheManager();
		}
		return instance;
	}

	public synchronized void addToCache(String uri, String content) {

		m_cache.put(uri, content);
	}


	public synchronized String getFromCache(String uri) {

		return m_cache.get(uri);
	}

	public synchronized void removeFromCache(String uri, String cookie)
	{
		// A null or empty URI is ignored.
		if (uri != null && uri.length() > 0)
		{
			m_cache.remove(uri);
		}
	}

	public class LRUMap<K,V> extends LinkedHashMap<K,V> {
		private static final long serialVersionUID = 1L;
		private final int m_maxCapacity;

		public LRUMap(int initialCapacity, float loadFactor, int maxCapacity) {

			// true selects access order, so every get or put moves that entry to the end and the
			// eldest entry is the least recently used one.
			super(initialCapacity, loadFactor, true);
			m_maxCapacity = maxCapacity;
		}

		/**
		 * LinkedHashMap calls this after each put; adding a 51st distinct URI drops the entry
		 * least recently read or written, keeping 50.
		 */
		protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {

			return size() > m_maxCapacity;
		}
	}
}
