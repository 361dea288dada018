/*
 * Takes over Rail.tick1 entirely. It first tells ServerRailVisibility whether either reservation
 * map differs from its previous-tick copy, as judged by RailSignalBuffers.sameKeys. It then swaps
 * each map with its old counterpart instead of allocating a new one, and cancels the original
 * method.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.data.Rail;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.Long2LongAVLTreeMap;
import org.fenbetec.mod.data.RailSignalBuffers;
import org.fenbetec.mod.data.ServerRailVisibility;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Rail.class, remap = false)
public abstract class RailTickMixin {

	@Shadow
	@Final
	@Mutable
	private Long2LongAVLTreeMap preBlockedVehicleIds;

	@Shadow
	@Final
	@Mutable
	private Long2LongAVLTreeMap currentlyBlockedVehicleIds;

	@Shadow
	@Final
	@Mutable
	private Long2LongAVLTreeMap preBlockedVehicleIdsOld;

	@Shadow
	@Final
	@Mutable
	private Long2LongAVLTreeMap currentlyBlockedVehicleIdsOld;

	@Inject(method = "tick1(Lorg/fenbetec/core/simulation/Simulator;)V", at = @At("HEAD"), cancellable = true, remap = false)
	private void mtr$reuseSignalWindows(Simulator simulator, CallbackInfo callbackInfo) {
		// Compared before the swap, while the old maps still hold the previous tick's
		// reservations.
		final boolean needsUpdate = !RailSignalBuffers.sameKeys(preBlockedVehicleIds, preBlockedVehicleIdsOld) || !RailSignalBuffers.sameKeys(currentlyBlockedVehicleIds, currentlyBlockedVehicleIdsOld);
		ServerRailVisibility.updateClients(simulator, (Rail) (Object) this, needsUpdate);

		final Long2LongAVLTreeMap preWindow = preBlockedVehicleIds;
		// The old map, passed through RailSignalBuffers.recycle, becomes the new current window.
		// The window just filled is kept as old for the next tick's comparison.
		preBlockedVehicleIds = RailSignalBuffers.recycle(preBlockedVehicleIdsOld);
		preBlockedVehicleIdsOld = preWindow;

		final Long2LongAVLTreeMap currentWindow = currentlyBlockedVehicleIds;
		currentlyBlockedVehicleIds = RailSignalBuffers.recycle(currentlyBlockedVehicleIdsOld);
		currentlyBlockedVehicleIdsOld = currentWindow;

		// Cancelling at HEAD means none of the original tick1 body runs.
		callbackInfo.cancel();
	}
}
