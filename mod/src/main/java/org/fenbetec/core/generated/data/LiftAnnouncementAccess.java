/*
 * Decides whether a lift is near enough to its first instruction's floor to announce it, plus two
 * small lookups on its instructions and floors.
 */
package org.fenbetec.core.generated.data;

import javax.annotation.Nullable;

import org.fenbetec.core.data.Lift;
import org.fenbetec.core.data.Position;

public final class LiftAnnouncementAccess {

	private static final double ACCELERATION = 4e-06;

	private LiftAnnouncementAccess() {
	}

	public static int getFloorAboutToStop(Lift lift, double triggerMargin) {
		if (lift.instructions.isEmpty() || lift.floors.isEmpty()) {
			return -1;
		}

		final double speed = Math.abs(lift.speed);
		if (speed <= 0) {
			return -1;
		}

		// The instruction's floor is clamped into the floors list, and the distance is then summed
		// as Manhattan steps between consecutive floors from index 0.
		final int targetFloorIndex = Math.max(0, Math.min(lift.instructions.get(0).getFloor(), lift.floors.size() - 1));
		long distanceToTargetFloor = 0;
		for (int i = 1; i <= targetFloorIndex; i++) {
			distanceToTargetFloor += lift.floors.get(i).getPosition().manhattanDistance(lift.floors.get(i - 1).getPosition());
		}

		// The threshold is speed squared over twice ACCELERATION, plus triggerMargin: speed
		// 0.002 gives 0.5, so a triggerMargin of 10 allows a gap of up to 10.5.
		return Math.abs(distanceToTargetFloor - lift.railProgress) <= speed * speed / 2 / ACCELERATION + triggerMargin ? targetFloorIndex : -1;
	}

	public static boolean hasInstructions(Lift lift) {
		return !lift.instructions.isEmpty();
	}

	@Nullable
	public static Position getFloorPosition(Lift lift, int floorIndex) {
		return floorIndex >= 0 && floorIndex < lift.floors.size() ? lift.floors.get(floorIndex).getPosition() : null;
	}
}
