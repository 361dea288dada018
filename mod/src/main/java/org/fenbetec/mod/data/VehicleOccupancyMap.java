/*
 * Tracks which vehicle segments occupy each rail, keyed by a pair of positions, and keeps two
 * storage modes. In compact mode, the static record and get helpers go through a private
 * RailIndex: open-addressed hash slots map each position pair to a rail id, and each rail keeps a
 * linked list of intervals in shared parallel arrays. Any call through the inherited Map or
 * SortedMap API first converts, once and for good, to compatibility mode. Conversion copies each
 * occupied rail into nested tree rows, and from then on all reads and writes use the tree.
 * resetForNextTick empties the per-tick intervals; after invalidateTopology it empties the whole
 * rail registry instead.
 */
package org.fenbetec.mod.data;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.fenbetec.core.data.Data;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.VehiclePosition;
import org.fenbetec.core.tool.Utilities;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectAVLTreeMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectSortedMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectCollection;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectSortedSet;

// Keeps legacy map access available while the hot vehicle path uses a compact rail index.
public final class VehicleOccupancyMap extends Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> {

	/**
	 * Routes a write to the compact path when the map is a VehicleOccupancyMap, so the write does
	 * not force conversion, and to Data.put for any other map.
	 */
	public static void record(Map positions, Object firstPosition, Object secondPosition, Function<VehiclePosition, VehiclePosition> putValue, Supplier<Object2ObjectAVLTreeMap<Position, VehiclePosition>> innerMapSupplier) {
		if (positions instanceof VehicleOccupancyMap vehicleOccupancyMap) {
			vehicleOccupancyMap.record((Position) firstPosition, (Position) secondPosition, putValue, innerMapSupplier);
		} else {
			final Map<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> typedPositions = positions;
			Data.put(typedPositions, (Position) firstPosition, (Position) secondPosition, putValue, innerMapSupplier);
		}
	}

	/**
	 * Same split as record: a VehicleOccupancyMap answers through getOccupancy without converting,
	 * and any other map goes through Data.tryGet.
	 */
	public static VehiclePosition get(Map positions, Object firstPosition, Object secondPosition) {
		return positions instanceof VehicleOccupancyMap vehicleOccupancyMap ? vehicleOccupancyMap.getOccupancy((Position) firstPosition, (Position) secondPosition) : (VehiclePosition) Data.tryGet(positions, firstPosition, secondPosition);
	}

	/**
	 * super.clear() bypasses this class's clear(), which would force conversion and wipe the
	 * registry every tick; the cheaper clearIntervals keeps rail ids and their
	 * CompactVehiclePosition objects for reuse.
	 */
	public VehicleOccupancyMap resetForNextTick() {
		super.clear();
		if (clearRegistryOnReset) {
			railIndex.clearRegistry();
			clearRegistryOnReset = false;
		} else {
			railIndex.clearIntervals();
		}
		return this;
	}

	/**
	 * Only sets a flag; the registry is dropped at the next resetForNextTick, so rails found
	 * earlier in the current tick stay usable until then.
	 */
	public void invalidateTopology() {
		clearRegistryOnReset = true;
	}

	boolean isCompatibilityMode() {
		return compatibilityMode;
	}

	int compactIntervalCount() {
		return compatibilityMode ? 0 : railIndex.intervalCount;
	}

	/**
	 * putValue receives the rail's CompactVehiclePosition and must add segments to it in place and
	 * return that same instance. A different object could not be kept, because segments live in
	 * the index arrays, so the mismatch throws.
	 */
	private void record(Position firstPosition, Position secondPosition, Function<VehiclePosition, VehiclePosition> putValue, Supplier<Object2ObjectAVLTreeMap<Position, VehiclePosition>> createValue) {
		if (firstPosition == null || secondPosition == null) {
			// The message names the first null argument, checking firstPosition first.
			throw new NullPointerException(firstPosition == null ? "firstPosition" : "secondPosition");
		}
		if (compatibilityMode) {
			Data.put(this, firstPosition, secondPosition, putValue, createValue);
			return;
		}
		final int railId = railIndex.getOrCreate(firstPosition, secondPosition);
		final CompactVehiclePosition vehiclePosition = railIndex.vehiclePositions[railId];
		final VehiclePosition newVehiclePosition = putValue.apply(vehiclePosition);
		if (newVehiclePosition != vehiclePosition) {
			throw new IllegalStateException("The pinned core replaced a compact VehiclePosition while recording an occupied range");
		}
	}

