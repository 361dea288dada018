/*
 * Stand-in for the base mod's riding of vehicles on the client. startRiding puts the player on a
 * car at a spot in the car's own frame; each frame the vehicle renderer calls movePlayer for every
 * car, and the ridden car moves the player with it (turning the player as the car turns); tick
 * counts the ticks since the last such move and lets go of the vehicle after a few.
 */
package org.fenbetec.mod.client;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectBooleanImmutablePair;
import org.fenbetec.mapping.holder.Box;
import org.fenbetec.mapping.holder.Vector3d;
import org.fenbetec.mod.item.ItemDriverKey;
import org.fenbetec.mod.render.PositionAndRotation;

public final class VehicleRidingMovement {

	private static final int RIDING_COOLDOWN = 3;

	private static long ridingDepotId;
	private static long ridingVehicleId;
	private static int ridingVehicleCarNumber;
	private static int ridingVehicleCooldown;
	private static int ridingVehicleCarNumberCacheOld;
	private static double ridingVehicleX;
	private static double ridingVehicleY;
	private static double ridingVehicleZ;
	private static double previousVehicleYaw;
	private static boolean isOnGangway;
	private static Vector3d ridingPositionCache;
	private static Vector3d ridingPositionCacheOld;
	private static Double ridingYawDifference;

	private VehicleRidingMovement() {
	}

	public static void startRiding(ObjectArrayList<Box> walkableBoxes, long vehicleId, long depotId, long platformId, int carNumber, double x, double y, double z, double yaw) {
		ridingVehicleId = vehicleId;
		ridingDepotId = depotId;
		ridingVehicleCarNumber = carNumber;
		ridingVehicleCarNumberCacheOld = carNumber;
		ridingVehicleX = x;
		ridingVehicleY = y;
		ridingVehicleZ = z;
		previousVehicleYaw = yaw;
		ridingVehicleCooldown = 0;
		isOnGangway = false;
		ridingPositionCache = null;
		ridingPositionCacheOld = null;
		ridingYawDifference = null;
	}

	public static void tick() {
		if (ridingVehicleId != 0 && ++ridingVehicleCooldown > RIDING_COOLDOWN) {
			ridingVehicleId = 0;
			ridingDepotId = 0;
		}
	}

	public static void movePlayer(long depotId, long vehicleId, int carNumber, ObjectArrayList<ObjectBooleanImmutablePair<Box>> movementPositions, GangwayMovementPositions gangwayPositions, GangwayMovementPositions gangwayPositionsOld, GangwayMovementPositions driverVehicleTravelPositions, PositionAndRotation positionAndRotation) {
		if (ridingVehicleId != vehicleId || ridingVehicleCarNumber != carNumber) {
			return;
		}
		ridingVehicleCooldown = 0;
		ridingVehicleCarNumberCacheOld = carNumber;
		ridingPositionCacheOld = ridingPositionCache;
		ridingPositionCache = new Vector3d(ridingVehicleX, ridingVehicleY, ridingVehicleZ);
		final Vector3d position = positionAndRotation.transformForwards(ridingPositionCache, Vector3d::rotateX, Vector3d::rotateY, Vector3d::add);
		movePlayer(position.getXMapped(), position.getYMapped(), position.getZMapped());
		final class_746 player = class_310.method_1551().field_1724;
		if (player != null) {
			player.setYaw(player.getYaw() + (float) Math.toDegrees(positionAndRotation.yaw - previousVehicleYaw));
		}
		previousVehicleYaw = positionAndRotation.yaw;
	}

	public static ItemDriverKey getValidHoldingKey(long depotId) {
		final class_746 player = class_310.method_1551().field_1724;
		return player != null && player.mainHandItem instanceof ItemDriverKey itemDriverKey ? itemDriverKey : null;
	}

	public static boolean isRiding(long vehicleId) {
		return ridingVehicleId != 0 && ridingVehicleId == vehicleId;
	}

	public static int getRidingVehicleCarNumber() {
		return ridingVehicleCarNumber;
	}

	private static void movePlayer(double x, double y, double z) {
		final class_746 player = class_310.method_1551().field_1724;
		if (player != null) {
			player.setPosition(x, y, z);
		}
	}
}
