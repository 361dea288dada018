/*
 * Stand-in for the railway core's kinds of transport; each has its own vehicle position buffers.
 */
package org.fenbetec.core.data;

public enum TransportMode {
	TRAIN
}
