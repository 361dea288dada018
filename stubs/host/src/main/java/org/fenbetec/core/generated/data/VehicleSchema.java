/*
 * Stand-in for the railway core's generated schema of a vehicle: its id, speed, progress along its
 * path and the index of its departure.
 */
package org.fenbetec.core.generated.data;

public abstract class VehicleSchema {

	protected final long id;
	protected double speed;
	protected double railProgress;
	protected long departureIndex;

	protected VehicleSchema(long id, double speed, double railProgress, long departureIndex) {
		this.id = id;
		this.speed = speed;
		this.railProgress = railProgress;
		this.departureIndex = departureIndex;
	}
}
