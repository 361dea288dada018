/*
 * Stand-in for the game engine's world renderer (intermediary naming): its weather pass takes the
 * height where rain stops in each column around the camera, and its splash pass the top positions
 * where raindrops splash; both keep what they found for the frame.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_761 {

	private static final int RAIN_RADIUS = 5;
	private static final int SPLASH_RADIUS = 3;

	private final Map<Long, Integer> rainTops = new HashMap<>();
	private final List<class_2338> splashes = new ArrayList<>();

	public void method_22714(class_765 lightmap, float tickDelta, double cameraX, double cameraY, double cameraZ) {
		rainTops.clear();
		final class_1937 world = class_310.method_1551().field_1687;
		if (world.method_8430(tickDelta) <= 0) {
			return;
		}
		final int centerX = (int) Math.floor(cameraX);
		final int centerZ = (int) Math.floor(cameraZ);
		for (int x = centerX - RAIN_RADIUS; x <= centerX + RAIN_RADIUS; x++) {
			for (int z = centerZ - RAIN_RADIUS; z <= centerZ + RAIN_RADIUS; z++) {
				rainTops.put(class_1937.column(x, z), world.method_8624(class_2902.class_2903.MOTION_BLOCKING, x, z));
			}
		}
	}

	public void method_22713(class_4184 camera) {
		splashes.clear();
		final class_4538 world = class_310.method_1551().field_1687;
		final int centerX = (int) Math.floor(camera.getX());
		final int centerZ = (int) Math.floor(camera.getZ());
		for (int x = centerX - SPLASH_RADIUS; x <= centerX + SPLASH_RADIUS; x++) {
			for (int z = centerZ - SPLASH_RADIUS; z <= centerZ + SPLASH_RADIUS; z++) {
				splashes.add(world.method_8598(class_2902.class_2903.MOTION_BLOCKING, new class_2338(x, 0, z)));
			}
		}
	}

	/**
	 * The height where rain stopped in the column in the last weather pass, or null when the pass
	 * drew no rain there.
	 */
	public Integer getRainTop(int x, int z) {
		return rainTops.get(class_1937.column(x, z));
	}

	public List<class_2338> getSplashes() {
		return splashes;
	}
}
