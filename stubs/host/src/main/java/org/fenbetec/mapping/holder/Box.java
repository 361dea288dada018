/*
 * Stand-in for the mapping layer's axis-aligned box.
 */
package org.fenbetec.mapping.holder;

public final class Box {

	private final double minX;
	private final double minY;
	private final double minZ;
	private final double maxX;
	private final double maxY;
	private final double maxZ;

	/**
	 * Kept as given, whereas the game's box orders each min and max pair.
	 */
	public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		this.minX = minX;
		this.minY = minY;
		this.minZ = minZ;
		this.maxX = maxX;
		this.maxY = maxY;
		this.maxZ = maxZ;
	}

	public double getMinXMapped() {
		return minX;
	}

	public double getMinYMapped() {
		return minY;
	}

	public double getMinZMapped() {
		return minZ;
	}

	public double getMaxXMapped() {
		return maxX;
	}

	public double getMaxYMapped() {
		return maxY;
	}

	public double getMaxZMapped() {
		return maxZ;
	}
}
