/*
 * Stand-in for the railway core's condition on an element of an ordered list (a path segment
 * starting at or before a distance).
 */
package org.fenbetec.core.data;

public interface ConditionalList {

	boolean matchesCondition(double value);
}
