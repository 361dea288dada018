/*
 * Stand-in for the mapping layer's base for a mod's moving sound: an engine moving sound whose
 * tick runs the subclass's tick2.
 */
package org.fenbetec.mapping.mapper;

import net.minecraft.class_1101;

import org.fenbetec.mapping.holder.SoundCategory;
import org.fenbetec.mapping.holder.SoundEvent;

public abstract class MovingSoundInstanceExtension extends class_1101 {

	public final SoundEvent soundEvent;
	public final SoundCategory soundCategory;

	protected MovingSoundInstanceExtension(SoundEvent soundEvent, SoundCategory soundCategory) {
		this.soundEvent = soundEvent;
		this.soundCategory = soundCategory;
	}

	@Override
	public final void method_16896() {
		tick2();
	}

	public abstract void tick2();

	protected void setIsRelativeMapped(boolean relative) {
		this.relative = relative;
	}

	protected void setIsRepeatableMapped(boolean repeat) {
		this.repeat = repeat;
	}

	protected void setX(double x) {
		this.x = x;
	}

	protected void setY(double y) {
		this.y = y;
	}

	protected void setZ(double z) {
		this.z = z;
	}

	protected void setVolume(float volume) {
		this.volume = volume;
	}
}
