/*
 * Hooks two methods of class_761 so that the heights looked up there pass through
 * TrainRainCover.topY. At the head of method_22714 the cover is cleared or refreshed around the
 * camera, and only after that do the redirected lookups inside the same call read it. method_22713
 * gets the same lifting for its block position but no refresh here, so it sees whatever the last
 * method_22714 call left.
 */
package org.fenbetec.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_4538;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.fenbetec.mod.client.TrainRainCover;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_761.class, remap = false)
public abstract class TrainRainRoofMixin {

	@Inject(method = "method_22714(Lnet/minecraft/class_765;FDDD)V", at = @At("HEAD"), remap = false)
	private void mtr$prepareRainRoofs(class_765 context, float tickDelta, double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
		final class_310 client = class_310.method_1551();
		final class_1937 world = client.field_1687;
		// A value of zero or less from method_8430 clears the cover and skips the refresh, so topY
		// works from an empty cover rather than from an old one.
		if (world.method_8430(tickDelta) <= 0) {
			TrainRainCover.clear();
			return;
		}
		TrainRainCover.refresh(cameraX, cameraY, cameraZ);
	}

	/**
	 * With require = 1, applying the mixin fails if this call site is not found; the same holds
	 * for the redirect below.
	 */
	@Redirect(method = "method_22714(Lnet/minecraft/class_765;FDDD)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1937;method_8624(Lnet/minecraft/class_2902$class_2903;II)I", remap = false), remap = false, require = 1)
	private int mtr$clipRainAtTrainRoof(class_1937 world, class_2902.class_2903 heightmap, int x, int z) {
		return TrainRainCover.topY(world.method_8624(heightmap, x, z), x, z);
	}

	@Redirect(method = "method_22713(Lnet/minecraft/class_4184;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4538;method_8598(Lnet/minecraft/class_2902$class_2903;Lnet/minecraft/class_2338;)Lnet/minecraft/class_2338;", remap = false), remap = false, require = 1)
	private class_2338 mtr$keepRainSplashesAboveRoof(class_4538 world, class_2902.class_2903 heightmap, class_2338 pos) {
		final class_2338 topPos = world.method_8598(heightmap, pos);
		final int y = TrainRainCover.topY(topPos.method_10264(), topPos.method_10263(), topPos.method_10260());
		// Returns the original object when topY leaves the height unchanged, so a new position is
		// built only when it moved.
		return y == topPos.method_10264() ? topPos : new class_2338(topPos.method_10263(), y, topPos.method_10260());
	}
}
