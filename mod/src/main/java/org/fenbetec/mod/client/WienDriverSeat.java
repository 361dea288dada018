/*
 * Keeps a single static driver-seat lock on one car of one vehicle and locates the seat inside
 * supported cab cars. engage stores the vehicle, car, world and a timestamp, saving the previous
 * method_31044 value once before setting field_26664; release restores it. locked, stillPresent
 * and cameraTransform all read this shared state, so engage has to come first. find and leadingCab
 * only read client vehicle data, except that find also sets the public backward flag.
 */
package org.fenbetec.mod.client;

import net.minecraft.class_310;
import net.minecraft.class_5498;

import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.tool.Vector;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectBooleanImmutablePair;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectImmutableList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectObjectImmutablePair;
import org.fenbetec.mapping.holder.Box;
import org.fenbetec.mapping.holder.Vector3d;
import org.fenbetec.mod.data.VehicleExtension;
import org.fenbetec.mod.render.PositionAndRotation;

public final class WienDriverSeat {

    private static boolean active;
    private static long vehicleId;
    private static int carNumber;
    /**
     * System.nanoTime of the last engage, used by stillPresent for its grace period.
     */
    private static long heartbeat;
    /**
     * Saved only when going from inactive to active, so repeated engage calls never overwrite it
     * with field_26664.
     */
    private static class_5498 previousPerspective;
    /**
     * Compared by identity in locked, so a different field_1687 object ends the lock without
     * release being called.
     */
    private static Object currentWorld;
    public static boolean backward;
    public static Vector3d seatPosition;

    private WienDriverSeat() {
    }

    // a centred box of seat size near the cab end of the car
    public static boolean seatShape(double centerX, double centerZ, double sizeX, double sizeZ, boolean backward) {
        // For a forward cab, a box centred at x=0.1, z=−7 and sized 1.0 by 0.6 matches; a backward
        // cab needs the centre at z greater than 6 instead.
        return Math.abs(centerX) < 0.35 && sizeX > 0.65 && sizeX < 1.8 && sizeZ > 0.25 && sizeZ < 1.4 && (backward ? centerZ > 6 : centerZ < -6);
    }

    public static Vector3d find(long vehicleId, int carNumber, double playerX, double playerZ, ObjectArrayList<ObjectBooleanImmutablePair<Box>> validWalkableBoxes) {
        VehicleExtension vehicle = null;
        for (final VehicleExtension candidate : MinecraftClientData.getInstance().vehicles) {
            if (candidate.getId() == vehicleId) {
                vehicle = candidate;
                break;
            }
        }
        // Returns null for an unknown vehicle, an out-of-range car number or an unsupported car.
        if (vehicle == null || carNumber < 0 || carNumber >= vehicle.vehicleExtraData.immutableVehicleCars.size()) {
            return null;
        }
        final String car = vehicle.vehicleExtraData.immutableVehicleCars.get(carNumber).getVehicleId();
        if (!supports(car)) {
            return null;
        }
        // Sets the shared static backward flag as a side effect, even when a fallback position is
        // returned.
        backward = car.endsWith("_backward");
        Box chosen = null;
        for (final ObjectBooleanImmutablePair<Box> result : validWalkableBoxes) {
            // Only boxes whose boolean flag is true are candidates.
            if (!result.rightBoolean()) {
                continue;
            }
            final Box box = result.left();
            if (!seatShape((box.getMinXMapped() + box.getMaxXMapped()) / 2, (box.getMinZMapped() + box.getMaxZMapped()) / 2, box.getMaxXMapped() - box.getMinXMapped(), box.getMaxZMapped() - box.getMinZMapped(), backward)) {
                continue;
            }
            // Picks the lowest matching box, and on equal minY the first one seen.
            if (chosen == null || box.getMinYMapped() < chosen.getMinYMapped()) {
                chosen = box;
            }
        }
        if (chosen == null) {
            final Vector fallback = fallback(car);
            return new Vector3d(fallback.x, fallback.y, fallback.z);
        }
        final double seatX = (chosen.getMinXMapped() + chosen.getMaxXMapped()) / 2, seatZ = (chosen.getMinZMapped() + chosen.getMaxZMapped()) / 2;
        // Seat point is the box's horizontal centre at its top surface.
        return new Vector3d(seatX, chosen.getMaxYMapped(), seatZ);
    }

