/*
 * Stand-in for the mapping layer's resource id: "namespace:path" (namespace "minecraft" when
 * left out) of lower-case letters, digits and _ - . (and / in the path); anything else is refused.
 */
package org.fenbetec.mapping.holder;

public final class Identifier {

	private final String namespace;
	private final String path;

	public Identifier(String id) {
		final int colon = id.indexOf(':');
		namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
		path = id.substring(colon + 1);
		if (namespace.isEmpty() || !namespace.matches("[a-z0-9_.-]+") || path.isEmpty() || !path.matches("[a-z0-9_./-]+")) {
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + id);
		}
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
