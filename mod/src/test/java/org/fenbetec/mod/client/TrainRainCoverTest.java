/*
 * Tests how TrainRainCover shapes rain and splash heights in the client's world renderer. Columns
 * under the roof of a nearby car stop at that roof, but only for a "jsc_type_v_cab_a" car and not
 * for "other_car". With no rain, the rain query gives null and splashes fall back to the ground.
 * Roof.topY is also checked on its own against a car's footprint and slope.
 */
package org.fenbetec.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_761;
import net.minecraft.class_746;
import net.minecraft.class_765;

import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.data.VehicleExtraData;
import org.fenbetec.core.data.TransportMode;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.mod.data.VehicleExtension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TrainRainCoverTest {

	private final class_310 client = class_310.method_1551();
	private final class_761 renderer = client.worldRenderer;

	@AfterEach
	void removeTrains() {
		// Trains live in shared client data, so they are removed after each test. Rails added by
		// train() are not removed.
		MinecraftClientData.getInstance().vehicles.clear();
	}

	@Test
	void rainStopsAtTheRoofOfANearbyTrainCarOnly() {
		final class_1937 world = new class_1937(64);
		client.field_1687 = world;
		world.setRainGradient(1);
		// Two one-car trains on separate rails, at z 2 and z 6.
		train(1, "jsc_type_v_cab_a", 2);
		train(2, "other_car", 6);

		renderer.method_22714(new class_765(), 0, 20, 70, 2);
		// 69 under the roof at z 2, and still 69 two blocks aside at (16, 4). The other columns
		// hit the ground at 64, including z 6 under the other car.
		assertEquals(List.of(69, 69, 64, 64), List.of(renderer.getRainTop(20, 2), renderer.getRainTop(16, 4), renderer.getRainTop(20, 5), renderer.getRainTop(20, 6)));
		final class_746 player = new class_746();
		player.setPosition(20, 70, 2);
		client.camera.method_19321(world, player, false, false, 0);
		renderer.method_22713(client.camera);
		// Splashes meet the roof too: relative column 0 is x 20, and the top there is 69.
		assertEquals(69, splashTop(0, 2));

		world.setRainGradient(0);
		renderer.method_22714(new class_765(), 0, 20, 70, 2);
		// With no rain, no rain top is reported, and the splash falls back to the ground.
		assertNull(renderer.getRainTop(20, 2));
		renderer.method_22713(client.camera);
		assertEquals(64, splashTop(0, 2));
	}

	@Test
	void aRoofCoversItsFootprintToItsEdgesAndFollowsTheCarsSlope() {
		final TrainRainCover.Roof roof = new TrainRainCover.Roof(0, 64, 0, 1, 0, 0.1, 10.9, 2.3);
		// At the centre the top is 69. It rises to 70 at the corner (10.9, 2.3) and falls to 68 at
		// the opposite corner. Points at 11 or 2.4 are outside, so 64 comes back unchanged, and
		// 80, above the roof, stays 80.
		assertEquals(List.of(69, 70, 68, 64, 64, 80), List.of(roof.topY(60, 0, 0), roof.topY(60, 10.9, 2.3), roof.topY(60, -10.9, -2.3), roof.topY(64, 11, 0), roof.topY(64, 0, 2.4), roof.topY(80, 0, 0)));
	}

	/**
	 * A one-car train heading along x over (10..30, z), its car at the camera's height.
	 */
	private static void train(long id, String carId, long z) {
		// A rail 100 long along x, with a car length of 20. Progress 30 in VehicleExtension puts
		// the car over x 10 to 30.
		final Rail rail = new Rail(new Position(0, 64, z), new Position(100, 64, z), null, Rail.Shape.STRAIGHT, 0, 80, 80, "", false, false);
		MinecraftClientData.getInstance().rails.add(rail);
		MinecraftClientData.getInstance().sync();
		final PathData pathData = new PathData(rail, 0, rail.getPosition1(), rail.getPosition2(), 0, 100);
		final VehicleExtraData extraData = VehicleExtraData.create(0, 0, 20, ObjectArrayList.of(new VehicleCar(carId, 20, 3, 0, 0)), ObjectArrayList.of(pathData), new ObjectArrayList<>(), new ObjectArrayList<>(), pathData, false, 0, 0, false, 0, 0);
		PathData.writePathCache(extraData.immutablePath, MinecraftClientData.getInstance(), TransportMode.TRAIN);
		MinecraftClientData.getInstance().vehicles.add(new VehicleExtension(extraData, id, 30, false));
	}

	/**
	 * Returns the height of the first splash in the column and fails the test if the column has
	 * none.
	 */
	private int splashTop(int x, int z) {
		// Columns are counted from the camera's x, 20.
		for (final class_2338 pos : renderer.getSplashes()) {
			if (pos.method_10263() == x + 20 && pos.method_10260() == z) {
				return pos.method_10264();
			}
		}
		throw new AssertionError("no splash in column " + x + ", " + z);
	}
}