    public static int leadingCab(long vehicleId) {
        for (final VehicleExtension vehicle : MinecraftClientData.getInstance().vehicles) {
            if (vehicle.getId() != vehicleId) {
                continue;
            }
            final ObjectImmutableList<VehicleCar> cars = vehicle.vehicleExtraData.immutableVehicleCars;
            for (int index = 0; index < cars.size(); index++) {
                // For a reversed vehicle the scan starts from the last car; with 4 cars, index 0
                // checks car 3.
                final int carNumber = vehicle.getReversed() ? cars.size() - 1 - index : index;
                if (supports(cars.get(carNumber).getVehicleId())) {
                    return carNumber;
                }
            }
        }
        // Returns −1 when the vehicle is absent or none of its cars is a supported cab.
        return -1;
    }

    // fixed seat offset used when no seat box is found
    private static Vector fallback(String car) {
        final boolean backward = car.endsWith("_backward");
        // A forward u11 cab gets z = −7.28125 and x = 0.03125; a backward one mirrors both to z =
        // 7.28125 and x = −0.03125.
        double driverZ = car.startsWith("jsc_type_u11_") ? -7.28125 : -8.09375;
        return new Vector(backward ? -0.03125 : 0.03125, 0.625, backward ? -driverZ : driverZ);
    }

    public static PositionAndRotation cameraTransform() {
        if (!locked()) {
            return null;
        }
        for (final VehicleExtension vehicle : MinecraftClientData.getInstance().vehicles) {
            if (vehicle.getId() != vehicleId) {
                continue;
            }
            final ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<ObjectObjectImmutablePair<Vector, Vector>>>> cars = vehicle.getSmoothedVehicleCarsAndPositions(0);
            if (carNumber < 0 || carNumber >= cars.size()) {
                return null;
            }
            final ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<ObjectObjectImmutablePair<Vector, Vector>>> car = cars.get(carNumber);
            final ObjectArrayList<PositionAndRotation> positions = new ObjectArrayList<>();
            for (final ObjectObjectImmutablePair<Vector, Vector> position : car.right()) {
                positions.add(new PositionAndRotation(position.left(), position.right(), true));
            }
            // Builds the car transform from its smoothed positions the same way
            // TrainRainCover.refresh does, so the returned position and rotation belong to the
            // locked car.
            return new PositionAndRotation(positions, car.left(), true);
        }
        return null;
    }

    public static boolean supports(String vehicleId) {
        // Needs both one of the three prefixes and a _cab_ segment, so non-cab cars of the same
        // types are rejected.
        return (vehicleId.startsWith("jsc_type_v_") || vehicleId.startsWith("jsc_type_x_") || vehicleId.startsWith("jsc_type_u11_")) && vehicleId.contains("_cab_");
    }

    public static boolean engage(long vehicleId, int carNumber) {
        // True when the seat was inactive or the vehicle or car changed, so callers can tell a
        // fresh entry from a repeated engage.
        final boolean entered = !active || WienDriverSeat.vehicleId != vehicleId || WienDriverSeat.carNumber != carNumber;
        final class_310 minecraft = class_310.method_1551();
        if (!active) {
            previousPerspective = minecraft.field_1690.method_31044();
        }
        active = true;
        currentWorld = minecraft.field_1687;
        WienDriverSeat.vehicleId = vehicleId;
        WienDriverSeat.carNumber = carNumber;
        heartbeat = System.nanoTime();
        minecraft.field_1690.method_31043(class_5498.field_26664);
        return entered;
    }

    public static boolean locked() {
        return active && currentWorld == class_310.method_1551().field_1687;
    }

    public static boolean stillPresent(long vehicleId) {
        if (!locked() || vehicleId != WienDriverSeat.vehicleId) {
            return false;
        }
        for (final VehicleExtension vehicle : MinecraftClientData.getInstance().vehicles) {
            if (vehicle.getId() == vehicleId) {
                return true;
            }
        }
        // keep the seat for two seconds after the last engage while the vehicle is missing
        return System.nanoTime() - heartbeat < 2_000_000_000L;
    }

    public static void release() {
        // Restores only a value that was actually saved; clearing both fields makes the next
        // engage save again.
        if (active && previousPerspective != null) {
            class_310.method_1551().field_1690.method_31043(previousPerspective);
        }
        active = false;
        previousPerspective = null;
    }
}
