/*
 * Stand-in for the mapping layer's 3D vector: rotations about the x and y axes (radians) and a
 * move.
 */
package org.fenbetec.mapping.holder;

public final class Vector3d {

	private final double x;
	private final double y;
	private final double z;

	public Vector3d(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getXMapped() {
		return x;
	}

	public double getYMapped() {
		return y;
	}

	public double getZMapped() {
		return z;
	}

	public Vector3d rotateX(double angle) {
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		return new Vector3d(x, y * cos - z * sin, y * sin + z * cos);
	}

	public Vector3d rotateY(double angle) {
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		return new Vector3d(x * cos + z * sin, y, z * cos - x * sin);
	}

	public Vector3d add(double addX, double addY, double addZ) {
		return new Vector3d(x + addX, y + addY, z + addZ);
	}
}
