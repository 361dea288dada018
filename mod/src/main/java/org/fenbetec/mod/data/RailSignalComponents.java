/*
 * Finds, for a rail and a signal color, the set of rails reachable from it through connected rails
 * that carry that color, and stores the result per rail. component walks the graph in build, then
 * stores the result in the RailCache of every rail that can reach the root, because those rails
 * share the same reachable set. A global epoch, bumped by invalidateAll, makes every cache discard
 * its entries on its next access. reserveComponent writes a reservation to each member rail, and
 * retries once with fresh caches if a member was garbage collected.
 */
package org.fenbetec.mod.data;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.fenbetec.core.data.Rail;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public final class RailSignalComponents {

	/**
	 * Global cache generation; a RailCache whose stored epoch differs from this value is treated
	 * as empty.
	 */
	private static final AtomicLong EPOCH = new AtomicLong();
	/**
	 * Counts every graph walk, whether or not its result was cached.
	 */
	private static final AtomicLong COMPONENT_BUILD_COUNT = new AtomicLong();
	/**
	 * Returned for a null rail or one without the color; reserving it writes nothing and reports
	 * success.
	 */
	private static final Component EMPTY = new Component(new WeakReference[0]);
	/**
	 * Sentinel stored in caches when a component was too large, relative to its cache members, to
	 * be shared; it is compared by identity and has no members.
	 */
	private static final Component FALLBACK = new Component(new WeakReference[0]);

	private RailSignalComponents() {
	}

	/**
	 * Supplies graph, color, cache and reservation operations to the walk; the overloads without
	 * this argument require the rail object itself to implement it, or the cast throws
	 * ClassCastException.
	 */
	public interface RailAccess {
		boolean hasSignalColor(Rail rail, long color);

		Iterable<Rail> connectedRails1(Rail rail);

		Iterable<Rail> connectedRails2(Rail rail);

		RailCache cacheFor(Rail rail);

		void writeReservation(Rail rail, long color, long owner, boolean currentlyBlocked);
	}

	public interface SignalColorAccessor {
		boolean mtr$hasSignalColor(long color);
	}

	public interface RailGraphAccessor {
		Iterable<Rail> mtr$connectedRails1();

		Iterable<Rail> mtr$connectedRails2();
	}

	public interface RailCacheOwner {
		RailCache mtr$getRailSignalCache();
	}

	public interface ReservationMapAccessor {
		void mtr$writeRailReservation(long color, long owner, boolean currentlyBlocked);
	}

	public static final class RailCache {

		/**
		 * Starts below any value EPOCH reaches by counting up from zero, so the first access
		 * always records the current epoch.
		 */
		private long epoch = Long.MIN_VALUE;
		private final Long2ObjectOpenHashMap<Component> componentsByColor = new Long2ObjectOpenHashMap<>(2);

		/**
		 * Synchronized because one rail's cache may be read and written by separate component
		 * calls; each access first drops entries from an older epoch.
		 */
		private synchronized Component get(long currentEpoch, long color) {
			clearForEpoch(currentEpoch);
			return componentsByColor.get(color);
		}

		private synchronized void put(long currentEpoch, long color, Component component) {
			clearForEpoch(currentEpoch);
			componentsByColor.put(color, component);
		}

		private synchronized void markOriginalTraversal(long currentEpoch, long color) {
			clearForEpoch(currentEpoch);
			componentsByColor.put(color, FALLBACK);
		}

		private void clearForEpoch(long currentEpoch) {
			if (epoch != currentEpoch) {
				componentsByColor.clear();
				epoch = currentEpoch;
			}
		}
	}

	public static final class Component {
		/**
		 * Weak references keep cached components from holding removed rails alive; the root comes
		 * first, then the rest in discovery order.
		 */
		private final WeakReference<Rail>[] members;

		private Component(WeakReference<Rail>[] members) {
			this.members = members;
		}

		public int size() {
			return members.length;
		}

		public boolean containsIdentity(Rail rail) {
			for (final WeakReference<Rail> member : members) {
				if (member.get() == rail) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Stops at the first cleared reference and returns false, so the members before it have
		 * already been written.
		 */
		private boolean writeReservations(RailAccess access, long color, long owner, boolean currentlyBlocked) {
			for (final WeakReference<Rail> memberReference : members) {
				final Rail member = memberReference.get();
				if (member == null) {
					return false;
				}
				access.writeReservation(member, color, owner, currentlyBlocked);
			}
			return true;
		}
	}

	public static Component component(Rail rail, long color) {
		return component(rail, color, (RailAccess) (Object) rail);
	}

	public static Component component(Rail rail, long color, RailAccess access) {
		return component(rail, color, access, false);
	}

	/**
	 * forReservation decides how a FALLBACK cache hit is handled: ordinary callers get a freshly
	 * built component, while reservation callers get FALLBACK itself so they can refuse.
	 */
	private static Component component(Rail rail, long color, RailAccess access, boolean forReservation) {
		if (rail == null || !access.hasSignalColor(rail, color)) {
			return EMPTY;
		}
		// A build that overlaps an invalidateAll is discarded rather than cached under an epoch
		// its data may predate.
		for (int attempt = 0; attempt < 2; attempt++) {
			final long epoch = EPOCH.get();
			final RailCache rootCache = access.cacheFor(rail);
			final Component cached = rootCache.get(epoch, color);
			if (cached != null) {
				return cached == FALLBACK && !forReservation ? build(rail, color, access).component : cached;
			}

			final Build built = build(rail, color, access);
			if (EPOCH.get() != epoch) {
				continue;
			}
			// Sharing is allowed only when there are at most four members per cache member: 8
			// members with 2 cache members is shared, but 10 with 2 marks FALLBACK.
			final boolean cacheable = built.members.size() <= 4L * built.cacheMembers.size();
			for (final Rail member : built.cacheMembers) {
				final RailCache memberCache = access.cacheFor(member);
				if (cacheable) {
					memberCache.put(epoch, color, built.component);
				} else {
					memberCache.markOriginalTraversal(epoch, color);
				}
			}
			return built.component;
		}

		// Reached only when the epoch changed during both builds; this path never yields FALLBACK,
		// even for reservations.
		return build(rail, color, access).component;
	}

	public static boolean reserveComponent(Rail rail, long color, long owner, boolean currentlyBlocked) {
		return reserveComponent(rail, color, owner, currentlyBlocked, (RailAccess) (Object) rail);
	}

	public static boolean reserveComponent(Rail rail, long color, long owner, boolean currentlyBlocked, RailAccess access) {
		// A FALLBACK result means the component was not shareable, so no reservation is written.
		Component component = component(rail, color, access, true);
		if (component == FALLBACK) {
			return false;
		}
		if (component.writeReservations(access, color, owner, currentlyBlocked)) {
			return true;
		}

		// A member rail was collected; invalidate all caches and retry once with a fresh component
		invalidateAll();
		component = component(rail, color, access, true);
		if (component == FALLBACK) {
			return false;
		}
		return component.writeReservations(access, color, owner, currentlyBlocked);
	}

	public static void invalidateAll() {
		EPOCH.incrementAndGet();
	}

	public static long componentBuildCount() {
		return COMPONENT_BUILD_COUNT.get();
	}

	/**
	 * Iterative depth-first walk with an explicit stack of Frames, so deep rail graphs cannot
	 * overflow the call stack.
	 */
	private static Build build(Rail root, long color, RailAccess access) {
		final IdentityHashMap<Rail, Boolean> visited = new IdentityHashMap<>();
		final IdentityHashMap<Rail, ArrayList<Rail>> reverseEdges = new IdentityHashMap<>();
		final ArrayList<Rail> members = new ArrayList<>();
		visited.put(root, Boolean.TRUE);
		members.add(root);
		final ArrayDeque<Frame> stack = new ArrayDeque<>();
		stack.push(new Frame(root, access));

		while (!stack.isEmpty()) {
			final Frame frame = stack.peek();
			if (frame.current.hasNext()) {
				final Rail connectedRail = frame.current.next();
				final boolean alreadyVisited = visited.containsKey(connectedRail);
				// Visited rails already passed the color test, so the check is skipped for them;
				// the caller has already checked the root.
				final boolean connectedHasColor = alreadyVisited || access.hasSignalColor(connectedRail, color);
				if (connectedHasColor) {
					// Reverse edges are recorded even to visited rails, so paths that loop back to
					// the root are known to the second pass.
					reverseEdges.computeIfAbsent(connectedRail, ignored -> new ArrayList<>()).add(frame.rail);
				}
				if (!alreadyVisited && connectedHasColor) {
					visited.put(connectedRail, Boolean.TRUE);
					members.add(connectedRail);
					stack.push(new Frame(connectedRail, access));
				}
			} else if (frame.usingFirst) {
				frame.current = access.connectedRails2(frame.rail).iterator();
				frame.usingFirst = false;
			} else {
				stack.pop();
			}
		}

		// Walks the reverse edges from the root to collect every member that can reach it; such a
		// rail both reaches and is reached by the root, so its component is identical.
		final IdentityHashMap<Rail, Boolean> stronglyConnected = new IdentityHashMap<>();
		final ArrayList<Rail> cacheMembers = new ArrayList<>();
		final ArrayDeque<Rail> reverseStack = new ArrayDeque<>();
		stronglyConnected.put(root, Boolean.TRUE);
		cacheMembers.add(root);
		reverseStack.push(root);
		while (!reverseStack.isEmpty()) {
			final ArrayList<Rail> predecessors = reverseEdges.get(reverseStack.pop());
			if (predecessors != null) {
				for (final Rail predecessor : predecessors) {
					if (!stronglyConnected.containsKey(predecessor)) {
						stronglyConnected.put(predecessor, Boolean.TRUE);
						cacheMembers.add(predecessor);
						reverseStack.push(predecessor);
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		final WeakReference<Rail>[] references = new WeakReference[members.size()];
		for (int i = 0; i < members.size(); i++) {
			references[i] = new WeakReference<>(members.get(i));
		}
		COMPONENT_BUILD_COUNT.incrementAndGet();
		return new Build(new Component(references), members, cacheMembers);
	}

	private static final class Build {
		private final Component component;
		private final ArrayList<Rail> members;
		private final ArrayList<Rail> cacheMembers;

		private Build(Component component, ArrayList<Rail> members, ArrayList<Rail> cacheMembers) {
			this.component = component;
			this.members = members;
			this.cacheMembers = cacheMembers;
		}
	}

	/**
	 * Tracks one rail in the walk: its first connected-rails iterator is drained, then replaced by
	 * the second, and the frame is popped when both are done.
	 */
	private static final class Frame {
		private final Rail rail;
		private boolean usingFirst;
		private Iterator<Rail> current;

		private Frame(Rail rail, RailAccess access) {
			this.rail = rail;
			usingFirst = true;
			current = access.connectedRails1(rail).iterator();
		}
	}
}
