/*
 * Stand-in for the base mod's client-side vehicle: the server's vehicle as the client draws it,
 * each car placed by the points of the path under its two ends.
 */
package org.fenbetec.mod.data;

import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.TransportMode;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.data.VehicleExtraData;
import org.fenbetec.core.tool.Utilities;
import org.fenbetec.core.tool.Vector;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectObjectImmutablePair;

public class VehicleExtension extends Vehicle {

	private final boolean reversed;

	public VehicleExtension(VehicleExtraData vehicleExtraData, long id, double railProgress, boolean reversed) {
		super(vehicleExtraData, id, 0, -1);
		this.railProgress = railProgress;
		this.reversed = reversed;
	}

	public boolean getReversed() {
		return reversed;
	}

	/**
	 * Fixed at TRAIN in this stub, whatever the vehicle; the core's vehicle reports the transport
	 * mode it holds.
	 */
	public TransportMode getTransportMode() {
		return TransportMode.TRAIN;
	}

	public Vector getHeadPosition() {
		return getPosition(railProgress);
	}

	/**
	 * Each car with the points under its rear and its front end, front car first.
	 */
	public ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<ObjectObjectImmutablePair<Vector, Vector>>>> getSmoothedVehicleCarsAndPositions(long millisElapsed) {
		final ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<ObjectObjectImmutablePair<Vector, Vector>>>> cars = new ObjectArrayList<>();
		double front = railProgress;
		for (final VehicleCar vehicleCar : vehicleExtraData.immutableVehicleCars) {
			front -= vehicleCar.getTotalLength(true, false) - vehicleCar.getLength();
			cars.add(new ObjectObjectImmutablePair<>(vehicleCar, ObjectArrayList.of(new ObjectObjectImmutablePair<>(getPosition(front - vehicleCar.getLength()), getPosition(front)))));
			front -= vehicleCar.getTotalLength(false, true);
		}
		return cars;
	}

	private Vector getPosition(double distance) {
		final PathData pathData = Utilities.getElement(vehicleExtraData.immutablePath, Math.max(0, Utilities.getIndexFromConditionalList(vehicleExtraData.immutablePath, distance)));
		if (pathData == null || pathData.getRail() == null) {
			return new Vector(0, 0, 0);
		}
		final boolean fromSecond = !pathData.getRail().getPosition1().equals(pathData.reversePositions ? pathData.getOrderedPosition2() : pathData.getOrderedPosition1());
		return pathData.getRail().railMath.getPosition(distance - pathData.getStartDistance(), fromSecond);
	}
}
