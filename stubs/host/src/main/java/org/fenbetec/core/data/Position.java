/*
 * Stand-in for the railway core's block position: three whole coordinates, ordered by x, y, z.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.serializer.ReaderBase;
import org.fenbetec.core.serializer.SerializedDataBase;
import org.fenbetec.core.serializer.WriterBase;

public final class Position implements Comparable<Position>, SerializedDataBase {

	private long x;
	private long y;
	private long z;

	public Position(long x, long y, long z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Position(ReaderBase readerBase) {
		updateData(readerBase);
	}

	public long getX() {
		return x;
	}

	public long getY() {
		return y;
	}

	public long getZ() {
		return z;
	}

	public long manhattanDistance(Position position) {
		return Math.abs(x - position.x) + Math.abs(y - position.y) + Math.abs(z - position.z);
	}

	@Override
	public int compareTo(Position position) {
		final int compareX = Long.compare(x, position.x);
		if (compareX != 0) {
			return compareX;
		}
		final int compareY = Long.compare(y, position.y);
		return compareY != 0 ? compareY : Long.compare(z, position.z);
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof Position position && x == position.x && y == position.y && z == position.z;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(x * 31 * 31 + y * 31 + z);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}

	@Override
	public void updateData(ReaderBase readerBase) {
		x = readerBase.getLong("x", 0);
		y = readerBase.getLong("y", 0);
		z = readerBase.getLong("z", 0);
	}

	@Override
	public void serializeData(WriterBase writerBase) {
		writerBase.writeLong("x", x);
		writerBase.writeLong("y", y);
		writerBase.writeLong("z", z);
	}
}
