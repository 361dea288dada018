/*
 * Stand-in for the game engine's list of a merchant's trade offers (older naming scheme).
 */
package net.minecraft.item;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<String> {
}
