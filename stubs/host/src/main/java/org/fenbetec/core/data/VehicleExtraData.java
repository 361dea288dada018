/*
 * Stand-in for the railway core's vehicle extra data: the vehicle's cars and whole path (siding to
 * main route, main route, main route back to siding), the siding it belongs to and where it rests
 * and stops. It is what the server sends to clients: checkForUpdate tells whether the stop moved
 * since the last check, copy gives the data with the path from an index on.
 */
package org.fenbetec.core.data;

import java.util.List;

import org.fenbetec.core.serializer.JsonReader;
import org.fenbetec.core.serializer.ReaderBase;
import org.fenbetec.core.serializer.SerializedDataBase;
import org.fenbetec.core.serializer.WriterBase;
import org.fenbetec.core.tool.Utilities;
import org.fenbetec.libraries.com.google.gson.JsonArray;
import org.fenbetec.libraries.com.google.gson.JsonObject;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectImmutableList;

public class VehicleExtraData implements SerializedDataBase {

	public ObjectImmutableList<PathData> immutablePath;
	public ObjectImmutableList<VehicleCar> immutableVehicleCars;
	private long depotId;
	private long sidingId;
	private double railLength;
	private long repeatIndex1;
	private long repeatIndex2;
	private double totalDistance;
	private double defaultPosition;
	private double stoppingPoint;
	private double acceleration;
	private double deceleration;
	private boolean isManual;
	private double maxManualSpeed;
	private long manualToAutomaticTime;
	private double checkedStoppingPoint;

	public VehicleExtraData(ReaderBase readerBase) {
		updateData(readerBase);
		checkedStoppingPoint = stoppingPoint;
	}

	/**
	 * Lays the three paths end to end; a vehicle rests with its cars centred on the siding rail and
	 * stops centred on it at the end of the path.
	 */
	public static VehicleExtraData create(long depotId, long sidingId, double railLength, ObjectArrayList<VehicleCar> vehicleCars, ObjectArrayList<PathData> pathSidingToMainRoute, ObjectArrayList<PathData> pathMainRoute, ObjectArrayList<PathData> pathMainRouteToSiding, PathData defaultPathData, boolean repeatInfinitely, double acceleration, double deceleration, boolean isManual, double maxManualSpeed, long manualToAutomaticTime) {
		final ObjectArrayList<PathData> path = new ObjectArrayList<>();
		path.addAll(pathSidingToMainRoute);
		path.addAll(pathMainRoute);
		path.addAll(pathMainRouteToSiding);
		final double totalVehicleLength = getTotalVehicleLength(vehicleCars);
		final double totalDistance = path.isEmpty() ? defaultPathData.getEndDistance() : path.get(path.size() - 1).getEndDistance();
		final JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("depotId", depotId);
		jsonObject.addProperty("sidingId", sidingId);
		jsonObject.addProperty("railLength", railLength);
		jsonObject.addProperty("repeatIndex1", pathSidingToMainRoute.size());
		jsonObject.addProperty("repeatIndex2", repeatInfinitely ? pathSidingToMainRoute.size() + pathMainRoute.size() : 0);
		jsonObject.addProperty("totalDistance", totalDistance);
		jsonObject.addProperty("defaultPosition", (railLength + totalVehicleLength) / 2);
		jsonObject.addProperty("stoppingPoint", totalDistance - (railLength - totalVehicleLength) / 2);
		jsonObject.addProperty("acceleration", acceleration);
		jsonObject.addProperty("deceleration", deceleration);
		jsonObject.addProperty("isManual", isManual);
		jsonObject.addProperty("maxManualSpeed", maxManualSpeed);
		jsonObject.addProperty("manualToAutomaticTime", manualToAutomaticTime);
		jsonObject.add("path", toJsonArray(path));
		jsonObject.add("vehicleCars", toJsonArray(vehicleCars));
		return new VehicleExtraData(new JsonReader(jsonObject));
	}

	public long getDepotId() {
		return depotId;
	}

	public double getDefaultPosition() {
		return defaultPosition;
	}

	public double getStoppingPoint() {
		return stoppingPoint;
	}

	public double getTotalVehicleLength() {
		return getTotalVehicleLength(immutableVehicleCars);
	}

