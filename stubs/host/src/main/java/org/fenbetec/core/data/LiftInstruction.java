/*
 * Stand-in for the railway core's lift instruction: a floor the lift was asked to go to.
 */
package org.fenbetec.core.data;

public final class LiftInstruction {

	private final int floor;

	public LiftInstruction(int floor) {
		this.floor = floor;
	}

	public int getFloor() {
		return floor;
	}
}
