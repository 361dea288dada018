/*
 * Stand-in for the mapping layer's holder of the engine's client player.
 */
package org.fenbetec.mapping.holder;

import net.minecraft.class_746;

public final class ClientPlayerEntity {

	public final class_746 data;

	public ClientPlayerEntity(class_746 data) {
		this.data = data;
	}

	public void setHeadYaw(float headYaw) {
		data.headYaw = headYaw;
	}

	public void setBodyYaw(float bodyYaw) {
		data.bodyYaw = bodyYaw;
	}

	public Vector3d getPos() {
		return new Vector3d(data.getX(), data.getY(), data.getZ());
	}
}
