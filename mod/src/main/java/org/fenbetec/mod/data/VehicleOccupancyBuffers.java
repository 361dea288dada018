/*
 * Advances a list of occupancy maps by one tick. The first map is removed; if it is a
 * VehicleOccupancyMap that is not still present later in the list, it is reset and appended for
 * reuse. Otherwise a new VehicleOccupancyMap is appended, and an empty list gains one new map.
 */
package org.fenbetec.mod.data;

import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.VehiclePosition;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectAVLTreeMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public final class VehicleOccupancyBuffers {

	private VehicleOccupancyBuffers() {
	}

	public interface Owner {
		void mtr$invalidateVehicleOccupancy();
	}

	public static void rotate(ObjectArrayList<Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>>> buffers) {
		final Object2ObjectAVLTreeMap<Position, Object2ObjectAVLTreeMap<Position, VehiclePosition>> retired = buffers.isEmpty() ? null : buffers.remove(0);
		boolean retained = false;
		for (int i = 0; i < buffers.size(); i++) {
			retained |= buffers.get(i) == retired;
		}
		if (!retained && retired instanceof VehicleOccupancyMap) {
			((VehicleOccupancyMap) retired).resetForNextTick();
			buffers.add(retired);
		} else {
			buffers.add(new VehicleOccupancyMap());
		}
	}
}
