/*
 * Stand-in for the railway core's vehicle car: its id, length, width and the coupling padding at
 * each end.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.serializer.ReaderBase;
import org.fenbetec.core.serializer.SerializedDataBase;
import org.fenbetec.core.serializer.WriterBase;

public final class VehicleCar implements SerializedDataBase {

	private String vehicleId;
	private double length;
	private double width;
	private double couplingPadding1;
	private double couplingPadding2;

	public VehicleCar(String vehicleId, double length, double width, double couplingPadding1, double couplingPadding2) {
		this.vehicleId = vehicleId;
		this.length = length;
		this.width = width;
		this.couplingPadding1 = couplingPadding1;
		this.couplingPadding2 = couplingPadding2;
	}

	public VehicleCar(ReaderBase readerBase) {
		updateData(readerBase);
	}

	public String getVehicleId() {
		return vehicleId;
	}

	public double getLength() {
		return length;
	}

	public double getWidth() {
		return width;
	}

	/**
	 * The car's length with the front padding, the back padding, both or neither.
	 */
	public double getTotalLength(boolean includePadding1, boolean includePadding2) {
		return (includePadding1 ? couplingPadding1 : 0) + length + (includePadding2 ? couplingPadding2 : 0);
	}

	@Override
	public void updateData(ReaderBase readerBase) {
		vehicleId = readerBase.getString("vehicleId", "");
		length = readerBase.getDouble("length", 0);
		width = readerBase.getDouble("width", 0);
		couplingPadding1 = readerBase.getDouble("couplingPadding1", 0);
		couplingPadding2 = readerBase.getDouble("couplingPadding2", 0);
	}

	@Override
	public void serializeData(WriterBase writerBase) {
		writerBase.writeString("vehicleId", vehicleId);
		writerBase.writeDouble("length", length);
		writerBase.writeDouble("width", width);
		writerBase.writeDouble("couplingPadding1", couplingPadding1);
		writerBase.writeDouble("couplingPadding2", couplingPadding2);
	}
}
