/*
 * Refreshes track-dependent state when stored rails are replaced by rails with the same id but a
 * different length, shape or vertical radius. capture compares each incoming rail with the stored
 * one, so it must run while data still holds the old rails. It sorts the changes into length
 * changes and geometry-only changes, collects the depots and sidings that touch them, and
 * snapshots every vehicle on the length-affected sidings. apply then regenerates depot distances,
 * siding paths and vehicle extra data, and reconciles departures. For geometry-only sidings it
 * rewrites the path caches and flags each vehicle's data.
 */
package org.fenbetec.mod.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenbetec.core.data.Data;
import org.fenbetec.core.data.Depot;
import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.Siding;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehicleExtraData;
import org.fenbetec.core.operation.UpdateDataResponse;
import org.fenbetec.core.path.SidingPathFinder;
import org.fenbetec.core.serializer.JsonReader;
import org.fenbetec.core.tool.Utilities;
import org.fenbetec.libraries.com.google.gson.JsonObject;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongPredicate;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectList;
import org.fenbetec.mod.mixin.SidingRailGeometryAccessor;
import org.fenbetec.mod.mixin.SidingRailLengthAccessor;
import org.fenbetec.mod.mixin.UpdateDataResponseRailGeometryAccessor;
import org.fenbetec.mod.mixin.VehicleRailGeometryAccessor;
import org.fenbetec.mod.mixin.VehicleSchemaRailGeometryAccessor;

public final class RailGeometryRefresh {

	private final Data data;
	/**
	 * Depots whose path distances must be regenerated; insertion order keeps apply's processing
	 * order stable.
	 */
	private final Set<Depot> depots = new LinkedHashSet<>();
	/**
	 * Sidings that need a full rebuild, each mapped to the vehicle snapshots taken during capture.
	 */
	private final Map<Siding, List<VehicleState>> sidings = new LinkedHashMap<>();
	/**
	 * Sidings touched only by shape or vertical-radius changes; capture removes any that also need
	 * a full rebuild.
	 */
	private final Set<Siding> geometryOnlySidings = new LinkedHashSet<>();

	private RailGeometryRefresh(Data data) {
		this.data = data;
	}

	/**
	 * Returns null when no stored rail changed, so callers can skip the refresh. Rails with no
	 * stored counterpart, or that are invalid, are ignored. A length change takes precedence: a
	 * rail whose length and shape both changed goes only into lengthRails.
	 */
	public static RailGeometryRefresh capture(Data data, ObjectArrayList<Rail> rails) {
		final Set<String> lengthRails = new HashSet<>();
		final Set<String> geometryRails = new HashSet<>();

		rails.forEach(newRail -> {
			final Rail oldRail = data.railIdMap.get(newRail.getHexId());
			if (oldRail == null || !newRail.isValid()) {
				return;
			}
			if (Double.compare(oldRail.railMath.getLength(), newRail.railMath.getLength()) != 0) {
				lengthRails.add(newRail.getHexId());
			} else if (oldRail.railMath.getShape() != newRail.railMath.getShape() || Double.compare(oldRail.railMath.getVerticalRadius(), newRail.railMath.getVerticalRadius()) != 0) {
				geometryRails.add(newRail.getHexId());
			}
		});

		if (lengthRails.isEmpty() && geometryRails.isEmpty()) {
			return null;
		}

		final RailGeometryRefresh refresh = new RailGeometryRefresh(data);
		data.depots.forEach(depot -> {
			// Depots are flagged by their own path only for length changes, not for geometry-only
			// changes.
			if (containsChangedRail(depot.getPath(), lengthRails)) {
				refresh.depots.add(depot);
			}
		});
		data.sidings.forEach(siding -> {
			// A siding matching both sets goes to the full rebuild, and its area depot is added so
			// that depot's departures are regenerated too.
			if (containsChangedRail(data, siding, lengthRails)) {
				refresh.sidings.put(siding, new ArrayList<>());
				if (siding.area != null) {
					refresh.depots.add(siding.area);
				}
			} else if (containsChangedRail(data, siding, geometryRails)) {
				refresh.geometryOnlySidings.add(siding);
			}
		});
		// Every siding saved in an affected depot joins the full rebuild, even if none of its own
		// rails changed.
		refresh.depots.forEach(depot -> depot.savedRails.forEach(siding -> refresh.sidings.putIfAbsent(siding, new ArrayList<>())));
		// Keeps a siding from being handled twice in apply.
		refresh.geometryOnlySidings.removeAll(refresh.sidings.keySet());
		// Vehicles are snapshotted now, before apply replaces their extra data and progress.
		refresh.sidings.forEach((siding, states) -> sidingAccess(siding).mtr$getVehicles().forEach(vehicle -> states.add(new VehicleState(siding, vehicle))));
		return refresh;
	}

