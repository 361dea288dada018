/*
 * Stand-in for the railway core's lift floor: the position of its track floor block.
 */
package org.fenbetec.core.data;

public final class LiftFloor {

	private final Position position;

	public LiftFloor(Position position) {
		this.position = position;
	}

	public Position getPosition() {
		return position;
	}
}
