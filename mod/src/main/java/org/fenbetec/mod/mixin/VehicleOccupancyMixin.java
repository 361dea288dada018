/*
 * Routes Vehicle's writes to the vehicle-position maps, and its reads from them, through
 * VehicleOccupancyMap's static helpers. Data.put is replaced in writeVehiclePositions and
 * Data.tryGet in railBlockedDistance, so that both writes and lookups go through the same helper
 * class.
 */
package org.fenbetec.mod.mixin;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehiclePosition;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectAVLTreeMap;
import org.fenbetec.mod.data.VehicleOccupancyMap;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Vehicle.class, remap = false)
public abstract class VehicleOccupancyMixin {

	@Redirect(method = "writeVehiclePositions", at = @At(value = "INVOKE", target = "Lorg/fenbetec/core/data/Data;put(Ljava/util/Map;Ljava/lang/Object;Ljava/lang/Object;Ljava/util/function/Function;Ljava/util/function/Supplier;)V"), remap = false)
	private void mtr$recordVehiclePosition(Map vehiclePositions, Object key1, Object key2, Function<VehiclePosition, VehiclePosition> value, Supplier<Object2ObjectAVLTreeMap<Position, VehiclePosition>> defaultValue) {
		VehicleOccupancyMap.record(vehiclePositions, key1, key2, value, defaultValue);
	}

	@Redirect(method = "railBlockedDistance", at = @At(value = "INVOKE", target = "Lorg/fenbetec/core/data/Data;tryGet(Ljava/util/Map;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), remap = false)
	private Object mtr$getVehiclePosition(Map vehiclePositions, Object key1, Object key2) {
		return VehicleOccupancyMap.get(vehiclePositions, key1, key2);
	}
}
