/*
 * Hooks the return of Data.sync so that, after each sync finishes, the synced Data is handed to
 * RailGeometryRefresh.refreshSidingLengths.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.data.Data;
import org.fenbetec.mod.data.RailGeometryRefresh;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Data.class, remap = false)
public abstract class DataRailGeometryMixin {

	@Inject(method = "sync()V", at = @At("RETURN"), remap = false)
	private void mtr$repairSidingLengths(CallbackInfo callbackInfo) {
		// The cast through Object is needed because the compiler sees this as the mixin class,
		// which is not a Data subtype. At runtime it is the Data instance.
		RailGeometryRefresh.refreshSidingLengths((Data) (Object) this);
	}
}
