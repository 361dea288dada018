/*
 * Stand-in for the game engine's lightmap (intermediary naming): handed to the weather pass.
 */
package net.minecraft;

public class class_765 {
}
