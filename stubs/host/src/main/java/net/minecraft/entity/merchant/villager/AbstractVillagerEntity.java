/*
 * Stand-in for the game engine's villager (older naming scheme): a merchant holding its offers.
 */
package net.minecraft.entity.merchant.villager;

import net.minecraft.entity.merchant.IMerchant;
import net.minecraft.item.MerchantOffers;

public class AbstractVillagerEntity implements IMerchant {

	private MerchantOffers offers;

	public MerchantOffers getOffers() {
		return offers;
	}
}
