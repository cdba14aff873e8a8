package com.velsavia.image;

/**
 * How a complex pixel value gives a real one.
 */
public enum ComplexMode
{
    REAL,
    IMAGINARY,
    MAGNITUDE,
    PHASE
}
