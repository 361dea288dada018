/*
 * Stand-in for the railway core's generated schema of a lift: its floors, the floors it has been
 * asked to go to, its speed and its progress along the track from the first floor.
 */
package org.fenbetec.core.generated.data;

import org.fenbetec.core.data.LiftFloor;
import org.fenbetec.core.data.LiftInstruction;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public abstract class LiftSchema {

	protected final long id;
	protected final ObjectArrayList<LiftFloor> floors = new ObjectArrayList<>();
	protected final ObjectArrayList<LiftInstruction> instructions = new ObjectArrayList<>();
	protected double speed;
	protected double railProgress;

	protected LiftSchema(long id) {
		this.id = id;
	}
}