	/**
	 * A rail with no interval since the last reset counts as absent and yields null, matching
	 * compatibility mode, where a row exists only once something was recorded.
	 */
	private VehiclePosition getOccupancy(Position firstPosition, Position secondPosition) {
		if (compatibilityMode) {
			final Object2ObjectAVLTreeMap<Position, VehiclePosition> row = super.get(firstPosition);
			return row == null ? null : row.get(secondPosition);
		}
		final int railId = railIndex.find(firstPosition, secondPosition);
		return railId < 0 || railIndex.heads[railId] < 0 ? null : railIndex.vehiclePositions[railId];
	}

	/**
	 * Calls super.containsKey, super.get and super.put, because the overridden versions would call
	 * this method again while the flag is still false and recurse without end.
	 */
	private void ensureCompatibilityMode() {
		if (compatibilityMode) {
			return;
		}
		// Rails with head -1 hold no segments this tick and get no row.
		for (int railId = 0; railId < railIndex.railCount; railId++) {
			if (railIndex.heads[railId] < 0) {
				continue;
			}
			final Position firstPosition = railIndex.firstPositions[railId];
			final Position secondPosition = railIndex.secondPositions[railId];
			Object2ObjectAVLTreeMap<Position, VehiclePosition> row;
			if (!super.containsKey(firstPosition)) {
				row = new Object2ObjectAVLTreeMap<>();
				super.put(firstPosition, row);
			} else {
				row = super.get(firstPosition);
				// Covers a key that is present but mapped to null, which containsKey alone does
				// not rule out.
				if (row == null) {
					row = new Object2ObjectAVLTreeMap<>();
					super.put(firstPosition, row);
				}
			}
			// Stores a plain VehiclePosition copy, since the compact view's data is dropped two
			// lines below.
			row.put(secondPosition, railIndex.copyVehiclePosition(railId));
		}
		compatibilityMode = true;
		// The old index is discarded; compatibilityMode is never set back to false, so later
		// records go to Data.put on the tree.
		railIndex = new RailIndex();
	}

	/**
	 * Each inherited override below converts before delegating, so callers of the general Map API
	 * always see the full nested contents.
	 */
	@Override
	public Object2ObjectAVLTreeMap<Position, VehiclePosition> get(Object key) {
		ensureCompatibilityMode();
		return super.get(key);
	}

	@Override
	public Object2ObjectAVLTreeMap<Position, VehiclePosition> put(Position key, Object2ObjectAVLTreeMap<Position, VehiclePosition> value) {
		ensureCompatibilityMode();
		return super.put(key, value);
	}

	@Override
	public Object2ObjectAVLTreeMap<Position, VehiclePosition> remove(Object key) {
		ensureCompatibilityMode();
		return super.remove(key);
	}

	@Override
	public void putAll(Map<? extends Position, ? extends Object2ObjectAVLTreeMap<Position, VehiclePosition>> m) {
		ensureCompatibilityMode();
		super.putAll(m);
	}

	@Override
	public boolean containsKey(Object key) {
		ensureCompatibilityMode();
		return super.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		ensureCompatibilityMode();
		return super.containsValue(value);
	}

	@Override
	public int size() {
		ensureCompatibilityMode();
		return super.size();
	}

	@Override
	public boolean isEmpty() {
		ensureCompatibilityMode();
		return super.isEmpty();
	}

	@Override
	public Position firstKey() {
		ensureCompatibilityMode();
		return super.firstKey();
	}

	@Override
	public Position lastKey() {
		ensureCompatibilityMode();
		return super.lastKey();
	}

	@Override
	public ObjectSortedSet<Object2ObjectMap.Entry<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>>> object2ObjectEntrySet() {
		ensureCompatibilityMode();
		return super.object2ObjectEntrySet();
	}

	@Override
	public ObjectSortedSet<Position> keySet() {
		ensureCompatibilityMode();
		return super.keySet();
	}

	@Override
	public ObjectCollection<Object2ObjectAVLTreeMap<Position, VehiclePosition>> values() {
		ensureCompatibilityMode();
		return super.values();
	}

	@Override
	public ObjectSortedSet<Map.Entry<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>>> entrySet() {
		ensureCompatibilityMode();
		return super.entrySet();
	}

	@Override
	public Object2ObjectSortedMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> headMap(Position to) {
		ensureCompatibilityMode();
		return super.headMap(to);
	}

