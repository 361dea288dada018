/*
 * Gives mod code read access to Siding's private path lists, vehicles and departures. It also
 * gives read and write access to the default path, and a way to call Siding's private
 * generatePathDistancesAndTimeSegments. All of this goes through Mixin-generated accessors and an
 * invoker.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Siding;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = Siding.class, remap = false)
public interface SidingRailGeometryAccessor {

    /**
     * The method names differ from the fields; the annotation string names the Siding field that
     * is read.
     */
    @Accessor("pathSidingToMainRoute")
    ObjectArrayList<PathData> mtr$getOutboundPath();

    @Accessor("pathMainRoute")
    ObjectArrayList<PathData> mtr$getMainPath();

    @Accessor("pathMainRouteToSiding")
    ObjectArrayList<PathData> mtr$getInboundPath();

    @Accessor("defaultPathData")
    PathData mtr$getDefaultPath();

    /**
     * Same field as the getter above. This setter replaces the default path object directly.
     */
    @Accessor("defaultPathData")
    void mtr$setDefaultPath(PathData path);

    @Accessor("vehicles")
    ObjectArraySet<Vehicle> mtr$getVehicles();

    @Accessor("departures")
    LongArrayList mtr$getDepartures();

    /**
     * Calls Siding's own method on this siding, with whatever state the path lists hold at that
     * moment.
     */
    @Invoker("generatePathDistancesAndTimeSegments")
    void mtr$generateDistancesAndTimeSegments();
}
