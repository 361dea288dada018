/*
 * Stand-in for the game engine's height map (intermediary naming) and its kinds.
 */
package net.minecraft;

public class class_2902 {

	public enum class_2903 {
		MOTION_BLOCKING
	}
}
