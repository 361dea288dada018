/*
 * The example's client part: plays the game's client: a lift approaching a
 * floor, a rainy frame around a train, and a rider with a driver key in a cab.
 */
package org.fenbetec.example;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_765;

import org.fenbetec.core.data.Lift;
import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.TransportMode;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.data.VehicleExtraData;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectBooleanImmutablePair;
import org.fenbetec.mapping.holder.Box;
import org.fenbetec.mod.block.BlockLiftTrackFloor;
import org.fenbetec.mod.client.LiftFloorAnnouncer;
import org.fenbetec.mod.client.LiftWrapper;
import org.fenbetec.mod.client.MinecraftClientData;
import org.fenbetec.mod.client.VehicleRidingMovement;
import org.fenbetec.mod.client.WienDriverSeat;
import org.fenbetec.mod.data.VehicleExtension;
import org.fenbetec.mod.item.ItemDriverKey;
import org.fenbetec.mod.render.PositionAndRotation;

/**
 * Runs three client scenes in order on the one shared client instance and prints a line for each:
 * a lift ticked up to a floor block with the announcer, a rain pass beside a train, and a rider
 * holding a driver key who is moved through two frames.
 */
final class ClientExample {

	private ClientExample() {
	}

	static void run() {
		final class_310 client = class_310.method_1551();
		final class_1937 world = new class_1937(64);
		final class_746 player = new class_746();
		client.field_1687 = world;
		client.field_1724 = player;

		final Lift lift = new Lift(1, 0.002, new Position(0, 64, 0), new Position(0, 74, 0));
		world.setBlock(new class_2338(0, 74, 0), new BlockLiftTrackFloor.BlockEntity("mod:floor_one"));
		MinecraftClientData.getInstance().liftWrapperList.put(1, new LiftWrapper(lift));
		player.setPosition(0, 73.5, 0);
		lift.pressButton(1);
		for (int tick = 0; tick < 20; tick++) {
			lift.tick(250);
			LiftFloorAnnouncer.tick();
		}
		client.soundManager.tick();
		System.out.println("lift going up to floor 1: " + client.soundManager.getPlaying().size() + " announcement played, at volume " + client.soundManager.getPlaying().get(0).getVolume() + " for a player by the floor");

		final VehicleExtension train = train(new Rail(new Position(0, 64, 0), new Position(100, 64, 0), null, Rail.Shape.STRAIGHT, 0, 80, 80, "", false, false), "jsc_type_x_cab_a", "jsc_type_x_middle");
		world.setRainGradient(1);
		client.worldRenderer.method_22714(new class_765(), 0, 50, 70, 0);
		System.out.println("rain over a jsc_type_x_ train stops at " + client.worldRenderer.getRainTop(50, 0) + ", beside it at " + client.worldRenderer.getRainTop(50, 4));

		player.mainHandItem = new ItemDriverKey(true);
		VehicleRidingMovement.startRiding(new ObjectArrayList<>(), train.getId(), 0, 0, 1, 0, 1, 0, 0);
		for (int frame = 0; frame < 2; frame++) {
			final var cars = train.getSmoothedVehicleCarsAndPositions(0);
			for (int i = 0; i < cars.size(); i++) {
				final ObjectArrayList<PositionAndRotation> positions = new ObjectArrayList<>();
				cars.get(i).right().forEach(position -> positions.add(new PositionAndRotation(position.left(), position.right(), true)));
				VehicleRidingMovement.movePlayer(0, train.getId(), i, ObjectArrayList.of(new ObjectBooleanImmutablePair<>(new Box(-0.4, 0.5, -7.3, 0.6, 1, -6.7), true)), null, null, null, new PositionAndRotation(positions, cars.get(i).left(), true));
			}
		}
		// This is placed after the rides, so the camera takes the rider's final position and yaw.
		client.camera.method_19321(world, player, false, false, 0);
		System.out.printf("driver seat locked: %s, rider at (%.2f, %.2f, %.2f) facing yaw %.1f, camera at (%.2f, %.2f, %.2f), hint \"%s\"%n", WienDriverSeat.locked(), player.getX(), player.getY(), player.getZ(), player.getYaw(), client.camera.getX(), client.camera.getY(), client.camera.getZ(), player.overlayMessage.getString());
	}

	/**
	 * A train of the given cars on the client, heading along the rail with its front 60 along.
	 */
	private static VehicleExtension train(Rail rail, String... carIds) {
		MinecraftClientData.getInstance().rails.add(rail);
		MinecraftClientData.getInstance().sync();
		final ObjectArrayList<VehicleCar> cars = new ObjectArrayList<>();
		for (final String carId : carIds) {
			cars.add(new VehicleCar(carId, 20, 3, 0, 0));
		}
		final PathData pathData = new PathData(rail, 0, rail.getPosition1(), rail.getPosition2(), 0, rail.railMath.getLength());
		final VehicleExtraData extraData = VehicleExtraData.create(0, 0, 20, cars, ObjectArrayList.of(pathData), new ObjectArrayList<>(), new ObjectArrayList<>(), pathData, false, 0, 0, false, 0, 0);
		PathData.writePathCache(extraData.immutablePath, MinecraftClientData.getInstance(), TransportMode.TRAIN);
		final VehicleExtension vehicle = new VehicleExtension(extraData, 7, 60, false);
		MinecraftClientData.getInstance().vehicles.add(vehicle);
		return vehicle;
	}
}
