/*
 * Stand-in for the railway core's rail geometry: from the two ends and the heading at the first,
 * a circular arc (a straight run when the heading points at the other end, or none is given), its
 * length and bounds, points along the chord, and a height that runs linearly from end to end.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.tool.Angle;
import org.fenbetec.core.tool.Vector;

public final class RailMath {

	public final long minX;
	public final long maxX;
	public final long minY;
	public final long maxY;
	public final long minZ;
	public final long maxZ;
	private final Rail.Shape shape;
	private final double verticalRadius;
	private final long xStart;
	private final long yStart;
	private final long zStart;
	private final long xEnd;
	private final long yEnd;
	private final long zEnd;
	private final double length;

	public RailMath(Position position1, Position position2, Angle angle1, Rail.Shape shape, double verticalRadius) {
		this.shape = shape;
		this.verticalRadius = verticalRadius;
		xStart = position1.getX();
		yStart = position1.getY();
		zStart = position1.getZ();
		xEnd = position2.getX();
		yEnd = position2.getY();
		zEnd = position2.getZ();
		minX = Math.min(xStart, xEnd);
		maxX = Math.max(xStart, xEnd);
		minY = Math.min(yStart, yEnd);
		maxY = Math.max(yStart, yEnd);
		minZ = Math.min(zStart, zEnd);
		maxZ = Math.max(zStart, zEnd);
		final double chord = Math.hypot(xEnd - xStart, zEnd - zStart);
		// The arc turns by twice the angle between the first heading and the chord.
		final double halfTurn = angle1 == null ? 0 : Math.abs(Math.atan2((zEnd - zStart) * angle1.cos - (xEnd - xStart) * angle1.sin, (xEnd - xStart) * angle1.cos + (zEnd - zStart) * angle1.sin));
		length = halfTurn < 1e-9 ? chord : chord * halfTurn / Math.sin(halfTurn);
	}

	public double getLength() {
		return length;
	}

	public Rail.Shape getShape() {
		return shape;
	}

	public double getVerticalRadius() {
		return verticalRadius;
	}

	/**
	 * The point at the distance from the first end (from the second when reversed), over the block
	 * centres.
	 */
	public Vector getPosition(double distance, boolean reversed) {
		final double share = length <= 0 ? 0 : Math.max(0, Math.min(1, distance / length));
		final double fromStart = reversed ? 1 - share : share;
		return new Vector(xStart + 0.5 + (xEnd - xStart) * fromStart, getPositionY(fromStart * length), zStart + 0.5 + (zEnd - zStart) * fromStart);
	}

	public double getPositionY(double distance) {
		return length <= 0 ? yStart : yStart + (yEnd - yStart) * Math.max(0, Math.min(1, distance / length));
	}
}
