/*
 * Stand-in for the base mod's gangway positions between two cars, handed to the riding step.
 */
package org.fenbetec.mod.client;

public final class GangwayMovementPositions {
}
