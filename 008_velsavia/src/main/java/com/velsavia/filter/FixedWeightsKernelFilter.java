package com.velsavia.filter;

import com.velsavia.image.PixelDataType;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * A FixedWeightsKernelFilter is kernel filter with a simple fixed (i.e. spatially invariant) set of weights.
 *
 */
public class FixedWeightsKernelFilter extends AbstractKernelFilter
	implements SpatialFilter {

	/**
	 * The weights applied to the kernel as a 3D array (i.e. weights[k][j][i], where k, j, i denote slice,
	 * row and column respectively.
	 * <p>
	 * The filter size must be an odd number so that the central pixel in the kernel is well defined.
	 */
	protected final float weights[][][];

	/**
	 * Fixed at construction and applied the same way along all three axes. add passes on filter1's
	 * condition, while copyResize and convolve pass on this filter's.
	 */
	private final FilterBoundaryCondition boundaryCondition;

    /**
     * Constructor.
     */
    protected FixedWeightsKernelFilter() {
        // Identity kernel: a single weight of 1 with the ZERO boundary, so filtering reproduces
        // each value, apart from the rounding and clamping done by the integer methods.
        this.weights = new float[1][1][1];
        this.weights[0][0][0] = 1.0F;
		this.boundaryCondition = FilterBoundaryCondition.ZERO;
    } // constructor

    /**
	 * Constructor that allows the weighting array to be set.
	 *
	 * @param weights 		the kernel weights as a 2D weighting array.
	 *                      The filter size must be an odd number so that the central pixel in the
	 *                      kernel is well defined. The weights should sum to 1.0.
	 * @param normalize      if set, the weights are normalized to sum to one (i.e. to have a DC gain of 1).
	 * @param boundaryCondition the boundary condition to apply when filter extends beyond the edge of the image.
	 *
	 * @throws IllegalArgumentException if weights does not have an odd number of rows and columns.
	 */
	public FixedWeightsKernelFilter(final float[][] weights, final boolean normalize,
									final FilterBoundaryCondition boundaryCondition)
		throws IllegalArgumentException {
		// The 2D weights become one slice, so the odd-size checks of the 3D constructor apply with
		// a slice count of 1.
		this(to3D(weights), normalize, boundaryCondition);
	} // constructor

	/**
	 * Copies a 2D weights array into a single-slice 3D weights array.
	 *
	 * @param weights the 2D weights.
	 *
	 * @return the weights as a 3D array with one slice.
	 */
	private static float[][][] to3D(final float[][] weights) {
		// Row and column counts are taken from the first row. A row shorter than the first throws
		// an index exception, and extra entries in a longer row are dropped. An empty array also
		// fails here, before any size check.
		float[][][] weights3d = new float[1][weights.length][weights[0].length];
		for ( int j = 0; j < weights.length; j++ )
			for ( int i = 0; i < weights[0].length; i++ )
				weights3d[0][j][i] = weights[j][i];
		return weights3d;
	} // to3D

	/**
	 * Constructor that allows a 3D weights array to be set.
	 *
	 * @param weights 		the kernel weights as a 3D cuboidal weighting array.
	 *                      The filter size must be an odd number in all dimensions so that the central pixel in the
	 *                      kernel is well defined. The weights should sum to 1.0.
	 * @param normalize      if set, the weights are normalized to sum to one (i.e. to have a DC gain of 1).
	 * @param boundaryCondition the boundary condition to apply when filter extends beyond the edge of the image.
	 *
	 * @throws IllegalArgumentException if weights does not have an odd number of slices, rows and columns.
	 */
	public FixedWeightsKernelFilter(final float[][][] weights, final boolean normalize,
									final FilterBoundaryCondition boundaryCondition)
	throws IllegalArgumentException {
		this.boundaryCondition = boundaryCondition;
		// An empty array has length 0, which is even, so it is rejected here before weights[0] is
		// read. Odd sizes make size/2 an exact half-width: 5 gives 2 on each side of the centre.
		if ( weights.length % 2 == 0 )
			throw new IllegalArgumentException("invalid non-odd weights matrix size");
		// Only the first slice's row count and the first row's column count are checked. The array
		// is treated as cuboidal, and the loops elsewhere size every slice and row from these
		// first ones.
		if ( weights[0].length % 2 == 0 )
			throw new IllegalArgumentException("invalid non-odd weights matrix size");
		if ( weights[0][0].length % 2 == 0 )
			throw new IllegalArgumentException("invalid non-odd weights matrix size");

		// Deep copy: each row is copied with Arrays.copyOf, so later changes to the caller's array
		// do not change the kernel, and scale or add on this filter do not change the caller's
		// array.
		this.weights = new float[weights.length][][];
		for ( int k = 0; k < weights.length; k++ ) { // for each slice
			this.weights[k] = new float[weights[k].length][];
			for ( int j = 0; j < weights[k].length; j++ ) // for each row
				this.weights[k][j] = Arrays.copyOf(weights[k][j], weights[k][j].length); // set the weights
		}

		// Normalization runs after the copy, so only this filter's weights are rescaled.
		if (normalize)
			this.normalize();
	} // constructor

	/**
	 * Returns the number of columns in the filter kernel.
	 *
	 * @return the number of columns in the filter kernel.
	 */
	@Override
	public int getNKernelCols() {
		// Read from the first row of the first slice; the constructors keep this odd.
		return this.weights[0][0].length;
	}

	/**
	 * Returns the number of rows in the filter kernel.
	 *
	 * @return the number of rows in the filter kernel.
	 */
	@Override
	public int getNKernelRows() {
		// Read from the first slice; the constructors keep this odd.
		return this.weights[0].length;
	}

	/**
	 * Returns the number of slices in the filter kernel.
	 *
	 * @return the number of slices in the filter kernel.
	 */
	@Override
	public int getNKernelSlices() {
		// The constructors keep this odd; the default constructor gives 1.
		return this.weights.length;
	}

	/**
	 * Scales the weights by the specified factor.
	 *
	 * @param scale the scaling factor.
	 */
	public void scale(final float scale) {
		// Multiplies every weight in place. A negative factor flips the sign; a factor of 0 clears
		// the kernel, after which normalize can no longer restore it because the sum is zero.
		for (int k = 0; k < this.weights.length; k++)
			for ( int j = 0; j < this.weights[0].length; j++ )
				for ( int i = 0; i < this.weights[0][0].length; i++ )
					this.weights[k][j][i] *= scale;
	} // scale

	/**
	 * Normalizes the weights so that they sum to one (i.e. have a DC gain of 1).
	 */
	private void normalize() {
		// Weights 1, 2, 1 sum to 4 and become 0.25, 0.5, 0.25.
		float total = this.sumWeights();
		// A zero sum, as for the edge kernel -1, 0, 1, leaves the weights unchanged instead of
		// dividing by zero.
		if ( total != 0.0f )
			this.scale(1.0f / total);
	} // normalize

	/**
	 * Sums the kernel weights.
	 *
	 * @return the sum of the kernel weights.
	 */
	public float sumWeights() {
		// Summed in float over the cuboid sized by the first slice and row.
		float total = 0.0f;
		for ( int k = 0; k < this.weights.length; k++ )
			for ( int j = 0; j < this.weights[0].length; j++ )
				for ( int i = 0; i < this.weights[0][0].length; i++ )
					total += this.weights[k][j][i];
		return total;
	} // sumWeights

	/**
	 * Adds the specified weights to the existing weights.
	 *
	 * @param other kernel filter to add.
	 *
	 * @throws IllegalArgumentException if the kernel sizes do not match.
	 */
	public void add(final FixedWeightsKernelFilter other)
		throws IllegalArgumentException {
		// All three sizes are checked before any weight changes, so a mismatch leaves this filter
		// unchanged.
		if ( this.weights.length != other.weights.length )
			throw new IllegalArgumentException("mismatched filter size");
		if ( this.weights[0].length != other.weights[0].length )
			throw new IllegalArgumentException("mismatched filter size");
		if ( this.weights[0][0].length != other.weights[0][0].length )
			throw new IllegalArgumentException("mismatched filter size");
		// Element-wise sum with no renormalization, so adding two unit-sum kernels gives a sum of
		// 2.
		for ( int k = 0; k < this.weights.length; k++ )
			for ( int j = 0; j < this.weights[0].length; j++ )
				for ( int i = 0; i < this.weights[0][0].length; i++ )
					this.weights[k][j][i] += other.weights[k][j][i];
	} // add

	/**
	 * Static method that adds two FixedWeightsKernelFilters together and returns the result.
	 *
	 * @param filter1 first filter kernel.
	 * @param filter2 second filter kernel.
	 *
	 * @return the combined kernel filter.
	 *
	 * @throws IllegalArgumentException if the kernel sizes do not match.
	 */
	public static FixedWeightsKernelFilter add(final FixedWeightsKernelFilter filter1,
	   final FixedWeightsKernelFilter filter2)
		throws IllegalArgumentException {
		// Zero-filled array shaped like filter1; an odd-sized filter supplies the dimensions, so
		// the constructor's checks pass.
		float[][][] filterWeights = new float[filter1.weights.length]
			[filter1.weights[0].length][filter1.weights[0][0].length];
		// The result takes filter1's boundary condition; filter2's is not used.
		FixedWeightsKernelFilter result = new FixedWeightsKernelFilter(filterWeights, false,
			filter1.boundaryCondition);
		result.add(filter1);
		// A size mismatch with filter2 is only found here, after filter1 has been added to the new
		// result, which is then discarded. Neither input is modified.
		result.add(filter2);
		return result;
	} // add

	/**
	 * Returns a copy of the filter kernel, with a changed size.
	 * <p>
	 * The new filter kernel in an augmented or trimmed version of the existing kernel.
	 * The kernel size change is implemented by filling additional weights with zeros,
	 * or removing rows and columns. The existing kernel weights remain aligned to the
	 * corresponding centre of the new kernel.
	 * <p>
	 * The returned kernel is optionally normalized (so that the weights sum to 1.0).
	 *
	 * @param size the new kernel size. Each element of the array must be an odd number (i.e. 1, 3, 5...).
	 *             The first three elements represent columns, rows,
	 *             and slices respectively.
	 * @param normalize if set, the weights are normalized so that they sum to 1.0.
	 *
	 * @throws IllegalArgumentException if any of the specified size elements is an even number,
	 * or if the size specifier length is not 3 or more.
	 */
	public FixedWeightsKernelFilter copyResize(final int[] size, final boolean normalize)
		throws IllegalArgumentException {
		// size is ordered columns, rows, slices, which is the reverse of the weights[k][j][i]
		// index order. Elements after the third are checked for oddness but not otherwise used.
		if ( size.length < 3 )
			throw new IllegalArgumentException("kernel size specifier length " + size.length + " (must be 3 or more)");
		for (int value : size)
			if ( value % 2 == 0 )
				throw new IllegalArgumentException("invalid non-odd kernel size " + value);
		float[][][] newWeights = new float[size[2]][size[1]][size[0]];
		// Both sizes are odd, so their difference is even and halving it is exact. Growing 3 to 7
		// gives offset -2, placing old index 0 at new index 2; trimming 7 to 3 gives offset 2,
		// keeping old indices 2 to 4. The centre stays at the centre either way.
		int offset_k = ( this.weights.length - newWeights.length ) / 2;
		int offset_j = ( this.weights[0].length - newWeights[0].length ) / 2;
		int offset_i = ( this.weights[0][0].length - newWeights[0][0].length ) / 2;

		// add each pixel of the augmented/trimmed kernel into newWeights
		for ( int k = 0; k < newWeights.length; k++ ) {
			int k_old = k + offset_k;
			// New positions with no old counterpart keep the zero they got when the array was
			// allocated.
			if ( k_old >= 0 && k_old < this.weights.length)
				for ( int j = 0; j < newWeights[0].length; j++ ) {
					int j_old = j + offset_j;
					if ( j_old >= 0 && j_old < this.weights[0].length)
						for ( int i = 0; i < newWeights[0][0].length; i++ )
							 {
							int i_old = i + offset_i;
							if ( i_old >= 0 && i_old < this.weights[0][0].length)
								newWeights[k][j][i] = this.weights[k_old][j_old][i_old];
						} // for
					} // for
				} // for k

		// The new filter copies newWeights again in its constructor. Trimming drops weights from
		// the sum, so a trimmed kernel only keeps a unit sum when normalize is set.
		return new FixedWeightsKernelFilter(newWeights, normalize, this.boundaryCondition);
	} // copyResize

	/**
	 * Convolves this filter kernel with another and returns the result.
	 * <p>
	 * The returned filter kernel has an appropriately expanded size, due to the effects of the
	 * convolution. No normalization of the resulting array is applied.
	 *
	 * @param other the other filter kernel to convolve with this.
	 *
	 * @return the convolved result of this kernel convolved with the other.
	 */
	public FixedWeightsKernelFilter convolve(final FixedWeightsKernelFilter other) {
		// Each output dimension is the sum of both sizes minus one, e.g. 3 and 5 columns give 7.
		// Two odd sizes always give an odd result here, so copyResize accepts it.
		int[] newSize = new int[3];
		newSize[0] = this.weights[0][0].length + other.weights[0][0].length - 1;
		newSize[1] = this.weights[0].length + other.weights[0].length - 1;
		newSize[2] = this.weights.length + other.weights.length - 1;
		// Zero-pads this kernel, centred, to the output size without normalizing; the copy keeps
		// this filter's boundary condition, which the result therefore carries.
		FixedWeightsKernelFilter result = this.copyResize(newSize, false);
		// Flattened slice by slice, then row by row, with columns varying fastest. This is the
		// same linear layout the filter methods index, slice*rows*cols + row*cols + col, so the
		// padded weights can be filtered as a FLOAT image of newSize[0] by newSize[1] by
		// newSize[2].
		float[] filtered = new float[result.weights.length * result.weights[0].length * result.weights[0][0].length];
		int index = 0;
		for (int k = 0; k < result.weights.length; k++)
			for (int j = 0; j < result.weights[0].length; j++)
				for (int i = 0; i < result.weights[0][0].length; i++)
					filtered[index++] = result.weights[k][j][i];

		// The padding added by copyResize is exactly the other kernel's half-width on each side,
		// so every sample the other kernel takes beyond the padded block maps back onto padding
		// zeros under each boundary rule used by the filter methods in this class. For a 3-column
		// kernel filtered by a 5-column kernel the block is 7 columns wide, with 2 zero columns on
		// each side of the original 3.
		other.filterInPlace(filtered, PixelDataType.FLOAT, newSize[0], newSize[1], newSize[2]);
		// Reads the filtered values back in the same order used for flattening.
		index = 0;
		for (int k = 0; k < result.weights.length; k++)
			for (int j = 0; j < result.weights[0].length; j++)
				for (int i = 0; i < result.weights[0][0].length; i++)
					result.weights[k][j][i] = filtered[index++];

		// No normalization is applied, so convolving two unit-sum kernels gives a kernel whose sum
		// is the product of both sums.
		return result;
	} // convolve

	/**
	 * Applies this filter in-place to a binary image.
	 * There are also versions of this method for various data types.
	 *
	 * @param pixels       the image pixels, as a linear set of bits covering all slices. The set should hold
	 *                     (imWidth*imHeight*nImSlices) bits. The pixels are filtered in-place.
	 * @param imWidth      the image width in pixels.
	 * @param imHeight     the image height in pixels.
	 * @param nImSlices    the number of image slices in the pixels array.
	 * @param monitor      a MonitorWorker to allow the progress of the filtering to be tracked, and cancelled
	 *                     if required. May be null in which case no progess can be tracked or cancelled.
	 * @param printProgress if set, then progress '.'s will be printed to standard output.
	 *
	 * @throws CancelledException if the monitor thread was terminated prematurely.
	 */
	@Override
	public void filterInPlaceBinary(final BitSet pixels,
									final int imWidth, final int imHeight, final int nImSlices,
									final MonitorWorker monitor, final boolean printProgress)
			throws CancelledException {
		// Results go into a separate set so that every output is computed from unfiltered
		// neighbours; writing straight into pixels would feed already-filtered bits into the sums
		// of later pixels.
		BitSet resultPixels = new BitSet(imWidth * imHeight * nImSlices);
		// Kernel sizes come from the first row of the first slice, so every slice and row of
		// weights must match them.
		final int nKernelCols = this.getNKernelCols(); // width of kernel
		final int nKernelRows = this.getNKernelRows(); // height of kernel
		final int nKernelSlices = this.getNKernelSlices(); // depth of kernel
		final int nHalfKernelCols = nKernelCols / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelRows = nKernelRows / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelSlices = nKernelSlices / 2; // this must be an odd number, so this number is exact
		// This product, and the buffer size above, require imWidth*imHeight*nImSlices to fit in an
		// int.
		final int nPixelsPerSlice = imHeight * imWidth;
		int pixelRowIndex;
		int progress = 0;

		// Aims at about 40 dots per call: 10 slices of 256 rows give 2560 rows and a dot every 64
		// rows. Math.max keeps the gap at least 1 so that volumes with fewer than 40 rows in total
		// do not take a modulo by zero below.
		final int dotGap = Math.max(1, nImSlices * imHeight / 40);

		for (int imageSlice = 0; imageSlice < nImSlices; imageSlice++) {
			int slicePixelIndex = imageSlice * nPixelsPerSlice;
			for (int imageRow = 0; imageRow < imHeight; imageRow++) {
				// give the monitor a change to cancel the filtering operation
				if (monitor != null) {
					// Called once per image row, before that row is filtered; progress counts rows
					// over all slices, from 0 up to nImSlices*imHeight - 1. If this throws, pixels
					// is left unchanged, because results reach pixels only after the last row is
					// done.
					monitor.checkCancelled(progress++);
				}

				if (printProgress && ((imageSlice * imHeight) + imageRow) % dotGap == 0)
					System.out.print(".");

				pixelRowIndex = slicePixelIndex + imageRow * imWidth;
				for (int imageCol = 0; imageCol < imWidth; imageCol++) {
					float data = 0.0f;
					for (int kernelSlice = 0; kernelSlice < nKernelSlices; kernelSlice++) {
						boolean skipSlice = false;
						// With 3 kernel slices the half is 1, so kernel slice 0 reads imageSlice -
						// 1 and kernel slice 2 reads imageSlice + 1.
						int ks = imageSlice + kernelSlice - nHalfKernelSlices;
						if (ks < 0) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									// Clamps to the first slice, so -2 gives 0 and the edge slice
									// is repeated.
									ks = 0;
									break;
								case WRAP:
									// Repeated addition rather than a single add lets a reach
									// longer than the volume still land in range, e.g. with 2
									// slices -5 gives -3, then -1, then 1. The loop only runs
									// inside the slice loop, so nImSlices is at least 1 here.
									while (ks < 0)
										ks += nImSlices;
									break;
								case REFLECT:
									// Mirrors about the near edge so that the edge pixel is used
									// twice: -1 gives 0 and -2 gives 1. The upper-bound check
									// below still runs on the mirrored value, so on a volume
									// thinner than the kernel reach an index mirrored past the far
									// edge is mirrored again, e.g. with 2 slices -4 gives 3 and
									// then 0.
									ks = -(1 + ks);
									break;
								case ZERO:
									// ks stays negative, so the upper check below is false too and
									// the sample is dropped. The weights are not renormalized: a
									// 3x3 uniform kernel on a corner of a constant image of 9 sees
									// only 4 samples and gives 4.
									skipSlice = true;
									break;
								default:
									// Reached only for a boundary condition constant with no case
									// above.
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}
						if (ks >= nImSlices) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = nImSlices - 1;
									break;
								case WRAP:
									// With 2 slices, 5 gives 3 and then 1.
									while (ks >= nImSlices)
										ks -= nImSlices;
									break;
								case REFLECT:
									// Mirrors about the far edge: with 5 slices, 5 gives 4 and 6
									// gives 3. If the reach is longer than the volume, the
									// mirrored index can still be negative, e.g. 1 slice and index
									// 2 gives -1, and that sample is then dropped as under ZERO.
									ks = nImSlices + (nImSlices - 1) - ks;
									if (ks < 0)
										skipSlice = true;
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}

						if (!skipSlice) {
							// Every boundary rule above either brings ks into 0 to nImSlices - 1
							// or sets skipSlice, so this offset always lies inside pixels.
							int kernelPixelRowIndex = ks * nPixelsPerSlice;
							for (int kernelRow = 0; kernelRow < nKernelRows; kernelRow++) {
								boolean skipRow = false;
								int kr = imageRow + kernelRow - nHalfKernelRows;
								if (kr < 0) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = 0;
											break;
										case WRAP:
											// With 3 rows, -4 gives -1 and then 2.
											while (kr < 0)
												kr += imHeight;
											break;
										case REFLECT:
											// Same mirroring as for slices, along rows: -1 gives 0
											// and -2 gives 1.
											kr = -(1 + kr);
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}
								if (kr >= imHeight) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = imHeight - 1;
											break;
										case WRAP:
											while (kr >= imHeight)
												kr -= imHeight;
											break;
										case REFLECT:
											// With 4 rows, row 4 gives 3 and row 5 gives 2.
											kr = imHeight + (imHeight - 1) - kr;
											if (kr < 0)
												skipRow = true;
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}

								if (!skipRow) {
									// kr is in 0 to imHeight - 1 here, for the same reason as ks.
									int kernelRowIndex = kernelPixelRowIndex + kr * imWidth;
									for (int kernelCol = 0; kernelCol < nKernelCols; kernelCol++) {
										boolean skipCol = false;
										// The kernel is applied without mirroring:
										// weights[k][j][i] multiplies the pixel offset by (k -
										// half, j - half, i - half). With 3 columns the half is 1,
										// so kernel column 0 reads imageCol - 1, and row weights
										// -1, 0, 1 give the right neighbour minus the left one.
										int kc = imageCol + kernelCol - nHalfKernelCols;
										if (kc < 0) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = 0;
													break;
												case WRAP:
													while (kc < 0)
														kc += imWidth;
													break;
												case REFLECT:
													// Same mirroring along columns: -1 gives 0 and -2
													// gives 1.
													kc = -(1 + kc);
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}
										if (kc >= imWidth) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = imWidth - 1;
													break;
												case WRAP:
													while (kc >= imWidth)
														kc -= imWidth;
													break;
												case REFLECT:
													// With 4 columns, column 4 gives 3 and column 5
													// gives 2.
													kc = imWidth + (imWidth - 1) - kc;
													if (kc < 0)
														skipCol = true;
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}

										if (!skipCol) {
											// For an image 4 wide and 3 high, slice 1, row 2,
											// column 3 is 12 + 8 + 3 = 23.
											int kernelPixelIndex = kernelRowIndex + kc;
											// Set bits add their weight and clear bits add
											// nothing, so data is the summed weight of the set
											// neighbours.
											data += (pixels.get(kernelPixelIndex) ? this.weights[kernelSlice][kernelRow][kernelCol] : 0.0f);
										}
									} // for col
								}
							} // for row
						}
					} // for slice
					// With weights summing to one this is a weighted majority vote. For a 3x3
					// uniform kernel, 5 set neighbours give 5/9 and set the bit, while 4 give 4/9
					// and clear it. A sum of exactly 0.5 sets the bit.
					resultPixels.set(pixelRowIndex + imageCol, data >= 0.5f);
				} // for col
			} // for row
		} // for slice
		// put the results in the old pixels array
		pixels.clear();
		// pixels was cleared just above, so or-ing copies resultPixels into the caller's set bit
		// for bit.
		pixels.or(resultPixels);
    } // filterInPlaceBinary

	/**
	 * Applies this filter in-place to a byte array, optionally updating a MonitorWorker that can cancel the filtering.
	 * There are also versions of this method for various data types.
	 *
	 * @param pixels       the image pixels, in a linear byte array covering all slices. The array should be
	 *                     (imWidth*imHeight*nImSlices) long. It is replaced in-place with the filtered values.
	 * @param imWidth      the image width in pixels.
	 * @param imHeight     the image height in pixels.
	 * @param nImSlices    the number of image slices in the pixels array.
	 * @param monitor      a MonitorWorker to allow the progress of the filtering to be tracked, and cancelled
	 *                     if required. May be null in which case no progess can be tracked or cancelled.
	 * @param printProgress if set, then progress '.'s will be printed to standard output.
	 *
	 * @throws CancelledException if the monitor thread was terminated prematurely.
	 */
	@Override
	public void filterInPlaceByte(final byte[] pixels,
								  final int imWidth, final int imHeight, final int nImSlices,
								  final MonitorWorker monitor, final boolean printProgress)
			throws CancelledException {
    	// Separate buffer for the same reason as in the binary version: each output must be
    	// computed from unfiltered neighbours.
    	byte[] filteredPixels = new byte[imWidth * imHeight * nImSlices];
		final int nKernelCols = this.getNKernelCols(); // width of kernel
		final int nKernelRows = this.getNKernelRows(); // height of kernel
		final int nKernelSlices = this.getNKernelSlices(); // depth of kernel
		final int nHalfKernelCols = nKernelCols / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelRows = nKernelRows / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelSlices = nKernelSlices / 2; // this must be an odd number, so this number is exact
		final int nPixelsPerSlice = imHeight * imWidth;
		int pixelRowIndex;
		int progress = 0;

		final int dotGap = Math.max(1, nImSlices * imHeight / 40);

		for (int imageSlice = 0; imageSlice < nImSlices; imageSlice++) {
			int slicePixelIndex = imageSlice * nPixelsPerSlice;
			for (int imageRow = 0; imageRow < imHeight; imageRow++) {
				// give the monitor a change to cancel the filtering operation
				if (monitor != null) {
					monitor.checkCancelled(progress++);
				}

				if (printProgress && ((imageSlice * imHeight) + imageRow) % dotGap == 0)
					System.out.print(".");

				pixelRowIndex = slicePixelIndex + imageRow * imWidth;
				for (int imageCol = 0; imageCol < imWidth; imageCol++) {
					float data = 0.0f;
					for (int kernelSlice = 0; kernelSlice < nKernelSlices; kernelSlice++) {
						boolean skipSlice = false;
						int ks = imageSlice + kernelSlice - nHalfKernelSlices;
						if (ks < 0) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = 0;
									break;
								case WRAP:
									while (ks < 0)
										ks += nImSlices;
									break;
								case REFLECT:
									ks = -(1 + ks);
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}
						if (ks >= nImSlices) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = nImSlices - 1;
									break;
								case WRAP:
									while (ks >= nImSlices)
										ks -= nImSlices;
									break;
								case REFLECT:
									ks = nImSlices + (nImSlices - 1) - ks;
									if (ks < 0)
										skipSlice = true;
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}

						if (!skipSlice) {
							int kernelPixelRowIndex = ks * nPixelsPerSlice;
							for (int kernelRow = 0; kernelRow < nKernelRows; kernelRow++) {
								boolean skipRow = false;
								int kr = imageRow + kernelRow - nHalfKernelRows;
								if (kr < 0) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = 0;
											break;
										case WRAP:
											while (kr < 0)
												kr += imHeight;
											break;
										case REFLECT:
											kr = -(1 + kr);
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}
								if (kr >= imHeight) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = imHeight - 1;
											break;
										case WRAP:
											while (kr >= imHeight)
												kr -= imHeight;
											break;
										case REFLECT:
											kr = imHeight + (imHeight - 1) - kr;
											if (kr < 0)
												skipRow = true;
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}

								if (!skipRow) {
									int kernelRowIndex = kernelPixelRowIndex + kr * imWidth;
									for (int kernelCol = 0; kernelCol < nKernelCols; kernelCol++) {
										boolean skipCol = false;
										int kc = imageCol + kernelCol - nHalfKernelCols;
										if (kc < 0) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = 0;
													break;
												case WRAP:
													while (kc < 0)
														kc += imWidth;
													break;
												case REFLECT:
													kc = -(1 + kc);
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}
										if (kc >= imWidth) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = imWidth - 1;
													break;
												case WRAP:
													while (kc >= imWidth)
														kc -= imWidth;
													break;
												case REFLECT:
													kc = imWidth + (imWidth - 1) - kc;
													if (kc < 0)
														skipCol = true;
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}

										if (!skipCol) {
											int kernelPixelIndex = kernelRowIndex + kc;
											// Widening a signed byte keeps its sign, so a stored
											// -1 contributes -1.
											float pixel = pixels[kernelPixelIndex];
											data += pixel * this.weights[kernelSlice][kernelRow][kernelCol];
										}
									} // for col
								}
							} // for row
						}
					} // for slice
					// Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2. The value is
					// clamped to -128 to 127 before the cast because a bare byte cast wraps, e.g.
					// 130 would become -126.
					float pixValue = Math.round(data);
					if (pixValue > Byte.MAX_VALUE)
						pixValue = Byte.MAX_VALUE;
					else if (pixValue < Byte.MIN_VALUE)
						pixValue = Byte.MIN_VALUE;
					filteredPixels[pixelRowIndex + imageCol] = (byte) pixValue;
				} // for col
			} // for row
		} // for slice
		// put the results in the old pixels array
		for (int pixelIndex = 0; pixelIndex < filteredPixels.length; pixelIndex++) {
			// Copy-back runs only after every pixel is computed, so a cancellation leaves the
			// caller's array untouched.
			pixels[pixelIndex] = filteredPixels[pixelIndex];
		}
    } // filterInPlaceByte

	/**
	 * Applies this filter in-place to an unsigned byte array, optionally updating a MonitorWorker that can cancel the filtering.
	 * The array is updated in-place.
	 * <p>
	 * There are also versions of this method for various data types.
	 *
	 * @param pixels       the image pixels, in a linear byte array covering all slices. The array should be
	 *                     (imWidth*imHeight*nImSlices) long. It is replaced in-place with the filtered values.
	 * @param imWidth      the image width in pixels.
	 * @param imHeight     the image height in pixels.
	 * @param nImSlices    the number of image slices in the pixels array.
	 * @param monitor      a MonitorWorker to allow the progress of the filtering to be tracked, and cancelled
	 *                     if required. May be null in which case no progess can be tracked or cancelled.
	 * @param printProgress if set, then progress '.'s will be printed to standard output.
	 *
	 * @throws CancelledException if the monitor thread was terminated prematurely.
	 */
	@Override
	public void filterInPlaceUByte(final byte[] pixels,
								   final int imWidth, final int imHeight, final int nImSlices,
								   final MonitorWorker monitor, final boolean printProgress)
			throws CancelledException {
    	// Separate buffer so that outputs are computed from unfiltered neighbours; the mask on
    	// read and on write keeps the unsigned meaning across the copy.
    	byte[] filteredPixels = new byte[imWidth * imHeight * nImSlices];
		final int nKernelCols = this.getNKernelCols(); // width of kernel
		final int nKernelRows = this.getNKernelRows(); // height of kernel
		final int nKernelSlices = this.getNKernelSlices(); // depth of kernel
		final int nHalfKernelCols = nKernelCols / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelRows = nKernelRows / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelSlices = nKernelSlices / 2; // this must be an odd number, so this number is exact
		final int nPixelsPerSlice = imHeight * imWidth;
		int pixelRowIndex;
		int progress = 0;

		final int dotGap = Math.max(1, nImSlices * imHeight / 40);

		for (int imageSlice = 0; imageSlice < nImSlices; imageSlice++) {
			int slicePixelIndex = imageSlice * nPixelsPerSlice;
			for (int imageRow = 0; imageRow < imHeight; imageRow++) {
				// give the monitor a change to cancel the filtering operation
				if (monitor != null) {
					monitor.checkCancelled(progress++);
				}

				if (printProgress && ((imageSlice * imHeight) + imageRow) % dotGap == 0)
					System.out.print(".");

				pixelRowIndex = slicePixelIndex + imageRow * imWidth;
				for (int imageCol = 0; imageCol < imWidth; imageCol++) {
					float data = 0.0f;
					for (int kernelSlice = 0; kernelSlice < nKernelSlices; kernelSlice++) {
						boolean skipSlice = false;
						int ks = imageSlice + kernelSlice - nHalfKernelSlices;
						if (ks < 0) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = 0;
									break;
								case WRAP:
									while (ks < 0)
										ks += nImSlices;
									break;
								case REFLECT:
									ks = -(1 + ks);
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}
						if (ks >= nImSlices) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = nImSlices - 1;
									break;
								case WRAP:
									while (ks >= nImSlices)
										ks -= nImSlices;
									break;
								case REFLECT:
									ks = nImSlices + (nImSlices - 1) - ks;
									if (ks < 0)
										skipSlice = true;
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}

						if (!skipSlice) {
							int kernelPixelRowIndex = ks * nPixelsPerSlice;
							for (int kernelRow = 0; kernelRow < nKernelRows; kernelRow++) {
								boolean skipRow = false;
								int kr = imageRow + kernelRow - nHalfKernelRows;
								if (kr < 0) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = 0;
											break;
										case WRAP:
											while (kr < 0)
												kr += imHeight;
											break;
										case REFLECT:
											kr = -(1 + kr);
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}
								if (kr >= imHeight) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = imHeight - 1;
											break;
										case WRAP:
											while (kr >= imHeight)
												kr -= imHeight;
											break;
										case REFLECT:
											kr = imHeight + (imHeight - 1) - kr;
											if (kr < 0)
												skipRow = true;
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}

								if (!skipRow) {
									int kernelRowIndex = kernelPixelRowIndex + kr * imWidth;
									for (int kernelCol = 0; kernelCol < nKernelCols; kernelCol++) {
										boolean skipCol = false;
										int kc = imageCol + kernelCol - nHalfKernelCols;
										if (kc < 0) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = 0;
													break;
												case WRAP:
													while (kc < 0)
														kc += imWidth;
													break;
												case REFLECT:
													kc = -(1 + kc);
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}
										if (kc >= imWidth) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = imWidth - 1;
													break;
												case WRAP:
													while (kc >= imWidth)
														kc -= imWidth;
													break;
												case REFLECT:
													kc = imWidth + (imWidth - 1) - kc;
													if (kc < 0)
														skipCol = true;
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}

										if (!skipCol) {
											int kernelPixelIndex = kernelRowIndex + kc;
											// The mask reads the byte as 0 to 255, so a stored -56
											// counts as 200.
											float pixel = pixels[kernelPixelIndex] & 0xFF;
											data += pixel * this.weights[kernelSlice][kernelRow][kernelCol];
										}
									} // for col
								}
							} // for row
						}
					} // for slice
					// Clamped to 0 to 255 before storing: 300.2 rounds to 300 and becomes 255, and
					// -3 becomes 0.
					float pixValue = Math.round(data);
					if (pixValue > 255.0f)
						pixValue = 255.0f;
					else if (pixValue < 0.0f)
						pixValue = 0.0f;
					// Values 128 to 255 are stored as negative bytes, e.g. 200 becomes -56, which
					// reads back as 200 through the same mask.
					filteredPixels[pixelRowIndex + imageCol] = (byte) ((short)pixValue & 0xFF);
				} // for col
			} // for row
		} // for slice
		// put the results in the old array
		for (int pixelIndex = 0; pixelIndex < filteredPixels.length; pixelIndex++) {
			pixels[pixelIndex] = filteredPixels[pixelIndex];
		}
    } // filterInPlaceUByte

	/**
	 * Applies this filter in-place to a short array, optionally updating a MonitorWorker that can cancel the filtering.
	 * There are also versions of this method for various data types.
	 *
	 * @param pixels       the image pixels, in a linear short array covering all slices. The array should be
	 *                     (imWidth*imHeight*nImSlices) long. It is replaced in-place with the filtered values.
	 * @param imWidth      the image width in pixels.
	 * @param imHeight     the image height in pixels.
	 * @param nImSlices    the number of image slices in the pixels array.
	 * @param monitor      a MonitorWorker to allow the progress of the filtering to be tracked, and cancelled
	 *                     if required. May be null in which case no progess can be tracked or cancelled.
	 * @param printProgress if set, then progress '.'s will be printed to standard output.
	 *
	 * @throws CancelledException if the monitor thread was terminated prematurely.
	 */
	@Override
	public void filterInPlaceShort(final short[] pixels,
								   final int imWidth, final int imHeight, final int nImSlices,
								   final MonitorWorker monitor, final boolean printProgress)
			throws CancelledException {
		// Separate buffer so that outputs are computed from unfiltered neighbours; pixels changes
		// only in the copy loop at the end.
		short[] filteredPixels = new short[imWidth * imHeight * nImSlices];
		final int nKernelCols = this.getNKernelCols(); // width of kernel
		final int nKernelRows = this.getNKernelRows(); // height of kernel
		final int nKernelSlices = this.getNKernelSlices(); // depth of kernel
		final int nHalfKernelCols = nKernelCols / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelRows = nKernelRows / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelSlices = nKernelSlices / 2; // this must be an odd number, so this number is exact
		final int nPixelsPerSlice = imHeight * imWidth;
		int pixelRowIndex;
		int progress = 0;

		final int dotGap = Math.max(1, nImSlices * imHeight / 40);

		for (int imageSlice = 0; imageSlice < nImSlices; imageSlice++) {
			int slicePixelIndex = imageSlice * nPixelsPerSlice;
			for (int imageRow = 0; imageRow < imHeight; imageRow++) {
				// give the monitor a change to cancel the filtering operation
				if (monitor != null) {
					monitor.checkCancelled(progress++);
				}

				if (printProgress && ((imageSlice * imHeight) + imageRow) % dotGap == 0)
					System.out.print(".");

				pixelRowIndex = slicePixelIndex + imageRow * imWidth;
				for (int imageCol = 0; imageCol < imWidth; imageCol++) {
					float data = 0.0f;
					for (int kernelSlice = 0; kernelSlice < nKernelSlices; kernelSlice++) {
						boolean skipSlice = false;
						int ks = imageSlice + kernelSlice - nHalfKernelSlices;
						if (ks < 0) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = 0;
									break;
								case WRAP:
									while (ks < 0)
										ks += nImSlices;
									break;
								case REFLECT:
									ks = -(1 + ks);
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}
						if (ks >= nImSlices) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = nImSlices - 1;
									break;
								case WRAP:
									while (ks >= nImSlices)
										ks -= nImSlices;
									break;
								case REFLECT:
									ks = nImSlices + (nImSlices - 1) - ks;
									if (ks < 0)
										skipSlice = true;
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}

						if (!skipSlice) {
							int kernelPixelRowIndex = ks * nPixelsPerSlice;
							for (int kernelRow = 0; kernelRow < nKernelRows; kernelRow++) {
								boolean skipRow = false;
								int kr = imageRow + kernelRow - nHalfKernelRows;
								if (kr < 0) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = 0;
											break;
										case WRAP:
											while (kr < 0)
												kr += imHeight;
											break;
										case REFLECT:
											kr = -(1 + kr);
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}
								if (kr >= imHeight) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = imHeight - 1;
											break;
										case WRAP:
											while (kr >= imHeight)
												kr -= imHeight;
											break;
										case REFLECT:
											kr = imHeight + (imHeight - 1) - kr;
											if (kr < 0)
												skipRow = true;
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}

								if (!skipRow) {
									int kernelRowIndex = kernelPixelRowIndex + kr * imWidth;
									for (int kernelCol = 0; kernelCol < nKernelCols; kernelCol++) {
										boolean skipCol = false;
										int kc = imageCol + kernelCol - nHalfKernelCols;
										if (kc < 0) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = 0;
													break;
												case WRAP:
													while (kc < 0)
														kc += imWidth;
													break;
												case REFLECT:
													kc = -(1 + kc);
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}
										if (kc >= imWidth) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = imWidth - 1;
													break;
												case WRAP:
													while (kc >= imWidth)
														kc -= imWidth;
													break;
												case REFLECT:
													kc = imWidth + (imWidth - 1) - kc;
													if (kc < 0)
														skipCol = true;
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}

										if (!skipCol) {
											int kernelPixelIndex = kernelRowIndex + kc;
											// Widening a signed short keeps its sign, so a stored
											// -1 contributes -1.
											float pixel = pixels[kernelPixelIndex];
											data += pixel * this.weights[kernelSlice][kernelRow][kernelCol];
										}
									} // for col
								}
							} // for row
						}
					} // for slice
					// Clamped to -32768 to 32767 before the cast because a bare short cast wraps,
					// e.g. 40000 would become -25536.
					float pixValue = Math.round(data);
					if (pixValue > Short.MAX_VALUE)
						pixValue = Short.MAX_VALUE;
					else if (pixValue < Short.MIN_VALUE)
						pixValue = Short.MIN_VALUE;
					filteredPixels[pixelRowIndex + imageCol] = (short) pixValue;
				} // for col
			} // for row
		} // for slice
		// put the results in the old array
		for (int pixelIndex = 0; pixelIndex < filteredPixels.length; pixelIndex++) {
			pixels[pixelIndex] = filteredPixels[pixelIndex];
		}
	} // filterInPlaceShort

	/**
	 * Applies this filter in-place to a unsigned short array, optionally updating a MonitorWorker that can cancel the filtering.
	 * The array is updated in-place.
	 * <p>
	 * There are also versions of this method for various data types.
	 *
	 * @param pixels       the image pixels, in a linear short array covering all slices. The array should be
	 *                     (imWidth*imHeight*nImSlices) long. It is replaced in-place with the filtered values.
	 * @param imWidth      the image width in pixels.
	 * @param imHeight     the image height in pixels.
	 * @param nImSlices    the number of image slices in the pixels array.
	 * @param monitor      a MonitorWorker to allow the progress of the filtering to be tracked, and cancelled
	 *                     if required. May be null in which case no progess can be tracked or cancelled.
	 * @param printProgress if set, then progress '.'s will be printed to standard output.
	 *
	 * @throws CancelledException if the monitor thread was terminated prematurely.
	 */
	@Override
	public void filterInPlaceUShort(final short[] pixels,
								   final int imWidth, final int imHeight, final int nImSlices,
								   final MonitorWorker monitor, final boolean printProgress)
			throws CancelledException {
		// Separate buffer so that outputs are computed from unfiltered neighbours; pixels changes
		// only in the copy loop at the end.
		short[] filteredPixels = new short[imWidth * imHeight * nImSlices];
		final int nKernelCols = this.getNKernelCols(); // width of kernel
		final int nKernelRows = this.getNKernelRows(); // height of kernel
		final int nKernelSlices = this.getNKernelSlices(); // depth of kernel
		final int nHalfKernelCols = nKernelCols / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelRows = nKernelRows / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelSlices = nKernelSlices / 2; // this must be an odd number, so this number is exact
		final int nPixelsPerSlice = imHeight * imWidth;
		int pixelRowIndex;
		int progress = 0;

		final int dotGap = Math.max(1, nImSlices * imHeight / 40);

		for (int imageSlice = 0; imageSlice < nImSlices; imageSlice++) {
			int slicePixelIndex = imageSlice * nPixelsPerSlice;
			for (int imageRow = 0; imageRow < imHeight; imageRow++) {
				// give the monitor a change to cancel the filtering operation
				if (monitor != null) {
					monitor.checkCancelled(progress++);
				}

				if (printProgress && ((imageSlice * imHeight) + imageRow) % dotGap == 0)
					System.out.print(".");

				pixelRowIndex = slicePixelIndex + imageRow * imWidth;
				for (int imageCol = 0; imageCol < imWidth; imageCol++) {
					float data = 0.0f;
					for (int kernelSlice = 0; kernelSlice < nKernelSlices; kernelSlice++) {
						boolean skipSlice = false;
						int ks = imageSlice + kernelSlice - nHalfKernelSlices;
						if (ks < 0) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = 0;
									break;
								case WRAP:
									while (ks < 0)
										ks += nImSlices;
									break;
								case REFLECT:
									ks = -(1 + ks);
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}
						if (ks >= nImSlices) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = nImSlices - 1;
									break;
								case WRAP:
									while (ks >= nImSlices)
										ks -= nImSlices;
									break;
								case REFLECT:
									ks = nImSlices + (nImSlices - 1) - ks;
									if (ks < 0)
										skipSlice = true;
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}

						if (!skipSlice) {
							int kernelPixelRowIndex = ks * nPixelsPerSlice;
							for (int kernelRow = 0; kernelRow < nKernelRows; kernelRow++) {
								boolean skipRow = false;
								int kr = imageRow + kernelRow - nHalfKernelRows;
								if (kr < 0) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = 0;
											break;
										case WRAP:
											while (kr < 0)
												kr += imHeight;
											break;
										case REFLECT:
											kr = -(1 + kr);
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}
								if (kr >= imHeight) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = imHeight - 1;
											break;
										case WRAP:
											while (kr >= imHeight)
												kr -= imHeight;
											break;
										case REFLECT:
											kr = imHeight + (imHeight - 1) - kr;
											if (kr < 0)
												skipRow = true;
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}

								if (!skipRow) {
									int kernelRowIndex = kernelPixelRowIndex + kr * imWidth;
									for (int kernelCol = 0; kernelCol < nKernelCols; kernelCol++) {
										boolean skipCol = false;
										int kc = imageCol + kernelCol - nHalfKernelCols;
										if (kc < 0) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = 0;
													break;
												case WRAP:
													while (kc < 0)
														kc += imWidth;
													break;
												case REFLECT:
													kc = -(1 + kc);
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}
										if (kc >= imWidth) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = imWidth - 1;
													break;
												case WRAP:
													while (kc >= imWidth)
														kc -= imWidth;
													break;
												case REFLECT:
													kc = imWidth + (imWidth - 1) - kc;
													if (kc < 0)
														skipCol = true;
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}

										if (!skipCol) {
											int kernelPixelIndex = kernelRowIndex + kc;
											// The mask reads the short as 0 to 65535, so a stored
											// -1 counts as 65535.
											float pixel = pixels[kernelPixelIndex] & 0xFFFF;
											data += pixel * this.weights[kernelSlice][kernelRow][kernelCol];
										}
									} // for col
								}
							} // for row
						}
					} // for slice
					// Clamped to 0 to 65535 before storing.
					float pixValue = Math.round(data);
					if (pixValue > (float)0xFFFF)
						pixValue = (float)0xFFFF;
					else if (pixValue < 0.0f)
						pixValue = 0.0f;
					// Values above 32767 are stored as negative shorts, e.g. 40000 becomes -25536,
					// which reads back as 40000 through the same mask.
					filteredPixels[pixelRowIndex + imageCol] = (short) ((int)pixValue & 0xFFFF);
				} // for col
			} // for row
		} // for slice
		// put the results in the old array
		for (int pixelIndex = 0; pixelIndex < filteredPixels.length; pixelIndex++) {
			pixels[pixelIndex] = filteredPixels[pixelIndex];
		}
	} // filterInPlaceUShort

	/**
	 * Applies this filter in-place to an integer array, optionally updating a MonitorWorker that can cancel the filtering.
	 * There are also versions of this method for various data types.
	 *
	 * @param pixels       the image pixels, in a linear int array covering all slices. The array should be
	 *                     (imWidth*imHeight*nImSlices) long. It is replaced in-place with the filtered values.
	 * @param imWidth      the image width in pixels.
	 * @param imHeight     the image height in pixels.
	 * @param nImSlices    the number of image slices in the pixels array.
	 * @param monitor      a MonitorWorker to allow the progress of the filtering to be tracked, and cancelled
	 *                     if required. May be null in which case no progess can be tracked or cancelled.
	 * @param printProgress if set, then progress '.'s will be printed to standard output.
	 *
	 * @throws CancelledException if the monitor thread was terminated prematurely.
	 */
	@Override
	public void filterInPlaceInt(final int[] pixels,
								 final int imWidth, final int imHeight, final int nImSlices,
								 final MonitorWorker monitor, final boolean printProgress)
			throws CancelledException {
		// Separate buffer so that outputs are computed from unfiltered neighbours; pixels changes
		// only in the copy loop at the end.
		int[] filteredPixels = new int[imWidth * imHeight * nImSlices];
		final int nKernelCols = this.getNKernelCols(); // width of kernel
		final int nKernelRows = this.getNKernelRows(); // height of kernel
		final int nKernelSlices = this.getNKernelSlices(); // depth of kernel
		final int nHalfKernelCols = nKernelCols / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelRows = nKernelRows / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelSlices = nKernelSlices / 2; // this must be an odd number, so this number is exact
		final int nPixelsPerSlice = imHeight * imWidth;
		int pixelRowIndex;
		int progress = 0;

		final int dotGap = Math.max(1, nImSlices * imHeight / 40);

		for (int imageSlice = 0; imageSlice < nImSlices; imageSlice++) {
			int slicePixelIndex = imageSlice * nPixelsPerSlice;
			for (int imageRow = 0; imageRow < imHeight; imageRow++) {
				// give the monitor a change to cancel the filtering operation
				if (monitor != null) {
					monitor.checkCancelled(progress++);
				}

				if (printProgress && ((imageSlice * imHeight) + imageRow) % dotGap == 0)
					System.out.print(".");

				pixelRowIndex = slicePixelIndex + imageRow * imWidth;
				for (int imageCol = 0; imageCol < imWidth; imageCol++) {
					float data = 0.0f;
					for (int kernelSlice = 0; kernelSlice < nKernelSlices; kernelSlice++) {
						boolean skipSlice = false;
						int ks = imageSlice + kernelSlice - nHalfKernelSlices;
						if (ks < 0) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = 0;
									break;
								case WRAP:
									while (ks < 0)
										ks += nImSlices;
									break;
								case REFLECT:
									ks = -(1 + ks);
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}
						if (ks >= nImSlices) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = nImSlices - 1;
									break;
								case WRAP:
									while (ks >= nImSlices)
										ks -= nImSlices;
									break;
								case REFLECT:
									ks = nImSlices + (nImSlices - 1) - ks;
									if (ks < 0)
										skipSlice = true;
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}

						if (!skipSlice) {
							int kernelPixelRowIndex = ks * nPixelsPerSlice;
							for (int kernelRow = 0; kernelRow < nKernelRows; kernelRow++) {
								boolean skipRow = false;
								int kr = imageRow + kernelRow - nHalfKernelRows;
								if (kr < 0) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = 0;
											break;
										case WRAP:
											while (kr < 0)
												kr += imHeight;
											break;
										case REFLECT:
											kr = -(1 + kr);
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}
								if (kr >= imHeight) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = imHeight - 1;
											break;
										case WRAP:
											while (kr >= imHeight)
												kr -= imHeight;
											break;
										case REFLECT:
											kr = imHeight + (imHeight - 1) - kr;
											if (kr < 0)
												skipRow = true;
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}

								if (!skipRow) {
									int kernelRowIndex = kernelPixelRowIndex + kr * imWidth;
									for (int kernelCol = 0; kernelCol < nKernelCols; kernelCol++) {
										boolean skipCol = false;
										int kc = imageCol + kernelCol - nHalfKernelCols;
										if (kc < 0) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = 0;
													break;
												case WRAP:
													while (kc < 0)
														kc += imWidth;
													break;
												case REFLECT:
													kc = -(1 + kc);
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}
										if (kc >= imWidth) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = imWidth - 1;
													break;
												case WRAP:
													while (kc >= imWidth)
														kc -= imWidth;
													break;
												case REFLECT:
													kc = imWidth + (imWidth - 1) - kc;
													if (kc < 0)
														skipCol = true;
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}

										if (!skipCol) {
											int kernelPixelIndex = kernelRowIndex + kc;
											// Each int pixel is converted to float before it is
											// weighted.
											float pixel = pixels[kernelPixelIndex];
											data += pixel * this.weights[kernelSlice][kernelRow][kernelCol];
										}
									} // for col
								}
							} // for row
						}
					} // for slice
					float pixValue = Math.round(data);
					if (pixValue > (float)Integer.MAX_VALUE)
						pixValue = (float)Integer.MAX_VALUE;
					else if (pixValue < (float)Integer.MIN_VALUE)
						pixValue = (float)Integer.MIN_VALUE;
					filteredPixels[pixelRowIndex + imageCol] = (int)pixValue;
				} // for col
			} // for row
		} // for slice
		// put the results in the old array
		for (int pixelIndex = 0; pixelIndex < filteredPixels.length; pixelIndex++) {
			pixels[pixelIndex] = filteredPixels[pixelIndex];
		}
	} // filterInPlaceInt

	/**
	 * Applies this filter in-place to an unsigned integer array, optionally updating a MonitorWorker that can cancel the filtering.
	 * The array is updated in-place.
	 * <p>
	 * There are also versions of this method for various data types.
	 *
	 * @param pixels       the image pixels, in a linear int array covering all slices. The array should be
	 *                     (imWidth*imHeight*nImSlices) long. It is replaced in-place with the filtered values.
	 * @param imWidth      the image width in pixels.
	 * @param imHeight     the image height in pixels.
	 * @param nImSlices    the number of image slices in the pixels array.
	 * @param monitor      a MonitorWorker to allow the progress of the filtering to be tracked, and cancelled
	 *                     if required. May be null in which case no progess can be tracked or cancelled.
	 * @param printProgress if set, then progress '.'s will be printed to standard output.
	 *
	 * @throws CancelledException if the monitor thread was terminated prematurely.
	 */
	@Override
	public void filterInPlaceUInt(final int[] pixels,
								 final int imWidth, final int imHeight, final int nImSlices,
								 final MonitorWorker monitor, final boolean printProgress)
			throws CancelledException {
		// Separate buffer so that outputs are computed from unfiltered neighbours; pixels changes
		// only in the copy loop at the end.
		int[] filteredPixels = new int[imWidth * imHeight * nImSlices];
		final int nKernelCols = this.getNKernelCols(); // width of kernel
		final int nKernelRows = this.getNKernelRows(); // height of kernel
		final int nKernelSlices = this.getNKernelSlices(); // depth of kernel
		final int nHalfKernelCols = nKernelCols / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelRows = nKernelRows / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelSlices = nKernelSlices / 2; // this must be an odd number, so this number is exact
		final int nPixelsPerSlice = imHeight * imWidth;
		int pixelRowIndex;
		int progress = 0;

		final int dotGap = Math.max(1, nImSlices * imHeight / 40);

		for (int imageSlice = 0; imageSlice < nImSlices; imageSlice++) {
			int slicePixelIndex = imageSlice * nPixelsPerSlice;
			for (int imageRow = 0; imageRow < imHeight; imageRow++) {
				// give the monitor a change to cancel the filtering operation
				if (monitor != null) {
					monitor.checkCancelled(progress++);
				}

				if (printProgress && ((imageSlice * imHeight) + imageRow) % dotGap == 0)
					System.out.print(".");

				pixelRowIndex = slicePixelIndex + imageRow * imWidth;
				for (int imageCol = 0; imageCol < imWidth; imageCol++) {
					float data = 0.0f;
					for (int kernelSlice = 0; kernelSlice < nKernelSlices; kernelSlice++) {
						boolean skipSlice = false;
						int ks = imageSlice + kernelSlice - nHalfKernelSlices;
						if (ks < 0) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = 0;
									break;
								case WRAP:
									while (ks < 0)
										ks += nImSlices;
									break;
								case REFLECT:
									ks = -(1 + ks);
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}
						if (ks >= nImSlices) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = nImSlices - 1;
									break;
								case WRAP:
									while (ks >= nImSlices)
										ks -= nImSlices;
									break;
								case REFLECT:
									ks = nImSlices + (nImSlices - 1) - ks;
									if (ks < 0)
										skipSlice = true;
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}

						if (!skipSlice) {
							int kernelPixelRowIndex = ks * nPixelsPerSlice;
							for (int kernelRow = 0; kernelRow < nKernelRows; kernelRow++) {
								boolean skipRow = false;
								int kr = imageRow + kernelRow - nHalfKernelRows;
								if (kr < 0) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = 0;
											break;
										case WRAP:
											while (kr < 0)
												kr += imHeight;
											break;
										case REFLECT:
											kr = -(1 + kr);
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}
								if (kr >= imHeight) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = imHeight - 1;
											break;
										case WRAP:
											while (kr >= imHeight)
												kr -= imHeight;
											break;
										case REFLECT:
											kr = imHeight + (imHeight - 1) - kr;
											if (kr < 0)
												skipRow = true;
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}

								if (!skipRow) {
									int kernelRowIndex = kernelPixelRowIndex + kr * imWidth;
									for (int kernelCol = 0; kernelCol < nKernelCols; kernelCol++) {
										boolean skipCol = false;
										int kc = imageCol + kernelCol - nHalfKernelCols;
										if (kc < 0) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = 0;
													break;
												case WRAP:
													while (kc < 0)
														kc += imWidth;
													break;
												case REFLECT:
													kc = -(1 + kc);
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}
										if (kc >= imWidth) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = imWidth - 1;
													break;
												case WRAP:
													while (kc >= imWidth)
														kc -= imWidth;
													break;
												case REFLECT:
													kc = imWidth + (imWidth - 1) - kc;
													if (kc < 0)
														skipCol = true;
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}

										if (!skipCol) {
											int kernelPixelIndex = kernelRowIndex + kc;
											// Masking with a long constant widens to long without
											// sign extension, so a stored -1 is read as 4294967295
											// before conversion to float.
											float pixel = pixels[kernelPixelIndex] & 0xFFFFFFFFL;
											data += pixel * this.weights[kernelSlice][kernelRow][kernelCol];
										}
									} // for col
								}
							} // for row
						}
					} // for slice
					float pixValue = Math.round((double)data);
					if (pixValue > (float)(0xFFFFFFFFL))
						pixValue = (float)(0xFFFFFFFFL);
					else if (pixValue < 0.0f)
						pixValue = 0.0f;
					filteredPixels[pixelRowIndex + imageCol] = (int)((long)pixValue & 0xFFFFFFFFL);
				} // for col
			} // for row
		} // for slice
		// put the results in the old array
		for (int pixelIndex = 0; pixelIndex < filteredPixels.length; pixelIndex++) {
			pixels[pixelIndex] = filteredPixels[pixelIndex];
		}
	} // filterInPlaceUInt

	/**
	 * Applies this filter in-place to a long integer array, optionally updating a MonitorWorker that can cancel the filtering.
	 * There are also versions of this method for various data types.
	 *
	 * @param pixels       the image pixels, in a linear long array covering all slices. The array should be
	 *                     (imWidth*imHeight*nImSlices) long. It is replaced in-place with the filtered values.
	 * @param imWidth      the image width in pixels.
	 * @param imHeight     the image height in pixels.
	 * @param nImSlices    the number of image slices in the pixels array.
	 * @param monitor      a MonitorWorker to allow the progress of the filtering to be tracked, and cancelled
	 *                     if required. May be null in which case no progess can be tracked or cancelled.
	 * @param printProgress if set, then progress '.'s will be printed to standard output.
	 *
	 * @throws CancelledException if the monitor thread was terminated prematurely.
	 */
	@Override
	public void filterInPlaceLong(final long[] pixels,
								  final int imWidth, final int imHeight, final int nImSlices,
								  final MonitorWorker monitor, final boolean printProgress)
			throws CancelledException {
		// Separate buffer so that outputs are computed from unfiltered neighbours; pixels changes
		// only in the copy loop at the end.
		long[] filteredPixels = new long[imWidth * imHeight * nImSlices];
		final int nKernelCols = this.getNKernelCols(); // width of kernel
		final int nKernelRows = this.getNKernelRows(); // height of kernel
		final int nKernelSlices = this.getNKernelSlices(); // depth of kernel
		final int nHalfKernelCols = nKernelCols / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelRows = nKernelRows / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelSlices = nKernelSlices / 2; // this must be an odd number, so this number is exact
		final int nPixelsPerSlice = imHeight * imWidth;
		int pixelRowIndex;
		int progress = 0;

		final int dotGap = Math.max(1, nImSlices * imHeight / 40);

		for (int imageSlice = 0; imageSlice < nImSlices; imageSlice++) {
			int slicePixelIndex = imageSlice * nPixelsPerSlice;
			for (int imageRow = 0; imageRow < imHeight; imageRow++) {
				// give the monitor a change to cancel the filtering operation
				if (monitor != null) {
					monitor.checkCancelled(progress++);
				}

				if (printProgress && ((imageSlice * imHeight) + imageRow) % dotGap == 0)
					System.out.print(".");

				pixelRowIndex = slicePixelIndex + imageRow * imWidth;
				for (int imageCol = 0; imageCol < imWidth; imageCol++) {
					float data = 0.0f;
					for (int kernelSlice = 0; kernelSlice < nKernelSlices; kernelSlice++) {
						boolean skipSlice = false;
						int ks = imageSlice + kernelSlice - nHalfKernelSlices;
						if (ks < 0) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = 0;
									break;
								case WRAP:
									while (ks < 0)
										ks += nImSlices;
									break;
								case REFLECT:
									ks = -(1 + ks);
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}
						if (ks >= nImSlices) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = nImSlices - 1;
									break;
								case WRAP:
									while (ks >= nImSlices)
										ks -= nImSlices;
									break;
								case REFLECT:
									ks = nImSlices + (nImSlices - 1) - ks;
									if (ks < 0)
										skipSlice = true;
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}

						if (!skipSlice) {
							int kernelPixelRowIndex = ks * nPixelsPerSlice;
							for (int kernelRow = 0; kernelRow < nKernelRows; kernelRow++) {
								boolean skipRow = false;
								int kr = imageRow + kernelRow - nHalfKernelRows;
								if (kr < 0) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = 0;
											break;
										case WRAP:
											while (kr < 0)
												kr += imHeight;
											break;
										case REFLECT:
											kr = -(1 + kr);
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}
								if (kr >= imHeight) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = imHeight - 1;
											break;
										case WRAP:
											while (kr >= imHeight)
												kr -= imHeight;
											break;
										case REFLECT:
											kr = imHeight + (imHeight - 1) - kr;
											if (kr < 0)
												skipRow = true;
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}

								if (!skipRow) {
									int kernelRowIndex = kernelPixelRowIndex + kr * imWidth;
									for (int kernelCol = 0; kernelCol < nKernelCols; kernelCol++) {
										boolean skipCol = false;
										int kc = imageCol + kernelCol - nHalfKernelCols;
										if (kc < 0) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = 0;
													break;
												case WRAP:
													while (kc < 0)
														kc += imWidth;
													break;
												case REFLECT:
													kc = -(1 + kc);
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}
										if (kc >= imWidth) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = imWidth - 1;
													break;
												case WRAP:
													while (kc >= imWidth)
														kc -= imWidth;
													break;
												case REFLECT:
													kc = imWidth + (imWidth - 1) - kc;
													if (kc < 0)
														skipCol = true;
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}

										if (!skipCol) {
											int kernelPixelIndex = kernelRowIndex + kc;
											// Each long pixel is converted to float before it is
											// weighted.
											float pixel = pixels[kernelPixelIndex];
											data += pixel * this.weights[kernelSlice][kernelRow][kernelCol];
										}
									} // for col
								}
							} // for row
						}
					} // for slice
					float pixValue = Math.round((double)data);
					if (pixValue > (float)Long.MAX_VALUE)
						pixValue = (float)Long.MAX_VALUE;
					else if (pixValue < (float)Long.MIN_VALUE)
						pixValue = (float)Long.MIN_VALUE;
					filteredPixels[pixelRowIndex + imageCol] = (long)pixValue;
				} // for col
			} // for row
		} // for slice
		// put the results in the old array
		for (int pixelIndex = 0; pixelIndex < filteredPixels.length; pixelIndex++) {
			pixels[pixelIndex] = filteredPixels[pixelIndex];
		}
	} // filterInPlaceLong

	/**
	 * Applies this filter in-place to a float array.
	 * There are also versions of this method for various data types.
	 *
	 * @param pixels       the image pixels, in a linear float array covering all slices. The array should be
	 *                     (imWidth*imHeight*nImSlices) long. It is replaced in-place with the filtered values.
	 * @param imWidth      the image width in pixels.
	 * @param imHeight     the image height in pixels.
	 * @param nImSlices    the number of image slices in the pixels array.
	 * @param monitor      a MonitorWorker to allow the progress of the filtering to be tracked, and cancelled
	 *                     if required. May be null in which case no progess can be tracked or cancelled.
	 * @param printProgress if set, then progress '.'s will be printed to standard output.
	 *
	 * @throws CancelledException if the monitor thread was terminated prematurely.
	 */
	@Override
	public void filterInPlaceFloat(final float[] pixels,
								   final int imWidth, final int imHeight, final int nImSlices,
								   final MonitorWorker monitor, final boolean printProgress)
			throws CancelledException {
		// Separate buffer so that outputs are computed from unfiltered neighbours; pixels changes
		// only in the copy loop at the end.
		float[] filteredPixels = new float[imWidth * imHeight * nImSlices];
		final int nKernelCols = this.getNKernelCols(); // width of kernel
		final int nKernelRows = this.getNKernelRows(); // height of kernel
		final int nKernelSlices = this.getNKernelSlices(); // depth of kernel
		final int nHalfKernelCols = nKernelCols / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelRows = nKernelRows / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelSlices = nKernelSlices / 2; // this must be an odd number, so this number is exact
		final int nPixelsPerSlice = imHeight * imWidth;
		int pixelRowIndex;
		int progress = 0;

		final int dotGap = Math.max(1, nImSlices * imHeight / 40);

		for (int imageSlice = 0; imageSlice < nImSlices; imageSlice++) {
			int slicePixelIndex = imageSlice * nPixelsPerSlice;
			for (int imageRow = 0; imageRow < imHeight; imageRow++) {
				// give the monitor a change to cancel the filtering operation
				if (monitor != null) {
					monitor.checkCancelled(progress++);
				}

				if (printProgress && ((imageSlice * imHeight) + imageRow) % dotGap == 0)
					System.out.print(".");

				pixelRowIndex = slicePixelIndex + imageRow * imWidth;
				for (int imageCol = 0; imageCol < imWidth; imageCol++) {
					float data = 0.0f;
					for (int kernelSlice = 0; kernelSlice < nKernelSlices; kernelSlice++) {
						boolean skipSlice = false;
						int ks = imageSlice + kernelSlice - nHalfKernelSlices;
						if (ks < 0) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = 0;
									break;
								case WRAP:
									while (ks < 0)
										ks += nImSlices;
									break;
								case REFLECT:
									ks = -(1 + ks);
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}
						if (ks >= nImSlices) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = nImSlices - 1;
									break;
								case WRAP:
									while (ks >= nImSlices)
										ks -= nImSlices;
									break;
								case REFLECT:
									ks = nImSlices + (nImSlices - 1) - ks;
									if (ks < 0)
										skipSlice = true;
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}

						if (!skipSlice) {
							int kernelPixelRowIndex = ks * nPixelsPerSlice;
							for (int kernelRow = 0; kernelRow < nKernelRows; kernelRow++) {
								boolean skipRow = false;
								int kr = imageRow + kernelRow - nHalfKernelRows;
								if (kr < 0) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = 0;
											break;
										case WRAP:
											while (kr < 0)
												kr += imHeight;
											break;
										case REFLECT:
											kr = -(1 + kr);
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}
								if (kr >= imHeight) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = imHeight - 1;
											break;
										case WRAP:
											while (kr >= imHeight)
												kr -= imHeight;
											break;
										case REFLECT:
											kr = imHeight + (imHeight - 1) - kr;
											if (kr < 0)
												skipRow = true;
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}

								if (!skipRow) {
									int kernelRowIndex = kernelPixelRowIndex + kr * imWidth;
									for (int kernelCol = 0; kernelCol < nKernelCols; kernelCol++) {
										boolean skipCol = false;
										int kc = imageCol + kernelCol - nHalfKernelCols;
										if (kc < 0) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = 0;
													break;
												case WRAP:
													while (kc < 0)
														kc += imWidth;
													break;
												case REFLECT:
													kc = -(1 + kc);
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}
										if (kc >= imWidth) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = imWidth - 1;
													break;
												case WRAP:
													while (kc >= imWidth)
														kc -= imWidth;
													break;
												case REFLECT:
													kc = imWidth + (imWidth - 1) - kc;
													if (kc < 0)
														skipCol = true;
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}

										if (!skipCol) {
											int kernelPixelIndex = kernelRowIndex + kc;
											float pixel = pixels[kernelPixelIndex];
											data += pixel * this.weights[kernelSlice][kernelRow][kernelCol];
										}
									} // for col
								}
							} // for row
						}
					} // for slice
					// No rounding or clamping for float data. A NaN pixel makes every output whose
					// window covers it NaN, even where the weight there is zero, because NaN times
					// zero is NaN.
					filteredPixels[pixelRowIndex + imageCol] = data;
				} // for col
			} // for row
		} // for slice
		// put the results in the old array
		for (int pixelIndex = 0; pixelIndex < filteredPixels.length; pixelIndex++) {
			pixels[pixelIndex] = filteredPixels[pixelIndex];
		}
	} // filterInPlaceFloat

	/**
	 * Applies this filter in-place to a double array.
	 * There are also versions of this method for various data types.
	 *
	 * @param pixels       the image pixels, in a linear double array covering all slices. The array should be
	 *                     (imWidth*imHeight*nImSlices) long. It is replaced in-place with the filtered values.
	 * @param imWidth      the image width in pixels.
	 * @param imHeight     the image height in pixels.
	 * @param nImSlices    the number of image slices in the pixels array.
	 * @param monitor      a MonitorWorker to allow the progress of the filtering to be tracked, and cancelled
	 *                     if required. May be null in which case no progess can be tracked or cancelled.
	 * @param printProgress if set, then progress '.'s will be printed to standard output.
	 *
	 * @throws CancelledException if the monitor thread was terminated prematurely.
	 */
	@Override
	public void filterInPlaceDouble(final double[] pixels,
								   final int imWidth, final int imHeight, final int nImSlices,
								   final MonitorWorker monitor, final boolean printProgress)
			throws CancelledException {
		// Separate buffer so that outputs are computed from unfiltered neighbours; pixels changes
		// only in the copy loop at the end.
		double[] filteredPixels = new double[imWidth * imHeight * nImSlices];
		final int nKernelCols = this.getNKernelCols(); // width of kernel
		final int nKernelRows = this.getNKernelRows(); // height of kernel
		final int nKernelSlices = this.getNKernelSlices(); // depth of kernel
		final int nHalfKernelCols = nKernelCols / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelRows = nKernelRows / 2; // this must be an odd number, so this number is exact
		final int nHalfKernelSlices = nKernelSlices / 2; // this must be an odd number, so this number is exact
		final int nPixelsPerSlice = imHeight * imWidth;
		int pixelRowIndex;
		int progress = 0;

		final int dotGap = Math.max(1, nImSlices * imHeight / 40);

		for (int imageSlice = 0; imageSlice < nImSlices; imageSlice++) {
			int slicePixelIndex = imageSlice * nPixelsPerSlice;
			for (int imageRow = 0; imageRow < imHeight; imageRow++) {
				// give the monitor a change to cancel the filtering operation
				if (monitor != null) {
					monitor.checkCancelled(progress++);
				}

				if (printProgress && ((imageSlice * imHeight) + imageRow) % dotGap == 0)
					System.out.print(".");

				pixelRowIndex = slicePixelIndex + imageRow * imWidth;
				for (int imageCol = 0; imageCol < imWidth; imageCol++) {
					// The sum is kept in double; each float weight is widened to double for its
					// product.
					double data = 0.0;
					for (int kernelSlice = 0; kernelSlice < nKernelSlices; kernelSlice++) {
						boolean skipSlice = false;
						int ks = imageSlice + kernelSlice - nHalfKernelSlices;
						if (ks < 0) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = 0;
									break;
								case WRAP:
									while (ks < 0)
										ks += nImSlices;
									break;
								case REFLECT:
									ks = -(1 + ks);
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}
						if (ks >= nImSlices) { // need to apply boundary conditions
							switch (this.boundaryCondition) {
								case NEAREST:
									ks = nImSlices - 1;
									break;
								case WRAP:
									while (ks >= nImSlices)
										ks -= nImSlices;
									break;
								case REFLECT:
									ks = nImSlices + (nImSlices - 1) - ks;
									if (ks < 0)
										skipSlice = true;
									break;
								case ZERO:
									skipSlice = true;
									break;
								default:
									throw new InternalError("unknown switch in case: " + this.boundaryCondition);
							}
						}

						if (!skipSlice) {
							int kernelPixelRowIndex = ks * nPixelsPerSlice;
							for (int kernelRow = 0; kernelRow < nKernelRows; kernelRow++) {
								boolean skipRow = false;
								int kr = imageRow + kernelRow - nHalfKernelRows;
								if (kr < 0) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = 0;
											break;
										case WRAP:
											while (kr < 0)
												kr += imHeight;
											break;
										case REFLECT:
											kr = -(1 + kr);
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}
								if (kr >= imHeight) { // need to apply boundary conditions
									switch (this.boundaryCondition) {
										case NEAREST:
											kr = imHeight - 1;
											break;
										case WRAP:
											while (kr >= imHeight)
												kr -= imHeight;
											break;
										case REFLECT:
											kr = imHeight + (imHeight - 1) - kr;
											if (kr < 0)
												skipRow = true;
											break;
										case ZERO:
											skipRow = true;
											break;
										default:
											throw new InternalError("unknown switch in case: " + this.boundaryCondition);
									}
								}

								if (!skipRow) {
									int kernelRowIndex = kernelPixelRowIndex + kr * imWidth;
									for (int kernelCol = 0; kernelCol < nKernelCols; kernelCol++) {
										boolean skipCol = false;
										int kc = imageCol + kernelCol - nHalfKernelCols;
										if (kc < 0) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = 0;
													break;
												case WRAP:
													while (kc < 0)
														kc += imWidth;
													break;
												case REFLECT:
													kc = -(1 + kc);
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}
										if (kc >= imWidth) { // need to apply boundary conditions
											switch (this.boundaryCondition) {
												case NEAREST:
													kc = imWidth - 1;
													break;
												case WRAP:
													while (kc >= imWidth)
														kc -= imWidth;
													break;
												case REFLECT:
													kc = imWidth + (imWidth - 1) - kc;
													if (kc < 0)
														skipCol = true;
													break;
												case ZERO:
													skipCol = true;
													break;
												default:
													throw new InternalError("unknown switch in case: " + this.boundaryCondition);
											}
										}

										if (!skipCol) {
											int kernelPixelIndex = kernelRowIndex + kc;
											// Each double pixel is used as is; only the float
											// weight is widened.
											double pixel = pixels[kernelPixelIndex];
											data += pixel * this.weights[kernelSlice][kernelRow][kernelCol];
										}
									} // for col
								}
							} // for row
						}
					} // for slice
					// As in the float version, values are stored unrounded and NaN spreads through
					// every window that covers it.
					filteredPixels[pixelRowIndex + imageCol] = data;
				} // for col
			} // for row
		} // for slice
		// put the results in the old array
		for (int pixelIndex = 0; pixelIndex < filteredPixels.length; pixelIndex++) {
			pixels[pixelIndex] = filteredPixels[pixelIndex];
		}
	} // filterInPlaceDouble


	/**
	 * Returns details of this filter kernel as a String.
	 *
	 * @return details of this filter kernel as a String.
	 */
	@Override
	public String toString() {
		// The header lists slices, then rows, then columns.
		StringBuilder result = new StringBuilder(this.getClass().getSimpleName() + " " + this.weights.length +
												 "x" + this.weights[0].length + "x" +
												 this.weights[0][0].length + " weights ");
		result.append("[");
		for (int k = 0; k < this.weights.length; k++) {
			{
				result.append("[");
				for (int j = 0; j < this.weights[k].length; j++) {
					{
						result.append("[");
						for (int i = 0; i < this.weights[k][j].length; i++) {
							// Values within a row are comma-separated, but rows and slices are
							// joined with no separator, e.g. a 1x2x3 kernel prints as
							// [[[a,b,c][d,e,f]]].
							result.append(Float.toString(this.weights[k][j][i]));
							if (i != this.weights[k][j].length - 1)
								result.append(",");
						} // for col
						result.append("]");
					} // for row
				}
				result.append("]");
			}
		}
		result.append("]");

		return result.toString();
	} // toString

} // FixedWeightsKernelFilter
