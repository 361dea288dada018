/*
 * Works out, for each car of a vehicle, the run sound index of the rail found at the car's centre
 * along the path. The result is stored per car for later reads through get.
 */
package org.fenbetec.mod.data;

import java.util.List;

import org.fenbetec.core.data.Data;
import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.tool.Utilities;
import org.fenbetec.mod.client.CustomResourceLoader;
import org.fenbetec.mod.client.MinecraftClientData;

final class VehicleTrackSoundIndex {
	// Resolves the run sound index of the rail under the centre of each car.
	void update(
		List<VehicleCar> vehicleCars,
		List<PathData> path,
		double trackPosition,
		double vehicleLength,
		boolean reverseY
	) {
		// With reverseY the walk starts one vehicle length behind trackPosition and moves forward;
		// otherwise it starts at trackPosition and moves backward.
		final int sign = reverseY ? 1 : -1;
		double offset = trackPosition - (reverseY ? vehicleLength : 0);

		for (int i = 0; i < vehicleCars.size(); i++) {
			final VehicleCar vehicleCar = vehicleCars.get(i);
			offset += sign * vehicleCar.getTotalLength(true, false);
			// Steps back half the car's length from the offset reached after the leading part,
			// giving the point used for the path lookup.
			final double checkOffset = offset - sign * vehicleCar.getLength() / 2;
			final PathData pathData = Utilities.getElement(path, Utilities.getIndexFromConditionalList(path, checkOffset));
			final Rail rail = pathData == null ? null : Data.tryGet(MinecraftClientData.getInstance().positionsToRail, pathData.getOrderedPosition1(), pathData.getOrderedPosition2(), pathData.getRail());
			// Uses 0 when no path element or matching rail is found. Throws if there are more cars
			// than the carCount given to the constructor.
			indexes[i] = rail == null ? 0 : CustomResourceLoader.getRailRunSoundIndex(rail);
			// Moves the offset past the remaining part of the car, ready for the next one.
			offset += sign * (vehicleCar.getTotalLength(false, true) - vehicleCar.getLength());
		}
	}

	VehicleTrackSoundIndex(int carCount) {
		indexes = new int[carCount];
	}

	int get(int carIndex) {
		return indexes[carIndex];
	}

	private final int[] indexes;
}
