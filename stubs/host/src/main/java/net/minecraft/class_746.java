/*
 * Stand-in for the game engine's client player (intermediary naming): an entity with head and body
 * yaw, the item in its hand and the last message shown above the hotbar.
 */
package net.minecraft;

public class class_746 extends class_1297 {

	public float headYaw;
	public float bodyYaw;
	public Object mainHandItem;
	public class_2561 overlayMessage;

	public void method_7353(class_2561 message, boolean overlay) {
		if (overlay) {
			overlayMessage = message;
		}
	}
}
