/*
 * Stand-in for the mapping layer's holder of the engine's client: its world, player and sound
 * manager, or null where the client has none.
 */
package org.fenbetec.mapping.holder;

import net.minecraft.class_310;

public final class MinecraftClient {

	public final class_310 data;

	private MinecraftClient(class_310 data) {
		this.data = data;
	}

	public static MinecraftClient getInstance() {
		return new MinecraftClient(class_310.method_1551());
	}

	public ClientWorld getWorldMapped() {
		return data.field_1687 == null ? null : new ClientWorld(data.field_1687);
	}

	public ClientPlayerEntity getPlayerMapped() {
		return data.field_1724 == null ? null : new ClientPlayerEntity(data.field_1724);
	}

	public SoundManager getSoundManager() {
		return new SoundManager(data.soundManager);
	}
}
