/*
 * Stand-in for the railway core's rail: the track between two positions, the rails connected at
 * each end, and the signal blocks that vehicles reserve over its colours. A block is every rail
 * reached from a rail through connected rails of the same colour; the current windows hold this
 * tick's reservations (colour to vehicle id), the old windows the tick before.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.generated.data.RailSchema;
import org.fenbetec.core.serializer.ReaderBase;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.core.tool.Angle;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.ints.IntArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.Long2LongAVLTreeMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

public final class Rail extends RailSchema {

	public final RailMath railMath;
	private final ObjectOpenHashSet<Rail> connectedRails1 = new ObjectOpenHashSet<>();
	private final ObjectOpenHashSet<Rail> connectedRails2 = new ObjectOpenHashSet<>();
	private final Long2LongAVLTreeMap preBlockedVehicleIds = new Long2LongAVLTreeMap();
	private final Long2LongAVLTreeMap currentlyBlockedVehicleIds = new Long2LongAVLTreeMap();
	private final Long2LongAVLTreeMap preBlockedVehicleIdsOld = new Long2LongAVLTreeMap();
	private final Long2LongAVLTreeMap currentlyBlockedVehicleIdsOld = new Long2LongAVLTreeMap();
	private final LongArrayList heldSignalColors = new LongArrayList();

	public enum Shape {STRAIGHT, CUBIC_PARABOLA, HALF_WAVE_SINE}

	public enum BlockReservation {PRE_RESERVE, CURRENTLY_RESERVE, DO_NOT_RESERVE}

	public Rail(Position position1, Position position2, Angle angle1, Shape shape, double verticalRadius, long speedLimit1, long speedLimit2, String style, boolean isSiding, boolean isPlatform, long... signalColors) {
		super(position1, position2, angle1, shape, verticalRadius, speedLimit1, speedLimit2, style, isSiding, isPlatform);
		this.signalColors.addElements(0, signalColors);
		railMath = new RailMath(position1, position2, angle1, shape, verticalRadius);
	}

	public Rail(ReaderBase readerBase) {
		super(readerBase);
		updateData(readerBase);
		railMath = new RailMath(position1, position2, angle1, shape, verticalRadius);
	}

	public IntArrayList getSignalColors() {
		final IntArrayList colors = new IntArrayList();
		signalColors.forEach(color -> colors.add((int) color));
		return colors;
	}

	/**
	 * Reserves each manually held colour's block for no vehicle (-1).
	 */
	public void tick2(Simulator simulator) {
		heldSignalColors.forEach(color -> reserveRail(-1, color, new ObjectOpenHashSet<>(), this, true));
	}

	public void writeConnectedRailsCacheFromMap(Object2ObjectOpenHashMap<Position, Object2ObjectOpenHashMap<Position, Rail>> positionsToRail) {
		connectedRails1.clear();
		connectedRails2.clear();
		positionsToRail.getOrDefault(position1, new Object2ObjectOpenHashMap<>()).forEach((position, rail) -> {
			if (rail != this) {
				connectedRails1.add(rail);
			}
		});
		positionsToRail.getOrDefault(position2, new Object2ObjectOpenHashMap<>()).forEach((position, rail) -> {
			if (rail != this) {
				connectedRails2.add(rail);
			}
		});
	}

	public void applyModification(SignalModification signalModification) {
		signalModification.signalColorsAdd.forEach(color -> {
			if (!signalColors.contains(color)) {
				signalColors.add(color);
			}
		});
		signalColors.removeAll(signalModification.signalColorsRemove);
		heldSignalColors.clear();
		heldSignalColors.addAll(signalModification.signalColorsHold);
	}

	/**
	 * True when another vehicle holds the block of one of this rail's colours, in this tick or the
	 * tick before; otherwise the blocks of all its colours are reserved for the vehicle.
	 */
	public boolean isBlocked(long vehicleId, BlockReservation blockReservation) {
		for (int i = 0; i < signalColors.size(); i++) {
			final long signalColor = signalColors.getLong(i);
			if (heldByOther(currentlyBlockedVehicleIds, signalColor, vehicleId) || heldByOther(currentlyBlockedVehicleIdsOld, signalColor, vehicleId)) {
				return true;
			}
		}
		if (blockReservation != BlockReservation.DO_NOT_RESERVE) {
			signalColors.forEach(signalColor -> reserveRail(vehicleId, signalColor, new ObjectOpenHashSet<>(), this, blockReservation == BlockReservation.CURRENTLY_RESERVE));
		}
		return false;
	}

	public void copySignalColors(Rail rail) {
		signalColors.clear();
		signalColors.addAll(rail.signalColors);
	}

	/**
	 * Tells each client in range whether the reserved colours changed since the tick before, then
	 * moves this tick's reservations to the old windows.
	 */
	public void tick1(Simulator simulator) {
		final boolean needsUpdate = !preBlockedVehicleIds.keySet().equals(preBlockedVehicleIdsOld.keySet()) || !currentlyBlockedVehicleIds.keySet().equals(currentlyBlockedVehicleIdsOld.keySet());
		for (final Client client : simulator.clients) {
			if (closeTo(client.getPosition(), client.getUpdateRadius())) {
				client.update(this, needsUpdate);
			}
		}
		preBlockedVehicleIdsOld.clear();
		preBlockedVehicleIdsOld.putAll(preBlockedVehicleIds);
		preBlockedVehicleIds.clear();
		currentlyBlockedVehicleIdsOld.clear();
		currentlyBlockedVehicleIdsOld.putAll(currentlyBlockedVehicleIds);
		currentlyBlockedVehicleIds.clear();
	}

	/**
	 * The vehicle holding the colour's block in this tick's current window, or 0 when none does.
	 */
	public long getReservingVehicle(long signalColor) {
		return currentlyBlockedVehicleIds.get(signalColor);
	}

	public boolean closeTo(Position position, double radius) {
		final double dx = Math.max(0, Math.max(railMath.minX - position.getX(), position.getX() - railMath.maxX));
		final double dz = Math.max(0, Math.max(railMath.minZ - position.getZ(), position.getZ() - railMath.maxZ));
		return Math.hypot(dx, dz) <= radius;
	}

	public String getHexId() {
		final Position first = position1.compareTo(position2) <= 0 ? position1 : position2;
		final Position second = first == position1 ? position2 : position1;
		return String.format("%x-%x-%x-%x-%x-%x", first.getX(), first.getY(), first.getZ(), second.getX(), second.getY(), second.getZ());
	}

	public boolean isValid() {
		return !position1.equals(position2);
	}

	public Position getPosition1() {
		return position1;
	}

	public Position getPosition2() {
		return position2;
	}

	public String getStyle() {
		return style;
	}

	public boolean isSiding() {
		return isSiding;
	}

	public boolean isPlatform() {
		return isPlatform;
	}

	public long getSpeedLimitKilometersPerHour(boolean reversed) {
		return reversed ? speedLimit2 : speedLimit1;
	}

	public double getSpeedLimitMetersPerMillisecond(Position position) {
		return (position.equals(position2) ? speedLimit2 : speedLimit1) / 3600D;
	}

	private static boolean heldByOther(Long2LongAVLTreeMap window, long signalColor, long vehicleId) {
		return window.containsKey(signalColor) && window.get(signalColor) != vehicleId;
	}

	/**
	 * Reserves the colour on this rail and, recursively, on every connected rail of the colour.
	 */
	private static void reserveRail(long vehicleId, long signalColor, ObjectOpenHashSet<Rail> currentlyBlockedRails, Rail rail, boolean currentlyBlocked) {
		if (!currentlyBlockedRails.add(rail) || !rail.signalColors.contains(signalColor)) {
			return;
		}
		(currentlyBlocked ? rail.currentlyBlockedVehicleIds : rail.preBlockedVehicleIds).put(signalColor, vehicleId);
		for (final Rail connectedRail : rail.connectedRails1) {
			reserveRail(vehicleId, signalColor, currentlyBlockedRails, connectedRail, currentlyBlocked);
		}
		for (final Rail connectedRail : rail.connectedRails2) {
			reserveRail(vehicleId, signalColor, currentlyBlockedRails, connectedRail, currentlyBlocked);
		}
	}
}