	/**
	 * Resets each siding's stored rail length from the rail between its two positions; a siding
	 * whose rail lookup gives null keeps its value.
	 */
	public static void refreshSidingLengths(Data data) {
		data.sidings.forEach(siding -> {
			final Rail rail = getSidingRail(data, siding);
			if (rail != null) {
				((SidingRailLengthAccessor) (Object) siding).mtr$setRailLength(Siding.getRailLength(rail.railMath.getLength()));
			}
		});
	}

	/**
	 * The steps run in this order: depot distances, per-siding rebuild, departure reconciliation,
	 * deviation update, then the geometry-only sidings.
	 */
	public void apply(UpdateDataResponse response) {
		depots.forEach(depot -> SidingPathFinder.generatePathDataDistances(depot.getPath(), 0));
		sidings.forEach((siding, states) -> {
			final SidingRailGeometryAccessor sidingAccess = sidingAccess(siding);
			if (sidingAccess.mtr$getDefaultPath() != null) {
				// The default path's cache is written first; the path is then rebuilt as one
				// PathData from distance 0 to its rail length.
				final ObjectArrayList<PathData> defaultPath = ObjectArrayList.of(sidingAccess.mtr$getDefaultPath());
				PathData.writePathCache(defaultPath, data, siding.getTransportMode());
				sidingAccess.mtr$setDefaultPath(new PathData(sidingAccess.mtr$getDefaultPath(), 0, sidingAccess.mtr$getDefaultPath().getRailLength()));
			}
			// Siding distances are generated before the vehicle snapshots are refreshed, because
			// refresh reads the siding's paths and rail length.
			sidingAccess.mtr$generateDistancesAndTimeSegments();
			states.forEach(state -> {
				state.refresh(siding, data);
				// Each captured vehicle is added to the siding's vehicle list, even when refresh
				// returned early because there was no default path.
				sidingAccess.mtr$getVehicles().add(state.vehicle);
			});
			final ObjectArrayList<Siding> responseSidings = ((UpdateDataResponseRailGeometryAccessor) (Object) response).mtr$getSidings();
			// The siding is reported at most once in the response.
			if (!responseSidings.contains(siding)) {
				responseSidings.add(siding);
			}
		});
		depots.forEach(depot -> {
			depot.generatePlatformDirectionsAndWriteDeparturesToSidings();
			// Departures already held by captured vehicles are kept for them and removed from the regenerated lists
			final Set<Long> usedDepartures = new HashSet<>();
			// Only vehicles that were on route with a valid captured index contribute a departure.
			depot.savedRails.forEach(siding -> sidings.getOrDefault(siding, Collections.emptyList()).forEach(state -> {
				if (state.departure != null) {
					usedDepartures.add(state.departure);
				}
			}));
			depot.savedRails.forEach(siding -> {
				final LongArrayList departures = sidingAccess(siding).mtr$getDepartures();
				departures.removeIf((LongPredicate) usedDepartures::contains);
				sidings.getOrDefault(siding, Collections.emptyList()).forEach(state -> {
					if (state.departure != null && !departures.contains(state.departure.longValue())) {
						departures.add(state.departure.longValue());
					}
				});
				// Example: the regenerated list is [100, 300], one vehicle held 200 and another
				// held 300. Removing used values leaves [100]; adding 200 and 300 and sorting
				// gives [100, 200, 300], so the vehicles get indexes 1 and 2. Two vehicles holding
				// the same value share one entry.
				Collections.sort(departures);
				sidings.getOrDefault(siding, Collections.emptyList()).forEach(state -> {
					if (state.departure != null) {
						// Vehicles without a captured departure keep whatever index they already
						// had.
						vehicleSchema(state.vehicle).mtr$setDepartureIndex(departures.indexOf(state.departure.longValue()));
					}
				});
			});
		});
		// Deviation is updated only after every departure index has been reassigned.
		sidings.values().forEach(states -> states.forEach(state -> vehicleAccess(state.vehicle).mtr$updateDeviation()));
		// Lengths are unchanged here, so no distances are regenerated; only the path caches are
		// rewritten and each vehicle's data is flagged.
		geometryOnlySidings.forEach(siding -> {
			final SidingRailGeometryAccessor sidingAccess = sidingAccess(siding);
			PathData.writePathCache(sidingAccess.mtr$getOutboundPath(), data, siding.getTransportMode());
			PathData.writePathCache(sidingAccess.mtr$getMainPath(), data, siding.getTransportMode());
			PathData.writePathCache(sidingAccess.mtr$getInboundPath(), data, siding.getTransportMode());
			if (sidingAccess.mtr$getDefaultPath() != null) {
				PathData.writePathCache(ObjectArrayList.of(sidingAccess.mtr$getDefaultPath()), data, siding.getTransportMode());
			}
			sidingAccess.mtr$getVehicles().forEach(vehicle -> {
				PathData.writePathCache(vehicle.vehicleExtraData.immutablePath, data, siding.getTransportMode());
				((UpdateFlag) vehicle.vehicleExtraData).mtr$markGeometryChanged();
			});
		});
	}

