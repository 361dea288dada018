/*
 * Generates a setter for SidingSchema's railLength field; @Mutable removes its final flag so the
 * value can be rewritten after construction.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.generated.data.SidingSchema;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SidingSchema.class, remap = false)
public interface SidingRailLengthAccessor {

    @Mutable
    @Accessor("railLength")
    void mtr$setRailLength(double railLength);
}
