/*
 * MultiHashMap backed by a TreeMap, so keys iterate sorted by natural order or by the given
 * comparator.
 */
package zephyr.util;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * キーをソートして保持する MultiHashMap。
 */
public class MultiTreeMap<K, V> extends MultiHashMap<K, V> {
	public MultiTreeMap() {
		super(new TreeMap<K, LinkedList<V>>());
	}

	public MultiTreeMap(Comparator<K> comparator) {
		super(new TreeMap<K, LinkedList<V>>(comparator));
	}
}
