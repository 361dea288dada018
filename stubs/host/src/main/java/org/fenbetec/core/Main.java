/*
 * Stand-in for the railway core's main class: its log.
 */
package org.fenbetec.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {

	public static final Logger LOGGER = LoggerFactory.getLogger("Railway Core");

	private Main() {
	}
}
