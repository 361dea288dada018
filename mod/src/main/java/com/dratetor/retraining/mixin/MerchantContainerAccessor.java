/*
 * Mixin applies this interface to MerchantContainer, so casting a merchant container to it reads
 * the merchant held in its trader field.
 */
package com.dratetor.retraining.mixin;

import net.minecraft.entity.merchant.IMerchant;
import net.minecraft.inventory.container.MerchantContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MerchantContainer.class)
public interface MerchantContainerAccessor {

	@Accessor("trader")
	IMerchant getTrader();
}
