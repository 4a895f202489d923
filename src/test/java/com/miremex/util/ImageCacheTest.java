/*
 * With capacity 2, reading a makes b the least recently used entry, so putting c evicts b while a
 * and c stay.
 */
package com.miremex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ImageCacheTest {

	@Test
	void evictsTheLeastRecentlyUsedEntryPastItsCapacity() {
		ImageCache cache = new ImageCache(2);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.get("a");
		cache.put("c", 3);
		assertNull(cache.get("b"));
		assertEquals(1, cache.get("a"));
		assertEquals(3, cache.get("c"));
	}
}
