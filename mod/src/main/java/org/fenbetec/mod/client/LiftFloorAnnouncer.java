/*
 * Plays a floor's announcement sound once per approach for every client-side lift. tick polls each
 * lift and asks LiftAnnouncementAccess which floor it is about to stop at. It uses
 * ANNOUNCED_FLOORS to skip floors already announced, then reads the sound id from the floor's
 * BlockLiftTrackFloor block entity and starts a LiftAnnouncementSound. That sound recomputes its
 * own volume every tick from the rider state and the player's distance.
 */
package org.fenbetec.mod.client;

import java.util.HashMap;
import java.util.Map;

import org.fenbetec.core.data.Lift;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.generated.data.LiftAnnouncementAccess;
import org.fenbetec.mapping.holder.BlockEntity;
import org.fenbetec.mapping.holder.BlockPos;
import org.fenbetec.mapping.holder.ClientPlayerEntity;
import org.fenbetec.mapping.holder.ClientWorld;
import org.fenbetec.mapping.holder.Identifier;
import org.fenbetec.mapping.holder.MinecraftClient;
import org.fenbetec.mapping.holder.SoundCategory;
import org.fenbetec.mapping.holder.SoundInstance;
import org.fenbetec.mapping.holder.Vector3d;
import org.fenbetec.mapping.mapper.MovingSoundInstanceExtension;
import org.fenbetec.mapping.mapper.SoundHelper;
import org.fenbetec.mod.Init;
import org.fenbetec.mod.block.BlockLiftTrackFloor;

/**
 * Spielt die Ansage-Sound-ID eines Stockwerks ab, kurz bevor ein Aufzug dort
 * hält - in der Kabine voll, draußen mit zunehmender Entfernung gedämpft.
 */
public final class LiftFloorAnnouncer {

	/**
	 * Maps lift id to the floor number last announced for it; an entry is dropped when the lift
	 * has no instructions, and the whole map is emptied when world or player is missing, so those
	 * floors can be announced again.
	 */
	private static final Map<Long, Integer> ANNOUNCED_FLOORS = new HashMap<>();

	private static final double TRIGGER_MARGIN_BLOCKS = 0.5;
	private static final float INSIDE_VOLUME = 1F;
	private static final float OUTSIDE_VOLUME = 0.35F;
	private static final double OUTSIDE_FADE_DISTANCE = 16D;
	private static final double INSIDE_RADIUS = 2.5;

	private LiftFloorAnnouncer() {
	}

	public static void tick() {
		final MinecraftClient client = MinecraftClient.getInstance();
		final ClientWorld world = client.getWorldMapped();
		final ClientPlayerEntity player = client.getPlayerMapped();
		// Clearing here means that after leaving and rejoining a world, pending stops are
		// announced afresh instead of being suppressed by stale entries.
		if (world == null || player == null) {
			ANNOUNCED_FLOORS.clear();
			return;
		}
		try {
			MinecraftClientData.getInstance().liftWrapperList.values().forEach(liftWrapper -> {
				final Lift lift = liftWrapper.getLift();
				final long liftId = lift.getId();
				if (!LiftAnnouncementAccess.hasInstructions(lift)) {
					// Forgetting the lift lets a later stop at the same floor number be announced
					// again.
					ANNOUNCED_FLOORS.remove(liftId);
					return;
				}
				final int nextFloor = LiftAnnouncementAccess.getFloorAboutToStop(lift, TRIGGER_MARGIN_BLOCKS);
				// Boxing nextFloor makes the comparison also work when the lift has no entry yet,
				// because get returns null and equals is false.
				if (nextFloor < 0 || Integer.valueOf(nextFloor).equals(ANNOUNCED_FLOORS.get(liftId))) {
					// kein Halt in Kürze oder schon angesagt
					return;
				}
				// Recorded before the position, block entity and sound checks below, so a floor
				// that fails one of them is not looked up again every tick while it stays the next
				// stop.
				ANNOUNCED_FLOORS.put(liftId, nextFloor);

				final Position floor = LiftAnnouncementAccess.getFloorPosition(lift, nextFloor);
				if (floor == null) {
					return;
				}
				final BlockPos pos = Init.positionToBlockPos(floor);
				final BlockEntity blockEntity = world.getBlockEntity(pos);
				if (blockEntity == null || !(blockEntity.data instanceof BlockLiftTrackFloor.BlockEntity)) {
					return;
				}
				final String soundId = ((BlockLiftTrackFloor.BlockEntity) blockEntity.data).getAnnouncementSoundId();
				if (soundId != null && !soundId.isEmpty()) {
					play(client, liftId, pos, soundId);
				}
			});
		} catch (Exception e) {
			// Any exception stops the remaining lifts for this tick only; the next tick starts the
			// loop over.
			Init.LOGGER.error("Aufzugsansage fehlgeschlagen", e);
		}
	}

	private static void play(MinecraftClient client, long liftId, BlockPos pos, String soundId) {
		final Identifier sound;
		try {
			// A malformed sound id throws here; it is logged and no sound plays, while the floor
			// stays marked as announced.
			sound = new Identifier(soundId);
		} catch (Exception e) {
			Init.LOGGER.warn("Ungültige Sound-ID für Aufzugsansage: {}", soundId);
			return;
		}
		client.getSoundManager().play(new SoundInstance(new LiftAnnouncementSound(liftId, sound, pos)));
	}

	private static final class LiftAnnouncementSound extends MovingSoundInstanceExtension {

		private final long liftId;
		private final double sourceX;
		private final double sourceY;
		private final double sourceZ;

		private LiftAnnouncementSound(long liftId, Identifier sound, BlockPos pos) {
			super(SoundHelper.createSoundEvent(sound), SoundCategory.BLOCKS);
			this.liftId = liftId;
			sourceX = pos.getX() + 0.5;
			sourceY = pos.getY() + 0.5;
			sourceZ = pos.getZ() + 0.5;
			// relativ zum Spieler abgespielt; die Entfernung zur Quelle steuert nur die Lautstärke
			setIsRelativeMapped(true);
			setIsRepeatableMapped(false);
			// With a relative sound at offset zero, the sound plays at the listener, and distance
			// is only expressed through computeVolume.
			setX(0);
			setY(0);
			setZ(0);
			setVolume(computeVolume());
		}

		@Override
		public void tick2() {
			setVolume(computeVolume());
		}

		private float computeVolume() {
			final ClientPlayerEntity player = MinecraftClient.getInstance().getPlayerMapped();
			if (player == null) {
				return 0;
			}
			// A player riding this lift always hears it at full volume, however far the floor
			// block is.
			if (VehicleRidingMovement.isRiding(liftId)) {
				return INSIDE_VOLUME;
			}
			final Vector3d playerPos = player.getPos();
			final double dx = playerPos.getXMapped() - sourceX;
			// The player's Y plus one is compared against the block centre.
			final double dy = playerPos.getYMapped() + 1 - sourceY;
			final double dz = playerPos.getZMapped() - sourceZ;
			final double distance = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
			if (distance <= INSIDE_RADIUS) {
				return INSIDE_VOLUME;
			}
			// Linear fade beyond the inner radius, for example distance 10.5 gives 0.35 × (1 −
			// 8/16) = 0.175, and any distance of 18.5 or more gives 0.
			return (float) (OUTSIDE_VOLUME * Math.max(0, 1 - ((distance - INSIDE_RADIUS) / OUTSIDE_FADE_DISTANCE)));
		}
	}
}
