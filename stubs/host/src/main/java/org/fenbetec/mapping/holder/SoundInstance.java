/*
 * Stand-in for the mapping layer's holder of an engine sound.
 */
package org.fenbetec.mapping.holder;

import net.minecraft.class_1101;

public final class SoundInstance {

	public final class_1101 data;

	public SoundInstance(class_1101 data) {
		this.data = data;
	}
}
