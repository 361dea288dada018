/*
 * Stand-in for the railway core's edit of one rail's signal colours: colours to add, to remove,
 * and colours whose block is held by hand.
 */
package org.fenbetec.core.data;

import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongArrayList;

public final class SignalModification {

	public final LongArrayList signalColorsAdd = new LongArrayList();
	public final LongArrayList signalColorsRemove = new LongArrayList();
	public final LongArrayList signalColorsHold = new LongArrayList();
}
