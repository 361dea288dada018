/*
 * Stand-in for the mapping layer's holder of the engine's sound manager.
 */
package org.fenbetec.mapping.holder;

import net.minecraft.class_1144;

public final class SoundManager {

	public final class_1144 data;

	public SoundManager(class_1144 data) {
		this.data = data;
	}

	public void play(SoundInstance soundInstance) {
		data.method_4873(soundInstance.data);
	}
}
