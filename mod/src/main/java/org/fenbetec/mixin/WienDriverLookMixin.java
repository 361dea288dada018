/*
 * Cancels class_1297's method_5872 at its head, dropping both cursor deltas, while the entity is
 * the client's own player and WienDriverSeat is locked.
 */
package org.fenbetec.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.fenbetec.mod.client.WienDriverSeat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1297.class, remap = false)
public abstract class WienDriverLookMixin {

	@Inject(method = "method_5872(DD)V", at = @At("HEAD"), cancellable = true, remap = false)
	private void wien$lockDriverLook(double cursorDeltaX, double cursorDeltaY, CallbackInfo ci) {
		// Other entities, and the player while unlocked, fall through to the original method
		// unchanged.
		if ((Object) this == class_310.method_1551().field_1724 && WienDriverSeat.locked()) {
			ci.cancel();
		}
	}
}
