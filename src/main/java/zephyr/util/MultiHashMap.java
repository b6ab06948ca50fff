/*
 * Maps each key to a LinkedList of values, creating the list on the first put. Subclasses pass in
 * the backing map to choose key order.
 */
package zephyr.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * キー→値のリスト(LinkedList)のマップ。
 */
public class MultiHashMap<K, V> {
	private final Map<K, LinkedList<V>> map;

	public MultiHashMap() {
		this(new HashMap<K, LinkedList<V>>());
	}

	protected MultiHashMap(Map<K, LinkedList<V>> map) {
		this.map = map;
	}

	public void put(K key, V value) {
		// Lists are created only on first put, so a key is never stored without at least one
		// value.
		LinkedList<V> list = map.get(key);
		if (list == null) {
			list = new LinkedList<V>();
			map.put(key, list);
		}
		list.add(value);
	}

	/** リストにない値のみ追加する */
	public void putUniq(K key, V value) {
		LinkedList<V> list = map.get(key);
		// contains scans the list with equals, so each call is linear in the list length.
		if (list == null || !list.contains(value))
			put(key, value);
	}

	/**
	 * Returns null for an absent key, otherwise the stored list itself.
	 */
	public LinkedList<V> getList(K key) {
		return map.get(key);
	}

	/**
	 * An absent key yields a new empty list that is not stored, so adding to it changes nothing.
	 */
	public LinkedList<V> getWithoutNull(K key) {
		LinkedList<V> list = map.get(key);
		return list != null ? list : new LinkedList<V>();
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public boolean containsKey(K key) {
		return map.containsKey(key);
	}

	/** 値の総数 */
	public int size() {
		// Counts values, not keys: a→[1, 2], b→[3] gives 3.
		int n = 0;
		for (LinkedList<V> list : map.values())
			n += list.size();
		return n;
	}

	public void clear() {
		map.clear();
	}
}
