/*
 * Stand-in for the game engine's block entity (intermediary naming): data kept at a block.
 */
package net.minecraft;

public class class_2586 {
}
