/*
 * Stand-in for the mapping layer's sound helpers.
 */
package org.fenbetec.mapping.mapper;

import org.fenbetec.mapping.holder.Identifier;
import org.fenbetec.mapping.holder.SoundEvent;

public final class SoundHelper {

	private SoundHelper() {
	}

	public static SoundEvent createSoundEvent(Identifier id) {
		return new SoundEvent(id);
	}
}
