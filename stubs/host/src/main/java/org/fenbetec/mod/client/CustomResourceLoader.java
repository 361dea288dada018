/*
 * Stand-in for the base mod's loader of custom resources: its list of rail styles, each with the
 * index of the sound played while running over it.
 */
package org.fenbetec.mod.client;

import org.fenbetec.core.data.Rail;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

public final class CustomResourceLoader {

	private static final Object2IntLinkedOpenHashMap<String> RAIL_RUN_SOUND_INDEXES = new Object2IntLinkedOpenHashMap<>();

	private CustomResourceLoader() {
	}

	public static void registerRail(String style, int runSoundIndex) {
		RAIL_RUN_SOUND_INDEXES.put(style, runSoundIndex);
	}

	/**
	 * The run sound index of the rail's style; 0 for a style that is not in the list.
	 */
	public static int getRailRunSoundIndex(Rail rail) {
		return RAIL_RUN_SOUND_INDEXES.getInt(rail.getStyle());
	}
}
