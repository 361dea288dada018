/*
 * Checks skipDepartureValidation. An unlimited siding skips validation whatever its cars. A siding
 * holding a "jsc_type_u11_cab_a" car skips only for a vehicle whose departure index is -1. A
 * siding with only "jsc_type_w_cab_a" does not skip, even at -1.
 */
package org.fenbetec.core.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Siding;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.data.VehicleExtraData;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.junit.jupiter.api.Test;

class WienHybridDrivingTest {

	@Test
	void departureValidationIsSkippedForUnlimitedSidingsOrSupportedCarsWithoutADeparture() {
		final Siding unlimited = siding("other_car");
		unlimited.setIsUnlimited(true);
		final Siding hybrid = siding("trailer", "jsc_type_u11_cab_a");
		final Siding plain = siding("jsc_type_w_cab_a");
		assertEquals(List.of(true, true, false, false), List.of(
				WienHybridDriving.skipDepartureValidation(unlimited, vehicle(0)),
				WienHybridDriving.skipDepartureValidation(hybrid, vehicle(-1)),
				WienHybridDriving.skipDepartureValidation(hybrid, vehicle(0)),
				WienHybridDriving.skipDepartureValidation(plain, vehicle(-1))
		));
	}

	/**
	 * Starts from a limited siding with no cars and appends one car per id. The tests vary only
	 * the car ids.
	 */
	private static Siding siding(String... carIds) {
		final Siding siding = new Siding(1, new Position(0, 0, 0), new Position(20, 0, 0), 20, "depot");
		for (final String carId : carIds) {
			siding.getVehicleCars().add(new VehicleCar(carId, 10, 3, 0, 0));
		}
		return siding;
	}

	/**
	 * A vehicle with no cars on one 20-block path. The last constructor argument is the departure
	 * index and is the only thing the cases change; -1 is the case without a departure.
	 */
	private static Vehicle vehicle(long departureIndex) {
		final PathData pathData = new PathData(null, 0, new Position(0, 0, 0), new Position(20, 0, 0), 0, 20);
		return new Vehicle(VehicleExtraData.create(0, 1, 20, new ObjectArrayList<>(), ObjectArrayList.of(pathData), new ObjectArrayList<>(), new ObjectArrayList<>(), pathData, false, 0, 0, false, 0, 0), 1, 0, departureIndex);
	}
}
