/*
 * Checks how replacing a rail in a running network reaches the vehicles on it. An
 * UpdateDataRequest that swaps in a longer or steeper rail keeps each vehicle at the same share of
 * the rail. It moves later path distances and the stopping point by the change in length, and
 * flags the vehicle's extra data so the next checkForUpdate reports it. The file also checks that
 * regenerated departure lists leave a vehicle its departure, that a sync gives sidings the length
 * of the rail between their ends, and the height profile of sloped rail shapes.
 */
package org.fenbetec.mod.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.RailMath;
import org.fenbetec.core.data.Siding;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehicleExtraData;
import org.fenbetec.core.operation.UpdateDataRequest;
import org.fenbetec.core.operation.UpdateDataResponse;
import org.fenbetec.core.tool.Angle;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongArrayList;
import org.junit.jupiter.api.Test;

class RailGeometryTest {

	@Test
	void aLongerRailKeepsTheTrainAtTheSameShareOfIt() {
		final Network network = new Network();
		// The main rail runs 100 units from x 20 to 120, and the 20-unit siding before it puts the
		// rail's start at path distance 20.
		final Rail rail = network.rail(20, 120, 0);
		final Siding siding = network.depot("depot", 0, 20, rail, network.rail(120, 170, 0));
		// The single departure gives the departure index 0 used below something to point at; that
		// index must still be 0 after the update.
		network.simulator.depots.iterator().next().getDepartures().add(1000);
		final Vehicle vehicle = network.vehicle(siding, 1, 0.058, 0);
		network.simulator.tick(1000);
		// 70 is 20 + 100 / 2, so the vehicle stands halfway along the 100-unit rail.
		assertEquals(70, vehicle.getRailProgress(), 1e-9);
		// Clears the flag raised by the first tick, so the true read after the update can only
		// come from the rail change.
		vehicle.vehicleExtraData.checkForUpdate();

		// The rail keeps the same end points but gets a start angle, so it bends and becomes
		// longer than the straight 100 units, as the next assertion requires.
		final Rail longer = Network.curved(rail, Angle.ESE);
		final UpdateDataResponse response = new UpdateDataRequest(network.simulator).addRail(longer).update();

		final double length = longer.railMath.getLength();
		assertTrue(length > 102);
		// The vehicle is still halfway: with length L its progress is 20 + L / 2, so it keeps its
		// share of the rail, not its distance along it.
		assertEquals(20 + length / 2, vehicle.getRailProgress(), 1e-9);
		// Path entry 2, the 50-unit rail after the changed one, now ends at 20 + L + 50, so later
		// distances moved by L - 100.
		assertEquals(20 + length + 50, siding.getVehicles().iterator().next().vehicleExtraData.immutablePath.get(2).getEndDistance(), 1e-9);
		// The stopping point moves by the same L - 100 and stays 20 - 8 past the end of that
		// entry.
		assertEquals(20 + length + 50 + 20 - 8, vehicle.vehicleExtraData.getStoppingPoint(), 1e-9);
		assertEquals(0, vehicle.getDepartureIndex());
		assertEquals(1, response.getSidings().size());
		assertSame(siding, response.getSidings().get(0));
		// The first read after the update reports the change, and copy(3) then carries all 4 path
		// entries; once a read returns false, the copy holds a single entry.
		assertTrue(vehicle.vehicleExtraData.checkForUpdate());
		assertEquals(4, vehicle.vehicleExtraData.copy(3).immutablePath.size());
		assertFalse(vehicle.vehicleExtraData.checkForUpdate());
		assertEquals(1, vehicle.vehicleExtraData.copy(3).immutablePath.size());
	}

	@Test
	void aNewVerticalRadiusOnlyRewritesPathCachesAndFlagsTheVehicles() {
		final Network network = new Network();
		final Rail rail = network.rail(20, 120, 0);
		final Siding siding = network.depot("depot", 0, 20, rail);
		// No departure index is given here, so the shorter vehicle call passes -1.
		final Vehicle vehicle = network.vehicle(siding, 1, 0.058);
		network.simulator.tick(1000);
		final VehicleExtraData extraData = vehicle.vehicleExtraData;
		extraData.checkForUpdate();

		// The ends and shape stay the same; only the fifth argument goes from 0 to 30.
		final Rail steeper = new Rail(rail.getPosition1(), rail.getPosition2(), null, Rail.Shape.STRAIGHT, 30, 80, 80, "", false, false);
		new UpdateDataRequest(network.simulator).addRail(steeper).update();

		// The vehicle keeps the same extra-data object, and only its path entry 1 now points at
		// the new rail, with progress still at 70.
		assertSame(extraData, vehicle.vehicleExtraData);
		assertSame(steeper, extraData.immutablePath.get(1).getRail());
		assertEquals(70, vehicle.getRailProgress(), 1e-9);
		assertTrue(extraData.checkForUpdate());
	}

