/*
 * Stand-in for the game engine's moving sound (intermediary naming): a sound whose position and
 * volume its own tick may change while it plays.
 */
package net.minecraft;

public abstract class class_1101 {

	protected float volume = 1;
	protected double x;
	protected double y;
	protected double z;
	protected boolean relative;
	protected boolean repeat;

	public abstract void method_16896();

	public float getVolume() {
		return volume;
	}
}
