/*
 * Stand-in for the game engine's trading screen container (older naming scheme), opened for one
 * trader.
 */
package net.minecraft.inventory.container;

import net.minecraft.entity.merchant.IMerchant;

public class MerchantContainer {

	private final IMerchant trader;

	public MerchantContainer(IMerchant trader) {
		this.trader = trader;
	}
}
