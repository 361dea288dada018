/*
 * Stand-in for the mapping layer's holder of an engine block position.
 */
package org.fenbetec.mapping.holder;

import net.minecraft.class_2338;

public final class BlockPos {

	public final class_2338 data;

	public BlockPos(int x, int y, int z) {
		data = new class_2338(x, y, z);
	}

	public int getX() {
		return data.method_10263();
	}

	public int getY() {
		return data.method_10264();
	}

	public int getZ() {
		return data.method_10260();
	}
}
