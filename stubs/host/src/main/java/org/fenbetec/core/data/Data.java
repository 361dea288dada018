/*
 * Stand-in for the railway core's data: rails, sidings, depots and platforms, and the maps that
 * sync rebuilds from them (rail ids, positions to rail, each rail's connected rails, path caches).
 */
package org.fenbetec.core.data;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

public class Data {

	public final ObjectArraySet<Rail> rails = new ObjectArraySet<>();
	public final ObjectArraySet<Siding> sidings = new ObjectArraySet<>();
	public final ObjectArraySet<Depot> depots = new ObjectArraySet<>();
	public final ObjectArraySet<Platform> platforms = new ObjectArraySet<>();
	public final Object2ObjectOpenHashMap<String, Rail> railIdMap = new Object2ObjectOpenHashMap<>();
	public final Object2ObjectOpenHashMap<Position, Object2ObjectOpenHashMap<Position, Rail>> positionsToRail = new Object2ObjectOpenHashMap<>();
	public final Long2ObjectOpenHashMap<Depot> depotIdMap = new Long2ObjectOpenHashMap<>();
	public final Long2ObjectOpenHashMap<Platform> platformIdMap = new Long2ObjectOpenHashMap<>();
	protected long currentMillis;

	public long getCurrentMillis() {
		return currentMillis;
	}

	public void sync() {
		railIdMap.clear();
		positionsToRail.clear();
		for (final Rail rail : rails) {
			railIdMap.put(rail.getHexId(), rail);
			put(positionsToRail, rail.getPosition1(), rail.getPosition2(), oldRail -> rail, Object2ObjectOpenHashMap::new);
			put(positionsToRail, rail.getPosition2(), rail.getPosition1(), oldRail -> rail, Object2ObjectOpenHashMap::new);
		}
		for (final Rail rail : rails) {
			rail.writeConnectedRailsCacheFromMap(positionsToRail);
		}
		depotIdMap.clear();
		for (final Depot depot : depots) {
			depotIdMap.put(depot.getId(), depot);
			depot.savedRails.clear();
			PathData.writePathCache(depot.getPath(), this, TransportMode.TRAIN);
		}
		for (final Siding siding : sidings) {
			siding.area = null;
			for (final Depot depot : depots) {
				if (depot.getName().equals(siding.getDepotName())) {
					siding.area = depot;
					depot.savedRails.add(siding);
				}
			}
			siding.writePathCache(this);
		}
		platformIdMap.clear();
		for (final Platform platform : platforms) {
			platformIdMap.put(platform.getId(), platform);
		}
	}

	public static <T, U, V, W extends Map<U, V>> void put(Map<T, W> map, T key1, U key2, Function<V, V> putValue, Supplier<W> innerMapSupplier) {
		W innerMap = map.get(key1);
		if (innerMap == null) {
			innerMap = innerMapSupplier.get();
			map.put(key1, innerMap);
		}
		innerMap.put(key2, putValue.apply(innerMap.get(key2)));
	}

	public static <T, U, V> V tryGet(Map<T, ? extends Map<U, V>> map, T key1, U key2) {
		final Map<U, V> innerMap = map.get(key1);
		return innerMap == null ? null : innerMap.get(key2);
	}

	public static <T, U, V> V tryGet(Map<T, ? extends Map<U, V>> map, T key1, U key2, V defaultValue) {
		final V value = tryGet(map, key1, key2);
		return value == null ? defaultValue : value;
	}
}