	@Override
	public Object2ObjectSortedMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> tailMap(Position from) {
		ensureCompatibilityMode();
		return super.tailMap(from);
	}

	@Override
	public Object2ObjectSortedMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> subMap(Position from, Position to) {
		ensureCompatibilityMode();
		return super.subMap(from, to);
	}

	@Override
	public Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> clone() {
		// Converting first puts every entry in the tree that super.clone copies; the clone then
		// gets its own empty index bound to itself, so the two maps share no arrays.
		ensureCompatibilityMode();
		final Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> clone = super.clone();
		if (clone instanceof VehicleOccupancyMap vehicleOccupancyMap) {
			vehicleOccupancyMap.railIndex = vehicleOccupancyMap.new RailIndex();
		}
		return clone;
	}

	@Override
	public Comparator<? super Position> comparator() {
		ensureCompatibilityMode();
		return super.comparator();
	}

	@Override
	public void defaultReturnValue(Object2ObjectAVLTreeMap<Position, VehiclePosition> rv) {
		ensureCompatibilityMode();
		super.defaultReturnValue(rv);
	}

	@Override
	public int hashCode() {
		ensureCompatibilityMode();
		return super.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		ensureCompatibilityMode();
		return super.equals(object);
	}

	@Override
	public String toString() {
		ensureCompatibilityMode();
		return super.toString();
	}

	/**
	 * Unlike resetForNextTick, this converts first and also drops all registered rails and any
	 * pending invalidation.
	 */
	@Override
	public void clear() {
		ensureCompatibilityMode();
		super.clear();
		railIndex.clearRegistry();
		clearRegistryOnReset = false;
	}

	/**
	 * Serializes a plain Object2ObjectAVLTreeMap holding the converted rows and default return
	 * value, because railIndex is transient and would not survive the stream.
	 */
	private Object writeReplace() throws ObjectStreamException {
		ensureCompatibilityMode();
		final Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> serializedMap = new Object2ObjectAVLTreeMap<>();

		@SuppressWarnings("unchecked")
		final Object2ObjectAVLTreeMap<Position, VehiclePosition> defaultReturnValue = super.defaultReturnValue();
		serializedMap.defaultReturnValue(defaultReturnValue);
		for (final Object2ObjectMap.Entry<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> entry : super.object2ObjectEntrySet()) {
			serializedMap.put(entry.getKey(), entry.getValue());
		}
		return serializedMap;
	}

	/**
	 * Thin view of one rail: segments written through it are stored in, and overlap queries
	 * answered from, the outer map's current railIndex arrays.
	 */
	private final class CompactVehiclePosition extends VehiclePosition {
		private final int railId;

		private CompactVehiclePosition(int railId) {
			this.railId = railId;
		}

		@Override
		public void addSegment(double startDistance, double endDistance, long vehicleId) {
			railIndex.append(railId, startDistance, endDistance, vehicleId);
		}

		@Override
		public double getClosestOverlap(double startDistance, double endDistance, boolean reversePositions, long vehicleId) {
			return railIndex.getClosestOverlap(railId, startDistance, endDistance, reversePositions, vehicleId);
		}
	}

	/**
	 * Rail ids are dense from 0 to railCount-1 and index the per-rail arrays. heads and tails hold
	 * the first and last interval of each rail's list, or -1 when empty. Intervals come from one
	 * shared pool filled from 0 and chained through nextIntervals.
	 */
	private final class RailIndex {
		private static final int INITIAL_CAPACITY = 16;
		private static final int INITIAL_INTERVAL_CAPACITY = 32;

		private Position[] firstPositions = new Position[INITIAL_CAPACITY];
		private Position[] secondPositions = new Position[INITIAL_CAPACITY];
		private CompactVehiclePosition[] vehiclePositions = new CompactVehiclePosition[INITIAL_CAPACITY];
		private int[] heads = new int[INITIAL_CAPACITY];
		private int[] tails = new int[INITIAL_CAPACITY];
		/**
		 * Slots hold railId + 1 so that 0 marks an empty slot. The length starts at 32 and only
		 * doubles, so it stays a power of two and masking with length - 1 works as a modulo.
		 */
		private int[] hashTable = new int[INITIAL_INTERVAL_CAPACITY];
		private int railCount;
		/**
		 * Rails that got their first interval since the last clear, so clearIntervals can reset
		 * only those.
		 */
		private int[] touchedRails = new int[INITIAL_CAPACITY];
		private int touchedRailCount;
		private double[] startDistances = new double[INITIAL_INTERVAL_CAPACITY];
		private double[] endDistances = new double[INITIAL_INTERVAL_CAPACITY];
		private long[] vehicleIds = new long[INITIAL_INTERVAL_CAPACITY];
		private int[] nextIntervals = new int[INITIAL_INTERVAL_CAPACITY];
		private int intervalCount;

