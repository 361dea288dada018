/*
 * Stand-in for the mapping layer's sound categories.
 */
package org.fenbetec.mapping.holder;

public enum SoundCategory {
	BLOCKS
}
