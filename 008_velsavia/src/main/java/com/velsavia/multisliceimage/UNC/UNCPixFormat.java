package com.velsavia.multisliceimage.UNC;

import com.velsavia.image.PixelDataType;

/**
 * The pixel formats of a UNCImage.
 */
public enum UNCPixFormat
{
	/** real (float) pixels */
	REAL(PixelDataType.FLOAT);

	final PixelDataType dataType;

	UNCPixFormat(final PixelDataType dataType)
	{
		this.dataType = dataType;
	}
} // UNCPixFormat enum
