/*
 * The example's step for the eased rail path: plays the railway core's rail geometry, which builds an eased
 * path between two track nodes from its own package.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.tool.Angle;

public final class EasedRailPathExample {

	private EasedRailPathExample() {
	}

	public static String run() {
		final EasedRailPath path = EasedRailPath.build(new Position(0, 64, 0), Angle.E, new Position(20, 64, 10), Angle.N, true);
		final int last = path.x.length - 1;
		return String.format("eased path from (0.5, 0.5) heading E to (%.3f, %.3f) heading %.1f degrees: %d samples %.3f apart, half radii %.2f and %.2f; a node behind gives %s", path.x[last], path.z[last], Math.toDegrees(path.heading[last]), last + 1, path.step, path.minRadius1, path.minRadius2, EasedRailPath.build(new Position(0, 64, 0), Angle.E, new Position(-10, 64, 0), Angle.W, true));
	}
}
