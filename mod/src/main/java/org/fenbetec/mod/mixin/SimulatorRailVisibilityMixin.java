/*
 * Wraps the first ObjectArraySet.forEach call in Simulator.tick so that a per-simulator
 * ServerRailVisibility brackets it with beginRailTick and endRailTick. The visibility object is
 * created lazily on the first wrapped tick from the simulator and its clients. The Owner interface
 * exposes it to other mixins, which get null before that first tick.
 */
package org.fenbetec.mod.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Consumer;

import org.fenbetec.core.data.Rail;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;
import org.fenbetec.mod.data.ServerRailVisibility;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = Simulator.class, remap = false)
public abstract class SimulatorRailVisibilityMixin implements ServerRailVisibility.Owner {

    /**
     * Null until the first wrapped tick.
     */
    @Unique
    private ServerRailVisibility mtr$railVisibility;

    @Override
    public ServerRailVisibility mtr$getRailVisibility() {
        return mtr$railVisibility;
    }

    /**
     * ordinal = 0 targets only the first ObjectArraySet.forEach call in tick; any later forEach
     * calls are left untouched.
     */
    @WrapOperation(
            method = "tick(J)V",
            at = @At(value = "INVOKE", target = "Lorg/fenbetec/libraries/it/unimi/dsi/fastutil/objects/ObjectArraySet;forEach(Ljava/util/function/Consumer;)V", ordinal = 0),
            remap = false
    )
    private void mtr$prepareRailVisibility(ObjectArraySet<Rail> rails, Consumer<? super Rail> action, Operation<Void> original) {
        if (mtr$railVisibility == null) {
            final Simulator simulator = (Simulator) (Object) this;
            mtr$railVisibility = new ServerRailVisibility(simulator, simulator.clients);
        }
        // The finally runs endRailTick even if the wrapped loop throws, so begin and end calls
        // stay paired.
        try {
            mtr$railVisibility.beginRailTick();
            original.call(rails, action);
        } finally {
            mtr$railVisibility.endRailTick();
        }
    }
}
