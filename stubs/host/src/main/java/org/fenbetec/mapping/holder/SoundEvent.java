/*
 * Stand-in for the mapping layer's sound event: the id of a sound.
 */
package org.fenbetec.mapping.holder;

public final class SoundEvent {

	public final Identifier id;

	public SoundEvent(Identifier id) {
		this.id = id;
	}
}
