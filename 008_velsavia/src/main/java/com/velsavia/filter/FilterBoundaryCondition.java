package com.velsavia.filter;

/**
 * What a kernel filter reads where its kernel reaches beyond the edge of the image.
 */
public enum FilterBoundaryCondition
{
	/** Pixels outside the image are zero. */
	ZERO,
	/** A pixel outside the image takes the value of the nearest edge pixel. */
	NEAREST,
	/** The image is mirrored at its edges. */
	REFLECT,
	/** The image repeats, the far edge following the near one. */
	WRAP
} // FilterBoundaryCondition enum
