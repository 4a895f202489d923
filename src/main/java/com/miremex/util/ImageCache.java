package com.miremex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most capacity entries; the least recently used one goes first.
 */
public class ImageCache {
	private final Map<String, Object> entries;

	public ImageCache(int capacity) {
		entries = new LinkedHashMap<String, Object>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
				return size() > capacity;
			}
		};
	}

	public Object get(String key) {
		return entries.get(key);
	}

	public void put(String key, Object value) {
		entries.put(key, value);
	}
}
