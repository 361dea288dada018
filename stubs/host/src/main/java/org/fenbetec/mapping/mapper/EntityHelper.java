/*
 * Stand-in for the mapping layer's entity helpers.
 */
package org.fenbetec.mapping.mapper;

import org.fenbetec.mapping.holder.Entity;

public final class EntityHelper {

	private EntityHelper() {
	}

	public static void setYaw(Entity entity, float yaw) {
		entity.data.setYaw(yaw);
	}

	public static void setPitch(Entity entity, float pitch) {
		entity.data.setPitch(pitch);
	}
}
