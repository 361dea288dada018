/*
 * Gives each Rail the accessors RailSignalComponents uses to walk connected rails, check signal
 * colours, hold a per-rail cache and write reservations. It also reroutes Rail's own reservation
 * paths. Inside the isBlocked and tick2 lambdas, the new visited-rail set is swapped for a cleared
 * thread-local set. Each reserveRail call there first tries RailSignalComponents.reserveComponent
 * and falls back to the original reserveRail only when that returns false. Signal modifications,
 * copied signal colours and connected-rail rebuilds invalidate all components after the target
 * method returns.
 */
package org.fenbetec.mod.mixin;

import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.SignalModification;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.Long2LongAVLTreeMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import org.fenbetec.mod.data.RailSignalComponents;
import org.fenbetec.mod.data.RailSignalComponents.RailAccess;
import org.fenbetec.mod.data.RailSignalComponents.RailCache;
import org.fenbetec.mod.data.RailSignalComponents.RailCacheOwner;
import org.fenbetec.mod.data.RailSignalComponents.RailGraphAccessor;
import org.fenbetec.mod.data.RailSignalComponents.ReservationMapAccessor;
import org.fenbetec.mod.data.RailSignalComponents.SignalColorAccessor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Rail.class, remap = false)
public abstract class RailReservationMixin implements RailAccess, RailGraphAccessor, RailCacheOwner, ReservationMapAccessor {

	/**
	 * Mixin replaces this body with a direct call to Rail's private static reserveRail. The throw
	 * runs only if the invoker was not applied.
	 */
	@Invoker(value = "reserveRail", remap = false)
	private static void mtr$invokeOriginalReserveRail(long vehicleId, long signalColor, ObjectOpenHashSet<Rail> currentlyBlockedRails, Rail rail, boolean currentlyBlocked) {
		throw new AssertionError("Mixin invoker was not transformed");
	}

	@Shadow
	@Final
	private ObjectOpenHashSet<Rail> connectedRails1;

	@Shadow
	@Final
	private ObjectOpenHashSet<Rail> connectedRails2;

	@Shadow
	@Final
	private Long2LongAVLTreeMap preBlockedVehicleIds;

	@Shadow
	@Final
	private Long2LongAVLTreeMap currentlyBlockedVehicleIds;

	/**
	 * Created lazily by mtr$getRailSignalCache. It is volatile so the double-checked locking there
	 * publishes a fully built cache to other threads.
	 */
	@Unique
	private volatile RailSignalComponents.RailCache mtr$railSignalCache;

	/**
	 * Static, so one set per thread is shared by both redirected lambdas and by every Rail on that
	 * thread. Each use clears it first.
	 */
	@Unique
	private static final ThreadLocal<ObjectOpenHashSet<Rail>> MTR$VISITED_RAILS = ThreadLocal.withInitial(ObjectOpenHashSet::new);

	/**
	 * These RailAccess methods act on the rail argument, not on this. Each casts that rail to an
	 * interface this same mixin adds to every Rail.
	 */
	@Override
	public boolean hasSignalColor(Rail rail, long signalColor) {
		return ((SignalColorAccessor) (Object) rail).mtr$hasSignalColor(signalColor);
	}

	@Override
	public Iterable<Rail> connectedRails1(Rail rail) {
		return ((RailGraphAccessor) (Object) rail).mtr$connectedRails1();
	}

	@Override
	public Iterable<Rail> connectedRails2(Rail rail) {
		return ((RailGraphAccessor) (Object) rail).mtr$connectedRails2();
	}

	@Override
	public RailCache cacheFor(Rail rail) {
		return ((RailCacheOwner) (Object) rail).mtr$getRailSignalCache();
	}

	@Override
	public void writeReservation(Rail rail, long signalColor, long vehicleId, boolean currentlyBlocked) {
		((ReservationMapAccessor) (Object) rail).mtr$writeRailReservation(signalColor, vehicleId, currentlyBlocked);
	}

	@Override
	public Iterable<Rail> mtr$connectedRails1() {
		return connectedRails1;
	}

	@Override
	public Iterable<Rail> mtr$connectedRails2() {
		return connectedRails2;
	}

	@Override
	public RailCache mtr$getRailSignalCache() {
		// Double-checked locking: the unlocked read covers the common case, and the second read
		// under the lock stops two threads from each creating a cache.
		RailCache cache = mtr$railSignalCache;
		if (cache == null) {
			synchronized (this) {
				cache = mtr$railSignalCache;
				if (cache == null) {
					cache = new RailCache();
					mtr$railSignalCache = cache;
				}
			}
		}
		return cache;
	}

	/**
	 * currentlyBlocked picks the map. put replaces any vehicle id already stored for that colour,
	 * so the last write per colour wins.
	 */
	@Override
	public void mtr$writeRailReservation(long signalColor, long vehicleId, boolean currentlyBlocked) {
		(currentlyBlocked ? currentlyBlockedVehicleIds : preBlockedVehicleIds).put(signalColor, vehicleId);
	}