	/**
	 * Returns false for an empty set without walking the path.
	 */
	private static boolean containsChangedRail(ObjectList<PathData> path, Set<String> changedRails) {
		return !changedRails.isEmpty() && path.stream().anyMatch(pathData -> changedRails.contains(pathData.getRail().getHexId()));
	}

	/**
	 * A siding counts as changed if its own rail, any of its outbound, main or inbound paths, or
	 * any vehicle's path uses a changed rail.
	 */
	private static boolean containsChangedRail(Data data, Siding siding, Set<String> changedRails) {
		if (changedRails.isEmpty()) {
			return false;
		}
		final SidingRailGeometryAccessor sidingAccess = sidingAccess(siding);
		final Rail rail = getSidingRail(data, siding);
		return (rail != null && changedRails.contains(rail.getHexId())) || containsChangedRail(sidingAccess.mtr$getOutboundPath(), changedRails) || containsChangedRail(sidingAccess.mtr$getMainPath(), changedRails) || containsChangedRail(sidingAccess.mtr$getInboundPath(), changedRails) || sidingAccess.mtr$getVehicles().stream().anyMatch(vehicle -> containsChangedRail(vehicle.vehicleExtraData.immutablePath, changedRails));
	}

	/**
	 * Looks up the rail joining the siding's two end positions; callers treat null as no rail.
	 */
	private static Rail getSidingRail(Data data, Siding siding) {
		final Position firstPosition = siding.getRandomPosition();
		return Data.tryGet(data.positionsToRail, firstPosition, siding.getOtherPosition(firstPosition));
	}

	/**
	 * The cast through Object lets a Siding be cast to an interface it does not declare; the
	 * accessor must be present on the runtime class or the cast fails.
	 */
	private static SidingRailGeometryAccessor sidingAccess(Siding siding) {
		return (SidingRailGeometryAccessor) (Object) siding;
	}

	private static VehicleRailGeometryAccessor vehicleAccess(Vehicle vehicle) {
		return (VehicleRailGeometryAccessor) vehicle;
	}

	private static VehicleSchemaRailGeometryAccessor vehicleSchema(Vehicle vehicle) {
		return (VehicleSchemaRailGeometryAccessor) vehicle;
	}

	// Maps a distance on the old path to the matching occurrence of the same rail on the new path, scaled by the segment length
	private static double mapDistance(double distance, ObjectList<PathData> oldPath, ObjectList<PathData> newPath) {
		if (!Double.isFinite(distance) || distance == Double.MAX_VALUE) {
			return distance;
		}
		int activeIndex = -1;
		// Picks the last segment that starts at or before the distance, skipping segments whose
		// end is Double.MAX_VALUE.
		for (int i = 0; i < oldPath.size(); i++) {
			final PathData pathData = oldPath.get(i);
			if (pathData.getEndDistance() != Double.MAX_VALUE && distance >= pathData.getStartDistance()) {
				activeIndex = i;
			}
		}
		if (activeIndex < 0) {
			return distance;
		}

		final PathData oldPathData = oldPath.get(activeIndex);
		// Counts earlier segments on the same rail, so a path that crosses one rail several times
		// maps to the matching pass.
		int occurrence = 0;
		for (int i = 0; i < activeIndex; i++) {
			if (oldPath.get(i).isSameRail(oldPathData)) {
				occurrence++;
			}
		}
		for (final PathData newPathData : newPath) {
			if (newPathData.isSameRail(oldPathData) && occurrence-- == 0) {
				// Example: old segment 100 to 150, distance 120, new segment 200 to 300. The
				// progress is 20 of 50, giving 200 + 0.4 × 100 = 240. A zero-length old segment
				// keeps the raw progress.
				final double oldLength = oldPathData.getEndDistance() - oldPathData.getStartDistance();
				final double progress = distance - oldPathData.getStartDistance();
				return newPathData.getStartDistance() + (oldLength > 0 ? (progress / oldLength) * (newPathData.getEndDistance() - newPathData.getStartDistance()) : progress);
			}
		}
		return distance;
	}

	/**
	 * Snapshot of one vehicle taken in capture; apply uses it to rebuild the vehicle's extra data
	 * and restore its position.
	 */
	private static final class VehicleState {

		private final Vehicle vehicle;
		private final VehicleExtraData previous;
		private final double progress;
		private final boolean onRoute;
		/**
		 * The departure value the vehicle was using, or null when it was off route or its index
		 * fell outside the siding's list.
		 */
		private final Long departure;

