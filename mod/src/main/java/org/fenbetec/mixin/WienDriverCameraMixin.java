/*
 * After class_4184's method_19321 has placed the camera, overwrites its position and angles with a
 * view from the driver seat. This happens only when the client's own player is focused and
 * WienDriverSeat is locked. The seat offset and a forward vector are rotated by the cab pitch and
 * then the yaw from WienDriverSeat.cameraTransform. The results go to the shadowed method_19327
 * and method_19325, and because this runs at TAIL they win over the original placement.
 */
package org.fenbetec.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.fenbetec.core.tool.Vector;
import org.fenbetec.mapping.holder.Vector3d;
import org.fenbetec.mod.client.WienDriverSeat;
import org.fenbetec.mod.render.PositionAndRotation;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_4184.class, remap = false)
public abstract class WienDriverCameraMixin {

	@Shadow
	protected abstract void method_19325(float yaw, float pitch);

	@Shadow
	protected abstract void method_19327(double x, double y, double z);

	@Inject(method = "method_19321(Lnet/minecraft/class_1922;Lnet/minecraft/class_1297;ZZF)V", at = @At("TAIL"), remap = false)
	private void wien$followSlopes(class_1922 world, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta, CallbackInfo ci) {
		if (focusedEntity != class_310.method_1551().field_1724 || !WienDriverSeat.locked() || WienDriverSeat.seatPosition == null) {
			return;
		}
		final PositionAndRotation cab = WienDriverSeat.cameraTransform();
		if (cab == null) {
			return;
		}
		final Vector3d seat = WienDriverSeat.seatPosition;
		// The 1.62 is added in the seat's own frame, before rotating, so the raised point tilts
		// with the cab pitch and is then moved by the cab position.
		final Vector eye = new Vector(seat.getXMapped(), seat.getYMapped() + 1.62, seat.getZMapped()).rotateX(cab.pitch).rotateY(cab.yaw).add(cab.position);
		final Vector forward = new Vector(0, 0, WienDriverSeat.backward ? 1 : -1).rotateX(cab.pitch).rotateY(cab.yaw);
		method_19327(eye.x, eye.y, eye.z);
		// For example, forward (0, 0.6, 0.8) gives yaw atan2(-0, 0.8) = 0 and pitch atan2(-0.6,
		// 0.8), about -36.87 degrees.
		method_19325((float) Math.toDegrees(Math.atan2(-forward.x, forward.z)), (float) Math.toDegrees(Math.atan2(-forward.y, Math.hypot(forward.x, forward.z))));
	}
}
