/*
 * Pools the lists used as values in render batch maps, with one pool per thread. factory() gives a
 * map-filling function that takes a list from the calling thread's pool. clear() hands lists back
 * to that pool and empties the map. Each list records its owning pool and whether it is queued, so
 * only the pool that created it can recycle it, and it is never queued twice.
 */
package org.fenbetec.mod.render;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public final class RenderBatchListPool {

	private static final ThreadLocal<RenderBatchListPool> LOCAL = ThreadLocal.withInitial(RenderBatchListPool::new);
	/**
	 * Ignores the key. Each call draws from the pool of whichever thread runs it.
	 */
	private static final Function<Object, List<Object>> FACTORY = key -> LOCAL.get().acquire();

	private final ArrayDeque<BatchList> lists = new ArrayDeque<>();
	private final int maxLists;
	private final int maxListCapacity;
	private final int maxTotalCapacity;
	private int retainedCapacity;

	private RenderBatchListPool() {
		// Defaults allow up to 256 queued lists, each with at most 65536 slots, and 262144
		// retained slots in total.
		this(256, 65536, 262144);
	}

	RenderBatchListPool(int maxLists, int maxListCapacity, int maxTotalCapacity) {
		this.maxLists = maxLists;
		this.maxListCapacity = maxListCapacity;
		this.maxTotalCapacity = maxTotalCapacity;
	}

	public static Function<Object, List<Object>> factory() {
		return FACTORY;
	}

	public static void clear(Map<?, ? extends List<?>> batches) {
		// An empty map is cleared directly, without touching the thread-local pool.
		if (batches.isEmpty()) {
			batches.clear();
		} else {
			LOCAL.get().clearBatches(batches);
		}
	}

	List<Object> acquire() {
		final BatchList list = lists.pollFirst();
		if (list == null) {
			return new BatchList(this);
		}
		// retainedCapacity counts the backing-array lengths of queued lists only. Example: queued
		// lists of 16 and 64 slots give 80, and taking the 16-slot list leaves 64.
		retainedCapacity -= list.elements().length;
		list.pooled = false;
		return list;
	}

	// Returns lists owned by this pool for reuse, within the count and capacity limits
	void clearBatches(Map<?, ? extends List<?>> batches) {
		for (final List<?> calls : batches.values()) {
			if (calls instanceof BatchList) {
				final BatchList list = (BatchList) calls;
				// The pooled flag stops a list that appears twice among the values, or in two
				// maps, from being queued again.
				if (!list.pooled) {
					// The list is emptied even when it will not be kept. Its backing array stays
					// allocated, so its length measures reusable capacity.
					list.clear();
					final int capacity = list.elements().length;
					// Lists from another thread's pool, and empty arrays, are dropped. Example:
					// with 260000 slots retained, a 4096-slot list would push the total to 264096,
					// above 262144, so it is not kept.
					if (list.owner == this
						&& capacity > 0
						&& capacity <= maxListCapacity
						&& retainedCapacity + capacity <= maxTotalCapacity
						&& lists.size() < maxLists) {
						list.pooled = true;
						lists.addLast(list);
						retainedCapacity += capacity;
					}
				}
			}
		}
		// The map is cleared only after every value has been inspected, including lists that were
		// not kept.
		batches.clear();
	}

	private static final class BatchList extends ObjectArrayList<Object> {

		private final RenderBatchListPool owner;
		/**
		 * True while the list sits in the deque; acquire resets it.
		 */
		private boolean pooled;

		private BatchList(RenderBatchListPool owner) {
			this.owner = owner;
		}
	}
}