	/**
	 * These three hooks invalidate every component, not only those touching this rail. require = 1
	 * makes the mixin fail to apply if the target method is not found.
	 */
	@Inject(method = "applyModification(Lorg/fenbetec/core/data/SignalModification;)V", at = @At("RETURN"), remap = false, require = 1)
	private void mtr$invalidateAfterSignalModification(SignalModification modification, CallbackInfo callbackInfo) {
		RailSignalComponents.invalidateAll();
	}

	@Inject(method = "copySignalColors(Lorg/fenbetec/core/data/Rail;)V", at = @At("RETURN"), remap = false, require = 1)
	private void mtr$invalidateAfterCopySignalColors(Rail otherRail, CallbackInfo callbackInfo) {
		RailSignalComponents.invalidateAll();
	}

	@Inject(method = "writeConnectedRailsCacheFromMap(Lorg/fenbetec/libraries/it/unimi/dsi/fastutil/objects/Object2ObjectOpenHashMap;)V", at = @At("RETURN"), remap = false, require = 1)
	private void mtr$invalidateAfterConnectedRailsUpdate(Object2ObjectOpenHashMap<?, ?> railPositionsToRail, CallbackInfo callbackInfo) {
		RailSignalComponents.invalidateAll();
	}

	/**
	 * Supplies the thread-local set in place of the new ObjectOpenHashSet the isBlocked lambda
	 * would allocate.
	 */
	@Redirect(
			method = "lambda$isBlocked$5(JLorg/fenbetec/core/data/Rail$BlockReservation;J)V",
			at = @At(value = "NEW", target = "org/fenbetec/libraries/it/unimi/dsi/fastutil/objects/ObjectOpenHashSet"),
			remap = false,
			require = 1
	)
	private ObjectOpenHashSet<Rail> mtr$reuseIsBlockedVisitedSet() {
		final ObjectOpenHashSet<Rail> visitedRails = MTR$VISITED_RAILS.get();
		// Clearing is needed because the set is reused, so without it rails from an earlier call
		// would still be present.
		visitedRails.clear();
		return visitedRails;
	}

	@Redirect(
			method = "lambda$isBlocked$5(JLorg/fenbetec/core/data/Rail$BlockReservation;J)V",
			at = @At(value = "INVOKE", target = "Lorg/fenbetec/core/data/Rail;reserveRail(JJLorg/fenbetec/libraries/it/unimi/dsi/fastutil/objects/ObjectOpenHashSet;Lorg/fenbetec/core/data/Rail;Z)V"),
			remap = false,
			require = 1
	)
	private void mtr$reserveBlockedSignalComponent(long vehicleId, long signalColor, ObjectOpenHashSet<Rail> currentlyBlockedRails, Rail rail, boolean currentlyBlocked) {
		mtr$reserveOrFallback(vehicleId, signalColor, currentlyBlockedRails, rail, currentlyBlocked);
	}

	/**
	 * Same reuse as above, for the tick2 lambda.
	 */
	@Redirect(
			method = "lambda$tick2$1(J)V",
			at = @At(value = "NEW", target = "org/fenbetec/libraries/it/unimi/dsi/fastutil/objects/ObjectOpenHashSet"),
			remap = false,
			require = 1
	)
	private ObjectOpenHashSet<Rail> mtr$reuseTick2VisitedSet() {
		final ObjectOpenHashSet<Rail> visitedRails = MTR$VISITED_RAILS.get();
		visitedRails.clear();
		return visitedRails;
	}

	@Redirect(
			method = "lambda$tick2$1(J)V",
			at = @At(value = "INVOKE", target = "Lorg/fenbetec/core/data/Rail;reserveRail(JJLorg/fenbetec/libraries/it/unimi/dsi/fastutil/objects/ObjectOpenHashSet;Lorg/fenbetec/core/data/Rail;Z)V"),
			remap = false,
			require = 1
	)
	private void mtr$reserveManualBlockComponent(long vehicleId, long signalColor, ObjectOpenHashSet<Rail> currentlyBlockedRails, Rail rail, boolean currentlyBlocked) {
		mtr$reserveOrFallback(vehicleId, signalColor, currentlyBlockedRails, rail, currentlyBlocked);
	}

	@Unique
	private static void mtr$reserveOrFallback(long vehicleId, long signalColor, ObjectOpenHashSet<Rail> currentlyBlockedRails, Rail rail, boolean currentlyBlocked) {
		try {
			// A false result means the component path did not handle the reservation. The set is
			// then emptied so the original reserveRail starts from an empty set.
			if (!RailSignalComponents.reserveComponent(rail, signalColor, vehicleId, currentlyBlocked)) {
				currentlyBlockedRails.clear();
				mtr$invokeOriginalReserveRail(vehicleId, signalColor, currentlyBlockedRails, rail, currentlyBlocked);
			}
		} finally {
			// Leaves the passed set empty on every exit, including when reserveComponent or the
			// original reserveRail throws.
			currentlyBlockedRails.clear();
		}
	}
}
