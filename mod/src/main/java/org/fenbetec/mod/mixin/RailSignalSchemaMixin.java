/*
 * Lets RailSignalComponents ask a RailSchema whether it carries a given signal colour. It also
 * invalidates all signal components whenever updateData returns, because serialized data can
 * replace the colour list.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.generated.data.RailSchema;
import org.fenbetec.core.serializer.ReaderBase;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongArrayList;
import org.fenbetec.mod.data.RailSignalComponents;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RailSchema.class, remap = false)
public abstract class RailSignalSchemaMixin implements RailSignalComponents.SignalColorAccessor {

	@Shadow
	@Final
	protected LongArrayList signalColors;

	@Override
	public boolean mtr$hasSignalColor(long signalColor) {
		// contains on a LongArrayList scans the list, so the cost grows with the number of colours
		// on the rail.
		return signalColors.contains(signalColor);
	}

	/**
	 * Runs on every updateData return, including one that left signalColors unchanged.
	 */
	@Inject(method = "updateData(Lorg/fenbetec/core/serializer/ReaderBase;)V", at = @At("RETURN"), remap = false, require = 1)
	private void mtr$invalidateAfterSerializedColorsChange(ReaderBase readerBase, CallbackInfo callbackInfo) {
		RailSignalComponents.invalidateAll();
	}
}
