/*
 * Stand-in for the base mod's client-side wrapper of a lift.
 */
package org.fenbetec.mod.client;

import org.fenbetec.core.data.Lift;

public final class LiftWrapper {

	private final Lift lift;

	public LiftWrapper(Lift lift) {
		this.lift = lift;
	}

	public Lift getLift() {
		return lift;
	}
}
