/*
 * Stand-in for the game engine's client (intermediary naming): the one instance holding the world,
 * the player, the options and the sound manager.
 */
package net.minecraft;

public class class_310 {

	private static final class_310 INSTANCE = new class_310();

	public class_1937 field_1687;
	public class_746 field_1724;
	public final class_315 field_1690 = new class_315();
	public final class_1144 soundManager = new class_1144();
	public final class_4184 camera = new class_4184();
	public final class_761 worldRenderer = new class_761();

	public static class_310 method_1551() {
		return INSTANCE;
	}
}
