/*
 * Checks VehicleOccupancyMap. The simulator keeps a list of these maps in the first entry of its
 * private vehiclePositions list and swaps the first two each tick. A following vehicle reads the
 * leader's occupied stretch from that map and stops short of it. A plain Map call such as size
 * switches the map to a compatibility mode that keeps what was recorded. After that, get hands
 * back one VehiclePosition per direction, and later records change that same object.
 */
package org.fenbetec.mod.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.Siding;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehiclePosition;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectAVLTreeMap;
import org.junit.jupiter.api.Test;

class VehicleOccupancyTest {

	@Test
	void aFollowingVehicleStopsAtTheGapReadFromTheOccupancyMap() throws ReflectiveOperationException {
		final Network network = new Network();
		final Rail rail = network.rail(0, 100, 0);
		final Siding first = network.depot("first", 50, 20, rail);
		final Siding second = network.depot("second", 60, 20, rail);
		// The leader leaves first; the faster follower starts a tick later from a siding on the
		// same rail.
		final Vehicle leader = network.vehicle(first, 1, 0.03);
		network.simulator.tick(1000);
		final Vehicle follower = network.vehicle(second, 2, 0.05);
		// List.copyOf snapshots the buffer list, so the comparison after the tick sees the earlier
		// order.
		final List<?> buffers = buffers(network.simulator);

		network.simulator.tick(2000);
		assertEquals(72, leader.getRailProgress(), 1e-9);
		assertEquals(38, follower.getRailProgress(), 1e-9);
		final List<?> rotated = buffers(network.simulator);
		// The two buffers trade places during the tick and are reused rather than rebuilt.
		assertSame(buffers.get(1), rotated.get(0));
		assertSame(buffers.get(0), rotated.get(1));
		for (final Object buffer : rotated) {
			assertFalse(assertInstanceOf(VehicleOccupancyMap.class, buffer).isCompatibilityMode());
		}
		// The buffer now in front holds two compact intervals.
		assertEquals(2, ((VehicleOccupancyMap) rotated.get(0)).compactIntervalCount());

		network.simulator.sync();
		network.simulator.tick(3000);
		// After the sync, the follower ends at 68, 4 short of the 72 the leader was last seen at.
		assertEquals(68, follower.getRailProgress(), 1e-9);
	}

	@Test
	void mapAccessSwitchesToCompatibilityModeKeepingTheOccupancy() {
		final VehicleOccupancyMap map = new VehicleOccupancyMap();
		final Position a = new Position(0, 0, 0);
		final Position b = new Position(10, 0, 0);
		VehicleOccupancyMap.record(map, a, b, position -> {
			position.addSegment(6, 8, 1);
			return position;
		}, Object2ObjectAVLTreeMap::new);
		// The segment runs from 6 to 8, and the query from 4 returns 2, matching the gap from 4 to
		// 6; the reversed key finds nothing, so direction counts.
		assertEquals(2, VehicleOccupancyMap.get(map, a, b).getClosestOverlap(4, 10, false, 2), 1e-9);
		assertNull(VehicleOccupancyMap.get(map, b, a));

		// size is a plain Map call: it switches the map to compatibility mode, and the one
		// recorded entry stays.
		assertEquals(1, map.size());
		assertTrue(map.isCompatibilityMode());
		final VehiclePosition copied = VehicleOccupancyMap.get(map, a, b);
		assertEquals(2, copied.getClosestOverlap(4, 10, false, 2), 1e-9);
		VehicleOccupancyMap.record(map, a, b, position -> {
			position.addSegment(4, 5, 3);
			return position;
		}, Object2ObjectAVLTreeMap::new);
		// The new 4-to-5 segment goes into the VehiclePosition already handed out, bringing its
		// result from 2 to 0.
		assertSame(copied, VehicleOccupancyMap.get(map, a, b));
		assertEquals(0, copied.getClosestOverlap(4, 10, false, 2), 1e-9);
	}

	private static List<?> buffers(Simulator simulator) throws ReflectiveOperationException {
		final Field field = Simulator.class.getDeclaredField("vehiclePositions");
		field.setAccessible(true);
		return List.copyOf((List<?>) ((List<?>) field.get(simulator)).get(0));
	}
}
