/*
 * Tests WienDriverSeat alongside VehicleRidingMovement. A player holding a driving key in such a
 * train is moved to the leading cab on the first frame and locked in its seat on the next. The
 * lock fixes position, yaw, camera and perspective, shows one overlay message, and lasts until the
 * key leaves the hand. Other cases check which walkable box counts as the seat, the other end of
 * backward cabs, and the leading cab of a reversed train. frame() replays the renderer's call to
 * movePlayer for each car.
 */
package org.fenbetec.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_746;

import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.TransportMode;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.data.VehicleExtraData;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectBooleanImmutablePair;
import org.fenbetec.mapping.holder.Box;
import org.fenbetec.mapping.holder.Vector3d;
import org.fenbetec.mod.data.VehicleExtension;
import org.fenbetec.mod.item.ItemDriverKey;
import org.fenbetec.mod.render.PositionAndRotation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WienDriverSeatTest {

	/**
	 * The one walkable box frame() gives each car. Its centre lies at x 0.1, z -7.
	 */
	private static final Box SEAT = new Box(-0.4, 0.5, -7.3, 0.6, 1, -6.7);

	private final class_310 client = class_310.method_1551();
	private final class_746 player = new class_746();

	@AfterEach
	void leave() {
		MinecraftClientData.getInstance().vehicles.clear();
		// Releases the static lock and restores the perspective option after each test, so neither
		// carries into the next.
		WienDriverSeat.release();
		client.field_1690.method_31043(class_5498.field_26665);
	}

	@Test
	void aKeyHolderIsMovedToTheLeadingCabAndLockedInItsDriverSeat() {
		final VehicleExtension vehicle = enter(false, "jsc_type_x_cab_a", "jsc_type_x_middle");
		VehicleRidingMovement.startRiding(new ObjectArrayList<>(), 7, 0, 0, 1, 0, 1, 0, 0);
		// The player starts riding vehicle 7 on another car. The first frame moves it to car 0,
		// the leading cab, without locking yet.
		frame(vehicle);
		assertEquals(0, VehicleRidingMovement.getRidingVehicleCarNumber());
		assertFalse(WienDriverSeat.locked());
		frame(vehicle);
		assertTrue(WienDriverSeat.locked());
		// Locked at x 57.5, y 65 and z 0.6, facing -90 for yaw, head and body, with pitch 0. The
		// overlay message is shown and the perspective is switched.
		assertEquals(List.of(57.5, 65.0, 0.6), rounded(player.getX(), player.getY(), player.getZ()));
		assertEquals(List.of(-90F, -90F, -90F), List.of(player.getYaw(), player.headYaw, player.bodyYaw));
		assertEquals(0, player.getPitch(), 1e-6);
		assertNotNull(player.overlayMessage);
		assertEquals(class_5498.field_26664, client.field_1690.method_31044());
		player.overlayMessage = null;
		frame(vehicle);
		// A further locked frame shows no new message.
		assertNull(player.overlayMessage);

		player.setPosition(0, 0, 0);
		player.setYaw(0);
		client.camera.method_19321(client.field_1687, player, false, false, 0);
		// Moving the player has no effect on the camera, which stays at the seat, 1.62 above the
		// locked y: 66.62 − 65.0.
		assertEquals(List.of(57.5, 66.62, 0.6), rounded(client.camera.getX(), client.camera.getY(), client.camera.getZ()));
		assertEquals(-90F, client.camera.getYaw(), 1e-4);
		player.method_5872(200, 100);
		// While locked, turning by 200 and 100 leaves the yaw at the 0 set above.
		assertEquals(0, player.getYaw());

		for (int i = 0; i < 5; i++) {
			VehicleRidingMovement.tick();
		}
		VehicleRidingMovement.startRiding(new ObjectArrayList<>(), 8, 0, 0, 0, 0, 0, 0, 0);
		// The lock survives riding ticks, and a request to ride vehicle 8 is refused, so the
		// player still rides 7.
		assertTrue(VehicleRidingMovement.isRiding(7));

		player.mainHandItem = null;
		// With the key gone, the next tick releases the lock and restores the perspective.
		VehicleRidingMovement.tick();
		assertFalse(WienDriverSeat.locked());
		assertEquals(class_5498.field_26665, client.field_1690.method_31044());
	}

	@Test
	void theLowestMatchingBoxIsTheSeatAndBackwardCabsSitAtTheOtherEnd() {
		enter(false, "jsc_type_u11_cab_a", "jsc_type_u11_cab_b_backward");
		final ObjectArrayList<ObjectBooleanImmutablePair<Box>> boxes = ObjectArrayList.of(
				new ObjectBooleanImmutablePair<>(new Box(-0.4, 0.2, -7.3, 0.6, 0.4, -6.7), false),
				new ObjectBooleanImmutablePair<>(new Box(-0.4, 0.8, -7.3, 0.6, 1.2, -6.7), true),
				new ObjectBooleanImmutablePair<>(SEAT, true),
				new ObjectBooleanImmutablePair<>(new Box(-2, 0, -7.3, 2, 0.1, -6.7), true),
				new ObjectBooleanImmutablePair<>(new Box(-0.5, 0.6, 6.7, 0.5, 0.9, 7.3), true)
		);
		// For car 0 the seat is SEAT: x 0.1, top 1.0, z -7. The box flagged false and the wide
		// floor box are lower but are not taken, and the box at z +7 is at the other end.
		assertEquals(List.of(0.1, 1.0, -7.0), rounded(WienDriverSeat.find(7, 0, 0, 0, boxes)));
		assertEquals(List.of(0.0, 0.9, 7.0), rounded(WienDriverSeat.find(7, 1, 0, 0, boxes)));
		// Car 1 is a backward cab, so its seat comes from the box at the z +7 end.
		assertTrue(WienDriverSeat.backward);
		// With no boxes, find still gives a point at the backward end.
		assertEquals(List.of(-0.031, 0.625, 7.281), rounded(WienDriverSeat.find(7, 1, 0, 0, new ObjectArrayList<>())));
	}

	@Test
	void aReversedVehicleLeadsWithItsLastCab() {
		enter(true, "jsc_type_v_cab_a", "jsc_type_v_middle", "jsc_type_v_cab_b");
		// Reversed, the three-car train leads with its last car, index 2. An id with no vehicle
		// gives -1.
		assertEquals(2, WienDriverSeat.leadingCab(7));
		assertEquals(-1, WienDriverSeat.leadingCab(8));
	}

	/**
	 * Puts the player, holding a key that can drive, in a world with a train of the given cars,
	 * heading along x with its front at x = 60.
	 */
	private VehicleExtension enter(boolean reversed, String... carIds) {
		// Each call installs a new world and a player holding a key built with true.
		client.field_1687 = new class_1937(64);
		client.field_1724 = player;
		player.mainHandItem = new ItemDriverKey(true);
		final Rail rail = new Rail(new Position(0, 64, 0), new Position(100, 64, 0), null, Rail.Shape.STRAIGHT, 0, 80, 80, "", false, false);
		MinecraftClientData.getInstance().rails.add(rail);
		MinecraftClientData.getInstance().sync();
		final ObjectArrayList<VehicleCar> cars = new ObjectArrayList<>();
		for (final String carId : carIds) {
			cars.add(new VehicleCar(carId, 20, 3, 0, 0));
		}
		final PathData pathData = new PathData(rail, 0, rail.getPosition1(), rail.getPosition2(), 0, 100);
		final VehicleExtraData extraData = VehicleExtraData.create(0, 0, 20, cars, ObjectArrayList.of(pathData), new ObjectArrayList<>(), new ObjectArrayList<>(), pathData, false, 0, 0, false, 0, 0);
		PathData.writePathCache(extraData.immutablePath, MinecraftClientData.getInstance(), TransportMode.TRAIN);
		// Vehicle id 7, whose front is at x 60 on the rail, optionally reversed.
		final VehicleExtension vehicle = new VehicleExtension(extraData, 7, 60, reversed);
		MinecraftClientData.getInstance().vehicles.add(vehicle);
		return vehicle;
	}

	/**
	 * Plays the vehicle renderer's frame: the riding step for each car, placed by its smoothed
	 * positions, with the seat box among its walkable boxes.
	 */
	private static void frame(VehicleExtension vehicle) {
		// For each car, left holds the car's position and rotation, and right holds its smoothed
		// positions. These are rebuilt into the PositionAndRotation that movePlayer takes.
		final var cars = vehicle.getSmoothedVehicleCarsAndPositions(0);
		for (int i = 0; i < cars.size(); i++) {
			final ObjectArrayList<PositionAndRotation> positions = new ObjectArrayList<>();
			cars.get(i).right().forEach(position -> positions.add(new PositionAndRotation(position.left(), position.right(), true)));
			VehicleRidingMovement.movePlayer(0, vehicle.getId(), i, ObjectArrayList.of(new ObjectBooleanImmutablePair<>(SEAT, true)), null, null, null, new PositionAndRotation(positions, cars.get(i).left(), true));
		}
	}

	private static List<Double> rounded(Vector3d vector) {
		return rounded(vector.getXMapped(), vector.getYMapped(), vector.getZMapped());
	}

	private static List<Double> rounded(double x, double y, double z) {
		// Rounds to three decimals, so float noise such as 66.61999 compares as 66.62.
		return List.of(Math.round(x * 1000) / 1000D, Math.round(y * 1000) / 1000D, Math.round(z * 1000) / 1000D);
	}
}
