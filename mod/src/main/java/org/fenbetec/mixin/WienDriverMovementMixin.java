/*
 * Extends VehicleRidingMovement so that a rider holding a key that can drive is pinned to a driver
 * seat in the leading cab. When the rider is in that cab, the movePlayer hook writes the seat into
 * the shadowed riding fields and the player's angles, then cancels the original movement. Each
 * tick the head keeps the cooldown at zero and the tail releases the seat once the key or vehicle
 * is gone. startRiding is dropped while the ridden vehicle is present, and the seatPosition
 * written here is what the camera mixin reads.
 */
package org.fenbetec.mixin;

import net.minecraft.class_2561;

import org.fenbetec.core.tool.Vector;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectBooleanImmutablePair;
import org.fenbetec.mapping.holder.Box;
import org.fenbetec.mapping.holder.ClientPlayerEntity;
import org.fenbetec.mapping.holder.Entity;
import org.fenbetec.mapping.holder.MinecraftClient;
import org.fenbetec.mapping.holder.Vector3d;
import org.fenbetec.mapping.mapper.EntityHelper;
import org.fenbetec.mod.client.GangwayMovementPositions;
import org.fenbetec.mod.client.VehicleRidingMovement;
import org.fenbetec.mod.client.WienDriverSeat;
import org.fenbetec.mod.item.ItemDriverKey;
import org.fenbetec.mod.render.PositionAndRotation;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VehicleRidingMovement.class, remap = false)
public abstract class WienDriverMovementMixin {

	/**
	 * Shadowed fields are the target class's own static state, so every write here changes what
	 * VehicleRidingMovement itself uses.
	 */
	@Shadow
	private static long ridingDepotId;
	@Shadow
	private static long ridingVehicleId;
	@Shadow
	private static int ridingVehicleCarNumber;
	@Shadow
	private static int ridingVehicleCooldown;
	@Shadow
	private static int ridingVehicleCarNumberCacheOld;
	@Shadow
	private static double ridingVehicleX;
	@Shadow
	private static double ridingVehicleY;
	@Shadow
	private static double ridingVehicleZ;
	@Shadow
	private static double previousVehicleYaw;
	@Shadow
	private static boolean isOnGangway;
	@Shadow
	private static Vector3d ridingPositionCache;
	@Shadow
	private static Vector3d ridingPositionCacheOld;
	@Shadow
	private static Double ridingYawDifference;

	/**
	 * Only a placeholder: the mixin binds this to the target's movePlayer(double, double, double),
	 * so this body never runs.
	 */
	@Shadow
	private static void movePlayer(double x, double y, double z) {
		throw new AssertionError();
	}

