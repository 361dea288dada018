/*
 * Exposes UpdateDataResponse's getSidings through an invoker, so mod code can read the sidings
 * that an update produced.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.data.Siding;
import org.fenbetec.core.operation.UpdateDataResponse;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = UpdateDataResponse.class, remap = false)
public interface UpdateDataResponseRailGeometryAccessor {

	@Invoker("getSidings")
	ObjectArrayList<Siding> mtr$getSidings();
}
