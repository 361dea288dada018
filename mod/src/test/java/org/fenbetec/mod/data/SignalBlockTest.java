/*
 * Checks signal blocks. Rails that touch and share a signal colour form one block, and reserving
 * any rail of it reserves all of them for a vehicle id; a rail of another colour splits blocks.
 * Blocks are built by RailSignalComponents, whose static build counter shows when a block is
 * reused. Blocks follow a sync or an edit of a rail's colours or connections. Clients get a rail
 * update only on the tick its reservation changes, and the rail swaps its reservation sets in
 * place.
 */
package org.fenbetec.mod.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

import org.fenbetec.core.data.Client;
import org.fenbetec.core.data.Data;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.SignalModification;
import org.fenbetec.core.data.Siding;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.serializer.JsonReader;
import org.fenbetec.libraries.com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class SignalBlockTest {

	private static final long COLOR = 1;

	@Test
	void aVehicleReservesTheWholeBlockAndASecondVehicleFindsItTaken() {
		final Network network = new Network();
		final Rail a = network.rail(0, 10, 0, COLOR);
		final Rail b = network.rail(10, 20, 0, COLOR);
		// x carries only colour 2, so it splits a and b from c, although all four touch end to
		// end.
		final Rail x = network.rail(20, 30, 0, 2);
		final Rail c = network.rail(30, 40, 0, COLOR);
		final Siding first = network.depot("first", 50, 20, a, b, x, c);
		// The second depot's route is only b, inside the block the leader holds.
		final Siding second = network.depot("second", 60, 20, b);
		final Vehicle leader = network.vehicle(first, 1, 0.01);
		final Vehicle follower = network.vehicle(second, 2, 0.01);
		network.simulator.tick(1000);

		// The leader is 2 units onto a, past its 20-unit siding, and holds a and b; c lies beyond
		// x and stays free at 0.
		assertEquals(22, leader.getRailProgress(), 1e-9);
		assertEquals(1, a.getReservingVehicle(COLOR));
		assertEquals(1, b.getReservingVehicle(COLOR));
		assertEquals(0, c.getReservingVehicle(COLOR));
		// The follower waits at 20, the end of its siding, with b held by vehicle 1.
		assertEquals(20, follower.getRailProgress(), 1e-9);
	}

	@Test
	void eachEditOfColoursOrConnectionsIsFollowedByTheNextReservation() {
		// Each edit joins rails[2] into colour 1 in its own way: a modification that adds the
		// colour, copying the colours of rails[0], a JSON colour list that includes 1, or pointing
		// rails[1]'s connection cache at a colour-1 rail spanning 20 to 30.
		final List<Consumer<Rail[]>> edits = List.of(
				rails -> {
					final SignalModification modification = new SignalModification();
					modification.signalColorsAdd.add(COLOR);
					rails[2].applyModification(modification);
				},
				rails -> rails[2].copySignalColors(rails[0]),
				rails -> rails[2].updateData(new JsonReader(JsonParser.parseString("{\"signalColors\":[2,1]}").getAsJsonObject())),
				rails -> {
					final Data bridged = new Data();
					bridged.rails.addAll(List.of(rails[1], rails[3], new Rail(new Position(20, 0, 0), new Position(30, 0, 0), null, Rail.Shape.STRAIGHT, 0, 0, 0, "", false, false, COLOR)));
					bridged.sync();
					// The cache is read from a separate Data, so rails[1] connects to the new rail
					// in place of rails[2] while the simulator keeps its own map.
					rails[1].writeConnectedRailsCacheFromMap(bridged.positionsToRail);
				}
		);
		for (final Consumer<Rail[]> edit : edits) {
			final Network network = new Network();
			final Rail[] rails = {network.rail(0, 10, 0, COLOR), network.rail(10, 20, 0, COLOR), network.rail(20, 30, 0, 2), network.rail(30, 40, 0, COLOR)};
			// Each edit gets a fresh network, so one edit's result cannot carry into the next.
			network.simulator.sync();
			rails[0].isBlocked(1, Rail.BlockReservation.CURRENTLY_RESERVE);
			assertEquals(0, rails[3].getReservingVehicle(COLOR));
			// No sync follows the edit, so the edit alone must make the next reservation see the
			// wider block; 1 on rails[3] shows it did.
			edit.accept(rails);
			rails[0].isBlocked(1, Rail.BlockReservation.CURRENTLY_RESERVE);
			assertEquals(1, rails[3].getReservingVehicle(COLOR));
		}
	}

	@Test
	void componentsAreCachedUntilASync() {
		final Network network = new Network();
		final Rail a = network.rail(0, 10, 0, COLOR);
		// a and c leave a gap from 10 to 20, so at first they are separate blocks.
		final Rail c = network.rail(20, 30, 0, COLOR);
		network.simulator.sync();
		a.isBlocked(1, Rail.BlockReservation.CURRENTLY_RESERVE);
		// The counter is read after the first reservation; reserving the same block again must not
		// raise it.
		final long builds = RailSignalComponents.componentBuildCount();
		a.isBlocked(1, Rail.BlockReservation.CURRENTLY_RESERVE);
		assertEquals(builds, RailSignalComponents.componentBuildCount());
		// b fills the gap, and after the sync the reservation through a reaches c.
		network.rail(10, 20, 0, COLOR);
		network.simulator.sync();
		a.isBlocked(1, Rail.BlockReservation.CURRENTLY_RESERVE);
		assertEquals(1, c.getReservingVehicle(COLOR));
	}

	@Test
	void aBlockReachedOnlyOneWayFallsBackToTheHostsOwnReservation() {
		final Network network = new Network();
		final Rail[] chain = new Rail[10];
		for (int i = 0; i < chain.length; i++) {
			chain[i] = network.rail(10 * i + 10, 10 * i + 20, 0, COLOR);
		}
		network.simulator.sync();
		// The new rail knows the chain, the chain does not know it: one of ten rails reaches the root.
		final Rail root = network.rail(0, 10, 0, COLOR);
		final Data known = new Data();
		known.rails.addAll(network.simulator.rails);
		known.sync();
		root.writeConnectedRailsCacheFromMap(known.positionsToRail);
		// The pre-reservation builds the block; the current reservation that follows reuses it and
		// still reserves all ten chain rails for vehicle 1.
		root.isBlocked(1, Rail.BlockReservation.PRE_RESERVE);
		final long builds = RailSignalComponents.componentBuildCount();
		root.isBlocked(1, Rail.BlockReservation.CURRENTLY_RESERVE);
		assertEquals(builds, RailSignalComponents.componentBuildCount());
		for (final Rail rail : chain) {
			assertEquals(1, rail.getReservingVehicle(COLOR));
		}
	}

	@Test
	void clientsAreToldOnlyOnTheTickTheReservedColoursChanged() throws ReflectiveOperationException {
		final Network network = new Network();
		final Rail a = network.rail(0, 10, 0, COLOR);
		final Siding siding = network.depot("depot", 0, 20, a);
		// At speed 0.002, only the tick at 6000 reports a change for a; the ticks at 5000 and 7000
		// do not.
		network.vehicle(siding, 1, 0.002);
		final Client client = new Client(new Position(5, 0, 0), 100);
		network.simulator.clients.add(client);

		network.simulator.tick(5000);
		assertFalse(client.takeRailUpdates().getBoolean(a));
		network.simulator.tick(6000);
		assertTrue(client.takeRailUpdates().getBoolean(a));
		final Object[] before = windows(a);
		network.simulator.tick(7000);
		assertFalse(client.takeRailUpdates().getBoolean(a));
		final Object[] after = windows(a);
		// i ^ 1 pairs 0 with 1 and 2 with 3: on a tick without change, each window trades places
		// with its old copy, reusing the same objects.
		for (int i = 0; i < 4; i++) {
			assertSame(before[i ^ 1], after[i]);
		}
	}

	/**
	 * The pre window, its old window, the current window and its old window, in that order.
	 */
	private static Object[] windows(Rail rail) throws ReflectiveOperationException {
		final String[] names = {"preBlockedVehicleIds", "preBlockedVehicleIdsOld", "currentlyBlockedVehicleIds", "currentlyBlockedVehicleIdsOld"};
		final Object[] windows = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			// The four fields are private, so they are read by reflection, and a renamed field
			// fails here with NoSuchFieldException.
			final Field field = Rail.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			windows[i] = field.get(rail);
		}
		return windows;
	}
}
