/*
 * Stand-in for the game engine's camera (intermediary naming): each frame it is placed at the
 * focused entity's eyes, looking the way the entity looks.
 */
package net.minecraft;

public class class_4184 {

	private double x;
	private double y;
	private double z;
	private float yaw;
	private float pitch;

	public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
		method_19325(focusedEntity.getYaw(), focusedEntity.getPitch());
		method_19327(focusedEntity.getX(), focusedEntity.getY() + 1.62, focusedEntity.getZ());
	}

	protected void method_19325(float yaw, float pitch) {
		this.yaw = yaw;
		this.pitch = pitch;
	}

	protected void method_19327(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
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

	public float getYaw() {
		return yaw;
	}

	public float getPitch() {
		return pitch;
	}
}
