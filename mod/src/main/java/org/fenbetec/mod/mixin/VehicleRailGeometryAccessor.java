/*
 * Opens Vehicle's private state to mod code. It provides setters for the extra data, stopping
 * cooldown and deviation speed adjustment, plus an invoker for updateDeviation.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehicleExtraData;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = Vehicle.class, remap = false)
public interface VehicleRailGeometryAccessor {

	@Mutable
	@Accessor("vehicleExtraData")
	void mtr$setExtraData(VehicleExtraData vehicleExtraData);

	@Accessor("stoppingCooldown")
	void mtr$setStoppingCooldown(long stoppingCooldown);

	@Accessor("deviationSpeedAdjustment")
	void mtr$setDeviationSpeedAdjustment(double deviationSpeedAdjustment);

	@Invoker("updateDeviation")
	void mtr$updateDeviation();
}
