/*
 * Helpers for long-to-long tree maps: comparing key sets in order and clearing a map for reuse.
 */
package org.fenbetec.mod.data;

import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.Long2LongAVLTreeMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongIterator;

public final class RailSignalBuffers {

	private RailSignalBuffers() {
	}

	/**
	 * Walks both sorted key sets in step, ignoring values; the equal sizes ensure the second
	 * iterator never runs out first.
	 */
	public static boolean sameKeys(Long2LongAVLTreeMap first, Long2LongAVLTreeMap second) {
		if (first == second) {
			return true;
		}
		final int size = first.size();
		if (size != second.size()) {
			return false;
		}
		if (size == 0) {
			return true;
		}
		final LongIterator firstIterator = first.keySet().iterator();
		final LongIterator secondIterator = second.keySet().iterator();
		while (firstIterator.hasNext()) {
			if (firstIterator.nextLong() != secondIterator.nextLong()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears the map in place and returns the same instance; an empty map is left untouched.
	 */
	public static Long2LongAVLTreeMap recycle(Long2LongAVLTreeMap map) {
		if (!map.isEmpty()) {
			map.clear();
		}
		return map;
	}
}
