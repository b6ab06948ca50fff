/*
 * Counts occurrences of items in a HashMap, and can regroup them by count, highest first, into a
 * MultiTreeMap so items sharing a count stay together.
 */
package zephyr.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 出現回数を数える。
 */
public class Counter<T> {
	private final HashMap<T, Integer> map = new HashMap<T, Integer>();

	public void add(T item) {
		// merge stores 1 for a new item and adds 1 to an existing count.
		map.merge(item, 1, Integer::sum);
	}

	/**
	 * Returns the live map, so changes to it change the counts.
	 */
	public HashMap<T, Integer> map() {
		return map;
	}

	/** 回数→項目 (回数の多い順) */
	public MultiTreeMap<Integer, T> sort() {
		// reverseOrder makes keys iterate highest first; {a=2, b=2, c=1} gives 2→[a, b], 1→[c],
		// with a and b in HashMap order.
		MultiTreeMap<Integer, T> sorted = new MultiTreeMap<Integer, T>(Collections.reverseOrder());
		for (Map.Entry<T, Integer> e : map.entrySet())
			sorted.put(e.getValue(), e.getKey());
		return sorted;
	}

	public void dump() {
		for (Map.Entry<T, Integer> e : map.entrySet())
			System.err.println(e.getKey() + "\t" + e.getValue());
	}
}
