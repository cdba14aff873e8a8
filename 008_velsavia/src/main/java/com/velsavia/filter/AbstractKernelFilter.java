package com.velsavia.filter;

import com.velsavia.image.PixelDataType;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * A spatial filter whose output at each pixel is computed from a kernel of neighbouring pixels.
 * A subclass filters either per pixel type (the filterInPlaceXxx methods) or for any type
 * (filterInPlace); each of these hands on to the other unless overridden.
 */
public abstract class AbstractKernelFilter implements SpatialFilter
{
	/** Returns the number of columns in the filter kernel. */
	public abstract int getNKernelCols();

	/** Returns the number of rows in the filter kernel. */
	public abstract int getNKernelRows();

	/** Returns the number of slices in the filter kernel. */
	public abstract int getNKernelSlices();

	/**
	 * Filters an array of pixels in place, with no monitor and no progress output.
	 */
	public void filterInPlace(final Object pixels, final PixelDataType dataType,
							  final int nCols, final int nRows, final int nSlices)
	{
		try
		{
			this.filterInPlace(pixels, dataType, nCols, nRows, nSlices, null, false);
		}
		catch (CancelledException e)
		{
			throw new InternalError(e.getMessage()); // no monitor, so nothing can cancel
		}
	}

	public void filterInPlace(final Object pixels, final PixelDataType dataType,
							  final int nCols, final int nRows, final int nSlices,
							  final MonitorWorker monitor, final boolean verbose)
		throws CancelledException
	{
		switch (dataType)
		{
			case BINARY: this.filterInPlaceBinary((BitSet) pixels, nCols, nRows, nSlices, monitor, verbose); break;
			case BYTE: this.filterInPlaceByte((byte[]) pixels, nCols, nRows, nSlices, monitor, verbose); break;
			case UBYTE: this.filterInPlaceUByte((byte[]) pixels, nCols, nRows, nSlices, monitor, verbose); break;
			case SHORT: this.filterInPlaceShort((short[]) pixels, nCols, nRows, nSlices, monitor, verbose); break;
			case USHORT: this.filterInPlaceUShort((short[]) pixels, nCols, nRows, nSlices, monitor, verbose); break;
			case INT: this.filterInPlaceInt((int[]) pixels, nCols, nRows, nSlices, monitor, verbose); break;
			case UINT: this.filterInPlaceUInt((int[]) pixels, nCols, nRows, nSlices, monitor, verbose); break;
			case LONG: this.filterInPlaceLong((long[]) pixels, nCols, nRows, nSlices, monitor, verbose); break;
			case FLOAT: this.filterInPlaceFloat((float[]) pixels, nCols, nRows, nSlices, monitor, verbose); break;
			case DOUBLE: this.filterInPlaceDouble((double[]) pixels, nCols, nRows, nSlices, monitor, verbose); break;
			default: throw new IllegalArgumentException("cannot filter " + dataType + " pixels");
		}
	}

	public void filterInPlaceBinary(BitSet p, int w, int h, int s, MonitorWorker m, boolean v) throws CancelledException
	{
		this.filterInPlace(p, PixelDataType.BINARY, w, h, s, m, v);
	}

	public void filterInPlaceByte(byte[] p, int w, int h, int s, MonitorWorker m, boolean v) throws CancelledException
	{
		this.filterInPlace(p, PixelDataType.BYTE, w, h, s, m, v);
	}

	public void filterInPlaceUByte(byte[] p, int w, int h, int s, MonitorWorker m, boolean v) throws CancelledException
	{
		this.filterInPlace(p, PixelDataType.UBYTE, w, h, s, m, v);
	}

	public void filterInPlaceShort(short[] p, int w, int h, int s, MonitorWorker m, boolean v) throws CancelledException
	{
		this.filterInPlace(p, PixelDataType.SHORT, w, h, s, m, v);
	}

	public void filterInPlaceUShort(short[] p, int w, int h, int s, MonitorWorker m, boolean v) throws CancelledException
	{
		this.filterInPlace(p, PixelDataType.USHORT, w, h, s, m, v);
	}

	public void filterInPlaceInt(int[] p, int w, int h, int s, MonitorWorker m, boolean v) throws CancelledException
	{
		this.filterInPlace(p, PixelDataType.INT, w, h, s, m, v);
	}

	public void filterInPlaceUInt(int[] p, int w, int h, int s, MonitorWorker m, boolean v) throws CancelledException
	{
		this.filterInPlace(p, PixelDataType.UINT, w, h, s, m, v);
	}

	public void filterInPlaceLong(long[] p, int w, int h, int s, MonitorWorker m, boolean v) throws CancelledException
	{
		this.filterInPlace(p, PixelDataType.LONG, w, h, s, m, v);
	}

	public void filterInPlaceFloat(float[] p, int w, int h, int s, MonitorWorker m, boolean v) throws CancelledException
	{
		this.filterInPlace(p, PixelDataType.FLOAT, w, h, s, m, v);
	}

	public void filterInPlaceDouble(double[] p, int w, int h, int s, MonitorWorker m, boolean v) throws CancelledException
	{
		this.filterInPlace(p, PixelDataType.DOUBLE, w, h, s, m, v);
	}

} // AbstractKernelFilter class
