package com.velsavia.multisliceimage.Analyze;

import com.velsavia.util.InvalidArgumentException;

/**
 * The order in which the slices of a volume are acquired.
 */
public enum SliceOrder
{
	ASCENDING,
	DESCENDING,
	/** 0, 2, 4, ... then 1, 3, 5, ... */
	INTERLEAVED_ASCENDING,
	/** the reverse of INTERLEAVED_ASCENDING */
	INTERLEAVED_DESCENDING;

	/**
	 * Returns the slice order named, in any letter case, with '-' for '_'.
	 *
	 * @throws InvalidArgumentException if no order has that name.
	 */
	public static SliceOrder getInstance(final String name)
		throws InvalidArgumentException
	{
		for (final SliceOrder order : values())
			if (order.name().equalsIgnoreCase(name.trim().replace('-', '_')))
				return order;
		throw new InvalidArgumentException("unrecognised slice order: " + name);
	}

	/**
	 * Returns how long after the first slice of a volume the given slice is acquired, when the
	 * volume takes the given interval.
	 */
	public float getTimeShift(final float interval, final int sliceIndex, final int nSlices)
	{
		final int half = (nSlices + 1) / 2;
		final int position;
		switch (this)
		{
			case ASCENDING:
				position = sliceIndex;
				break;
			case DESCENDING:
				position = nSlices - 1 - sliceIndex;
				break;
			case INTERLEAVED_ASCENDING:
				position = sliceIndex % 2 == 0 ? sliceIndex / 2 : half + sliceIndex / 2;
				break;
			default:
				position = nSlices - 1 - (sliceIndex % 2 == 0 ? sliceIndex / 2 : half + sliceIndex / 2);
				break;
		}
		return interval * position / nSlices;
	}
} // SliceOrder enum
