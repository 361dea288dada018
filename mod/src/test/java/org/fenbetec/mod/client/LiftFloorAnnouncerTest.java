/*
 * Drives LiftFloorAnnouncer.tick against the test client. Each test builds a lift whose middle
 * floor block names a sound, moves the lift, ticks the announcer and then reads the ids of the
 * sounds the client's sound manager is playing. The tests cover one announcement per approach,
 * replaying after the lift turns back or the player goes and returns, volume by distance and
 * riding, and a malformed id that plays nothing.
 */
package org.fenbetec.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.class_1101;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.fenbetec.core.data.Lift;
import org.fenbetec.core.data.Position;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.mapping.mapper.MovingSoundInstanceExtension;
import org.fenbetec.mod.block.BlockLiftTrackFloor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LiftFloorAnnouncerTest {

	private final class_310 client = class_310.method_1551();
	private final class_746 player = new class_746();

	@BeforeEach
	void enterWorld() {
		// A new world, no playing sounds and an empty liftWrapperList for each test. The list is
		// shared client data and would otherwise keep lifts from earlier tests.
		client.field_1687 = new class_1937(64);
		client.field_1724 = player;
		player.setPosition(0, 73.5, 0);
		client.soundManager.getPlaying().clear();
		MinecraftClientData.getInstance().liftWrapperList.clear();
	}

	@Test
	void aFloorIsAnnouncedOnceAsTheLiftApproachesIt() {
		final Lift lift = lift(1, "mod:floor_one");
		lift.pressButton(1);
		// After 4000 ms the lift is not yet near the middle floor, so nothing plays.
		lift.tick(4000);
		LiftFloorAnnouncer.tick();
		assertEquals(List.of(), sounds());
		lift.tick(500);
		LiftFloorAnnouncer.tick();
		// Two announcer ticks after the lift nears the floor still give one sound.
		LiftFloorAnnouncer.tick();
		assertEquals(List.of("mod:floor_one"), sounds());
		client.soundManager.tick();
		// The player stands in the shaft just below the floor, so the sound plays at full volume.
		assertEquals(1, client.soundManager.getPlaying().get(0).getVolume());
	}

	@Test
	void aLiftWithoutInstructionsOrAWorldWithoutPlayerIsForgotten() {
		final Lift lift = lift(2, "mod:floor_one");
		lift.pressButton(1);
		lift.tick(4500);
		LiftFloorAnnouncer.tick();
		lift.tick(500);
		LiftFloorAnnouncer.tick();
		// Sends the lift back to floor 0 and up again. The second approach is announced again.
		lift.pressButton(0);
		lift.tick(10000);
		lift.pressButton(1);
		lift.tick(4500);
		LiftFloorAnnouncer.tick();
		assertEquals(List.of("mod:floor_one", "mod:floor_one"), sounds());

		// With no player, the announcer forgets the lift. With the player back, the same position
		// is announced a third time, though the lift has not moved.
		client.field_1724 = null;
		LiftFloorAnnouncer.tick();
		client.field_1724 = player;
		LiftFloorAnnouncer.tick();
		assertEquals(3, sounds().size());
	}

	@Test
	void outsideTheLiftTheVolumeFadesWithDistanceUnlessThePlayerRidesIt() {
		final Lift lift = lift(3, "mod:floor_one");
		lift.pressButton(1);
		lift.tick(4500);
		LiftFloorAnnouncer.tick();
		final class_1101 sound = client.soundManager.getPlaying().get(0);
		final List<Float> volumes = new ObjectArrayList<>();
		// Walks away from the lift at x 30. Expected volumes are 0.35 reduced slightly at 33.5,
		// 0.175 at 41, and silence at 49.
		for (final double x : new double[]{33.5, 41, 49}) {
			player.setPosition(x, 73.5, 0.5);
			client.soundManager.tick();
			volumes.add(sound.getVolume());
		}
		// Riding id 3, the lift's id, brings the volume back to 1. Riding is then set to id 0
		// again.
		VehicleRidingMovement.startRiding(new ObjectArrayList<>(), 3, 0, 0, 0, 0, 0, 0, 0);
		client.soundManager.tick();
		volumes.add(sound.getVolume());
		VehicleRidingMovement.startRiding(new ObjectArrayList<>(), 0, 0, 0, 0, 0, 0, 0, 0);
		assertEquals(List.of(0.35F * (1 - 0.5F / 16), 0.175F, 0F, 1F), volumes);
	}

	@Test
	void aMalformedSoundIdPlaysNothing() {
		// The test names this id malformed. Nothing plays, and the tick still completes.
		final Lift lift = lift(4, "Not A Sound!");
		lift.pressButton(1);
		lift.tick(4500);
		LiftFloorAnnouncer.tick();
		assertEquals(List.of(), sounds());
	}

	/**
	 * A lift of three floors ten blocks apart, the middle one announcing the given sound.
	 */
	private Lift lift(long id, String soundId) {
		// Each lift stands at x = 10 × id, with floors at y 64, 74 and 84. Only the floor block at
		// y 74 carries the sound, and the player is put just below it at 73.5.
		final Lift lift = new Lift(id, 0.002, new Position(id * 10, 64, 0), new Position(id * 10, 74, 0), new Position(id * 10, 84, 0));
		client.field_1687.setBlock(new class_2338((int) id * 10, 74, 0), new BlockLiftTrackFloor.BlockEntity(soundId));
		MinecraftClientData.getInstance().liftWrapperList.put(id, new LiftWrapper(lift));
		player.setPosition(id * 10, 73.5, 0);
		return lift;
	}

	private List<String> sounds() {
		final List<String> sounds = new ObjectArrayList<>();
		// Reads each playing sound's event id through MovingSoundInstanceExtension.
		client.soundManager.getPlaying().forEach(sound -> sounds.add(((MovingSoundInstanceExtension) sound).soundEvent.id.toString()));
		return sounds;
	}
}
