/*
 * Wraps UpdateDataRequest.update so that rail geometry affected by the update gets refreshed. At
 * the start of the call, RailGeometryRefresh captures a snapshot from the data and the request's
 * rails. When the call returns, that snapshot is applied to the response and then discarded.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.data.Data;
import org.fenbetec.core.generated.operation.UpdateDataRequestSchema;
import org.fenbetec.core.operation.UpdateDataRequest;
import org.fenbetec.core.operation.UpdateDataResponse;
import org.fenbetec.mod.data.RailGeometryRefresh;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = UpdateDataRequest.class, remap = false)
public abstract class UpdateDataRequestRailGeometryMixin extends UpdateDataRequestSchema {

	@Shadow
	@Final
	private Data data;

	@Unique
	private RailGeometryRefresh mtr$geometryRefresh;

	@Inject(method = "update", at = @At("HEAD"), remap = false)
	private void mtr$captureGeometry(CallbackInfoReturnable<UpdateDataResponse> callbackInfo) {
		mtr$geometryRefresh = RailGeometryRefresh.capture(data, rails);
	}

	@Inject(method = "update", at = @At("RETURN"), remap = false)
	private void mtr$refreshGeometry(CallbackInfoReturnable<UpdateDataResponse> callbackInfo) {
		// A null capture means there is nothing to apply. Clearing the field afterwards stops the
		// snapshot from being applied twice or kept alive. If update throws, this step never runs,
		// and the next call's capture overwrites the field.
		if (mtr$geometryRefresh != null) {
			mtr$geometryRefresh.apply(callbackInfo.getReturnValue());
			mtr$geometryRefresh = null;
		}
	}
}
