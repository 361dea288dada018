/*
 * Clears cached rail state at the head of each Data.sync, before any sync work runs. It
 * invalidates all signal components first, then vehicle occupancy and server rail visibility where
 * this Data object carries them.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.data.Data;
import org.fenbetec.mod.data.RailSignalComponents;
import org.fenbetec.mod.data.ServerRailVisibility;
import org.fenbetec.mod.data.VehicleOccupancyBuffers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Data.class, remap = false)
public abstract class DataRailVisibilityMixin {

    @Inject(method = "sync()V", at = @At("HEAD"), remap = false)
    private void mtr$invalidateRailVisibility(CallbackInfo callbackInfo) {
        RailSignalComponents.invalidateAll();
        // The instanceof checks let the hook run on Data objects that do not implement an owner
        // interface; those steps are then skipped.
        if (this instanceof VehicleOccupancyBuffers.Owner) {
            ((VehicleOccupancyBuffers.Owner) this).mtr$invalidateVehicleOccupancy();
        }
        if (this instanceof ServerRailVisibility.Owner) {
            final ServerRailVisibility railVisibility = ((ServerRailVisibility.Owner) this).mtr$getRailVisibility();
            // The owner can return null here, and a null result is skipped rather than
            // invalidated.
            if (railVisibility != null) {
                railVisibility.invalidate();
            }
        }
    }
}
