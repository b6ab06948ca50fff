/*
 * MultiHashMap backed by a LinkedHashMap, so keySet iterates keys in first-put order.
 */
package zephyr.util;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * 追加順にキーを保持する MultiHashMap。
 */
public class MultiLinkedHashMap<K, V> extends MultiHashMap<K, V> {
	public MultiLinkedHashMap() {
		super(new LinkedHashMap<K, LinkedList<V>>());
	}
}
