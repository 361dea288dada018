/*
 * Stand-in for the mapping layer's holder of an engine block entity.
 */
package org.fenbetec.mapping.holder;

import net.minecraft.class_2586;

public final class BlockEntity {

	public final class_2586 data;

	public BlockEntity(class_2586 data) {
		this.data = data;
	}
}