	@Inject(method = "movePlayer(JJILorg/fenbetec/libraries/it/unimi/dsi/fastutil/objects/ObjectArrayList;Lorg/fenbetec/mod/client/GangwayMovementPositions;Lorg/fenbetec/mod/client/GangwayMovementPositions;Lorg/fenbetec/mod/client/GangwayMovementPositions;Lorg/fenbetec/mod/render/PositionAndRotation;)V", at = @At("HEAD"), cancellable = true, remap = false)
	private static void wien$driverSeat(
			long depotId,
			long ridingVehicleId,
			int ridingVehicleCarNumberCacheOld,
			ObjectArrayList<ObjectBooleanImmutablePair<Box>> movementPositions,
			GangwayMovementPositions gangwayPositions,
			GangwayMovementPositions gangwayPositionsOld,
			GangwayMovementPositions driverVehicleTravelPositions,
			PositionAndRotation seatPositionAndRotation,
			CallbackInfo ci
	) {
		// The parameters shadow the field names, so the class-qualified reads are the fields.
		// Nothing happens unless this call is for the vehicle and car currently ridden, and
		// returning without cancelling lets the original movement run.
		if (WienDriverMovementMixin.ridingVehicleId != ridingVehicleId || WienDriverMovementMixin.ridingVehicleCarNumber != ridingVehicleCarNumberCacheOld) {
			return;
		}

		final ItemDriverKey driverKey = VehicleRidingMovement.getValidHoldingKey(ridingDepotId);
		final ClientPlayerEntity player = MinecraftClient.getInstance().getPlayerMapped();
		if (driverKey == null || !driverKey.canDrive || player == null) {
			WienDriverSeat.release();
			return;
		}

		final int leadingCab = WienDriverSeat.leadingCab(ridingVehicleId);
		if (leadingCab < 0) {
			WienDriverSeat.release();
			return;
		}
		if (leadingCab != ridingVehicleCarNumberCacheOld) {
			// Move the rider to the leading cab first; the seat is taken on a later call
			WienDriverMovementMixin.ridingVehicleCarNumber = leadingCab;
			WienDriverMovementMixin.isOnGangway = false;
			WienDriverMovementMixin.ridingVehicleCooldown = 0;
			ci.cancel();
			return;
		}

		final Vector3d seat = WienDriverSeat.find(ridingVehicleId, ridingVehicleCarNumberCacheOld, WienDriverMovementMixin.ridingVehicleX, WienDriverMovementMixin.ridingVehicleZ, movementPositions);
		if (seat == null) {
			WienDriverSeat.release();
			return;
		}
		// The result only decides whether the hint at the end is sent; the seat is applied either
		// way.
		final boolean engaged = WienDriverSeat.engage(ridingVehicleId, ridingVehicleCarNumberCacheOld);
		WienDriverMovementMixin.ridingVehicleCooldown = 0;
		WienDriverMovementMixin.ridingVehicleX = seat.getXMapped();
		WienDriverMovementMixin.ridingVehicleY = seat.getYMapped();
		WienDriverMovementMixin.ridingVehicleZ = seat.getZMapped();
		WienDriverSeat.seatPosition = seat;
		WienDriverMovementMixin.isOnGangway = false;
		// Both position caches get the same seat, so old and new agree, and the car number cache
		// is set to the car just checked.
		WienDriverMovementMixin.ridingPositionCache = seat;
		WienDriverMovementMixin.ridingPositionCacheOld = seat;
		WienDriverMovementMixin.ridingVehicleCarNumberCacheOld = ridingVehicleCarNumberCacheOld;
		// transformForwards takes the seat through seatPositionAndRotation using the rotateX,
		// rotateY and add functions, giving the position that movePlayer receives.
		final Vector3d position = seatPositionAndRotation.transformForwards(seat, Vector3d::rotateX, Vector3d::rotateY, Vector3d::add);
		movePlayer(position.getXMapped(), position.getYMapped(), position.getZMapped());
		// Same look math as the camera mixin, so body, head and view angles match the camera; with
		// backward set and no cab rotation, forward (0, 0, 1) gives yaw 0.
		final Vector look = new Vector(0, 0, WienDriverSeat.backward ? 1 : -1).rotateX(seatPositionAndRotation.pitch).rotateY(seatPositionAndRotation.yaw);
		final float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
		final float pitch = (float) Math.toDegrees(Math.atan2(-look.y, Math.hypot(look.x, look.z)));
		EntityHelper.setYaw(new Entity(player.data), yaw);
		EntityHelper.setPitch(new Entity(player.data), pitch);
		player.data.field_5982 = yaw;
		player.data.field_6004 = pitch;
		player.setHeadYaw(yaw);
		player.setBodyYaw(yaw);
		// Set to 0 when backward and π otherwise, while previousVehicleYaw is aligned with the
		// seat rotation's yaw in the same step.
		WienDriverMovementMixin.ridingYawDifference = WienDriverSeat.backward ? 0D : Math.PI;
		WienDriverMovementMixin.previousVehicleYaw = seatPositionAndRotation.yaw;
		if (engaged) {
			player.data.method_7353(class_2561.method_43470("Fahrerplatz fixiert · ↑ Fahrstufe  ↓ Bremse  ← Türen · Schlüssel weglegen: aufstehen"), true);
		}
		ci.cancel();
	}

	/**
	 * Runs before tick's own body, so the original tick always starts with a zero cooldown while
	 * the key can drive and the ridden vehicle is still present.
	 */
	@Inject(method = "tick()V", at = @At("HEAD"), remap = false)
	private static void wien$keepDriverAttached(CallbackInfo ci) {
		final ItemDriverKey driverKey = VehicleRidingMovement.getValidHoldingKey(ridingDepotId);
		if (driverKey != null && driverKey.canDrive && ridingVehicleId != 0 && WienDriverSeat.stillPresent(ridingVehicleId)) {
			ridingVehicleCooldown = 0;
		}
	}

	/**
	 * Drops any startRiding call, whatever vehicle it names, while the current riding vehicle id
	 * is non-zero and still present; the key is not checked here.
	 */
	@Inject(method = "startRiding(Lorg/fenbetec/libraries/it/unimi/dsi/fastutil/objects/ObjectArrayList;JJJIDDDD)V", at = @At("HEAD"), cancellable = true, remap = false)
	private static void wien$preserveDriverAttachment(
			ObjectArrayList<Box> routeIds,
			long vehicleId,
			long depotId,
			long platformId,
			int ridingVehicleCarNumberCacheOld,
			double x,
			double y,
			double z,
			double yaw,
			CallbackInfo ci
	) {
		if (ridingVehicleId != 0 && WienDriverSeat.stillPresent(ridingVehicleId)) {
			ci.cancel();
		}
	}

	/**
	 * Runs after tick and mirrors the head check: a zero vehicle id, no key, a key that cannot
	 * drive, or a vanished vehicle each release the seat.
	 */
	@Inject(method = "tick()V", at = @At("TAIL"), remap = false)
	private static void wien$releaseSeat(CallbackInfo ci) {
		final ItemDriverKey driverKey = VehicleRidingMovement.getValidHoldingKey(ridingDepotId);
		if (ridingVehicleId == 0 || driverKey == null || !driverKey.canDrive || !WienDriverSeat.stillPresent(ridingVehicleId)) {
			WienDriverSeat.release();
		}
	}
}