		private VehicleState(Siding siding, Vehicle vehicle) {
			this.vehicle = vehicle;
			this.previous = vehicle.vehicleExtraData;
			this.progress = vehicleSchema(vehicle).mtr$getRailProgress();
			this.onRoute = vehicle.getIsOnRoute();
			final LongArrayList departures = sidingAccess(siding).mtr$getDepartures();
			final long departureIndex = vehicle.getDepartureIndex();
			this.departure = onRoute && departureIndex >= 0 && departureIndex < departures.size() ? departures.getLong((int) departureIndex) : null;
		}

		/**
		 * Returns without changes when the siding has no default path, so the vehicle keeps its
		 * previous extra data.
		 */
		private void refresh(Siding siding, Data data) {
			final SidingRailGeometryAccessor sidingAccess = sidingAccess(siding);
			if (sidingAccess.mtr$getDefaultPath() == null) {
				return;
			}

			// Fresh extra data built from the siding's current settings and paths, reusing the
			// vehicle's depot id and cars.
			final VehicleExtraData regenerated = VehicleExtraData.create(previous.getDepotId(), siding.getId(), siding.getRailLength(), new ObjectArrayList<>(previous.immutableVehicleCars), sidingAccess.mtr$getOutboundPath(), sidingAccess.mtr$getMainPath(), sidingAccess.mtr$getInboundPath(), sidingAccess.mtr$getDefaultPath(), siding.area != null && siding.area.getRepeatInfinitely(), siding.getAcceleration(), siding.getDeceleration(), siding.getIsManual(), siding.getMaxManualSpeed(), siding.getManualToAutomaticTime());
			final JsonObject previousJson = Utilities.getJsonObjectFromData(previous);
			final JsonObject updateJson = previousJson.deepCopy();
			final JsonObject newJson = Utilities.getJsonObjectFromData(regenerated);
			// Only the geometry fields are taken from the regenerated data, everything else keeps the vehicle's state
			for (final String key : new String[]{"railLength", "repeatIndex1", "repeatIndex2", "totalDistance", "defaultPosition", "path"}) {
				updateJson.add(key, newJson.get(key));
			}

			// The merged JSON is parsed into a new object, so all non-geometry state carries over
			// from previous.
			final VehicleExtraData updated = new VehicleExtraData(new JsonReader(updateJson));
			PathData.writePathCache(updated.immutablePath, data, siding.getTransportMode());
			double stoppingPoint = previous.getStoppingPoint();
			// The stopping point centred on the siding: totalDistance minus half the spare rail.
			// Example: totalDistance 500, railLength 100 and vehicle length 60 give 500 - 20 =
			// 480.
			final double oldDefaultStoppingPoint = previousJson.get("totalDistance").getAsDouble() - (previousJson.get("railLength").getAsDouble() - previous.getTotalVehicleLength()) / 2;
			// A vehicle stopping at that old default, with repeatIndex2 zero, gets the new centred
			// point; any other stopping point is mapped along the paths.
			if (previousJson.get("repeatIndex2").getAsLong() == 0 && Math.abs(stoppingPoint - oldDefaultStoppingPoint) < 1e-6) {
				stoppingPoint = newJson.get("totalDistance").getAsDouble() - (newJson.get("railLength").getAsDouble() - updated.getTotalVehicleLength()) / 2;
			} else {
				stoppingPoint = mapDistance(stoppingPoint, previous.immutablePath, updated.immutablePath);
			}
			// The stopping point is applied as a separate update, after the new path cache has
			// been written.
			final JsonObject stoppingUpdate = new JsonObject();
			stoppingUpdate.addProperty("stoppingPoint", stoppingPoint);
			updated.updateData(new JsonReader(stoppingUpdate));

			vehicleAccess(vehicle).mtr$setExtraData(updated);
			final double defaultPosition = newJson.get("defaultPosition").getAsDouble();
			// On-route progress is mapped onto the new path and kept strictly above
			// defaultPosition through Math.nextUp; off-route vehicles are placed at
			// defaultPosition.
			final double newProgress = onRoute ? Math.max(Math.nextUp(defaultPosition), mapDistance(progress, previous.immutablePath, updated.immutablePath)) : defaultPosition;
			vehicleSchema(vehicle).mtr$setRailProgress(newProgress);
			// Clears the stopping cooldown and resets the deviation speed adjustment to 1.
			vehicleAccess(vehicle).mtr$setStoppingCooldown(0);
			vehicleAccess(vehicle).mtr$setDeviationSpeedAdjustment(1);
			((UpdateFlag) updated).mtr$markGeometryChanged();
		}
	}

	/**
	 * VehicleExtraData instances are cast to this, so they must implement it at runtime or the
	 * cast throws.
	 */
	public interface UpdateFlag {
		void mtr$markGeometryChanged();
	}
}
