/*
 * Stand-in for the game engine's camera perspective (intermediary naming): first person, third
 * person from behind.
 */
package net.minecraft;

public enum class_5498 {
	field_26664, field_26665
}
