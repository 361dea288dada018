/*
 * Stand-in for the game engine's entity (intermediary naming): its position, its yaw and pitch
 * with last frame's values, and the mouse look that turns it.
 */
package net.minecraft;

public class class_1297 {

	public float field_5982;
	public float field_6004;
	private float yaw;
	private float pitch;
	private double x;
	private double y;
	private double z;

	public float getYaw() {
		return yaw;
	}

	public float getPitch() {
		return pitch;
	}

	public void setYaw(float yaw) {
		this.yaw = yaw;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public void setPosition(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Turns the entity by the mouse movement, the pitch kept within straight down and straight up.
	 */
	public void method_5872(double cursorDeltaX, double cursorDeltaY) {
		final float deltaYaw = (float) cursorDeltaX * 0.15F;
		final float deltaPitch = (float) cursorDeltaY * 0.15F;
		yaw += deltaYaw;
		pitch = Math.max(-90, Math.min(90, pitch + deltaPitch));
		field_5982 += deltaYaw;
		field_6004 = Math.max(-90, Math.min(90, field_6004 + deltaPitch));
	}
}
