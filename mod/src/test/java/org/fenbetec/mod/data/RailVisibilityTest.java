/*
 * Checks that each tick hands a client the rails within its radius, from a lookup the simulator
 * builds on sync. Clients that move see the right rails on the following ticks. Rails at negative
 * coordinates, or 70000 units long, are found like any other.
 */
package org.fenbetec.mod.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.fenbetec.core.data.Client;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.junit.jupiter.api.Test;

class RailVisibilityTest {

	@Test
	void onlyClientsInRangeReceiveARailAlsoAfterMovesAdditionsAndSyncs() {
		final Network network = new Network();
		final Rail rail = network.rail(0, 10, 0);
		network.simulator.sync();
		final Client near = new Client(new Position(5, 0, 15), 20);
		final Client far = new Client(new Position(5, 0, 300), 20);
		network.simulator.clients.add(near);
		network.simulator.clients.add(far);

		network.simulator.tick(50);
		// The near client sits 15 from the rail with radius 20; the far one is 300 away.
		assertEquals(1, near.takeRailUpdates().size());
		assertTrue(far.takeRailUpdates().isEmpty());

		far.setPosition(new Position(5, 0, 10));
		final Rail added = network.rail(0, 10, 400);
		network.simulator.tick(100);
		assertTrue(far.takeRailUpdates().containsKey(rail));
		// The near client receives the rail again on this tick, so a rail is not sent only once
		// per client.
		assertEquals(1, near.takeRailUpdates().size());

		far.setPosition(new Position(5, 0, 390));
		network.simulator.sync();
		network.simulator.tick(150);
		// After the sync, the rail at z 400 is 10 away from the far client, inside its radius of
		// 20.
		assertEquals(1, far.takeRailUpdates().size());
		assertTrue(near.takeRailUpdates().containsKey(rail));
		assertTrue(added.closeTo(far.getPosition(), 20));
	}

	@Test
	void railsAtNegativeCoordinatesAndRailsOverManyCellsAreFound() {
		final Network network = new Network();
		final Rail negative = network.rail(-300, -260, -1);
		final Rail long_ = network.rail(0, 70000, 1000);
		network.simulator.sync();
		final Client west = new Client(new Position(-280, 0, -8), 10);
		final Client east = new Client(new Position(69990, 0, 1005), 10);
		network.simulator.clients.add(west);
		network.simulator.clients.add(east);

		network.simulator.tick(50);
		assertEquals(java.util.Set.of(negative), west.takeRailUpdates().keySet());
		assertEquals(java.util.Set.of(long_), east.takeRailUpdates().keySet());
	}
}
