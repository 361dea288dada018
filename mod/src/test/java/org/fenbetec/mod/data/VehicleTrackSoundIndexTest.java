/*
 * Checks VehicleTrackSoundIndex, which gives each car the run sound index of the rail under the
 * centre of its body. A stretch matching no registered rail gives 0. When the path is reversed,
 * the order of cars along it is flipped.
 */
package org.fenbetec.mod.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.mod.client.CustomResourceLoader;
import org.fenbetec.mod.client.MinecraftClientData;
import org.junit.jupiter.api.Test;

class VehicleTrackSoundIndexTest {

	@Test
	void eachCarGetsTheRunSoundOfTheRailUnderItsCentreFromEitherEnd() {
		final Rail ballast = rail(0, 10, "ballast");
		final Rail slab = rail(10, 20, "slab");
		// The path entries below carry null rails, so only the rails added to the shared client
		// data and synced here can supply the styles.
		MinecraftClientData.getInstance().rails.add(ballast);
		MinecraftClientData.getInstance().rails.add(slab);
		MinecraftClientData.getInstance().sync();
		CustomResourceLoader.registerRail("ballast", 3);
		CustomResourceLoader.registerRail("slab", 5);
		// Path distances are a lead-in with no rail from 0 to 5, ballast from 5 to 10 and slab
		// from 10 to 20.
		final List<PathData> path = List.of(
				new PathData(null, 0, new Position(-5, 0, 900), ballast.getPosition1(), 0, 5),
				new PathData(null, 0, ballast.getPosition1(), ballast.getPosition2(), 5, 10),
				new PathData(null, 0, slab.getPosition1(), slab.getPosition2(), 10, 20)
		);
		final List<VehicleCar> cars = List.of(new VehicleCar("a", 4, 2, 0, 0), new VehicleCar("b", 4, 2, 0, 0), new VehicleCar("c", 4, 2, 0, 0));
		final VehicleTrackSoundIndex index = new VehicleTrackSoundIndex(3);

		index.update(cars, path, 14, 12, false);
		// The front car is on slab (5), the middle one on ballast (3), and the last on the
		// lead-in, which matches no rail, hence 0.
		assertEquals(List.of(5, 3, 0), List.of(index.get(0), index.get(1), index.get(2)));
		index.update(cars, path, 14, 12, true);
		assertEquals(List.of(0, 3, 5), List.of(index.get(0), index.get(1), index.get(2)));

		// Padding 1 before each body and 2 after it: the bodies stand at 19.5-15.5, 12.5-8.5 and 5.5-1.5.
		final List<VehicleCar> padded = List.of(new VehicleCar("a", 4, 2, 1, 2), new VehicleCar("b", 4, 2, 1, 2), new VehicleCar("c", 4, 2, 1, 2));
		index.update(padded, path, 20.5, 21, false);
		// Centres 17.5 and 10.5 both fall in the slab's 10 to 20, and 3.5 falls in the lead-in,
		// giving 5, 5 and 0.
		assertEquals(List.of(5, 5, 0), List.of(index.get(0), index.get(1), index.get(2)));
		// Reversed from -0.5: the bodies stand at 0.5-4.5, 7.5-11.5 and 14.5-18.5.
		index.update(padded, path, 20.5, 21, true);
		// Centres 2.5, 9.5 and 16.5 fall in the lead-in, the ballast and the slab.
		assertEquals(List.of(0, 3, 5), List.of(index.get(0), index.get(1), index.get(2)));
	}

	private static Rail rail(long x1, long x2, String style) {
		return new Rail(new Position(x1, 0, 900), new Position(x2, 0, 900), null, Rail.Shape.STRAIGHT, 0, 80, 80, style, false, false);
	}
}
