/*
 * Stand-in for the railway core's vehicle: each tick it reads the gap to the vehicle ahead from
 * last tick's positions, reserves the signal blocks of the rails it is about to enter (stopping
 * short of a rail whose block is taken), moves, and writes the stretches it occupies.
 */
package org.fenbetec.core.data;

import java.util.Map;

import org.fenbetec.core.generated.data.VehicleSchema;
import org.fenbetec.core.tool.Utilities;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectAVLTreeMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectImmutableList;

public class Vehicle extends VehicleSchema {

	public final VehicleExtraData vehicleExtraData;
	private long stoppingCooldown;
	private double deviationSpeedAdjustment = 1;

	public Vehicle(VehicleExtraData vehicleExtraData, long id, double speed, long departureIndex) {
		super(id, speed, vehicleExtraData.getDefaultPosition(), departureIndex);
		this.vehicleExtraData = vehicleExtraData;
	}

	public long getId() {
		return id;
	}

	public boolean getIsOnRoute() {
		return railProgress > vehicleExtraData.getDefaultPosition();
	}

	public long getDepartureIndex() {
		return departureIndex;
	}

	public double getRailProgress() {
		return railProgress;
	}

	public void simulate(long millisElapsed, Map<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> vehiclePositionsRead, Map<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> vehiclePositionsWrite) {
		stoppingCooldown = Math.max(0, stoppingCooldown - millisElapsed);
		double distance = Math.max(0, Math.min(speed * deviationSpeedAdjustment * millisElapsed, vehicleExtraData.getStoppingPoint() - railProgress));
		final double blockedDistance = railBlockedDistance(distance, vehiclePositionsRead);
		if (blockedDistance >= 0) {
			distance = Math.min(distance, blockedDistance);
		}
		final ObjectImmutableList<PathData> path = vehicleExtraData.immutablePath;
		for (int i = Math.max(0, Utilities.getIndexFromConditionalList(path, railProgress)); i < path.size() && path.get(i).getStartDistance() <= railProgress + distance; i++) {
			final Rail rail = path.get(i).getRail();
			if (rail != null && rail.isBlocked(id, Rail.BlockReservation.CURRENTLY_RESERVE)) {
				distance = Math.max(0, Math.min(distance, path.get(i).getStartDistance() - railProgress));
				break;
			}
		}
		railProgress += distance;
		writeVehiclePositions(vehiclePositionsWrite);
	}

	/**
	 * The gap from the front to the nearest other vehicle within the distance ahead, or -1.
	 */
	private double railBlockedDistance(double checkDistance, Map<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> vehiclePositions) {
		final ObjectImmutableList<PathData> path = vehicleExtraData.immutablePath;
		for (int i = Math.max(0, Utilities.getIndexFromConditionalList(path, railProgress)); i < path.size() && path.get(i).getStartDistance() <= railProgress + checkDistance; i++) {
			final PathData pathData = path.get(i);
			final double start = Math.max(railProgress, pathData.getStartDistance());
			final double end = Math.min(railProgress + checkDistance, pathData.getEndDistance());
			final VehiclePosition vehiclePosition = Data.tryGet(vehiclePositions, pathData.getOrderedPosition1(), pathData.getOrderedPosition2());
			if (vehiclePosition != null) {
				final double length = pathData.getEndDistance() - pathData.getStartDistance();
				final double localStart = start - pathData.getStartDistance();
				final double localEnd = end - pathData.getStartDistance();
				final double overlap = pathData.reversePositions ? vehiclePosition.getClosestOverlap(length - localEnd, length - localStart, true, id) : vehiclePosition.getClosestOverlap(localStart, localEnd, false, id);
				if (overlap >= 0) {
					return start - railProgress + overlap;
				}
			}
		}
		return -1;
	}

	private void writeVehiclePositions(Map<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> vehiclePositions) {
		final double rear = railProgress - vehicleExtraData.getTotalVehicleLength();
		for (final PathData pathData : vehicleExtraData.immutablePath) {
			final double start = Math.max(rear, pathData.getStartDistance());
			final double end = Math.min(railProgress, pathData.getEndDistance());
			if (end <= start) {
				continue;
			}
			final double length = pathData.getEndDistance() - pathData.getStartDistance();
			final double localStart = pathData.reversePositions ? length - (end - pathData.getStartDistance()) : start - pathData.getStartDistance();
			final double localEnd = pathData.reversePositions ? length - (start - pathData.getStartDistance()) : end - pathData.getStartDistance();
			Data.put(vehiclePositions, pathData.getOrderedPosition1(), pathData.getOrderedPosition2(), vehiclePosition -> {
				final VehiclePosition newVehiclePosition = vehiclePosition == null ? new VehiclePosition() : vehiclePosition;
				newVehiclePosition.addSegment(localStart, localEnd, id);
				return newVehiclePosition;
			}, Object2ObjectAVLTreeMap::new);
		}
	}

	private void updateDeviation() {
		// The stand-in keeps no timetable, so a vehicle is never early or late.
		deviationSpeedAdjustment = 1;
	}
}
