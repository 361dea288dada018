/*
 * Stand-in for the railway core's 3D vector: rotations about the x and y axes (radians) and a sum.
 */
package org.fenbetec.core.tool;

public final class Vector {

	public final double x;
	public final double y;
	public final double z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector rotateX(double angle) {
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		return new Vector(x, y * cos - z * sin, y * sin + z * cos);
	}

	public Vector rotateY(double angle) {
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		return new Vector(x * cos + z * sin, y, z * cos - x * sin);
	}

	public Vector add(Vector vector) {
		return new Vector(x + vector.x, y + vector.y, z + vector.z);
	}
}
