/*
 * Stand-in for the railway core's connected player: a position and an update radius, and a record
 * of the rail updates it has been sent (rail and whether its reservations changed).
 */
package org.fenbetec.core.data;

import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2BooleanLinkedOpenHashMap;

public class Client {

	private Position position;
	private final double updateRadius;
	private final Object2BooleanLinkedOpenHashMap<Rail> railUpdates = new Object2BooleanLinkedOpenHashMap<>();

	public Client(Position position, double updateRadius) {
		this.position = position;
		this.updateRadius = updateRadius;
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public double getUpdateRadius() {
		return updateRadius;
	}

	public void update(Rail rail, boolean needsUpdate) {
		railUpdates.put(rail, needsUpdate);
	}

	/**
	 * The rails sent since the last call, each with its needsUpdate flag; the record is emptied.
	 */
	public Object2BooleanLinkedOpenHashMap<Rail> takeRailUpdates() {
		final Object2BooleanLinkedOpenHashMap<Rail> updates = railUpdates.clone();
		railUpdates.clear();
		return updates;
	}
}
