/*
 * The example: plays the host for one short session with the mod loaded by the loader stand-in,
 * runs each job once and prints one line per job.
 */
package org.fenbetec.example;

import com.dratetor.retraining.mixin.AbstractVillagerEntityAccessor;
import com.dratetor.retraining.mixin.MerchantContainerAccessor;

import net.minecraft.entity.merchant.villager.AbstractVillagerEntity;
import net.minecraft.inventory.container.MerchantContainer;
import net.minecraft.item.MerchantOffers;

public final class Example {

	private Example() {
	}

	public static void main(String[] arguments) {
		final AbstractVillagerEntity villager = new AbstractVillagerEntity();
		final MerchantOffers offers = new MerchantOffers();
		offers.add(arguments.length > 0 ? arguments[0] : "12 wheat for 1 emerald");
		((AbstractVillagerEntityAccessor) villager).setOffers(offers);
		System.out.println("job 1, villager offers replaced: " + villager.getOffers());
		final MerchantContainer container = new MerchantContainer(villager);
		System.out.println("job 2, trader of the open container is the villager: " + (((MerchantContainerAccessor) container).getTrader() == villager));
		RailwayExample.run();
	}
}
