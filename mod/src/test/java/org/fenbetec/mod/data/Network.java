package org.fenbetec.mod.data;

import org.fenbetec.core.data.Depot;
import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.Siding;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.core.tool.Angle;

/**
 * Builds small rail networks on the host stand-in the way the core would hold them: rails along x
 * at height 0, and depots whose sidings send vehicles over a main route of those rails.
 */
final class Network {

	final Simulator simulator = new Simulator();

	Rail rail(long x1, long x2, long z, long... signalColors) {
		return add(new Rail(new Position(x1, 0, z), new Position(x2, 0, z), null, Rail.Shape.STRAIGHT, 0, 80, 80, "", false, false, signalColors));
	}

	Rail add(Rail rail) {
		simulator.rails.add(rail);
		return rail;
	}

	/**
	 * A depot with one siding of the given length ending at (0, z), whose vehicles run over the
	 * given rails in order; departures are written to the siding.
	 */
	Siding depot(String name, long z, long sidingLength, Rail... mainRoute) {
		final Depot depot = new Depot(name.hashCode(), name, false);
		for (final Rail rail : mainRoute) {
			depot.getPath().add(new PathData(rail, 0, rail.getPosition1(), rail.getPosition2(), 0, 0));
		}
		simulator.depots.add(depot);
		rail(-sidingLength, 0, z);
		final Siding siding = new Siding(name.hashCode() + 1, new Position(-sidingLength, 0, z), new Position(0, 0, z), sidingLength, name, new VehicleCar("car", 4, 2, 0, 0));
		simulator.sidings.add(siding);
		return siding;
	}

	/**
	 * Syncs, routes every depot and puts one vehicle on the siding.
	 */
	Vehicle vehicle(Siding siding, long id, double speed) {
		return vehicle(siding, id, speed, -1);
	}

	Vehicle vehicle(Siding siding, long id, double speed, long departureIndex) {
		simulator.sync();
		simulator.depots.forEach(depot -> depot.generate(simulator));
		return siding.addVehicle(simulator, id, speed, departureIndex);
	}

	static Rail curved(Rail rail, Angle angle1) {
		return new Rail(rail.getPosition1(), rail.getPosition2(), angle1, Rail.Shape.STRAIGHT, 0, 80, 80, "", false, false);
	}
}
