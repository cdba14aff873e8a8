/*
 * Holds a multi-dimensional image in memory as a PixArray of the format's data type, with dims
 * ordered slowest first. The last entry is columns, the one before it rows, and every earlier
 * dimension multiplies into the slice count. Pixel sizes, orientation and position are plain
 * fields set through the setters, while timing and display range are not stored.
 */
package com.velsavia.multisliceimage.UNC;

import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.MultiSliceImage;

import java.nio.ByteOrder;
import java.util.Arrays;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * An image whose pixels are held in memory, of a UNCPixFormat. Pixel sizes start at 1.
 */
public class UNCImage extends MultiSliceImage
{
	private final UNCPixFormat format;
	private final int[] dims;
	private float pixelXSize = 1.0f;
	private float pixelYSize = 1.0f;
	private float pixelZSize = 1.0f;
	/**
	 * Orientation and position stay null until a setter is called, and the getters then return
	 * null.
	 */
	private Vector3f[] orientation = null;
	private Point3f position = null;

	/**
	 * Creates a blank image.
	 *
	 * @param dims the size of each dimension, slowest first.
	 */
	public UNCImage(final UNCPixFormat format, final int nDim, final int[] dims)
	{
		this.format = format;
		// Only the first nDim entries are copied, so later changes to the caller's array do not
		// reach the image; a shorter array is padded with zeros by Arrays.copyOf.
		this.dims = Arrays.copyOf(dims, nDim);
		this.pixArray = new PixArray(format.dataType, nDim, this.dims);
	}

	@Override
	public int getNDim() { return this.dims.length; }

	@Override
	public int[] getDims() { return this.dims.clone(); }

	@Override
	public int getNCols() { return this.dims[this.dims.length - 1]; }

	/**
	 * A one-dimensional image counts as a single row.
	 */
	@Override
	public int getNRows() { return this.dims.length > 1 ? this.dims[this.dims.length - 2] : 1; }

	@Override
	public int getTotalNSlices()
	{
		int n = 1;
		// Multiplies every dimension before rows and columns: for dims {3, 20, 64, 64} that gives
		// 3 × 20 = 60 slices. With two or fewer dimensions the loop does not run and the count is
		// 1.
		for (int i = 0; i < this.dims.length - 2; i++)
			n *= this.dims[i];
		return n;
	}

	@Override
	public PixelDataType getPixelDataType() { return this.format.dataType; }

	@Override
	public float getPixelXSize() { return this.pixelXSize; }

	@Override
	public float getPixelYSize() { return this.pixelYSize; }

	@Override
	public float getPixelZSize() { return this.pixelZSize; }

	@Override
	public void setPixelXSize(final float size) { this.pixelXSize = size; }

	@Override
	public void setPixelYSize(final float size) { this.pixelYSize = size; }

	@Override
	public void setPixelZSize(final float size) { this.pixelZSize = size; }

	/** A memory image holds no timing; nothing is kept. */
	@Override
	public void setTimeBetweenFrames(final float timeBetweenFrames) { }

	@Override
	public Point3f getImagePositionPatient() { return this.position; }

	@Override
	public Vector3f[] getImageOrientationPatient() { return this.orientation; }

	@Override
	public void setImageOrientationPositionPatient(final Vector3f[] orientation, final Point3f position, final boolean allFrames)
	{
		this.orientation = orientation;
		this.position = position;
	}

	@Override
	public void setImageOrientationPatient(final Vector3f[] orientation, final int frameIndex)
	{
		// Only one orientation is held, so frameIndex has no effect and the position is left as it
		// was.
		this.orientation = orientation;
	}

	/** A memory image has no stored display range; nothing is kept. */
	@Override
	public void setMinMax(final int min, final int max) { }

	/**
	 * The pixels live only in memory, so the platform's native order is reported.
	 */
	@Override
	protected ByteOrder getByteOrder() { return ByteOrder.nativeOrder(); }

	@Override
	protected int getFileDataOffset() { return 0; }

	@Override
	public void close() { }
} // UNCImage class
