/*
 * Tests EasedRailPath.build. It takes two block positions with an angle at each end and samples a
 * path into parallel x, z and heading arrays at a fixed step, with a total length and two minimum
 * radii. The cases cover a quarter turn, a steep parallel jog, an aligned straight pair, and pairs
 * for which build returns null.
 */
package org.fenbetec.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.fenbetec.core.tool.Angle;
import org.junit.jupiter.api.Test;

class EasedRailPathTest {

	@Test
	void aQuarterTurnIsSampledEvenlyFromStartCentreToEndCentre() {
		final EasedRailPath path = EasedRailPath.build(new Position(0, 64, 0), Angle.E, new Position(20, 64, 10), Angle.N, true);
		final int last = path.x.length - 1;
		// Samples start at block centres, so block 0 becomes 0.5 and the end block (20, 10)
		// becomes 20.5 and 10.5.
		assertEquals(0.5, path.x[0]);
		assertEquals(0.5, path.z[0]);
		assertEquals(20.5, path.x[last], 1e-12);
		assertEquals(10.5, path.z[last], 1e-12);
		assertEquals(Angle.E.angleRadians, path.heading[0]);
		// The end was given as Angle.N, yet the path arrives heading Angle.S. The expected end
		// heading is the reverse of the angle given for the end.
		assertEquals(Angle.S.angleRadians, path.heading[last]);
		// Length equals step times the number of intervals. Each gap between neighbouring samples
		// must lie within 5% of the step.
		assertEquals(path.length, path.step * last, 1e-9);
		for (int i = 1; i <= last; i++) {
			assertEquals(path.step, Math.hypot(path.x[i] - path.x[i - 1], path.z[i] - path.z[i - 1]), path.step * 0.05);
		}
		assertTrue(path.minRadius1 > 0 && path.minRadius2 > 0);
	}

	@Test
	void aSteepParallelJogIsFitted() {
		// Its length lies near 24, where a step count growing with the length used to jump.
		final EasedRailPath path = EasedRailPath.build(new Position(0, 64, 0), Angle.E, new Position(15, 64, 14), Angle.W, false);
		final int last = path.x.length - 1;
		assertEquals(15.5, path.x[last], 1e-12);
		assertEquals(14.5, path.z[last], 1e-12);
		// The end faces W, so the jog arrives heading E, the same way it set out.
		assertEquals(Angle.E.angleRadians, path.heading[last]);
	}

	@Test
	void anAlignedPairGivesAStraightPath() {
		final EasedRailPath path = EasedRailPath.build(new Position(0, 64, 0), Angle.E, new Position(10, 64, 0), Angle.W, false);
		for (int i = 0; i < path.x.length; i++) {
			assertEquals(0.5 + path.step * i, path.x[i], 1e-9);
			assertEquals(0.5, path.z[i]);
			assertEquals(0, path.heading[i]);
		}
		// A straight path of exactly 10 reports zero for both minimum radii.
		assertEquals(10, path.length);
		assertEquals(0, path.minRadius1);
		assertEquals(0, path.minRadius2);
	}

	@Test
	void endsTooCloseBehindOrTurnedTooFarAreRefused() {
		final Position start = new Position(0, 64, 0);
		// Each case gives null: both ends on the same block; an end at x -10, behind a start
		// heading E; and the first test's quarter turn with its end angle changed from N to ENE.
		assertNull(EasedRailPath.build(start, Angle.E, start, Angle.W, false));
		assertNull(EasedRailPath.build(start, Angle.E, new Position(-10, 64, 3), Angle.W, false));
		assertNull(EasedRailPath.build(start, Angle.E, new Position(20, 64, 10), Angle.ENE, false));
	}
}
