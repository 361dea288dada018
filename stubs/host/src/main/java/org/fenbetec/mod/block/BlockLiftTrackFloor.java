/*
 * Stand-in for the base mod's lift track floor block: its block entity holds the floor's
 * announcement sound id.
 */
package org.fenbetec.mod.block;

import net.minecraft.class_2586;

public final class BlockLiftTrackFloor {

	private BlockLiftTrackFloor() {
	}

	public static final class BlockEntity extends class_2586 {

		private final String announcementSoundId;

		public BlockEntity(String announcementSoundId) {
			this.announcementSoundId = announcementSoundId;
		}

		public String getAnnouncementSoundId() {
			return announcementSoundId;
		}
	}
}
