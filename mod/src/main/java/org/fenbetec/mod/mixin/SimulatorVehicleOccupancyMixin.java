/*
 * Replaces the Simulator's vehicle-position buffers with VehicleOccupancyMap instances, takes over
 * how those buffers rotate each tick, and lets callers invalidate topology cached inside them. The
 * constructor redirect supplies the maps. The tick-lambda injection hands rotation to
 * VehicleOccupancyBuffers.rotate. mtr$invalidateVehicleOccupancy walks every buffer of every mode
 * through the shadowed vehiclePositions list.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.VehiclePosition;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectAVLTreeMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectImmutableList;
import org.fenbetec.mod.data.VehicleOccupancyBuffers;
import org.fenbetec.mod.data.VehicleOccupancyMap;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Simulator.class, remap = false)
public abstract class SimulatorVehicleOccupancyMixin implements VehicleOccupancyBuffers.Owner {

	@Shadow
	@Final
	private ObjectImmutableList<ObjectArrayList<Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>>>> vehiclePositions;

	/**
	 * Each Object2ObjectAVLTreeMap allocation in the constructor is swapped for a
	 * VehicleOccupancyMap. require = 2 makes mixin application fail unless at least two such
	 * allocations are matched.
	 */
	@Redirect(method = "<init>", at = @At(value = "NEW", target = "org/fenbetec/libraries/it/unimi/dsi/fastutil/objects/Object2ObjectAVLTreeMap"), require = 2, remap = false)
	private Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> mtr$createOccupancyBuffer() {
		return new VehicleOccupancyMap();
	}

	// Replaces the original buffer rotation of the tick lambda
	@Inject(method = "lambda$tick$15(Lorg/fenbetec/libraries/it/unimi/dsi/fastutil/objects/ObjectArrayList;)V", at = @At("HEAD"), cancellable = true, remap = false)
	private static void mtr$rotateOccupancyBuffers(ObjectArrayList<Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>>> vehiclePositionsList, CallbackInfo callbackInfo) {
		// Cancelling skips the original rotation, so the buffers rotate only once per call.
		VehicleOccupancyBuffers.rotate(vehiclePositionsList);
		callbackInfo.cancel();
	}

	@Override
	public void mtr$invalidateVehicleOccupancy() {
		// Does nothing while the shadowed list is still null.
		if (vehiclePositions != null) {
			for (int mode = 0; mode < vehiclePositions.size(); mode++) {
				final ObjectArrayList<Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>>> buffers = vehiclePositions.get(mode);
				for (int bufferIndex = 0; bufferIndex < buffers.size(); bufferIndex++) {
					// Buffers of any other map type are skipped, because only VehicleOccupancyMap
					// has invalidateTopology.
					if (buffers.get(bufferIndex) instanceof VehicleOccupancyMap) {
						((VehicleOccupancyMap) buffers.get(bufferIndex)).invalidateTopology();
					}
				}
			}
		}
	}
}
