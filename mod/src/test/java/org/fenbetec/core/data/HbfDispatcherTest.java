/*
 * Exercises HbfDispatcher against an in-memory Simulator built by the helpers below. initialize
 * rewrites the HbfLayout direction rails and the controlled rails, changes a platform's dwell and
 * regenerates the S80 siding from its depot. If any segment or depot is missing it leaves
 * everything untouched. decide arbitrates vehicles asking to enter the controlled run: requests
 * queue with their time, the best-scoring one gets a lease, and the lease is released once the
 * holder is well past the run. Each helper adds rails to simulator.rails and then calls sync, so
 * that railIdMap and positionsToRail can find them.
 */
package org.fenbetec.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.fenbetec.core.path.SidingPathFinder;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.ints.IntArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.mod.mixin.VehicleSchemaRailGeometryAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class HbfDispatcherTest {

	/**
	 * Ids of the two depots that layout adds. S80 is also passed as the first argument of
	 * VehicleExtraData.create for every test vehicle.
	 */
	private static final long S80 = 4184562796684823370L;
	private static final long S60 = -7279813607627237182L;
	/**
	 * Signal colours put on rails before initialize. Afterwards only colour 7 is expected to
	 * remain, so initialize drops both of these.
	 */
	private static final long OLD_HBF = 14263361;
	private static final long OLD_LINE = 2197451;
	/**
	 * A controlled run along z = 3, entered from an approach above the area and left onto an exit.
	 */
	private static final long[][] RUN = {{-276, 74, 3, -240, 74, 3}, {-240, 74, 3, -233, 74, 3}, {-233, 74, 3, -226, 74, 3}, {-226, 74, 3, -219, 74, 3}, {-219, 74, 3, -183, 74, 3}};

	/**
	 * JUnit builds a new test instance for each test, so every test starts from an empty simulator
	 * and an empty S80 siding.
	 */
	private final Simulator simulator = new Simulator();
	/**
	 * vehicle() adds each vehicle it builds to this siding. initialize is expected to empty the
	 * siding again and set its limits.
	 */
	private final Siding s80Siding = new Siding(1, new Position(-600, 90, 0), new Position(-580, 90, 0), 20, "S80", new VehicleCar("car", 4, 2, 0, 0));

	@Test
	void initializeRewritesTheStationRailsOnceAndRegeneratesBothDepots() {
		// The direction segments start with limits 80 and 40. After initialize the first segment
		// keeps 80 one way and gets 0 the other way.
		final Rail direction = layout(80, 40);
		// A rail far from the station, carrying the old line colour. initialize keeps its 50/50
		// limits but strips OLD_LINE.
		final Rail oldLine = rail(new Position(0, 64, 500), new Position(10, 64, 500), 50, 50, 7, OLD_LINE);
		final Platform west = new Platform(-4651749090107679922L, 20000);
		simulator.platforms.add(west);
		simulator.sync();
		// A vehicle placed in the S80 siding, so the test can see initialize clear the siding.
		vehicle(9);

		HbfDispatcher.initialize(simulator);

		final Rail newDirection = simulator.railIdMap.get(direction.getHexId());
		// initialize swaps in new Rail objects under the same hex id. The old object leaves
		// simulator.rails, and positionsToRail must point at the replacement.
		assertNotSame(direction, newDirection);
		assertFalse(simulator.rails.contains(direction));
		assertEquals(IntArrayList.of(7), newDirection.getSignalColors());
		assertEquals(80, newDirection.getSpeedLimitKilometersPerHour(false));
		assertEquals(0, newDirection.getSpeedLimitKilometersPerHour(true));
		final Rail newOldLine = simulator.railIdMap.get(oldLine.getHexId());
		assertEquals(IntArrayList.of(7), newOldLine.getSignalColors());
		assertEquals(50, newOldLine.getSpeedLimitKilometersPerHour(true));
		assertSame(newOldLine, Data.tryGet(simulator.positionsToRail, oldLine.getPosition1(), oldLine.getPosition2()));
		// The platform's dwell drops from 20000 to 15000. The siding gets 12 as its vehicle limit
		// and takes the one departure, 1000, that layout put on the S80 depot.
		assertEquals(15000, west.getDwellTime());
		assertTrue(s80Siding.getVehicles().isEmpty());
		assertEquals(12, s80Siding.getMaxVehicles());
		assertEquals(List.of(1000L), s80Siding.getDepartures());
		// Once active, the diagnostics string begins with the grant count, which is zero here.
		assertTrue(HbfDispatcher.diagnostics(simulator).startsWith("grants=0 "));
	}

	@Test
	void speedLimitsOfControlledRailsAreRewrittenByTheTable() {
		layout(80, 40);
		// Control rails with chosen old limits. The expected pairs show the new limits depend on
		// the rail, not on the old values. plain goes from 20/60 to 60/60, fast from 40/80 to
		// 60/80, neck from 60/20 to 40/40, neckFast stays 80/40, and both goes from 20/40 to 40/0.
		final Rail plain = control(new long[]{-226, 74, 3, -219, 74, 3}, 20, 60);
		final Rail fast = control(new long[]{-219, 74, 3, -183, 74, 3}, 40, 80);
		final Rail neck = control(new long[]{-326, 73, -17, -310, 73, -13}, 60, 20);
		final Rail neckFast = control(new long[]{-337, 72, -9, -310, 73, -13}, 80, 40);
		final Rail both = control(new long[]{-276, 74, -31, -342, 71, -86}, 20, 40);
		simulator.sync();
		HbfDispatcher.initialize(simulator);
		assertEquals(List.of(60L, 60L, 60L, 80L, 40L, 40L, 80L, 40L, 40L, 0L), List.of(
				limit(plain, false), limit(plain, true), limit(fast, false), limit(fast, true), limit(neck, false), limit(neck, true), limit(neckFast, false), limit(neckFast, true), limit(both, false), limit(both, true)
		));
	}

	@Test
	void aMissingSegmentOrDepotLeavesEverythingAsItWas() {
		final Rail direction = layout(80, 40);
		simulator.sync();
		// Removing the fourth direction segment and syncing is enough for initialize to change
		// nothing and report "inactive".
		assertTrue(simulator.rails.remove(simulator.railIdMap.get(hexId(HbfLayout.DIRECTIONS[3]))));
		simulator.sync();
		HbfDispatcher.initialize(simulator);
		assertSame(direction, simulator.railIdMap.get(direction.getHexId()));
		assertEquals("inactive", HbfDispatcher.diagnostics(simulator));

		// A simulator with only the S80 depot, no S60 depot and no rails also stays inactive.
		// debug reports the same word.
		final Simulator withoutDepot = new Simulator();
		withoutDepot.depots.add(new Depot(S80, "S80", false));
		HbfDispatcher.initialize(withoutDepot);
		assertEquals("inactive", HbfDispatcher.debug(withoutDepot));
	}

	@Test
	void restingVehiclesQueueAndTheBestScoringClearRequestIsLeased() {
		final Rail[] run = activeRun();
		final Vehicle first = vehicle(1, run);
		final Vehicle second = vehicle(2, run);

		simulator.tick(1000);
		// The path is approach, approach, the five run rails, then the exit, so index 1 is still
		// the approach and gets -1. Index 2 is the run's first rail and answers 1 while queued. No
		// request in these tests is granted on the tick it is first made.
		assertEquals(-1, HbfDispatcher.decide(first, simulator, 1, 0, true, false));
		assertEquals(1, HbfDispatcher.decide(second, simulator, 2, 0, true, false));
		assertEquals(1, HbfDispatcher.decide(first, simulator, 2, 0, true, false));
		simulator.tick(2000);
		assertEquals(1, HbfDispatcher.decide(second, simulator, 2, 0, true, false));
		// At 2000 the first vehicle is granted (0) and keeps its grant further along, at index 5.
		// The second is still held.
		assertEquals(0, HbfDispatcher.decide(first, simulator, 2, 0, true, false));
		assertEquals(0, HbfDispatcher.decide(first, simulator, 5, 0, false, false));
		assertEquals(1, HbfDispatcher.decide(second, simulator, 2, 0, false, true));
		// Traced: one grant, and it was a departure. longest_wait_ms is 2000 minus 1000. The
		// second vehicle is the one still queued, and one route is active.
		assertEquals("grants=1 departure_grants=1 terminal_grants=0 longest_wait_ms=1000 queued=1 active_routes=1", HbfDispatcher.diagnostics(simulator));
		// The second vehicle is shown waiting since 1000 and blocked by the lease of vehicle 1.
		assertTrue(HbfDispatcher.debug(simulator).contains("WAIT 2 priority=3 since=1000"));
		assertTrue(HbfDispatcher.debug(simulator).contains("blockers=lease:1"));

		// Once the first train's tail is past the run's end, its lease ends and the second goes.
		progress(first, 210);
		simulator.tick(3000);
		assertEquals(0, HbfDispatcher.decide(second, simulator, 2, 0, true, false));
		// Now the second vehicle has waited 1000 to 3000, giving the 2000. Nothing is queued, and
		// its route is the one active.
		assertEquals("grants=2 departure_grants=2 terminal_grants=0 longest_wait_ms=2000 queued=0 active_routes=1", HbfDispatcher.diagnostics(simulator));
	}

	@Test
	void equalScoresGoToTheEarlierRequest() {
		final Rail[] run = activeRun();
		// Ids run opposite to request order, so the vehicle id cannot be what breaks the tie.
		final Vehicle late = vehicle(1, run);
		final Vehicle early = vehicle(2, run);
		simulator.tick(1000);
		HbfDispatcher.decide(early, simulator, 2, 0, true, false);
		simulator.tick(2000);
		HbfDispatcher.decide(late, simulator, 2, 0, true, false);
		simulator.tick(3000);
		// Even though late asks first on this tick, early, queued at 1000 against late's 2000, is
		// the one granted.
		assertEquals(1, HbfDispatcher.decide(late, simulator, 2, 0, true, false));
		assertEquals(0, HbfDispatcher.decide(early, simulator, 2, 0, true, false));
	}

	@Test
	void waitingTimeOutscoresAHigherPriority() {
		final Rail[] run = activeRun();
		final Vehicle blocker = vehicle(3, run);
		final Vehicle waiting = vehicle(4, run);
		// This route ends on a siding rail instead of the exit. It is longer than RUN, so
		// vehicle() appends no exit.
		final Vehicle sidingBound = vehicle(5, run[0], run[1], run[2], run[3], run[4], rail(new Position(-183, 74, 3), new Position(-150, 74, 3), 0, 0, true));
		simulator.tick(1000);
		HbfDispatcher.decide(blocker, simulator, 2, 0, true, false);
		HbfDispatcher.decide(waiting, simulator, 2, 0, true, false);
		simulator.tick(2000);
		assertEquals(0, HbfDispatcher.decide(blocker, simulator, 2, 0, true, false));
		// From 7000 to 95000 the waiting vehicle asks every 4000 ms and is held each time, because
		// the blocker's lease stays.
		for (long millis = 7000; millis <= 95000; millis += 4000) {
			simulator.tick(millis);
			assertEquals(1, HbfDispatcher.decide(waiting, simulator, 2, 0, true, false));
		}
		assertEquals(1, HbfDispatcher.decide(sidingBound, simulator, 2, 0, true, false));
		// The siding-bound request is queued with priority 4.
		assertTrue(HbfDispatcher.debug(simulator).contains("WAIT 5 priority=4"));
		progress(blocker, 210);
		simulator.tick(96000);
		assertEquals(1, HbfDispatcher.decide(sidingBound, simulator, 2, 0, true, false));
		// The blocker's lease is gone, yet the siding-bound vehicle asks first and is still held.
		// The waiting vehicle, queued since 1000, wins over one queued at 95000 despite that one's
		// priority 4.
		assertEquals(0, HbfDispatcher.decide(waiting, simulator, 2, 0, true, false));
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void aWorksTrainBeyondTheClaimPastTheRunLetsTheLeaseThroughWhicheverWayTheExitIsStored(boolean higherEndFirst) {
		final Position exitStart = new Position(-183, 74, 3);
		final Position exitEnd = new Position(-100, 74, 3);
		// The exit is built before activeRun so that vehicle() can look it up instead of adding
		// its own. The parameter only flips which end is position1.
		final Rail exit = higherEndFirst ? rail(exitEnd, exitStart, 0, 0) : rail(exitStart, exitEnd, 0, 0);
		final Rail[] run = activeRun();
		final Vehicle vehicle = vehicle(1, run);
		// The claim past the run covers x -183 to -169; the works train stands at -104 to -100.
		progress(vehicle(2, exit), 123);
		simulator.tick(1000);
		HbfDispatcher.decide(vehicle, simulator, 2, 0, true, false);
		simulator.tick(2000);
		assertEquals(0, HbfDispatcher.decide(vehicle, simulator, 2, 0, true, false));
	}

	@Test
	void aStopLandingAtTheHeldSegmentThisTickIsShortenedByEight() {
		final Rail[] run = activeRun();
		final Vehicle vehicle = vehicle(1, run);
		simulator.tick(1000);
		// Held at index 2, which is the segment whose start distance the checks below use.
		assertEquals(1, HbfDispatcher.decide(vehicle, simulator, 2, 0, true, false));
		final double segmentStart = vehicle.vehicleExtraData.immutablePath.get(2).getStartDistance();
		// Each stop is placed so that the stop point plus the margin lands near the held segment's
		// start. At 0.04 past it, margin 20 is cut by 8 to 12. Margin 5 gives 0, not -3. At 0.06
		// past it, the margin is not cut. With the final flag true, it is not cut either.
		assertEquals(12, HbfDispatcher.stopMargin(20, vehicle, simulator, segmentStart - 20 + 0.04, false), 1e-9);
		assertEquals(0, HbfDispatcher.stopMargin(5, vehicle, simulator, segmentStart - 5, false), 1e-9);
		assertEquals(20, HbfDispatcher.stopMargin(20, vehicle, simulator, segmentStart - 20 + 0.06, false), 1e-9);
		assertEquals(20, HbfDispatcher.stopMargin(20, vehicle, simulator, segmentStart - 20, true), 1e-9);
		simulator.tick(2000);
		// On the next tick the same stop is no longer shortened, because the cut applies only on
		// the tick the hold was decided.
		assertEquals(20, HbfDispatcher.stopMargin(20, vehicle, simulator, segmentStart - 20, false), 1e-9);
	}

	/**
	 * Every direction segment as a rail from its leaving end, with both depots, each with a siding.
	 */
	private Rail layout(long speedLimit1, long speedLimit2) {
		// Keeps the first direction segment's rail as the return value. Every segment gets both
		// old colours and colour 7.
		Rail first = null;
		for (final long[] line : HbfLayout.DIRECTIONS) {
			final Rail rail = rail(point(line, 0), point(line, 3), speedLimit1, speedLimit2, OLD_HBF, 7, OLD_LINE);
			first = first == null ? rail : first;
		}
		final Depot s80 = new Depot(S80, "S80", false);
		// The one departure that the S80 siding is expected to take after initialize.
		s80.getDepartures().add(1000);
		simulator.depots.add(s80);
		simulator.depots.add(new Depot(S60, "S60", false));
		simulator.sidings.add(s80Siding);
		simulator.sidings.add(new Siding(2, new Position(-600, 90, 10), new Position(-580, 90, 10), 20, "S60"));
		// A rail between the siding's two ends, built from getRandomPosition and its other end.
		rail(s80Siding.getRandomPosition(), s80Siding.getOtherPosition(s80Siding.getRandomPosition()), 0, 0);
		return first;
	}

	/**
	 * The layout with the run's control rails, initialised, and approach and exit rails beside it.
	 */
	private Rail[] activeRun() {
		// Builds and initialises the layout only once per simulator. After that the map is no
		// longer empty, so later calls only look the run's rails up again.
		if (simulator.depotIdMap.isEmpty()) {
			layout(80, 40);
			for (final long[] line : RUN) {
				// control removes any rail already filed under the same hex id before adding its
				// own. A run rail that is also a direction segment is therefore not doubled.
				control(line, 60, 60);
			}
			simulator.sync();
			// initialize replaces rail objects, so the rails are fetched by hex id afterwards
			// instead of kept from control.
			HbfDispatcher.initialize(simulator);
		}
		final Rail[] rails = new Rail[RUN.length];
		for (int i = 0; i < RUN.length; i++) {
			rails[i] = simulator.railIdMap.get(hexId(RUN[i]));
		}
		return rails;
	}

	/**
	 * An on-route vehicle of the S80 siding, on an approach above the area, that will run over the
	 * given rails, then (when they are the run) the exit.
	 */
	private Vehicle vehicle(long id, Rail... run) {
		final ObjectArrayList<Rail> rails = new ObjectArrayList<>(run);
		// Only routes no longer than the run get the exit appended. The siding-bound route, one
		// rail longer, ends where it was given.
		if (run.length <= RUN.length) {
			final Position exitStart = new Position(-183, 74, 3);
			final Position exitEnd = new Position(-100, 74, 3);
			// Syncs before tryGet so that an exit added since the last sync is found.
			simulator.sync();
			final Rail exit = Data.tryGet(simulator.positionsToRail, exitStart, exitEnd);
			rails.add(exit == null ? rail(exitStart, exitEnd, 0, 0) : exit);
		}
		// Each id gets its own approach at z = 3 + 10 × id, for example z 23 for vehicle 2, so
		// vehicles never share an approach rail.
		final Rail approach = rail(new Position(-320, 90, 3 + id * 10), new Position(-300, 90, 3 + id * 10), 0, 0);
		rails.add(0, approach);
		// The approach goes in twice. path.get(0) fills the first list passed to create, and the
		// rest, starting with the approach again, fills the second.
		rails.add(0, approach);
		simulator.sync();
		final ObjectArrayList<PathData> path = new ObjectArrayList<>();
		// Every rail is travelled from its lower end, whichever way it is stored.
		for (final Rail rail : rails) {
			final boolean lowerFirst = rail.getPosition1().compareTo(rail.getPosition2()) <= 0;
			path.add(new PathData(rail, 0, lowerFirst ? rail.getPosition1() : rail.getPosition2(), lowerFirst ? rail.getPosition2() : rail.getPosition1(), 0, 0));
		}
		// Fills in the path's distances starting from 0. The stopMargin test reads these through
		// getStartDistance.
		SidingPathFinder.generatePathDataDistances(path, 0);
		final VehicleExtraData extraData = VehicleExtraData.create(S80, 1, 20, ObjectArrayList.of(new VehicleCar("car", 4, 2, 0, 0)), ObjectArrayList.of(path.get(0)), new ObjectArrayList<>(path.subList(1, path.size())), new ObjectArrayList<>(), path.get(0), false, 0, 0, false, 0, 0);
		PathData.writePathCache(extraData.immutablePath, simulator, TransportMode.TRAIN);
		final Vehicle vehicle = new Vehicle(extraData, id, 0, -1);
		// 36 leaves each new vehicle on its approach, as the doc above says.
		progress(vehicle, 36);
		s80Siding.getVehicles().add(vehicle);
		return vehicle;
	}

	/**
	 * Sets rail progress through the mixin accessor, so a test moves a vehicle without simulating
	 * it.
	 */
	private static void progress(Vehicle vehicle, double progress) {
		((VehicleSchemaRailGeometryAccessor) vehicle).mtr$setRailProgress(progress);
	}

	/**
	 * Control rails carry OLD_HBF and 7 but not OLD_LINE. The method syncs at the end so the new
	 * rail can be found by hex id straight away.
	 */
	private Rail control(long[] line, long speedLimit1, long speedLimit2) {
		final Rail existing = simulator.railIdMap.get(hexId(line));
		if (existing != null) {
			simulator.rails.remove(existing);
		}
		final Rail rail = rail(point(line, 0), point(line, 3), speedLimit1, speedLimit2, OLD_HBF, 7);
		simulator.sync();
		return rail;
	}

	private Rail rail(Position position1, Position position2, long speedLimit1, long speedLimit2, long... signalColors) {
		return rail(position1, position2, speedLimit1, speedLimit2, false, signalColors);
	}

	private Rail rail(Position position1, Position position2, long speedLimit1, long speedLimit2, boolean isSiding, long... signalColors) {
		final Rail rail = new Rail(position1, position2, null, Rail.Shape.STRAIGHT, 0, speedLimit1, speedLimit2, "", isSiding, false, signalColors);
		simulator.rails.add(rail);
		return rail;
	}

	/**
	 * Reads the limit from whatever rail now holds this hex id, since initialize replaces the
	 * object passed in.
	 */
	private long limit(Rail rail, boolean second) {
		return simulator.railIdMap.get(rail.getHexId()).getSpeedLimitKilometersPerHour(second);
	}

	private static Position point(long[] line, int start) {
		return new Position(line[start], line[start + 1], line[start + 2]);
	}

	/**
	 * Builds a throwaway rail that is never added, only to get a hex id. Lookups by this id find
	 * rails built with other limits and colours.
	 */
	private static String hexId(long[] line) {
		return new Rail(point(line, 0), point(line, 3), null, Rail.Shape.STRAIGHT, 0, 0, 0, "", false, false).getHexId();
	}
}
