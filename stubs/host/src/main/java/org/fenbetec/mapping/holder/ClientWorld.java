/*
 * Stand-in for the mapping layer's holder of the engine's client world.
 */
package org.fenbetec.mapping.holder;

import net.minecraft.class_1937;
import net.minecraft.class_2586;

public final class ClientWorld {

	public final class_1937 data;

	public ClientWorld(class_1937 data) {
		this.data = data;
	}

	public BlockEntity getBlockEntity(BlockPos pos) {
		final class_2586 blockEntity = data.getBlockEntity(pos.data);
		return blockEntity == null ? null : new BlockEntity(blockEntity);
	}
}
