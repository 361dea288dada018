/*
 * Exposes VehicleSchema's railProgress for reading and writing, and its departureIndex for writing
 * only, through generated accessors.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.generated.data.VehicleSchema;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = VehicleSchema.class, remap = false)
public interface VehicleSchemaRailGeometryAccessor {

	@Accessor("railProgress")
	double mtr$getRailProgress();

	@Accessor("railProgress")
	void mtr$setRailProgress(double railProgress);

	@Accessor("departureIndex")
	void mtr$setDepartureIndex(long departureIndex);
}
