/*
 * Stand-in for the railway core's rail angle: the sixteen compass directions, each with its angle
 * in radians and its cosine and sine computed from it.
 */
package org.fenbetec.core.tool;

public enum Angle {
	E, ESE, SE, SSE, S, SSW, SW, WSW, W, WNW, NW, NNW, N, NNE, NE, ENE;

	public final double angleRadians;
	public final double cos;
	public final double sin;

	Angle() {
		angleRadians = Math.toRadians(22.5 * ordinal());
		cos = Math.cos(angleRadians);
		sin = Math.sin(angleRadians);
	}

	public Angle getOpposite() {
		return values()[(ordinal() + 8) % 16];
	}
}
