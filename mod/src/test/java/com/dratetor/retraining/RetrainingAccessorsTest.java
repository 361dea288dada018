/*
 * Checks that the two mixin accessor interfaces, once cast onto a villager or onto a merchant
 * container, reach the fields behind them. The setter puts that very offers object on the
 * villager, and the getter returns the villager the container was built with.
 */
package com.dratetor.retraining;

import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.entity.merchant.villager.AbstractVillagerEntity;
import net.minecraft.inventory.container.MerchantContainer;
import net.minecraft.item.MerchantOffers;

import com.dratetor.retraining.mixin.AbstractVillagerEntityAccessor;
import com.dratetor.retraining.mixin.MerchantContainerAccessor;

import org.junit.jupiter.api.Test;

class RetrainingAccessorsTest {

	@Test
	void setOffersReplacesTheVillagersOffers() {
		final AbstractVillagerEntity villager = new AbstractVillagerEntity();
		final MerchantOffers offers = new MerchantOffers();
		((AbstractVillagerEntityAccessor) villager).setOffers(offers);
		assertSame(offers, villager.getOffers());
	}

	@Test
	void getTraderReadsTheTraderOfAnOpenContainer() {
		final AbstractVillagerEntity villager = new AbstractVillagerEntity();
		assertSame(villager, ((MerchantContainerAccessor) new MerchantContainer(villager)).getTrader());
	}
}
