/*
 * Checks RenderBatchListPool, which hands out lists for render batches and takes them back when a
 * batch map is cleared. The static factory and clear use the calling thread's pool, and instances
 * carry their own limits. A list returned to the pool comes back empty on the next acquire. Lists
 * past the limits and lists from another thread's pool are not kept, and a list under two keys is
 * kept once.
 */
package org.fenbetec.mod.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class RenderBatchListPoolTest {

	@Test
	void theNextFrameOnTheSameThreadGetsTheSameListsBackEmptied() {
		final Map<String, List<Object>> frame = new HashMap<>();
		frame.computeIfAbsent("opaque", RenderBatchListPool.factory()).add("call");
		frame.computeIfAbsent("translucent", RenderBatchListPool.factory()).add("call");
		final List<Object> first = frame.get("opaque");
		final List<Object> second = frame.get("translucent");
		// clear empties the map and hands both lists back to this thread's pool.
		RenderBatchListPool.clear(frame);
		assertTrue(frame.isEmpty());

		final List<Object> reusedFirst = frame.computeIfAbsent("opaque", RenderBatchListPool.factory());
		final List<Object> reusedSecond = frame.computeIfAbsent("translucent", RenderBatchListPool.factory());
		// Either order is accepted for the two reused lists.
		assertTrue(reusedFirst == first && reusedSecond == second || reusedFirst == second && reusedSecond == first);
		assertTrue(reusedFirst.isEmpty() && reusedSecond.isEmpty());
		// Returns the lists so this thread's pool ends as it began.
		RenderBatchListPool.clear(frame);
	}

	@Test
	void listsPastTheCountOrCapacityLimitsAreNotKept() {
		// With limits 1, 16 and 100, the 17-item list is dropped, the small list fills the single
		// slot, and the extra one finds it taken.
		final RenderBatchListPool pool = new RenderBatchListPool(1, 16, 100);
		final List<Object> large = filled(pool, 17);
		final List<Object> small = filled(pool, 1);
		final List<Object> extra = filled(pool, 1);
		pool.clearBatches(new HashMap<>(Map.of("large", large)));
		pool.clearBatches(new HashMap<>(Map.of("small", small)));
		pool.clearBatches(new HashMap<>(Map.of("extra", extra)));
		assertSame(small, pool.acquire());
		// Only the small list was kept, so this acquire makes a new list.
		final List<Object> fresh = pool.acquire();
		assertTrue(fresh != large && fresh != extra);

		final RenderBatchListPool totals = new RenderBatchListPool(4, 16, 12);
		final List<Object> medium = filled(totals, 11);
		totals.clearBatches(new HashMap<>(Map.of("medium", medium)));
		// With limits 4, 16 and 12, the 11-item list is still not kept.
		assertNotSame(medium, totals.acquire());
	}

	@Test
	void aListUnderTwoKeysIsReturnedOnceAndAnotherThreadsListsAreNotKept() throws Exception {
		final RenderBatchListPool pool = new RenderBatchListPool(8, 64, 512);
		final List<Object> shared = filled(pool, 1);
		final Map<String, List<Object>> batches = new HashMap<>(Map.of("a", shared, "b", shared));
		// The shared list sits under "a" and "b" but goes into the pool once: the first acquire
		// returns it, and the second returns a new list.
		pool.clearBatches(batches);
		assertEquals(0, batches.size());
		assertSame(shared, pool.acquire());
		assertNotSame(shared, pool.acquire());

		// supplyAsync runs the call on another thread, so this list comes from that thread's pool;
		// clearing it here does not put it into this thread's pool.
		final List<Object> foreign = CompletableFuture.supplyAsync(() -> filled(null, 1)).get();
		RenderBatchListPool.clear(new HashMap<>(Map.of("a", foreign)));
		final List<Object> local = RenderBatchListPool.factory().apply("a");
		assertNotSame(foreign, local);
	}

	/**
	 * A list from the given pool, or from this thread's pool when null, holding the given count.
	 */
	private static List<Object> filled(RenderBatchListPool pool, int count) {
		final List<Object> list = pool == null ? RenderBatchListPool.factory().apply("key") : pool.acquire();
		for (int i = 0; i < count; i++) {
			list.add(i);
		}
		return list;
	}
}
