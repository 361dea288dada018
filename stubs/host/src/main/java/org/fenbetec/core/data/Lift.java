/*
 * Stand-in for the railway core's lift: asked for floors, it travels at a fixed speed along its
 * track (the floors' distances added up) to the first floor asked for, then stops there.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.generated.data.LiftSchema;

public final class Lift extends LiftSchema {

	private final double maxSpeed;

	public Lift(long id, double maxSpeed, Position... floorPositions) {
		super(id);
		this.maxSpeed = maxSpeed;
		for (final Position position : floorPositions) {
			floors.add(new LiftFloor(position));
		}
	}

	public long getId() {
		return id;
	}

	public void pressButton(int floor) {
		instructions.add(new LiftInstruction(floor));
	}

	public void tick(long millisElapsed) {
		if (instructions.isEmpty()) {
			speed = 0;
			return;
		}
		double target = 0;
		for (int i = 1; i <= Math.min(instructions.get(0).getFloor(), floors.size() - 1); i++) {
			target += floors.get(i).getPosition().manhattanDistance(floors.get(i - 1).getPosition());
		}
		final double step = maxSpeed * millisElapsed;
		if (Math.abs(target - railProgress) <= step) {
			railProgress = target;
			speed = 0;
			instructions.remove(0);
		} else {
			speed = Math.signum(target - railProgress) * maxSpeed;
			railProgress += Math.signum(target - railProgress) * step;
		}
	}
}
