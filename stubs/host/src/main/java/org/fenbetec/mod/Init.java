/*
 * Stand-in for the base mod's main class: its log and the block position of a core position.
 */
package org.fenbetec.mod;

import org.fenbetec.core.data.Position;
import org.fenbetec.mapping.holder.BlockPos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Init {

	public static final Logger LOGGER = LoggerFactory.getLogger("Base Mod");

	private Init() {
	}

	public static BlockPos positionToBlockPos(Position position) {
		return new BlockPos((int) position.getX(), (int) position.getY(), (int) position.getZ());
	}
}
