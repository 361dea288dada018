/*
 * Stand-in for the game engine's options (intermediary naming): the camera perspective.
 */
package net.minecraft;

public class class_315 {

	private class_5498 perspective = class_5498.field_26665;

	public class_5498 method_31044() {
		return perspective;
	}

	public void method_31043(class_5498 perspective) {
		this.perspective = perspective;
	}
}
