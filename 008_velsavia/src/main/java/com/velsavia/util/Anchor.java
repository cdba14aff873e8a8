package com.velsavia.util;

/**
 * The point of a box to which a text label is anchored.
 */
public enum Anchor
{
   NORTHWEST, NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, CENTRE
}
