/*
 * Stand-in for the railway core's siding: a rail in a depot where vehicles rest, the three paths
 * its vehicles run (siding to main route, main route, back to siding), its default path on the
 * siding rail, its vehicles and its departure times.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.generated.data.SidingSchema;
import org.fenbetec.core.path.SidingPathFinder;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

public class Siding extends SidingSchema {

	public Depot area;
	private final ObjectArrayList<PathData> pathSidingToMainRoute = new ObjectArrayList<>();
	private final ObjectArrayList<PathData> pathMainRoute = new ObjectArrayList<>();
	private final ObjectArrayList<PathData> pathMainRouteToSiding = new ObjectArrayList<>();
	private PathData defaultPathData;
	private final ObjectArraySet<Vehicle> vehicles = new ObjectArraySet<>();
	private final LongArrayList departures = new LongArrayList();
	private boolean isUnlimited;

	public Siding(long id, Position position1, Position position2, double railLength, String depotName, VehicleCar... vehicleCars) {
		super(id, position1, position2, railLength, depotName);
		this.vehicleCars.addElements(0, vehicleCars);
	}

	public static double getRailLength(double rawRailLength) {
		return rawRailLength;
	}

	public long getId() {
		return id;
	}

	public double getRailLength() {
		return railLength;
	}

	public String getDepotName() {
		return depotName;
	}

	public ObjectArrayList<VehicleCar> getVehicleCars() {
		return vehicleCars;
	}

	public Position getRandomPosition() {
		return position1;
	}

	public Position getOtherPosition(Position position) {
		return position.equals(position1) ? position2 : position1;
	}

	public TransportMode getTransportMode() {
		return TransportMode.TRAIN;
	}

	public double getAcceleration() {
		return acceleration;
	}

	public double getDeceleration() {
		return deceleration;
	}

	public boolean getIsManual() {
		return isManual;
	}

	public double getMaxManualSpeed() {
		return maxManualSpeed;
	}

	public long getManualToAutomaticTime() {
		return manualToAutomaticTime;
	}

	public boolean getIsUnlimited() {
		return isUnlimited;
	}

	public void setIsUnlimited(boolean isUnlimited) {
		this.isUnlimited = isUnlimited;
	}

	public void setMaxVehicles(int maxVehicles) {
		this.maxVehicles = maxVehicles;
	}

	public long getMaxVehicles() {
		return maxVehicles;
	}

	public LongArrayList getDepartures() {
		return departures;
	}

	public ObjectArraySet<Vehicle> getVehicles() {
		return vehicles;
	}

	public void clearVehicles() {
		vehicles.clear();
	}

	/**
	 * Routes the siding over the depot's main route: out along the siding rail, the main route, and
	 * back onto the siding rail from its far end.
	 */
	public void generateRoute(Data data, ObjectArrayList<PathData> mainRoute) {
		final Rail rail = Data.tryGet(data.positionsToRail, position1, position2);
		pathSidingToMainRoute.clear();
		pathMainRoute.clear();
		pathMainRouteToSiding.clear();
		defaultPathData = new PathData(rail, id, position1, position2, 0, 0);
		pathSidingToMainRoute.add(defaultPathData);
		pathMainRoute.addAll(mainRoute);
		pathMainRouteToSiding.add(new PathData(rail, id, position2, position1, 0, 0));
		writePathCache(data);
		SidingPathFinder.generatePathDataDistances(pathSidingToMainRoute, 0);
		defaultPathData = pathSidingToMainRoute.get(0);
		generatePathDistancesAndTimeSegments();
	}

	/**
	 * Puts a vehicle of the siding's cars at rest on the siding, running the siding's paths.
	 */
	public Vehicle addVehicle(Data data, long vehicleId, double speed, long departureIndex) {
		final VehicleExtraData vehicleExtraData = VehicleExtraData.create(area == null ? 0 : area.getId(), id, railLength, vehicleCars, pathSidingToMainRoute, pathMainRoute, pathMainRouteToSiding, defaultPathData, area != null && area.getRepeatInfinitely(), acceleration, deceleration, isManual, maxManualSpeed, manualToAutomaticTime);
		PathData.writePathCache(vehicleExtraData.immutablePath, data, getTransportMode());
		final Vehicle vehicle = new Vehicle(vehicleExtraData, vehicleId, speed, departureIndex);
		vehicles.add(vehicle);
		return vehicle;
	}

	void writePathCache(Data data) {
		PathData.writePathCache(pathSidingToMainRoute, data, getTransportMode());
		PathData.writePathCache(pathMainRoute, data, getTransportMode());
		PathData.writePathCache(pathMainRouteToSiding, data, getTransportMode());
	}

	/**
	 * Lays the three paths end to end from distance 0, each from its segments' rail lengths.
	 */
	private void generatePathDistancesAndTimeSegments() {
		final ObjectArrayList<PathData> path = new ObjectArrayList<>();
		path.addAll(pathSidingToMainRoute);
		path.addAll(pathMainRoute);
		path.addAll(pathMainRouteToSiding);
		SidingPathFinder.generatePathDataDistances(path, 0);
		int index = 0;
		for (final ObjectArrayList<PathData> part : ObjectArrayList.of(pathSidingToMainRoute, pathMainRoute, pathMainRouteToSiding)) {
			for (int i = 0; i < part.size(); i++) {
				part.set(i, path.get(index++));
			}
		}
	}
}
