/*
 * Stand-in for the railway core's generated schema of a rail: its two ends and the heading it
 * leaves the first with (none for a straight rail), vertical shape, speed limits (km/h), style,
 * kind and signal colours.
 */
package org.fenbetec.core.generated.data;

import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.serializer.ReaderBase;
import org.fenbetec.core.serializer.SerializedDataBase;
import org.fenbetec.core.serializer.WriterBase;
import org.fenbetec.core.tool.Angle;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongArrayList;

public abstract class RailSchema implements SerializedDataBase {

	protected final Position position1;
	protected final Position position2;
	protected final Angle angle1;
	protected final Rail.Shape shape;
	protected final double verticalRadius;
	protected final long speedLimit1;
	protected final long speedLimit2;
	protected final String style;
	protected final boolean isSiding;
	protected final boolean isPlatform;
	protected final LongArrayList signalColors = new LongArrayList();

	protected RailSchema(Position position1, Position position2, Angle angle1, Rail.Shape shape, double verticalRadius, long speedLimit1, long speedLimit2, String style, boolean isSiding, boolean isPlatform) {
		this.position1 = position1;
		this.position2 = position2;
		this.angle1 = angle1;
		this.shape = shape;
		this.verticalRadius = verticalRadius;
		this.speedLimit1 = speedLimit1;
		this.speedLimit2 = speedLimit2;
		this.style = style;
		this.isSiding = isSiding;
		this.isPlatform = isPlatform;
	}

	protected RailSchema(ReaderBase readerBase) {
		position1 = new Position(readerBase.getChild("position1"));
		position2 = new Position(readerBase.getChild("position2"));
		angle1 = readerBase.has("angle1") ? Angle.valueOf(readerBase.getString("angle1", "")) : null;
		shape = Rail.Shape.valueOf(readerBase.getString("shape", Rail.Shape.STRAIGHT.name()));
		verticalRadius = readerBase.getDouble("verticalRadius", 0);
		speedLimit1 = readerBase.getLong("speedLimit1", 0);
		speedLimit2 = readerBase.getLong("speedLimit2", 0);
		style = readerBase.getString("style", "");
		isSiding = readerBase.getBoolean("isSiding", false);
		isPlatform = readerBase.getBoolean("isPlatform", false);
	}

	@Override
	public void updateData(ReaderBase readerBase) {
		readerBase.iterateLongArray("signalColors", signalColors::clear, signalColors::add);
	}

	@Override
	public void serializeData(WriterBase writerBase) {
		writerBase.writeChild("position1", position1);
		writerBase.writeChild("position2", position2);
		if (angle1 != null) {
			writerBase.writeString("angle1", angle1.name());
		}
		writerBase.writeString("shape", shape.name());
		writerBase.writeDouble("verticalRadius", verticalRadius);
		writerBase.writeLong("speedLimit1", speedLimit1);
		writerBase.writeLong("speedLimit2", speedLimit2);
		writerBase.writeString("style", style);
		writerBase.writeBoolean("isSiding", isSiding);
		writerBase.writeBoolean("isPlatform", isPlatform);
		writerBase.writeLongArray("signalColors", signalColors);
	}
}
