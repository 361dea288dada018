/*
 * The example's railway part: plays the railway core's server on a small network
 * of rails along x, each depot's siding ending at x = 0.
 */
package org.fenbetec.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.fenbetec.core.data.Client;
import org.fenbetec.core.data.Depot;
import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.RailMath;
import org.fenbetec.core.data.Siding;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.operation.UpdateDataRequest;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.core.tool.Angle;

/**
 * Each scene makes its own instance, whose simulator holds only that scene's rails, depots and
 * sidings: rail adds a straight rail along x, depot routes a new depot over the given rails and
 * adds an 18-long siding from x = -20 to 0, and vehicle syncs, regenerates every depot and adds
 * one vehicle.
 */
final class RailwayExample {

	private final Simulator simulator = new Simulator();

	private RailwayExample() {
	}

	static void run() {
		signalBlocks();
		occupancy();
		railGeometry();
		// This rail is not added to any simulator; only its height math is read, at a quarter and
		// at half of its 40 length.
		final RailMath sloped = new RailMath(new Position(0, 0, 0), new Position(40, 8, 0), null, Rail.Shape.CUBIC_PARABOLA, 0);
		System.out.println("cubic parabola rail rising 8 over 40: height " + sloped.getPositionY(10) + " at 10, " + sloped.getPositionY(20) + " at 20");
	}

	private static void signalBlocks() {
		final RailwayExample network = new RailwayExample();
		final Rail a = network.rail(0, 10, 0, 1);
		final Rail b = network.rail(10, 20, 0, 1);
		final Rail x = network.rail(20, 30, 0, 2);
		final Rail c = network.rail(30, 40, 0, 1);
		final Rail far = network.rail(0, 10, 500);
		final Siding first = network.depot("first", 50, a, b, x, c);
		final Siding second = network.depot("second", 60, b);
		network.vehicle(first, 1, 0.01);
		final Vehicle blocked = network.vehicle(second, 2, 0.01);
		final Client client = new Client(new Position(5, 0, 10), 30);
		network.simulator.clients.add(client);
		final List<Boolean> flags = new ArrayList<>();
		for (long millis = 1000; millis <= 3000; millis += 1000) {
			network.simulator.tick(millis);
			flags.add(client.takeRailUpdates().getBoolean(a));
		}
		System.out.println("vehicle 1 holds the colour-1 block on rails A, B, C: " + a.getReservingVehicle(1) + ", " + b.getReservingVehicle(1) + ", " + c.getReservingVehicle(1) + "; vehicle 2 waits at " + blocked.getRailProgress() + " before B");
		System.out.println("the client near A was told its reservations changed on ticks 1 to 3: " + flags);
		network.simulator.tick(4000);
		final Set<Rail> sent = client.takeRailUpdates().keySet();
		System.out.println("the client near A was sent " + sent.size() + " rails; the rail 500 away was not sent: " + !sent.contains(far));
	}

	private static void occupancy() {
		final RailwayExample network = new RailwayExample();
		final Rail rail = network.rail(0, 100, 0);
		final Vehicle leader = network.vehicle(network.depot("first", 50, rail), 1, 0.03);
		network.simulator.tick(1000);
		final Vehicle follower = network.vehicle(network.depot("second", 60, rail), 2, 0.05);
		network.simulator.tick(2000);
		System.out.println("vehicle 1 is at " + leader.getRailProgress() + "; vehicle 2 behind it stopped at " + follower.getRailProgress() + ", the tail of vehicle 1 a tick before");
	}

	private static void railGeometry() {
		final RailwayExample network = new RailwayExample();
		final Rail rail = network.rail(20, 120, 0);
		final Siding siding = network.depot("depot", 0, rail, network.rail(120, 170, 0));
		final Siding unrouted = new Siding(9, new Position(-20, 0, 40), new Position(0, 0, 40), 18, "elsewhere");
		network.simulator.sidings.add(unrouted);
		final Vehicle vehicle = network.vehicle(siding, 1, 0.058);
		network.simulator.tick(1000);
		final double before = vehicle.getRailProgress();
		final Rail longer = new Rail(rail.getPosition1(), rail.getPosition2(), Angle.ESE, Rail.Shape.STRAIGHT, 0, 80, 80, "", false, false);
		new UpdateDataRequest(network.simulator).addRail(longer).update();
		System.out.println("a train at " + before + " on a rail from 20 to 120 is at " + vehicle.getRailProgress() + " after the rail grew to " + longer.railMath.getLength());
		System.out.println("after sync the siding on a 20-block rail has length " + siding.getRailLength() + ", the one with no rail keeps " + unrouted.getRailLength());
	}

	private Rail rail(long x1, long x2, long z, long... signalColors) {
		final Rail rail = new Rail(new Position(x1, 0, z), new Position(x2, 0, z), null, Rail.Shape.STRAIGHT, 0, 80, 80, "", false, false, signalColors);
		simulator.rails.add(rail);
		return rail;
	}

	private Siding depot(String name, long z, Rail... mainRoute) {
		final Depot depot = new Depot(name.hashCode(), name, false);
		for (final Rail rail : mainRoute) {
			depot.getPath().add(new PathData(rail, 0, rail.getPosition1(), rail.getPosition2(), 0, 0));
		}
		simulator.depots.add(depot);
		rail(-20, 0, z);
		final Siding siding = new Siding(name.hashCode() + 1, new Position(-20, 0, z), new Position(0, 0, z), 18, name, new VehicleCar("car", 4, 2, 0, 0));
		simulator.sidings.add(siding);
		return siding;
	}

	private Vehicle vehicle(Siding siding, long id, double speed) {
		simulator.sync();
		simulator.depots.forEach(depot -> depot.generate(simulator));
		return siding.addVehicle(simulator, id, speed, -1);
	}
}
