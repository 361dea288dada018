/*
 * Stand-in for the game engine's merchant type (older naming scheme): anything that trades.
 */
package net.minecraft.entity.merchant;

public interface IMerchant {
}
