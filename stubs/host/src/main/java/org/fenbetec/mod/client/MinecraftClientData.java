/*
 * Stand-in for the base mod's client-side copy of the railway data, one per game client.
 */
package org.fenbetec.mod.client;

import org.fenbetec.core.data.Data;

public final class MinecraftClientData extends Data {

	private static final MinecraftClientData INSTANCE = new MinecraftClientData();

	public static MinecraftClientData getInstance() {
		return INSTANCE;
	}
}