	/**
	 * True once after each move of the stopping point.
	 */
	public boolean checkForUpdate() {
		final boolean changed = Double.compare(checkedStoppingPoint, stoppingPoint) != 0;
		checkedStoppingPoint = stoppingPoint;
		return changed;
	}

	/**
	 * A copy carrying the path from the given index on, as sent to a client that has the rest.
	 */
	public VehicleExtraData copy(int pathUpdateIndex) {
		final JsonObject jsonObject = Utilities.getJsonObjectFromData(this);
		jsonObject.add("path", toJsonArray(immutablePath.subList(Math.min(Math.max(0, pathUpdateIndex), immutablePath.size()), immutablePath.size())));
		return new VehicleExtraData(new JsonReader(jsonObject));
	}

	@Override
	public void updateData(ReaderBase readerBase) {
		depotId = readerBase.getLong("depotId", depotId);
		sidingId = readerBase.getLong("sidingId", sidingId);
		railLength = readerBase.getDouble("railLength", railLength);
		repeatIndex1 = readerBase.getLong("repeatIndex1", repeatIndex1);
		repeatIndex2 = readerBase.getLong("repeatIndex2", repeatIndex2);
		totalDistance = readerBase.getDouble("totalDistance", totalDistance);
		defaultPosition = readerBase.getDouble("defaultPosition", defaultPosition);
		stoppingPoint = readerBase.getDouble("stoppingPoint", stoppingPoint);
		acceleration = readerBase.getDouble("acceleration", acceleration);
		deceleration = readerBase.getDouble("deceleration", deceleration);
		isManual = readerBase.getBoolean("isManual", isManual);
		maxManualSpeed = readerBase.getDouble("maxManualSpeed", maxManualSpeed);
		manualToAutomaticTime = readerBase.getLong("manualToAutomaticTime", manualToAutomaticTime);
		final ObjectArrayList<PathData> path = new ObjectArrayList<>();
		readerBase.iterateReaderArray("path", path::clear, pathReader -> path.add(new PathData(pathReader)));
		if (readerBase.has("path")) {
			immutablePath = new ObjectImmutableList<>(path);
		}
		final ObjectArrayList<VehicleCar> vehicleCars = new ObjectArrayList<>();
		readerBase.iterateReaderArray("vehicleCars", vehicleCars::clear, carReader -> vehicleCars.add(new VehicleCar(carReader)));
		if (readerBase.has("vehicleCars")) {
			immutableVehicleCars = new ObjectImmutableList<>(vehicleCars);
		}
	}

	@Override
	public void serializeData(WriterBase writerBase) {
		writerBase.writeLong("depotId", depotId);
		writerBase.writeLong("sidingId", sidingId);
		writerBase.writeDouble("railLength", railLength);
		writerBase.writeLong("repeatIndex1", repeatIndex1);
		writerBase.writeLong("repeatIndex2", repeatIndex2);
		writerBase.writeDouble("totalDistance", totalDistance);
		writerBase.writeDouble("defaultPosition", defaultPosition);
		writerBase.writeDouble("stoppingPoint", stoppingPoint);
		writerBase.writeDouble("acceleration", acceleration);
		writerBase.writeDouble("deceleration", deceleration);
		writerBase.writeBoolean("isManual", isManual);
		writerBase.writeDouble("maxManualSpeed", maxManualSpeed);
		writerBase.writeLong("manualToAutomaticTime", manualToAutomaticTime);
		writerBase.writeDataset("path", immutablePath);
		writerBase.writeDataset("vehicleCars", immutableVehicleCars);
	}

	private static double getTotalVehicleLength(List<VehicleCar> vehicleCars) {
		double totalVehicleLength = 0;
		for (final VehicleCar vehicleCar : vehicleCars) {
			totalVehicleLength += vehicleCar.getTotalLength(true, true);
		}
		return totalVehicleLength;
	}

	private static JsonArray toJsonArray(List<? extends SerializedDataBase> dataset) {
		final JsonArray jsonArray = new JsonArray();
		for (final SerializedDataBase data : dataset) {
			jsonArray.add(Utilities.getJsonObjectFromData(data));
		}
		return jsonArray;
	}
}
