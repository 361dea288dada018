/*
 * Decides from a siding and the id prefixes of its cars whether departure validation may be
 * skipped.
 */
package org.fenbetec.core.tool;

import org.fenbetec.core.data.Siding;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehicleCar;

public final class WienHybridDriving {

	public static boolean skipDepartureValidation(Siding siding, Vehicle vehicle) {
		// && binds before ||, so an unlimited siding alone skips validation; otherwise a matching
		// car and a negative departure index are both needed.
		return siding.getIsUnlimited() || enabled(siding.getVehicleCars()) && vehicle.getDepartureIndex() < 0;
	}

	/** True if any car is one of the supported vehicle types. */
	public static boolean enabled(Iterable<VehicleCar> cars) {
		for (final VehicleCar car : cars) {
			final String id = car.getVehicleId();
			if (id.startsWith("jsc_type_v_") || id.startsWith("jsc_type_x_") || id.startsWith("jsc_type_u11_")) {
				return true;
			}
		}
		return false;
	}
}
