/*
 * The example's step for the station dispatcher: plays the railway core around it: a
 * simulator holding the station's direction rails, one controlled run and both depots is
 * initialised, then two resting trains ask for the run.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.path.SidingPathFinder;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * Sets up the station rails, two depots and one siding, initialises the dispatcher, then adds two
 * hand-made trains and reports the dispatcher's answers for them after ticks at 1000 and 2000,
 * along with the controlled rail's limits.
 */
public final class HbfDispatcherExample {

	private static final long[][] RUN = {{-276, 74, 3, -240, 74, 3}, {-240, 74, 3, -233, 74, 3}, {-233, 74, 3, -226, 74, 3}, {-226, 74, 3, -219, 74, 3}, {-219, 74, 3, -183, 74, 3}};

	private HbfDispatcherExample() {
	}

	public static String run() {
		final Simulator simulator = new Simulator();
		for (final long[] line : HbfLayout.DIRECTIONS) {
			rail(simulator, line, 80, 40, 14263361, 7);
		}
		for (final long[] line : RUN) {
			rail(simulator, line, 20, 40, 7);
		}
		simulator.depots.add(new Depot(4184562796684823370L, "S80", false));
		simulator.depots.add(new Depot(-7279813607627237182L, "S60", false));
		final Siding siding = new Siding(1, new Position(-600, 90, 0), new Position(-580, 90, 0), 20, "S80", new VehicleCar("car", 4, 2, 0, 0));
		simulator.sidings.add(siding);
		simulator.sync();
		HbfDispatcher.initialize(simulator);
		// This copy is built on a throwaway simulator only for its hex id, which finds the synced
		// rail in the real simulator.
		final Rail controlled = simulator.railIdMap.get(rail(new Simulator(), RUN[0], 0, 0).getHexId());

		final Vehicle first = vehicle(simulator, siding, 1);
		final Vehicle second = vehicle(simulator, siding, 2);
		simulator.tick(1000);
		final int queued = HbfDispatcher.decide(first, simulator, 2, 0, true, false);
		HbfDispatcher.decide(second, simulator, 2, 0, true, false);
		simulator.tick(2000);
		final int granted = HbfDispatcher.decide(first, simulator, 2, 0, true, false);
		final int held = HbfDispatcher.decide(second, simulator, 2, 0, true, false);
		return "a controlled rail's limits went from 20/40 to " + controlled.getSpeedLimitKilometersPerHour(false) + "/" + controlled.getSpeedLimitKilometersPerHour(true)
				+ "; train 1 held " + queued + " on arrival, then granted " + granted + ", train 2 held " + held + "; " + HbfDispatcher.diagnostics(simulator);
	}

	private static Rail rail(Simulator simulator, long[] line, long speedLimit1, long speedLimit2, long... signalColors) {
		final Rail rail = new Rail(new Position(line[0], line[1], line[2]), new Position(line[3], line[4], line[5]), null, Rail.Shape.STRAIGHT, 0, speedLimit1, speedLimit2, "", false, false, signalColors);
		simulator.rails.add(rail);
		return rail;
	}

	/**
	 * A train on an approach above the station, about to run over the controlled run and beyond.
	 */
	private static Vehicle vehicle(Simulator simulator, Siding siding, long id) {
		final ObjectArrayList<PathData> path = new ObjectArrayList<>();
		final Rail approach = rail(simulator, new long[]{-320, 90, id * 10, -300, 90, id * 10}, 0, 0);
		path.add(new PathData(approach, 0, approach.getPosition1(), approach.getPosition2(), 0, 0));
		path.add(new PathData(approach, 0, approach.getPosition1(), approach.getPosition2(), 0, 0));
		simulator.sync();
		for (final long[] line : RUN) {
			final Rail rail = Data.tryGet(simulator.positionsToRail, new Position(line[0], line[1], line[2]), new Position(line[3], line[4], line[5]));
			path.add(new PathData(rail, 0, rail.getPosition1(), rail.getPosition2(), 0, 0));
		}
		SidingPathFinder.generatePathDataDistances(path, 0);
		final VehicleExtraData extraData = VehicleExtraData.create(4184562796684823370L, 1, 20, ObjectArrayList.of(new VehicleCar("car", 4, 2, 0, 0)), ObjectArrayList.of(path.get(0)), new ObjectArrayList<>(path.subList(1, path.size())), new ObjectArrayList<>(), path.get(0), false, 0, 0, false, 0, 0);
		PathData.writePathCache(extraData.immutablePath, simulator, TransportMode.TRAIN);
		final Vehicle vehicle = new Vehicle(extraData, id, 0.001, -1);
		siding.getVehicles().add(vehicle);
		return vehicle;
	}
}
