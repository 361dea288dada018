/*
 * Stand-in for the base mod's driver key item: whether its holder may drive.
 */
package org.fenbetec.mod.item;

public final class ItemDriverKey {

	public final boolean canDrive;

	public ItemDriverKey(boolean canDrive) {
		this.canDrive = canDrive;
	}
}
