/*
 * Eases a height from startY to endY over length, clamping progress to 0..1 and using a half
 * cosine or smoothstep; flat or zero-length rails return startY.
 */
package org.fenbetec.mod.data;

public final class RailVerticalProfile {

	private RailVerticalProfile() {
	}

	public static double getHeight(double distance, double length, long startY, long endY, boolean sine) {
		if (startY == endY || length <= 0) {
			return startY;
		}
		final double progress = Math.max(0, Math.min(1, distance / length));
		final double profile = sine ? (1 - Math.cos(Math.PI * progress)) / 2 : progress * progress * (3 - 2 * progress);
		return startY + (endY - startY) * profile;
	}
}
