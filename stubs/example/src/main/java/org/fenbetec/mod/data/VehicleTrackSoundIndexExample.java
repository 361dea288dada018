/*
 * The example's step for per-car track sound: plays the base mod's vehicle renderer, which asks for the run
 * sound under each car of a three-car train on the client's rails.
 */
package org.fenbetec.mod.data;

import java.util.Arrays;
import java.util.List;

import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.mod.client.CustomResourceLoader;
import org.fenbetec.mod.client.MinecraftClientData;

/**
 * Registers sounds 3 and 5 for two 10-long client rails, then reports the sound index for each of
 * three 4-long cars, with the front at 14.
 */
public final class VehicleTrackSoundIndexExample {

	private VehicleTrackSoundIndexExample() {
	}

	public static String run() {
		final Rail ballast = new Rail(new Position(0, 0, 900), new Position(10, 0, 900), null, Rail.Shape.STRAIGHT, 0, 80, 80, "ballast", false, false);
		final Rail slab = new Rail(new Position(10, 0, 900), new Position(20, 0, 900), null, Rail.Shape.STRAIGHT, 0, 80, 80, "slab", false, false);
		MinecraftClientData.getInstance().rails.add(ballast);
		MinecraftClientData.getInstance().rails.add(slab);
		MinecraftClientData.getInstance().sync();
		CustomResourceLoader.registerRail("ballast", 3);
		CustomResourceLoader.registerRail("slab", 5);
		final List<PathData> path = List.of(new PathData(null, 0, ballast.getPosition1(), ballast.getPosition2(), 0, 10), new PathData(null, 0, slab.getPosition1(), slab.getPosition2(), 10, 20));
		final List<VehicleCar> cars = List.of(new VehicleCar("a", 4, 2, 0, 0), new VehicleCar("b", 4, 2, 0, 0), new VehicleCar("c", 4, 2, 0, 0));
		final VehicleTrackSoundIndex index = new VehicleTrackSoundIndex(cars.size());
		index.update(cars, path, 14, 12, false);
		final int[] indexes = {index.get(0), index.get(1), index.get(2)};
		return "run sound under each car of a train with its front at 14 over ballast (3) then slab (5): " + Arrays.toString(indexes);
	}
}
