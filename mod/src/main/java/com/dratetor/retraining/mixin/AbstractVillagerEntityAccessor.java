/*
 * Mixin applies this interface to AbstractVillagerEntity, so casting a villager to it lets callers
 * overwrite its offers field directly.
 */
package com.dratetor.retraining.mixin;

import net.minecraft.entity.merchant.villager.AbstractVillagerEntity;
import net.minecraft.item.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractVillagerEntity.class)
public interface AbstractVillagerEntityAccessor {

	@Accessor("offers")
	void setOffers(MerchantOffers offers);

}
