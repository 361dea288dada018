/*
 * Forces a vehicle's extra data to be sent in full after its rail geometry changes.
 * mtr$markGeometryChanged raises a flag. The next checkForUpdate then reports an update and arms
 * mtr$sendFullPath. The following copy returns a complete copy instead of a partial path update.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.data.VehicleExtraData;
import org.fenbetec.core.serializer.JsonReader;
import org.fenbetec.core.tool.Utilities;
import org.fenbetec.mod.data.RailGeometryRefresh;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VehicleExtraData.class, remap = false)
public abstract class VehicleExtraDataRailGeometryMixin implements RailGeometryRefresh.UpdateFlag {

	@Unique
	private boolean mtr$geometryChanged;

	@Unique
	private boolean mtr$sendFullPath;

	@Override
	public void mtr$markGeometryChanged() {
		mtr$geometryChanged = true;
	}

	@Inject(method = "checkForUpdate", at = @At("RETURN"), cancellable = true, remap = false)
	private void mtr$forceGeometryUpdate(CallbackInfoReturnable<Boolean> callbackInfo) {
		// mtr$sendFullPath is recomputed on every check, so only the copy that follows a flagged
		// check is a full one. checkForUpdate must run before copy for this to work.
		mtr$sendFullPath = mtr$geometryChanged;
		if (mtr$geometryChanged) {
			mtr$geometryChanged = false;
			// Example: the flag is set and the original check returned false, so the result
			// becomes true and the flag is cleared. The next check without a new change keeps the
			// original result and turns mtr$sendFullPath off.
			callbackInfo.setReturnValue(true);
		}
	}

	// After a geometry change, send a full copy instead of a partial path update
	@Inject(method = "copy", at = @At("HEAD"), cancellable = true, remap = false)
	private void mtr$copyFullGeometry(int pathUpdateIndex, CallbackInfoReturnable<VehicleExtraData> callbackInfo) {
		if (mtr$sendFullPath) {
			// Serialises this object to JSON and reads it back into a new instance, ignoring
			// pathUpdateIndex, so the copy carries the whole path.
			callbackInfo.setReturnValue(new VehicleExtraData(new JsonReader(Utilities.getJsonObjectFromData((VehicleExtraData) (Object) this))));
		}
	}
}
