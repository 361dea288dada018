/*
 * Stand-in for the railway core's generated schema of a siding: the siding rail's two ends, its
 * length, its depot, its cars and driving settings.
 */
package org.fenbetec.core.generated.data;

import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public abstract class SidingSchema {

	protected final long id;
	protected final Position position1;
	protected final Position position2;
	protected final double railLength;
	protected final String depotName;
	protected final ObjectArrayList<VehicleCar> vehicleCars = new ObjectArrayList<>();
	protected long maxVehicles;
	protected boolean isManual;
	protected double maxManualSpeed;
	protected long manualToAutomaticTime;
	protected double acceleration = 0.001;
	protected double deceleration = 0.001;

	protected SidingSchema(long id, Position position1, Position position2, double railLength, String depotName) {
		this.id = id;
		this.position1 = position1;
		this.position2 = position2;
		this.railLength = railLength;
		this.depotName = depotName;
	}
}
