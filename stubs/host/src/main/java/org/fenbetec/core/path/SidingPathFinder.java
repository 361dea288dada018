/*
 * Stand-in for the railway core's path finder: lays path distances end to end from each segment's
 * cached rail length.
 */
package org.fenbetec.core.path;

import org.fenbetec.core.data.PathData;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectList;

public final class SidingPathFinder {

	private SidingPathFinder() {
	}

	public static void generatePathDataDistances(ObjectList<PathData> path, double startDistance) {
		double distance = startDistance;
		for (int i = 0; i < path.size(); i++) {
			final PathData pathData = path.get(i);
			final double length = pathData.getRailLength();
			path.set(i, new PathData(pathData, distance, distance + length));
			distance += length;
		}
	}
}
