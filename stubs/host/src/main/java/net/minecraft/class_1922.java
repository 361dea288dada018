/*
 * Stand-in for the game engine's block view (intermediary naming): what a camera looks into.
 */
package net.minecraft;

public interface class_1922 {
}
