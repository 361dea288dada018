/*
 * Stand-in for the base mod's placement of a car: a position and the yaw and pitch (radians) that
 * turn the car's own front, (0, 0, -1), into the direction it faces.
 */
package org.fenbetec.mod.render;

import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.tool.Vector;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public final class PositionAndRotation {

	public final Vector position;
	public final double yaw;
	public final double pitch;

	/**
	 * Placed midway between the two points, facing from the first to the second (the other way
	 * when not forwards).
	 */
	public PositionAndRotation(Vector start, Vector end, boolean forwards) {
		position = new Vector((start.x + end.x) / 2, (start.y + end.y) / 2, (start.z + end.z) / 2);
		final double dx = forwards ? end.x - start.x : start.x - end.x;
		final double dy = forwards ? end.y - start.y : start.y - end.y;
		final double dz = forwards ? end.z - start.z : start.z - end.z;
		yaw = Math.atan2(-dx, -dz);
		pitch = Math.atan2(dy, Math.hypot(dx, dz));
	}

	/**
	 * Placed at the mean of the positions, facing the mean of their directions.
	 */
	public PositionAndRotation(ObjectArrayList<PositionAndRotation> positionAndRotations, VehicleCar vehicleCar, boolean forwards) {
		Vector sum = new Vector(0, 0, 0);
		Vector direction = new Vector(0, 0, 0);
		for (final PositionAndRotation positionAndRotation : positionAndRotations) {
			sum = sum.add(positionAndRotation.position);
			direction = direction.add(new Vector(0, 0, forwards ? -1 : 1).rotateX(positionAndRotation.pitch).rotateY(positionAndRotation.yaw));
		}
		final int count = Math.max(1, positionAndRotations.size());
		position = new Vector(sum.x / count, sum.y / count, sum.z / count);
		yaw = Math.atan2(-direction.x, -direction.z);
		pitch = Math.atan2(direction.y, Math.hypot(direction.x, direction.z));
	}

	/**
	 * Takes a point in the car's own frame to the world: turned by the pitch, then the yaw, then
	 * moved to the position.
	 */
	public <T> T transformForwards(T initial, Rotation<T> rotateX, Rotation<T> rotateY, Translation<T> add) {
		return add.apply(rotateY.apply(rotateX.apply(initial, pitch), yaw), position.x, position.y, position.z);
	}

	@FunctionalInterface
	public interface Rotation<T> {
		T apply(T value, double angle);
	}

	@FunctionalInterface
	public interface Translation<T> {
		T apply(T value, double x, double y, double z);
	}
}
