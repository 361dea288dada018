/*
 * Holds the mod version string and two flags that evaluate to false.
 */
package org.fenbetec.mod;

public interface Keys {
	String MOD_VERSION = "4.0.5+1.20.4";

	boolean TEST_SERVER = "false".equals("true");
	boolean DEBUG = "false".equals("true");
}
