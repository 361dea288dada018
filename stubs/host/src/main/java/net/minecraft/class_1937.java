/*
 * Stand-in for the game engine's world (intermediary naming): each column's top height (the ground
 * height unless a block was placed higher), the block entities, and the rain strength.
 */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1937 implements class_4538, class_1922 {

	private final int groundY;
	private final Map<Long, Integer> columnTops = new HashMap<>();
	private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
	private float rainGradient;

	public class_1937(int groundY) {
		this.groundY = groundY;
	}

	public void setRainGradient(float rainGradient) {
		this.rainGradient = rainGradient;
	}

	public void setBlock(class_2338 pos, class_2586 blockEntity) {
		columnTops.merge(column(pos.method_10263(), pos.method_10260()), pos.method_10264() + 1, Math::max);
		if (blockEntity != null) {
			blockEntities.put(pos, blockEntity);
		}
	}

	public class_2586 getBlockEntity(class_2338 pos) {
		return blockEntities.get(pos);
	}

	public float method_8430(float tickDelta) {
		return rainGradient;
	}

	public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
		return Math.max(groundY, columnTops.getOrDefault(column(x, z), groundY));
	}

	@Override
	public class_2338 method_8598(class_2902.class_2903 heightmap, class_2338 pos) {
		return new class_2338(pos.method_10263(), method_8624(heightmap, pos.method_10263(), pos.method_10260()), pos.method_10260());
	}

	static long column(int x, int z) {
		return (long) x << 32 | z & 0xFFFFFFFFL;
	}
}
