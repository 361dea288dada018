/*
 * Stand-in for the railway core's path segment: one rail travelled from a start position to an
 * end position, covering a stretch of path distance, with a cache of the rail it runs on.
 * Distances inside the segment are measured from its lower (ordered) position.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.serializer.ReaderBase;
import org.fenbetec.core.serializer.SerializedDataBase;
import org.fenbetec.core.serializer.WriterBase;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectList;

public class PathData implements SerializedDataBase, ConditionalList {

	public boolean reversePositions;
	private Position startPosition;
	private Position endPosition;
	private double startDistance;
	private double endDistance;
	private long savedRailBaseId;
	private Rail rail;

	public PathData(Rail rail, long savedRailBaseId, Position startPosition, Position endPosition, double startDistance, double endDistance) {
		this.rail = rail;
		this.savedRailBaseId = savedRailBaseId;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.startDistance = startDistance;
		this.endDistance = endDistance;
		reversePositions = startPosition.compareTo(endPosition) > 0;
	}

	public PathData(PathData pathData, double startDistance, double endDistance) {
		this(pathData.rail, pathData.savedRailBaseId, pathData.startPosition, pathData.endPosition, startDistance, endDistance);
	}

	public PathData(ReaderBase readerBase) {
		updateData(readerBase);
	}

	public Rail getRail() {
		return rail;
	}

	public double getStartDistance() {
		return startDistance;
	}

	public double getEndDistance() {
		return endDistance;
	}

	public double getRailLength() {
		return rail == null ? endDistance - startDistance : rail.railMath.getLength();
	}

	public long getSavedRailBaseId() {
		return savedRailBaseId;
	}

	public Position getOrderedPosition1() {
		return reversePositions ? endPosition : startPosition;
	}

	public Position getOrderedPosition2() {
		return reversePositions ? startPosition : endPosition;
	}

	public boolean isSameRail(PathData pathData) {
		return getOrderedPosition1().equals(pathData.getOrderedPosition1()) && getOrderedPosition2().equals(pathData.getOrderedPosition2());
	}

	@Override
	public boolean matchesCondition(double value) {
		return value >= startDistance;
	}

	/**
	 * Points each segment's rail cache at the data's rail between its two positions.
	 */
	public static void writePathCache(ObjectList<PathData> path, Data data, TransportMode transportMode) {
		for (final PathData pathData : path) {
			pathData.rail = Data.tryGet(data.positionsToRail, pathData.startPosition, pathData.endPosition);
		}
	}

	@Override
	public void updateData(ReaderBase readerBase) {
		startPosition = new Position(readerBase.getChild("startPosition"));
		endPosition = new Position(readerBase.getChild("endPosition"));
		startDistance = readerBase.getDouble("startDistance", 0);
		endDistance = readerBase.getDouble("endDistance", 0);
		savedRailBaseId = readerBase.getLong("savedRailBaseId", 0);
		reversePositions = startPosition.compareTo(endPosition) > 0;
	}

	@Override
	public void serializeData(WriterBase writerBase) {
		writerBase.writeChild("startPosition", startPosition);
		writerBase.writeChild("endPosition", endPosition);
		writerBase.writeDouble("startDistance", startDistance);
		writerBase.writeDouble("endDistance", endDistance);
		writerBase.writeLong("savedRailBaseId", savedRailBaseId);
	}
}
