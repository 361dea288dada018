/*
 * Keeps a static list of roof rectangles taken from nearby train cars whose vehicle ids start with
 * the jsc_type_v_, jsc_type_x_ or jsc_type_u11_ prefixes. refresh rebuilds the list from the
 * player position, and topY raises a column's top height to the highest roof covering that column.
 * topY only sees roofs from the last refresh or clear, so callers need to refresh before querying.
 */
package org.fenbetec.mod.client;

import java.util.ArrayList;
import java.util.List;

import org.fenbetec.core.data.TransportMode;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.tool.Vector;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectObjectImmutablePair;
import org.fenbetec.mod.data.VehicleExtension;
import org.fenbetec.mod.render.PositionAndRotation;

public final class TrainRainCover {

    /**
     * Oriented rectangle: centre (x, y, z), unit horizontal forward direction (dx, dz), slope as
     * rise per horizontal block along forward, and half extents along and across it.
     */
    public static final class Roof {
        final double x, y, z, dx, dz, slope, halfLength, halfWidth;

        public Roof(double x, double y, double z, double dx, double dz, double slope, double halfLength, double halfWidth) {
            this.x = x; this.y = y; this.z = z; this.dx = dx; this.dz = dz; this.slope = slope; this.halfLength = halfLength; this.halfWidth = halfWidth;
        }

        // raises the given height to the roof top when the column lies under this roof
        public int topY(int floor, double x, double z) {
            final double x0 = x - this.x, z0 = z - this.z;
            // along projects the offset onto forward and across onto its perpendicular; for dx=1,
            // dz=0 and offset (3, 2), along is 3 and across is −2.
            final double along = x0 * this.dx + z0 * this.dz, across = x0 * this.dz - z0 * this.dx;
            // Roof height follows the car's slope; for example y=64, along=3 and slope=0.1 give
            // ceil(64 + 0.3 + 4.5) = 69, and a lower floor is never lowered.
            return Math.abs(along) > this.halfLength || Math.abs(across) > this.halfWidth
                    ? floor : Math.max(floor, (int) Math.ceil(this.y + along * this.slope + 4.5));
        }
    }

    private TrainRainCover() {
    }

    private static final List<Roof> ROOFS = new ArrayList<>();

    public static void clear() {
        ROOFS.clear();
    }

    public static void refresh(double playerX, double playerY, double playerZ) {
        // Emptied first so roofs of trains that left the range or the world do not linger.
        ROOFS.clear();
        for (final VehicleExtension vehicle : MinecraftClientData.getInstance().vehicles) {
            if (vehicle.getTransportMode() != TransportMode.TRAIN) {
                continue;
            }
            final Vector head = vehicle.getHeadPosition();
            // Coarse filter on the head position only, with a margin of the whole train length
            // plus 24 blocks, before any per-car work.
            final double range = vehicle.vehicleExtraData.getTotalVehicleLength() + 24;
            if (Math.abs(head.x - playerX) > range || Math.abs(head.z - playerZ) > range) {
                continue;
            }
            for (final ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<ObjectObjectImmutablePair<Vector, Vector>>> pair : vehicle.getSmoothedVehicleCarsAndPositions(0)) {
                final String car = pair.left().getVehicleId();
                if (!car.startsWith("jsc_type_v_") && !car.startsWith("jsc_type_x_") && !car.startsWith("jsc_type_u11_")) {
                    continue;
                }
                if (pair.right().isEmpty()) {
                    continue;
                }
                final ObjectArrayList<PositionAndRotation> positions = new ObjectArrayList<>();
                for (final ObjectObjectImmutablePair<Vector, Vector> position : pair.right()) {
                    positions.add(new PositionAndRotation(position.left(), position.right(), true));
                }
                final PositionAndRotation transform = new PositionAndRotation(positions, pair.left(), true);
                final Vector pos = transform.position;
                // Finer per-car filter: within half the car length plus 20 blocks horizontally and
                // 40 blocks vertically of the player.
                final double carRange = pair.left().getLength() / 2 + 20;
                if (Math.abs(pos.x - playerX) > carRange || Math.abs(pos.z - playerZ) > carRange || Math.abs(pos.y - playerY) > 40) {
                    continue;
                }
                final Vector forward = new Vector(0, 0, 1).rotateX(transform.pitch).rotateY(transform.yaw);
                final double horizontal = Math.hypot(forward.x, forward.z);
                // Skips nearly vertical cars, where dividing by a tiny horizontal length would
                // make the slope and direction blow up.
                if (horizontal < 0.1) {
                    continue;
                }
                // Forward is normalised to unit horizontal length, so slope is rise per horizontal
                // block; the width is at least 3, so a 2.5-wide car gets half-width 1.5 + 0.8 =
                // 2.3.
                ROOFS.add(new Roof(pos.x, pos.y, pos.z, forward.x / horizontal, forward.z / horizontal, forward.y / horizontal, pair.left().getLength() / 2 + 0.9, Math.max(3, pair.left().getWidth()) / 2 + 0.8));
            }
        }
    }

    public static int topY(int top, int x, int z) {
        int result = top;
        for (final Roof roof : ROOFS) {
            // Sampled at the block column centre; folding over every roof yields the highest
            // covering roof or the unchanged top.
            result = roof.topY(result, x + 0.5, z + 0.5);
        }
        return result;
    }
}
