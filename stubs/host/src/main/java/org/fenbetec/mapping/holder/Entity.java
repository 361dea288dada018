/*
 * Stand-in for the mapping layer's holder of an engine entity.
 */
package org.fenbetec.mapping.holder;

import net.minecraft.class_1297;

public class Entity {

	public final class_1297 data;

	public Entity(class_1297 data) {
		this.data = data;
	}
}
