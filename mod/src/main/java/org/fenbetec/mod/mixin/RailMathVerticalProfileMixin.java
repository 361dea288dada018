/*
 * Replaces the height that RailMath.getPositionY returns for sloped cubic-parabola and
 * half-wave-sine rails with the height from RailVerticalProfile. Every other case keeps the
 * computed value.
 */
package org.fenbetec.mod.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.RailMath;
import org.fenbetec.mod.data.RailVerticalProfile;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = RailMath.class, remap = false)
public abstract class RailMathVerticalProfileMixin {

	@Shadow
	@Final
	private Rail.Shape shape;
	@Shadow
	@Final
	private long yStart;
	@Shadow
	@Final
	private long yEnd;

	@Shadow
	public abstract double getLength();

	@ModifyReturnValue(method = "getPositionY", at = @At("RETURN"))
	private double mtr$verticalProfile(double original, double distance) {
		// Level rails and all other shapes keep the original value. For example, a cubic-parabola
		// rail from y 64 to y 64 returns original unchanged.
		if (yStart == yEnd || shape != Rail.Shape.CUBIC_PARABOLA && shape != Rail.Shape.HALF_WAVE_SINE) {
			return original;
		}
		// The final flag selects the sine profile. distance is the argument getPositionY was
		// called with.
		return RailVerticalProfile.getHeight(distance, getLength(), yStart, yEnd, shape == Rail.Shape.HALF_WAVE_SINE);
	}
}
