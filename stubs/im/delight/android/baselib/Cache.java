// Stands in for im.delight.android.baselib.Cache, a library that no package registry serves.
// Written from this app's calls: a bounded map (put, values) that drops its oldest entry.
package im.delight.android.baselib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Cache<K, V> {

	private final LinkedHashMap<K, V> mEntries;

	/** Makes a cache that keeps at most maxSize entries, in the order they were first put. */
	public Cache(final int maxSize) {
		mEntries = new LinkedHashMap<K, V>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized V put(K key, V value) {
		return mEntries.put(key, value);
	}

	/** A copy of the values, oldest first. */
	public synchronized Collection<V> values() {
		return new ArrayList<V>(mEntries.values());
	}

}