		private RailIndex() {
			Arrays.fill(heads, -1);
			Arrays.fill(tails, -1);
		}

		/**
		 * Linear probing: it stops at the first empty slot, which means a pair is missing. Null
		 * positions return -1 without hashing.
		 */
		private int find(Position firstPosition, Position secondPosition) {
			if (firstPosition == null || secondPosition == null) {
				return -1;
			}
			int index = hash(firstPosition, secondPosition) & hashTable.length - 1;
			while (hashTable[index] != 0) {
				final int railId = hashTable[index] - 1;
				if (firstPositions[railId].equals(firstPosition) && secondPositions[railId].equals(secondPosition)) {
					return railId;
				}
				index = index + 1 & hashTable.length - 1;
			}
			return -1;
		}

		private int getOrCreate(Position firstPosition, Position secondPosition) {
			final int existingRail = find(firstPosition, secondPosition);
			if (existingRail >= 0) {
				return existingRail;
			}
			// Grows before inserting once the table would be three-quarters full; with 32 slots
			// and 23 rails, (23 + 1) * 4 = 96 >= 32 * 3 = 96, so the table doubles to 64 slots.
			if ((railCount + 1) * 4 >= hashTable.length * 3) {
				rehash(hashTable.length * 2);
			}

			ensureRailCapacity(railCount + 1);
			final int railId = railCount++;
			firstPositions[railId] = firstPosition;
			secondPositions[railId] = secondPosition;
			heads[railId] = -1;
			tails[railId] = -1;
			vehiclePositions[railId] = new CompactVehiclePosition(railId);

			// Probes again after any rehash, because the slot depends on the table length.
			int index = hash(firstPosition, secondPosition) & hashTable.length - 1;
			while (hashTable[index] != 0) {
				index = index + 1 & hashTable.length - 1;
			}
			hashTable[index] = railId + 1;
			return railId;
		}

		private void append(int railId, double startDistance, double endDistance, long vehicleId) {
			// A head of -1 means this is the rail's first interval since the last clear, so the
			// rail is recorded as touched exactly once.
			if (heads[railId] < 0) {
				if (touchedRailCount == touchedRails.length) {
					touchedRails = Arrays.copyOf(touchedRails, touchedRails.length * 2);
				}
				touchedRails[touchedRailCount++] = railId;
			}
			// The four interval arrays always share one length and grow together by doubling.
			if (intervalCount == startDistances.length) {
				final int newCapacity = startDistances.length * 2;
				startDistances = Arrays.copyOf(startDistances, newCapacity);
				endDistances = Arrays.copyOf(endDistances, newCapacity);
				vehicleIds = Arrays.copyOf(vehicleIds, newCapacity);
				nextIntervals = Arrays.copyOf(nextIntervals, newCapacity);
			}
			final int interval = intervalCount++;
			startDistances[interval] = startDistance;
			endDistances[interval] = endDistance;
			vehicleIds[interval] = vehicleId;
			nextIntervals[interval] = -1;
			if (heads[railId] < 0) {
				heads[railId] = interval;
			} else {
				// Appending at the tail keeps the segments in insertion order, which
				// copyVehiclePosition replays.
				nextIntervals[tails[railId]] = interval;
			}
			tails[railId] = interval;
		}

		/**
		 * Segments owned by ignoredVehicleId, or failing the Utilities.isIntersecting test, are
		 * skipped. Returns -1 when nothing overlaps, otherwise the smallest non-negative gap
		 * found.
		 */
		private double getClosestOverlap(int railId, double startDistance, double endDistance, boolean reversePositions, long ignoredVehicleId) {
			double closestOverlap = Double.MAX_VALUE;
			boolean overlapping = false;
			for (int interval = heads[railId]; interval >= 0; interval = nextIntervals[interval]) {
				if (vehicleIds[interval] == ignoredVehicleId || !Utilities.isIntersecting(startDistance, endDistance, startDistances[interval], endDistances[interval])) {
					continue;
				}
				overlapping = true;
				// For the query 10..20 against a segment 15..30 that passes the test, the forward
				// result is max(0, 15 - 10) = 5 and the reversed result is max(0, 20 - 30) = 0.
				if (reversePositions) {
					closestOverlap = Math.min(closestOverlap, Math.max(0, endDistance - endDistances[interval]));
				} else {
					closestOverlap = Math.min(closestOverlap, Math.max(0, startDistances[interval] - startDistance));
				}
			}
			return overlapping ? closestOverlap : -1;
		}

