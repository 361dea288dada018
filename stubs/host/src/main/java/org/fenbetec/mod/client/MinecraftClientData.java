/*
 * Stand-in for the base mod's client-side copy of the railway data, one per game client, with
 * the vehicles and lifts the client draws.
 */
package org.fenbetec.mod.client;

import org.fenbetec.core.data.Data;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;
import org.fenbetec.mod.data.VehicleExtension;

public final class MinecraftClientData extends Data {

	private static final MinecraftClientData INSTANCE = new MinecraftClientData();

	public final ObjectArraySet<VehicleExtension> vehicles = new ObjectArraySet<>();
	public final Long2ObjectLinkedOpenHashMap<LiftWrapper> liftWrapperList = new Long2ObjectLinkedOpenHashMap<>();

	public static MinecraftClientData getInstance() {
		return INSTANCE;
	}
}
