/*
 * Stand-in for the railway core's server simulator: the data plus the connected clients and, per
 * transport mode, the vehicle position buffers (last tick's, read for the gap ahead, and this
 * tick's, written as vehicles move). Each tick: every rail's tick1, every vehicle's move, every
 * rail's tick2 (manually held blocks), then the buffers rotate.
 */
package org.fenbetec.core.simulation;

import org.fenbetec.core.data.Data;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.TransportMode;
import org.fenbetec.core.data.VehiclePosition;
import org.fenbetec.core.data.Client;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectAVLTreeMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectImmutableList;

public class Simulator extends Data {

	public final ObjectArraySet<Client> clients = new ObjectArraySet<>();
	private final ObjectImmutableList<ObjectArrayList<Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>>>> vehiclePositions;

	/**
	 * The host's simulator has fifteen lambdas before the one that rotates the buffers, which javac
	 * therefore names lambda$tick$15; these placeholders keep that numbering in the stand-in.
	 */
	private static final Runnable[] HOST_LAMBDA_NUMBERING = {
			() -> {}, () -> {}, () -> {}, () -> {}, () -> {}, () -> {}, () -> {}, () -> {}, () -> {}, () -> {}, () -> {},
	};

	public Simulator() {
		final ObjectArrayList<ObjectArrayList<Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>>>> positions = new ObjectArrayList<>();
		for (int i = 0; i < TransportMode.values().length; i++) {
			positions.add(ObjectArrayList.of(new Object2ObjectAVLTreeMap<>(), new Object2ObjectAVLTreeMap<>()));
		}
		vehiclePositions = new ObjectImmutableList<>(positions);
	}

	public void tick(long millis) {
		final long millisElapsed = millis - currentMillis;
		currentMillis = millis;
		rails.forEach(rail -> rail.tick1(this));
		sidings.forEach(siding -> {
			final ObjectArrayList<Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>>> buffers = vehiclePositions.get(siding.getTransportMode().ordinal());
			siding.getVehicles().forEach(vehicle -> vehicle.simulate(millisElapsed, buffers.get(0), buffers.get(1)));
		});
		rails.forEach(rail -> rail.tick2(this));
		vehiclePositions.forEach(buffers -> {
			buffers.remove(0);
			buffers.add(new Object2ObjectAVLTreeMap<>());
		});
	}
}