		private VehiclePosition copyVehiclePosition(int railId) {
			final VehiclePosition copy = new VehiclePosition();
			for (int interval = heads[railId]; interval >= 0; interval = nextIntervals[interval]) {
				copy.addSegment(startDistances[interval], endDistances[interval], vehicleIds[interval]);
			}
			return copy;
		}

		/**
		 * Cost is proportional to the touched rails rather than to all rails; stale interval data
		 * is simply overwritten after intervalCount returns to 0.
		 */
		private void clearIntervals() {
			for (int index = 0; index < touchedRailCount; index++) {
				final int railId = touchedRails[index];
				heads[railId] = -1;
				tails[railId] = -1;
			}
			touchedRailCount = 0;
			intervalCount = 0;
		}

		/**
		 * Array capacities, including hashTable, stay at their current size; only contents are
		 * reset.
		 */
		private void clearRegistry() {
			Arrays.fill(hashTable, 0);
			Arrays.fill(firstPositions, null);
			Arrays.fill(secondPositions, null);
			Arrays.fill(vehiclePositions, null);
			Arrays.fill(heads, -1);
			Arrays.fill(tails, -1);
			railCount = 0;
			touchedRailCount = 0;
			intervalCount = 0;
		}

		private void ensureRailCapacity(int requiredCapacity) {
			if (requiredCapacity <= firstPositions.length) {
				return;
			}
			final int newCapacity = Math.max(requiredCapacity, firstPositions.length * 2);
			firstPositions = Arrays.copyOf(firstPositions, newCapacity);
			secondPositions = Arrays.copyOf(secondPositions, newCapacity);
			vehiclePositions = Arrays.copyOf(vehiclePositions, newCapacity);
			heads = Arrays.copyOf(heads, newCapacity);
			tails = Arrays.copyOf(tails, newCapacity);
			// Arrays.copyOf pads with 0, which would read as a link to interval 0, so new slots
			// must be set to -1.
			Arrays.fill(heads, railCount, newCapacity, -1);
			Arrays.fill(tails, railCount, newCapacity, -1);
		}

		/**
		 * Rail ids do not change; only slot positions are recomputed for the new length.
		 */
		private void rehash(int newCapacity) {
			final int[] oldHashTable = hashTable;
			hashTable = new int[newCapacity];
			for (final int entry : oldHashTable) {
				if (entry == 0) {
					continue;
				}
				final int railId = entry - 1;
				int index = hash(firstPositions[railId], secondPositions[railId]) & hashTable.length - 1;
				while (hashTable[index] != 0) {
					index = index + 1 & hashTable.length - 1;
				}
				hashTable[index] = entry;
			}
		}

		/**
		 * Feeds all six coordinates through the mixer in a fixed order, so swapping the two
		 * positions gives a different hash; the high half is folded into the int.
		 */
		private static int hash(Position firstPosition, Position secondPosition) {
			long hash = 0x9e3779b97f4a7c15L;
			hash = mix64(hash ^ firstPosition.getX());
			hash = mix64(hash ^ firstPosition.getY());
			hash = mix64(hash ^ firstPosition.getZ());
			hash = mix64(hash ^ secondPosition.getX());
			hash = mix64(hash ^ secondPosition.getY());
			hash = mix64(hash ^ secondPosition.getZ());
			return (int) (hash ^ hash >>> 32);
		}

		private static long mix64(long value) {
			value = (value ^ value >>> 30) * 0xbf58476d1ce4e5b9L;
			value = (value ^ value >>> 27) * 0x94d049bb133111ebL;
			return value ^ value >>> 31;
		}
	}

	/**
	 * Transient because writeReplace serializes only the tree contents.
	 */
	private transient RailIndex railIndex = new RailIndex();
	/**
	 * Starts false and only ensureCompatibilityMode sets it.
	 */
	private boolean compatibilityMode;
	/**
	 * Set by invalidateTopology and cleared by the next resetForNextTick or by clear().
	 */
	private boolean clearRegistryOnReset;
	private static final long serialVersionUID = 1;
}
