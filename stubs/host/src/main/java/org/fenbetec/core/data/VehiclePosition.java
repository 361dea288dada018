/*
 * Stand-in for the railway core's record of the stretches of one rail that vehicles occupy in a
 * tick, in the rail's own distance from its first position.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.tool.Utilities;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongArrayList;

public class VehiclePosition {

	private final DoubleArrayList startDistances = new DoubleArrayList();
	private final DoubleArrayList endDistances = new DoubleArrayList();
	private final LongArrayList vehicleIds = new LongArrayList();

	public void addSegment(double startDistance, double endDistance, long vehicleId) {
		startDistances.add(startDistance);
		endDistances.add(endDistance);
		vehicleIds.add(vehicleId);
	}

	/**
	 * The gap from the checked stretch to the nearest stretch of another vehicle that overlaps it:
	 * measured back from its end when travelling against the rail's direction, forward from its
	 * start otherwise; -1 when nothing overlaps.
	 */
	public double getClosestOverlap(double startDistance, double endDistance, boolean reversePositions, long vehicleId) {
		double closest = -1;
		for (int i = 0; i < vehicleIds.size(); i++) {
			if (vehicleIds.getLong(i) != vehicleId && Utilities.isIntersecting(startDistance, endDistance, startDistances.getDouble(i), endDistances.getDouble(i))) {
				final double gap = Math.max(0, reversePositions ? endDistance - endDistances.getDouble(i) : startDistances.getDouble(i) - startDistance);
				closest = closest < 0 ? gap : Math.min(closest, gap);
			}
		}
		return closest;
	}
}
