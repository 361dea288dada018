/*
 * Stand-in for the base mod's resource provider: the text of a resource by its id.
 */
package org.fenbetec.mod.resource;

public interface ResourceProvider {

	String get(String resource);
}