	@Test
	void departuresHeldByVehiclesStayWithThemWhenDepartureListsAreRegenerated() {
		final Network network = new Network();
		final Rail rail = network.rail(20, 120, 0);
		final Siding a = network.depot("depot", 0, 20, rail);
		// This is a second siding with the same name argument but no vehicle, 10 units to the side
		// on its own rail.
		final Siding b = new Siding(7, new Position(-20, 0, 10), new Position(0, 0, 10), 20, "depot");
		network.rail(-20, 0, 10);
		network.simulator.sidings.add(b);
		// The depot gets three departures, and the vehicle then takes index 1.
		network.simulator.depots.iterator().next().getDepartures().addAll(LongArrayList.of(100, 200, 300));
		final Vehicle vehicle = network.vehicle(a, 1, 0.058, 1);
		// The siding's own list is cut to two entries, so the assertions below show that the
		// update rebuilt it.
		a.getDepartures().clear();
		a.getDepartures().addAll(LongArrayList.of(100, 200));
		network.simulator.tick(1000);

		new UpdateDataRequest(network.simulator).addRail(Network.curved(rail, Angle.ESE)).update();

		// After the rebuild, all three departures sit with siding a and none with b, and the
		// vehicle still holds index 1.
		assertEquals(LongArrayList.of(100, 200, 300), a.getDepartures());
		assertEquals(new LongArrayList(), b.getDepartures());
		assertEquals(1, vehicle.getDepartureIndex());
	}

	@Test
	void sidingsTakeTheLengthOfTheRailBetweenTheirEndsAfterASync() {
		final Network network = new Network();
		network.rail(-30, 0, 0);
		final Siding withRail = new Siding(1, new Position(-30, 0, 0), new Position(0, 0, 0), 18, "depot");
		final Siding withoutRail = new Siding(2, new Position(-30, 0, 5), new Position(0, 0, 5), 18, "depot");
		network.simulator.sidings.add(withRail);
		network.simulator.sidings.add(withoutRail);
		network.simulator.sync();
		// 30 is the length of the rail from -30 to 0 and replaces the 18 passed in; without a
		// matching rail the 18 stays.
		assertEquals(30, withRail.getRailLength(), 1e-9);
		assertEquals(18, withoutRail.getRailLength(), 1e-9);
	}

	@Test
	void slopedCubicAndSineRailsFollowTheSmoothProfile() {
		final RailMath cubic = new RailMath(new Position(0, 0, 0), new Position(40, 8, 0), null, Rail.Shape.CUBIC_PARABOLA, 0);
		final RailMath sine = new RailMath(new Position(0, 0, 0), new Position(40, 8, 0), null, Rail.Shape.HALF_WAVE_SINE, 0);
		final RailMath straight = new RailMath(new Position(0, 0, 0), new Position(40, 8, 0), null, Rail.Shape.STRAIGHT, 0);
		final RailMath flat = new RailMath(new Position(0, 5, 0), new Position(40, 5, 0), null, Rail.Shape.CUBIC_PARABOLA, 0);
		// At x 10 of the 40-unit run, t is 0.25, and 3t² - 2t³ = 0.1875 - 0.03125 = 0.15625 of the
		// 8-unit rise.
		assertEquals(8 * 0.15625, cubic.getPositionY(10), 1e-9);
		// The half sine gives (1 - cos(πt)) / 2 at t = 0.25, about 0.146 of the rise, and the
		// straight rail gives the linear 0.25 of 8, which is 2.
		assertEquals(8 * (1 - Math.cos(Math.PI / 4)) / 2, sine.getPositionY(10), 1e-9);
		assertEquals(2, straight.getPositionY(10), 1e-9);
		// With no rise, the cubic shape stays at the end height of 5.
		assertEquals(5, flat.getPositionY(10), 1e-9);
	}
}
