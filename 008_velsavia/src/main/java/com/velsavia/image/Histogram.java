package com.velsavia.image;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.MessageType;
import com.velsavia.util.BitSet;

import java.util.Arrays;

/**
 * A class for calculating histograms.
 */
public class Histogram
{
    /**
     * The minimum value represented by the data.
     */
    private final double histoMin;

    /**
     * The number of counts in the bin.
     */
    private final double[] counts;

    /**
     * The width of each bin (the same for all bins).
     */
    private final double binWidth;

    /**
     * Constructor when bin counts, bin width and bin min are already known.
     *
     * @param counts   bin counts; the length of this array defined the number of bins.
     * @param histoMin minimum bin value.
     * @param binWidth bin width (i.e. the width of EVERY bin).
     */
    public Histogram(double[] counts, double histoMin, double binWidth)
    {
        // The array is kept, not copied, so later changes by the caller show up in this histogram.
        this.counts = counts;
        this.histoMin = histoMin;
        this.binWidth = binWidth;
    }

    /**
     * Create a new histogram from a ReadableImage.
     *
     * @param img the image to calculate the histogram of.
     * @return a new histogram of the image.
     * @throws InvalidImageException if there is a problem with the image.
     */
    public static Histogram newInstance(ReadableImage img)
            throws InvalidImageException
    {
        int nSlices = img.getTotalNSlices();
        PixelDataType imageType = img.getPixelDataType();
        int nPixels2D = img.getNCols() * img.getNRows();

        // to create a histogram from a multi-slice image correctly
        // we need to know the minimum and maximum values from the data
        // over all slices, and use this to calculate the number of histogram bins.

        // so run through all the slices to find the min and max values
        double overallMin = Double.POSITIVE_INFINITY;
        double overallMax = Double.NEGATIVE_INFINITY;

        Object slice = null;
        for (int slicei = 0; slicei < nSlices; slicei++)
        {
            // The previous slice array is passed back in on each iteration.
            slice = img.getSlice(slice, slicei);

            // Each slice is histogrammed only to learn its range, and then discarded.
            Histogram sliceHist = new Histogram(slice, imageType, ComplexMode.MAGNITUDE);
            if (sliceHist.getHistoMin() < overallMin)
                overallMin = sliceHist.getHistoMin();
            // The maximum depends on the type, so it is read with the image's pixel type.
            if (sliceHist.getHistoMax(imageType) > overallMax)
                overallMax = sliceHist.getHistoMax(imageType);
        }

        // now we know min and max values, create new histogram
        slice = img.getSlice(slice, 0);
        // The histogram is sized from the range over all slices, so later slices fit its bins.
        // Slice 0 seeds it, and the loop below starts at 1.
        Histogram result = new Histogram(img.getSlice(0), 0, nPixels2D, imageType, overallMin, overallMax,
                ComplexMode.MAGNITUDE);

        // now add the values in all the slices to the histogram
        for (int slicei = 1; slicei < nSlices; slicei++)
        {
            slice = img.getSlice(slice, slicei);
            result.addValues(slice, 0, nPixels2D, imageType, ComplexMode.MAGNITUDE);
        }
        return result;
    } // end of newInstance()

    /**
     * Create a histogram from an Object. The object data type is determined by the image type.
     * This version takes the whole object.
     * The minimum and maximum values are taken from the data itself.
     *
     * @param data the data. The data must be of a type consistent the imageType parameter.
     * @param type the data type; this determines how the data is interpreted.
     * @throws InvalidImageException if the imageType is not appropriate for creating a histogram,
     *                               or there is a problem with the data.
     */
    public Histogram(Object data,
                     PixelDataType type)
            throws InvalidImageException
    {
        this(data, 0, type.getNPixels(data), type);
    }

    /**
     * Create a Histogram from an Object. The object data type is determined by the image type.
     *
     * @param data the data (must be of the appropriate type, for example if type
     *             is UBYTE, then data must be a byte array.
     * @param type the data type; this determines how the data is interpreted.
     * @param mode represents the way complex data is represented (magnitude, phase, real or imaginary).
     *             May be <code>null</code> for non-complex types.
     * @throws InvalidImageException if the imageType is not appropriate for creating a Histogram,
     *                               or there is a problem with the data.
     */
    public Histogram(Object data,
                     PixelDataType type,
                     ComplexMode mode)
            throws InvalidImageException
    {
        this(data, 0, type.getNPixels(data), type, mode);
    }

    /**
     * Creates a histogram from an Object. The object data type is determined by the image type.
     * For BINARY type. there is one bin for true, and one for false. The histogram is ALWAYS drawn
     * with the min value representing false and one unit wide.
     * The minimum and maximum values are taken from the data itself.
     *
     * @param data   the data (must be of the appropriate type, for example if type
     *               is UBYTE, then data must be a byte array).
     * @param offset the index of the first entry in the data array from which to
     *               create the histogram.
     * @param nPix   the number of data elements to use from the data array,
     *               starting from the offset.
     * @param type   the data type; this determines how the data is interpreted.
     * @throws InvalidImageException if the imageType is not appropriate for creating a histogram,
     *                               or there is a problem with the data.
     */
    public Histogram(Object data,
                     int offset,
                     int nPix,
                     PixelDataType type)
            throws InvalidImageException
    {
        // A null mode means complex types are rejected by getMinMax.
        this(data, offset, nPix, type, getMinMax(data, offset, nPix, type, (ComplexMode) null),
                (ComplexMode) null);
    }

    /**
     * Creates a histogram from an Object. The object data type is determined by the image type.
     * The minimum and maximum values are taken from the data itself.
     *
     * @param data   the data (must be of the appropriate type, for example if type
     *               is UBYTE, then data must be a byte array).
     * @param offset the index of the first entry in the data array from which to
     *               create the histogram.
     * @param nPix   the number of data elements to use from the data array,
     *               starting from the offset.
     * @param type   the data type; this determines how the data is interpreted.
     * @param mode   represents the way complex data is represented (magnitude, phase, real or imaginary).
     *               May be <code>null</code> for non-complex types.
     * @throws InvalidImageException if the imageType is not appropriate for creating a Histogram,
     *                               or there is a problem with the data.
     */
    public Histogram(Object data,
                     int offset,
                     int nPix,
                     PixelDataType type,
                     ComplexMode mode)
            throws InvalidImageException
    {
        this(data, offset, nPix, type, getMinMax(data, offset, nPix, type, mode), mode);
    }

    /**
     * Private method for creating a histogram from an Object.
     * The minimum and maximum values are taken from the data itself.
     *
     * @param data     the data (must be of the appropriate type, for example if type
     *                 is UBYTE, then data must be a byte array).
     * @param offset   the index of the first entry in the data array from which to
     *                 create the histogram.
     * @param nPix     the number of data elements to use from the data array,
     *                 starting from the offset.
     * @param type     the data type; this determines how the data is interpreted.
     * @param range    the range of values in the data.
     * @param cplxCalc represents the way complex data is represented (magnitude, phase, real or imaginary).
     *                 May be <code>null</code> for non-complex types.
     * @throws InvalidImageException if the imageType is not appropriate for creating a Histogram,
     *                               or there is a problem with the data.
     */
    private Histogram(Object data,
                      int offset,
                      int nPix,
                      PixelDataType type,
                      double[] range,
                      ComplexMode cplxCalc)
            throws InvalidImageException
    {
        // range[0] is the minimum and range[1] the maximum, as returned by getMinMax.
        this(data, offset, nPix, type, range[0], range[1], cplxCalc);
    }

    /**
     * Explicit constructor; allows the exact bins to be configured.
     *
     * @param data    the data (must be of the appropriate type, for example if type
     *                is UBYTE, then data must be a byte array).
     * @param offset  the index of the first entry in the data array from which to create the histogram.
     * @param nPix    the number of data elements to use from the data array, starting from the offset.
     * @param type    the data type; this determines how the data is interpreted.
     * @param histMin the lower bound of the first bin.
     * @param histMax the upper bound of the histogram; used to calculate the number of bins.
     * @param binSize the size of each bin.
     * @param cplxCalc represents the way complex data is represented (magnitude, phase, real or imaginary).
     *                May be <code>null</code> for non-complex types.
     * @throws InvalidImageException if the imageType is not appropriate for creating a Histogram,
     *                               or there is a problem with the data.
     */
    public Histogram(Object data,
                     int offset,
                     int nPix,
                     PixelDataType type,
                     double histMin,
                     double histMax,
                     double binSize,
                     ComplexMode cplxCalc)
            throws InvalidImageException
    {
        // The ceiling makes the bins cover histMax even when the range is not a whole number of
        // bins.
        int nBins = (int) Math.ceil((histMax - histMin) / binSize);
        // When the range divides exactly into bins, an extra bin is added so that a value equal to
        // histMax still has an index. Example: min 0, max 10, size 2 gives 5 bins covering [0,10),
        // so a sixth bin is added for 10. With max 11 the ceiling already gives 6 bins covering
        // [0,12).
        if (nBins * binSize == histMax - histMin) // make sure I add an extra bin, otherwise last few pixels are lost
            nBins += 1;

        this.counts = new double[nBins];
        this.binWidth = binSize;
        this.histoMin = histMin;

        this.addValues(data, offset, nPix, type, cplxCalc);
    }

    /**
     * Creates a histogram from an Object of arbitrary data type, with a specified min and max
     * values.  The number of bins in the histogram is determined automatically by this constructor
     * using the calcBins() method.
     *
     * @param data    the data (must be of the appropriate type, for example if type is UBYTE,
     *                then data must be a byte array).
     * @param offset  the index of the first entry in the data array from which to create the histogram.
     * @param nPix    the number of data elements to use from the data array, starting from the offset.
     * @param type    the data type; this determines how the data is interpreted.
     * @param histMin the minimum value for the histogram.
     * @param histMax the maximum value for the histogram.
     * @param cplxCalc represents the way complex data is represented (magnitude, phase, real or imaginary).
     *                 May be <code>null</code> for non-complex types.
     * @throws InvalidImageException if the imageType is not appropriate for creating a Histogram,
     *                               or there is a problem with the data.
     */
    public Histogram(Object data,
                     int offset,
                     int nPix,
                     PixelDataType type,
                     double histMin,
                     double histMax,
                     ComplexMode cplxCalc)
            throws InvalidImageException
    {
        BinSpec binSpec = Histogram.calcBins(histMin, histMax, type, cplxCalc);
        this.counts = new double[binSpec.nBins];
        this.binWidth = binSpec.binWidth;
        // The histogram minimum comes from the spec and can be below histMin, since calcBins
        // rounds it down to a bin edge.
        this.histoMin = binSpec.min;
        this.addValues(data, offset, nPix, type, cplxCalc);
    } // end of Histogram(Object, histMin, histMax, cplxCalc) constructor

    /**
     * Creates a histogram from an Object of arbitrary data type, with a specified min and max
     * values, and a specified number of bins.  The bin spec is calculated automatically.
     * <p>
     * Once the histogram is made, you can add values using the addValues() method.
     *
     * @param data    the data (must be of the appropriate type, for example if type is UBYTE,
     *                then data must be a byte array).
     * @param offset  the index of the first entry in the data array from which to create the histogram.
     * @param nPix    the number of data elements to use from the data array, starting from the offset.
     * @param type    the data type; this determines how the data is interpreted.
     * @param histMin the minimum value for the histogram.
     * @param histMax the maximum value for the histogram.
     * @param nBins   the desired number of histogram bins.
     * @param cplxCalc represents the way complex data is represented (magnitude, phase, real or imaginary).
     *                 May be <code>null</code> for non-complex types.
     * @throws InvalidImageException if the imageType is not appropriate for creating a Histogram,
     *                               or there is a problem with the data.
     */
    public Histogram(Object data,
                     int offset,
                     int nPix,
                     PixelDataType type,
                     double histMin,
                     double histMax,
                     int nBins,
                     ComplexMode cplxCalc)
            throws InvalidImageException
    {
        BinSpec binSpec = Histogram.calcBins(histMin, histMax, nBins, type, cplxCalc);
        this.counts = new double[binSpec.nBins];
        this.binWidth = binSpec.binWidth;
        this.histoMin = binSpec.min;
        this.addValues(data, offset, nPix, type, cplxCalc);
    } // end of Histogram(Object, histMin, histMax, nBins, cplxCalc) constructor

    /**
     * Copy Constructor.
     *
     * @param hist Histogram to make a copy of.
     */
    public Histogram(Histogram hist)
    {
        this.histoMin = hist.histoMin;
        this.binWidth = hist.binWidth;
        // Unlike the array constructor, this copies the counts, so the two histograms never share
        // bins.
        this.counts = Arrays.copyOf(hist.counts, hist.counts.length);
    }

    /**
     * Add additional values to existing histogram.
     *
     * @param data    the data (must be of the appropriate type, for example if type is UBYTE,
     *                then data must be a byte array).
     * @param offset  the index of the first entry in the data array from which to create the histogram.
     * @param nPix    the number of data elements to use from the data array, starting from the offset.
     * @param type    the data type; this determines how the data is interpreted.
     * @param cplxCalc represents the way complex data is represented (magnitude, phase, real or imaginary).
     *                 May be <code>null</code> for non-complex types.
     * @throws InvalidImageException if the imageType is not appropriate for creating a histogram,
     *                               or there is a problem with the data.
     */
    public void addValues(Object data, int offset, int nPix, PixelDataType type, ComplexMode cplxCalc)
            throws InvalidImageException
    {
        double histMax = this.getHistoMax(type); // work out the maximum limit
        // The integer-type cases index bins by the pixel value minus this floor. With a
        // non-integral histoMin, the bin edges are therefore taken from the floored value.
        int startInt = (int) Math.floor(this.histoMin); // get the starting value
        switch (type)
        {
            case BINARY:
                // check histoMin & histoMax
                if (this.histoMin != 0.0 || histMax != 1.0)
                    throw new InvalidImageException("a Binary image needs min and max histogram bin values of 0 and 1");
                BitSet imageBits = (BitSet) data;
                double trueBefore = this.counts[1];
                for (int pixi = 0; pixi < nPix; pixi++)
                    if (imageBits.get(offset + pixi))
                        this.counts[1]++;
                // The false count is not counted directly; it is derived as nPix minus the bin-1
                // count added by this call.
                this.counts[0] += nPix - (this.counts[1] - trueBefore); // now calculate the number of 0's (false)
                break;
            case UBYTE:
                // nothing magic here, but need to deal with signed bytes
                byte[] ubyteImage = (byte[]) data;
                int bytePixel;
                // loop over pixels
                if (this.binWidth != 1.0)
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        // Masking with 0xFF reads the signed byte as unsigned, so -1 becomes 255.
                        bytePixel = (int) ubyteImage[offset + pixi] & 0xFF;
                        // Integer values are kept when they lie in [startInt, histMax], both ends
                        // inclusive. This is unlike the floating-point cases, which exclude
                        // histMax.
                        if (!(bytePixel < startInt || bytePixel > histMax))
                            this.counts[(int) (((double) (bytePixel - startInt)) / this.binWidth)]++;
                    } // end of pixel loop
                }
                else
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        bytePixel = (int) ubyteImage[offset + pixi] & 0xFF;
                        // With width 1 the bin index is just the offset from startInt, which
                        // avoids a division per pixel.
                        if (!(bytePixel < startInt || bytePixel > histMax))
                            this.counts[bytePixel - startInt]++;
                    } // end of pixel loop
                }
                break;
            case BYTE:
                byte[] byteImage = (byte[]) data;
                // loop over pixels
                if (this.binWidth != 1.0)
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        int pixValue = (int) byteImage[offset + pixi];
                        if (!(pixValue < startInt || pixValue > histMax))
                            this.counts[(int) ((pixValue - startInt) / this.binWidth)]++;
                    }
                }
                else
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        int pixValue = (int) byteImage[offset + pixi];
                        if (!(pixValue < startInt || pixValue > histMax))
                            this.counts[pixValue - startInt]++;
                    }
                }
                break;
            case RGB_BY_PLANE:
                // much like greyscale images (UBYTE), but the luminance is calculated from the three planes
                byte[] RGBPlaneImage = (byte[]) data;
                int rgbpPixValue;
                // The planes are stored one after another, each of length/3 bytes. Example: 4
                // pixels take 12 bytes, and pixel 1 reads indices 1, 5 and 9.
                int byteArraySize = RGBPlaneImage.length / 3;
                // loop over pixels
                if (this.binWidth != 1.0)
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        rgbpPixValue = PixelDataType.toLuminance(RGBPlaneImage[offset + pixi],
                                RGBPlaneImage[offset + pixi + byteArraySize],
                                RGBPlaneImage[offset + pixi + (2 * byteArraySize)]);
                        if (!(rgbpPixValue < this.histoMin || rgbpPixValue > histMax))
                            this.counts[(int) ((rgbpPixValue - startInt) / this.binWidth)]++;
                    } // end of pixel loop
                }
                else
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        rgbpPixValue = PixelDataType.toLuminance(RGBPlaneImage[offset + pixi],
                                RGBPlaneImage[offset + pixi + byteArraySize],
                                RGBPlaneImage[offset + pixi + (2 * byteArraySize)]);
                        if (!(rgbpPixValue < this.histoMin || rgbpPixValue > histMax))
                            this.counts[rgbpPixValue - startInt]++;
                    } // end of pixel loop
                }
                break;
            case RGB_INTERLACED:
            case COLOURPACKED:
                // like the byte case, but the luminance is calculated from the interleaved components
                byte[] RGBImage = (byte[]) data;
                int rgbPixValue;
                // loop over pixels
                int nBandsPerPixel = type.getArrayElementsPerPixel();
                if (this.binWidth != 1.0)
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        // The components are interleaved with nBandsPerPixel elements per pixel.
                        // Only the first three are used, and any further band is skipped.
                        rgbPixValue = PixelDataType.toLuminance(RGBImage[nBandsPerPixel * (offset + pixi)],
                                RGBImage[nBandsPerPixel * (offset + pixi) + 1],
                                RGBImage[nBandsPerPixel * (offset + pixi) + 2]);
                        if (!(rgbPixValue < this.histoMin || rgbPixValue > histMax))
                            this.counts[(int) ((rgbPixValue - startInt) / this.binWidth)]++;
                    } // end of pixel loop
                }
                else
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        rgbPixValue = PixelDataType.toLuminance(RGBImage[nBandsPerPixel * (offset + pixi)],
                                RGBImage[nBandsPerPixel * (offset + pixi) + 1],
                                RGBImage[nBandsPerPixel * (offset + pixi) + 2]);
                        if (!(rgbPixValue < this.histoMin || rgbPixValue > histMax))
                            this.counts[rgbPixValue - startInt]++;
                    } // end of pixel loop
                }
                break;
            case SHORT:
                short[] shortImage = (short[]) data;
                // loop over pixels
                if (this.binWidth != 1.0)
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        int pixelValue = (int) shortImage[offset + pixi];
                        if (!(pixelValue < startInt || pixelValue > histMax))
                            this.counts[(int) Math.floor(((double) (pixelValue - startInt)) / this.binWidth)]++;
                    }
                }
                else
                {
                    // When the histogram starts at 0, the value indexes the bin directly.
                    if (startInt == 0)
                    {
                        for (int pixi = 0; pixi < nPix; pixi++)
                        {
                            int pixelValue = (int) shortImage[offset + pixi];
                            if (!(pixelValue < startInt || pixelValue > histMax))
                                this.counts[pixelValue]++;
                        }
                    }
                    else
                    {
                        for (int pixi = 0; pixi < nPix; pixi++)
                        {
                            int pixelValue = (int) shortImage[offset + pixi];
                            if (!(pixelValue < startInt || pixelValue > histMax))
                                this.counts[pixelValue - startInt]++;
                        }
                    }
                }
                break;
            case USHORT:
                short[] ushortImage = (short[]) data;
                // loop over pixels
                if (this.binWidth != 1.0)
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        // Masking with 0xFFFF reads the short as unsigned, so -1 becomes 65535.
                        int pixelValue = 0xFFFF & (int) ushortImage[offset + pixi];
                        if (!(pixelValue < startInt || pixelValue > histMax))
                            this.counts[(int) ((pixelValue - startInt) / this.binWidth)]++;
                    }
                } else
                {
                    for (int pixi = 0; pixi < nPix; pixi++)
                    {
                        int pixelValue = 0xFFFF & (int) ushortImage[offset + pixi];
                        if (!(pixelValue < startInt || pixelValue > histMax))
                            this.counts[pixelValue - startInt]++;
                    }
                }
                break;
            case INT:
                int[] intImage = (int[]) data;
                for (int pixi = 0; pixi < nPix; pixi++)
                {
                    // The value is widened to long so that subtracting startInt cannot overflow
                    // int.
                    long pixelValue = intImage[offset + pixi];
                    if (!(pixelValue < startInt || pixelValue > histMax))
                        this.counts[(int) ((pixelValue - startInt) / this.binWidth)]++;
                }
                break;
            case UINT:
                int[] uintImage = (int[]) data;
                for (int pixi = 0; pixi < nPix; pixi++)
                {
                    // The low 32 bits are read as unsigned, so -1 becomes 4294967295.
                    long longPixel = ((long) uintImage[offset + pixi]) & 0x00FFFFFFFFL;
                    if (!(longPixel < startInt || longPixel > histMax))
                        this.counts[(int) ((longPixel - startInt) / this.binWidth)]++;
                }
                break;
            case LONG:
                long[] longImage = (long[]) data;
                for (int pixi = 0; pixi < nPix; pixi++)
                {
                    long longPixel = longImage[offset + pixi];
                    if (!(longPixel < startInt || longPixel > histMax))
                        this.counts[(int) ((longPixel - startInt) / this.binWidth)]++;
                }
                break;
            case FLOAT:
                float[] floatImage = (float[]) data;
                float floatPixValue;
                for (int pixi = 0; pixi < nPix; pixi++)
                {
                    floatPixValue = floatImage[offset + pixi];
                    // don't include NaN, or infinite numbers in the calculation
                    if (!Float.isNaN(floatPixValue) && !Float.isInfinite(floatPixValue))
                        if (!(floatPixValue < this.histoMin || floatPixValue >= histMax))
                            this.counts[(int) Math.floor((floatPixValue - this.histoMin) / this.binWidth)]++;
                }
                break;
            case DOUBLE:
                double[] doubleImage = (double[]) data;
                double doublePixValue;
                for (int pixi = 0; pixi < nPix; pixi++)
                {
                    doublePixValue = doubleImage[offset + pixi];
                    // don't include NaN, or infinite numbers in the calculation
                    if (!Double.isNaN(doublePixValue) && !Double.isInfinite(doublePixValue))
                        if (!(doublePixValue < this.histoMin || doublePixValue >= histMax))
                            this.counts[(int) Math.floor((doublePixValue - this.histoMin) / this.binWidth)]++;
                }
                break;
            case COMPLEX:
                float realImgPixel, imagImgPixel;
                // Complex data needs a mode to reduce each pixel to one real value.
                if (cplxCalc == null)
                    throw new InvalidImageException("the complex calculation mode must be specified for Complex images");
                // this is like the float case, but we have to calculate the intensity first.
                float complexImgPixValue;
                float[] complexImage = (float[]) data;
                for (int pixi = 0; pixi < nPix; pixi++)
                {
                    // don't use magnitude calculation if possible (slow)
                    if (cplxCalc == ComplexMode.REAL)
                    {
                        // Complex data is interleaved: element 2k is the real part of pixel k and
                        // 2k+1 the imaginary part. REAL and IMAGINARY read a single element, and
                        // the check at the end filters NaN and infinity.
                        complexImgPixValue = complexImage[2 * (offset + pixi)];
                    } else if (cplxCalc == ComplexMode.IMAGINARY)
                    {
                        complexImgPixValue = complexImage[2 * (offset + pixi) + 1];
                    } else
                    {
                        // need real and complex part to calculate magnitude or phase
                        realImgPixel = complexImage[2 * (offset + pixi)];
                        imagImgPixel = complexImage[2 * (offset + pixi) + 1];
                        // don't include NaN or infinite numbers in calculation
                        if (!Float.isNaN(realImgPixel) && !Float.isNaN(imagImgPixel))
                        {
                            if (!Float.isInfinite(realImgPixel) && !Float.isInfinite(imagImgPixel))
                            {
                                if (cplxCalc == ComplexMode.MAGNITUDE)
                                    complexImgPixValue = (float) Math.sqrt(realImgPixel * realImgPixel +
                                            imagImgPixel * imagImgPixel);
                                else // assume phase
                                    complexImgPixValue = (float) Math.atan2(imagImgPixel, realImgPixel);
                            } else
                                complexImgPixValue = Float.POSITIVE_INFINITY;
                        } else
                            complexImgPixValue = Float.NaN;
                    }
                    // don't include NaN, or infinite numbers in the calculation
                    if (!Float.isNaN(complexImgPixValue) && !Float.isInfinite(complexImgPixValue))
                        if (!(complexImgPixValue < this.histoMin || complexImgPixValue >= histMax))
                            this.counts[(int) Math.floor((complexImgPixValue - this.histoMin) / this.binWidth)]++;
                }
                break;
            case DOUBLECOMPLEX:
                double realDoubleImgPixel, imagDoubleImgPixel;
                if (cplxCalc == null)
                    throw new InvalidImageException("the complex calculation mode must be specified for Complex images");
                // this is like the double case, but we have to calculate the intensity first.
                double doubleComplexImgPixValue;
                double[] doubleComplexImage = (double[]) data;
                for (int pixi = 0; pixi < nPix; pixi++)
                {
                    // don't use magnitude calculation if possible (slow)
                    if (cplxCalc == ComplexMode.REAL)
                    {
                        doubleComplexImgPixValue = doubleComplexImage[2 * (offset + pixi)];
                    } else if (cplxCalc == ComplexMode.IMAGINARY)
                    {
                        doubleComplexImgPixValue = doubleComplexImage[2 * (offset + pixi) + 1];
                    } else
                    {
                        // need real and complex part to calculate magnitude or phase
                        realDoubleImgPixel = doubleComplexImage[2 * (offset + pixi)];
                        imagDoubleImgPixel = doubleComplexImage[2 * (offset + pixi) + 1];
                        // don't include NaN or infinite numbers in calculation
                        if (!Double.isNaN(realDoubleImgPixel) && !Double.isNaN(imagDoubleImgPixel))
                        {
                            if (!Double.isInfinite(realDoubleImgPixel) && !Double.isInfinite(imagDoubleImgPixel))
                            {
                                if (cplxCalc == ComplexMode.MAGNITUDE)
                                    doubleComplexImgPixValue = Math.sqrt(realDoubleImgPixel * realDoubleImgPixel +
                                            imagDoubleImgPixel * imagDoubleImgPixel);
                                else // assume phase
                                    doubleComplexImgPixValue = Math.atan2(imagDoubleImgPixel, realDoubleImgPixel);
                            } else
                                doubleComplexImgPixValue = Double.POSITIVE_INFINITY;
                        } else
                            doubleComplexImgPixValue = Double.NaN;
                    }
                    // don't include NaN, or infinite numbers in the calculation
                    if (!Double.isNaN(doubleComplexImgPixValue) && !Double.isInfinite(doubleComplexImgPixValue))
                        if (!(doubleComplexImgPixValue < this.histoMin || doubleComplexImgPixValue >= histMax))
                            this.counts[(int) Math.floor((doubleComplexImgPixValue - this.histoMin) / this.binWidth)]++;
                }
                break;
            default:
                throw new InvalidImageException("cannot create " +
                        Histogram.class.getSimpleName() + " for pixel type " + type.toString());
        }
    }

    /**
     * Return the bin width.
     *
     * @return the bin width, in units of the image data.
     */
    public double getBinWidth()
    {
        return this.binWidth;
    }

    /**
     * Calculate bin specification (i.e. min, max, number of bins and bin size) for a histogram,
     * given a maximum and minimum value of the data and image data type.
     *
     * @param min         the minimum data value to be included in the histogram.
     * @param max         the maximum data value to be included in the histogram.
     * @param type        data type.
     * @param complexMode in the case of complex data types, this says how the intensity is determined.
     *
     * @return a BinSpec containing the min, max, bin width and number of bins to use for this data.
     *
     * @throws InvalidImageException if there is a problem, e.g. the maximum is less than the minimum.
     */
    public static BinSpec calcBins(final double min, final double max, final PixelDataType type,
                                   final ComplexMode complexMode)
            throws InvalidImageException
    {
        if (type.isComplex() && complexMode == ComplexMode.PHASE) // phase
            return new BinSpec(-Math.PI, 360, Math.PI / 180.0);

        // check for a degenerate case
        if (max == min)
            return new BinSpec(min, 1, 1.0);
        else if (max < min)
            throw new InvalidImageException("invalid histogram min/max (min=" + min + " max=" + max + ")");

        BinSpec binSpec;

        switch (type)
        {
            case BINARY: // only 2 bins into which values are placed. Value must be either 0, or above 0.
                binSpec = new BinSpec(0.0, 2, 1.0);
                break;
            case UBYTE: // a histogram for unsigned bytes results in exactly 256 bins.
            case RGB_BY_PLANE:
            case RGB_INTERLACED:
            case COLOURPACKED:
                binSpec = new BinSpec(0.0, 256, 1.0);
                break;
            case BYTE: // a histogram for signed bytes results in exactly 256 bins.
                binSpec = new BinSpec(-128.0, 256, 1.0);
                break;
            case FLOAT:
            case DOUBLE:
            case COMPLEX:
            case DOUBLECOMPLEX:
                // check for infinite or NaN pixels
                if (Double.isInfinite(min) || Double.isInfinite(max))
                    throw new InvalidImageException("cannot calculate histogram bin size " +
                            "for pixels of infinite intensity");
                if (Double.isNaN(min) || Double.isNaN(max))
                    throw new InvalidImageException("cannot calculate histogram bin size " +
                            "for pixels that are Not-a-Number");

                // to get smooth looking histograms for high precision data, the bin width is chosen
                // so that the decade containing the data range is divided into SCALE_FACTOR bins.
                double range = (max - min);
                // Worked example: min 0, max 600.0001 gives log10 ≈ 2.78 and places 3, so the
                // width is 1000/10000 = 0.1. Then binMin is 0 and nBins is ceil(6000.001) = 6001,
                // and the spec gets 6002 bins.
                double dec = StrictMath.log10(range);
                double places = StrictMath.ceil(dec);
                // The width is a power of ten, so bin edges fall on round numbers. Example: min
                // 599, max 600.0001 gives a range of 1.0001 and places 1, so the width is 0.001. A
                // range below 1 gives negative places: a range of 0.05 gives a width of 1e-5.
                double binWidth = Math.pow(10.0, places) / (Histogram.SCALE_FACTOR);
                // The first edge is rounded down to a multiple of the width, so it can be lower
                // than the data minimum. Example: min 0.1234 with width 0.1 gives binMin 0.1.
                double binMin = Math.floor(min / binWidth) * binWidth;
                int nBins = (int) Math.ceil((max - binMin) / binWidth);
                // One bin more than needed covers max when it lies exactly on an edge.
                binSpec = new BinSpec(binMin, nBins + 1, binWidth);
                break;
            default:
            {
                // what's the minimum value? We want a bin which has its boundaries on integer values
                long longMin = (long) Math.floor(min);
                long longMax = (long) Math.floor(max);
                long longBinWidth = 1;
                // calculate the bin width - only one bin per value found in the data
                long longNBins = (longMax - longMin + 1) / longBinWidth;
                // double the bin width until there are no more than 65536 bins
                while (longNBins > 65536)
                {
                    // The width doubles until the count fits. Example: INT data 0..199999 gives
                    // 200000 bins. Width 2 gives 100000, and width 4 gives 50000.
                    longBinWidth *= 2;
                    longNBins = (long) Math.ceil((double) (longMax - longMin + 1) / (double) longBinWidth);
                }
                binSpec = new BinSpec(longMin, (int) longNBins, longBinWidth);
                break;
            }
        }
        return binSpec;
    } // end of calcBins() method

    /**
     * Calculate bin specification (i.e. min, max, number of bins and bin size) for a histogram,
     * given a maximum and minimum value of the data and image data type,
     * <i>and the number of bins</i>.
     *
     * @param min         the minimum data value to be included in the histogram.
     * @param max         the maximum data value to be included in the histogram.
     * @param nBins       the number of bins.
     * @param type        data type.
     * @param complexMode in the case of complex data types, this says how the intensity is determined.
     *
     * @return a BinSpec containing the min, max, bin width and number of bins to use for this data.
     * @throws InvalidImageException if there is a problem, e.g. a negative number of bins or
     *                               the maximum is less than the minimum.
     */
    public static BinSpec calcBins(final double min, final double max, final int nBins, final PixelDataType type,
                                   final ComplexMode complexMode)
            throws InvalidImageException
    {
        // Zero bins passes this check; only negative counts are rejected.
        if (nBins < 0)
            throw new InvalidImageException("invalid number of histogram bins: " + nBins);

        if (type.isComplex() && complexMode == ComplexMode.PHASE) // phase
            return new BinSpec(-Math.PI, nBins, 2.0 * Math.PI / nBins);

        // check for a degenerate case
        if (max == min)
            return new BinSpec(min, nBins, 1.0);
        else if (max < min)
            throw new InvalidImageException("invalid histogram min/max (min=" + min + " max=" + max + ")");

        BinSpec binSpec;

        switch (type)
        {
            case BINARY: // only 2 bins into which values are placed. Value must be either 0, or above 0.
                binSpec = new BinSpec(0.0, 2, 1.0);
                break;
            case UBYTE:
            case BYTE:
            case RGB_BY_PLANE:
            case RGB_INTERLACED:
            case COLOURPACKED:
            case SHORT:
            case USHORT:
                // The width is the number of integer values divided by nBins. Example: UBYTE
                // 0..255 with 64 bins gives a width of 256/64 = 4.0.
                binSpec = new BinSpec((int) Math.floor(min), nBins, (max - min + 1.0) / nBins);
                break;
            case FLOAT:
            case DOUBLE:
            case COMPLEX:
            case DOUBLECOMPLEX:
                // check for infinite or NaN numbers
                if (Double.isInfinite(min) || Double.isInfinite(max))
                    throw new InvalidImageException("cannot calculate histogram bin size " +
                            "for min/max of infinite intensity");
                if (Double.isNaN(min) || Double.isNaN(max))
                    throw new InvalidImageException("cannot calculate histogram bin size " +
                            "for min/max that is NaN (not a number");

                double floatWidth = (max - min) / nBins;
                // Widen the bins until the top edge, as getHistoMax reports it, lies above max.
                for (double step = Math.ulp(floatWidth); min + (nBins * floatWidth) - 1.0e-15 <= max; step *= 2.0)
                    floatWidth += step;
                binSpec = new BinSpec(min, nBins, floatWidth);
                break;
            default:
                // what's the minimum value? We want a bin which has its boundaries on integer values
                long longMin = (long) Math.floor(min);
                long longMax = (long) Math.floor(max);
                // calculate the bin width from the number of bins
                long binWidth = (longMax - longMin + nBins) / nBins;
                binSpec = new BinSpec(longMin, nBins, binWidth);
                break;
        }
        return binSpec;
    } // end of calcBins() method

    /**
     * Get the minimum and maximum values in an object.
     */
    public static double[] getMinMax(Object data, PixelDataType pixelType, ComplexMode cplxCalc)
            throws InvalidImageException
    {
        return Histogram.getMinMax(data, 0, pixelType.getNPixels(data), pixelType, cplxCalc);
    }

    /**
     * get the minimum and maximum values in an Object.
     *
     * @param data      the data.
     * @param start     the index of the first data element to use.
     * @param nPix      the number of data elements to use.
     * @param pixelType image pixel type.
     * @param cplxCalc  if the image is complex, this tells us how to calculate substitute
     *                  values for the complex value. See ComplexMode.
     *
     * @return a double array with the minimum value in double[0], and the maximum in double[1];
     *         both are 0 if no values were found.
     *
     * @throws InvalidImageException if the pixel type is null or not supported, or the
     *                               complex calculation mode is missing for complex data.
     */
    public static double[] getMinMax(Object data, int start, int nPix, PixelDataType pixelType, ComplexMode cplxCalc)
            throws InvalidImageException
    {
        double minVal = Double.POSITIVE_INFINITY; // init with invalid values
        double maxVal = Double.NEGATIVE_INFINITY;
        if (pixelType == null)
            throw new InvalidImageException("unspecified (null) data type");
        if (pixelType == PixelDataType.BINARY)
        {
            minVal = 0.0;
            maxVal = 1.0;
        } else if (pixelType == PixelDataType.UBYTE || pixelType == PixelDataType.RGB_BY_PLANE ||
                pixelType == PixelDataType.RGB_INTERLACED || pixelType == PixelDataType.COLOURPACKED)
        {
            // Types stored as unsigned bytes get the fixed range 0..255 without scanning the data.
            minVal = 0.0;
            maxVal = 255.0;
        } else if (pixelType == PixelDataType.BYTE)
        {
            byte[] byteImage = (byte[]) data;
            byte byteValue;
            for (int inti = 0; inti < nPix; inti++)
            {
                byteValue = byteImage[start + inti];
                if (byteValue < minVal)
                    minVal = byteValue;
                if (byteValue > maxVal)
                    maxVal = byteValue;
            }
        } else if (pixelType == PixelDataType.SHORT)
        {
            short[] shortImage = (short[]) data;
            short shortValue;
            for (int inti = 0; inti < nPix; inti++)
            {
                shortValue = shortImage[start + inti];
                if (shortValue < minVal)
                    minVal = shortValue;
                if (shortValue > maxVal)
                    maxVal = shortValue;
            }
        } else if (pixelType == PixelDataType.USHORT)
        {
            short[] shortImage = (short[]) data;
            int shortValue;
            for (int inti = 0; inti < nPix; inti++)
            {
                shortValue = 0xFFFF & (int) shortImage[start + inti];
                if (shortValue < minVal)
                    minVal = shortValue;
                if (shortValue > maxVal)
                    maxVal = shortValue;
            }
        } else if (pixelType == PixelDataType.INT)
        {
            int[] intImage = (int[]) data;
            int intValue;
            for (int inti = 0; inti < nPix; inti++)
            {
                intValue = intImage[start + inti];
                if (intValue < minVal)
                    minVal = intValue;
                if (intValue > maxVal)
                    maxVal = intValue;
            }
        } else if (pixelType == PixelDataType.UINT)
        {
            int[] intImage = (int[]) data;
            long intValue;
            for (int inti = 0; inti < nPix; inti++)
            {
                intValue = ((long) intImage[start + inti]) & 0x00FFFFFFFFL;
                if (intValue < minVal)
                    minVal = intValue;
                if (intValue > maxVal)
                    maxVal = intValue;
            }
        } else if (pixelType == PixelDataType.LONG)
        {
            long[] longImage = (long[]) data;
            long longValue;
            for (int longi = 0; longi < nPix; longi++)
            {
                longValue = longImage[start + longi];
                if (longValue < minVal)
                    minVal = longValue;
                if (longValue > maxVal)
                    maxVal = longValue;
            }
        } else if (pixelType == PixelDataType.FLOAT)
        {
            float[] floatImage = (float[]) data;
            float floatValue;
            for (int floati = 0; floati < nPix; floati++)
            {
                floatValue = floatImage[start + floati];
                // NaN never compares less or greater, so NaN pixels do not affect min or max.
                // Infinite pixels do.
                if (floatValue < minVal)
                    minVal = floatValue;
                if (floatValue > maxVal)
                    maxVal = floatValue;
            }
        } else if (pixelType == PixelDataType.DOUBLE)
        {
            double[] doubleImage = (double[]) data;
            double doubleValue;
            for (int doublei = 0; doublei < nPix; doublei++)
            {
                doubleValue = doubleImage[start + doublei];
                if (doubleValue < minVal)
                    minVal = doubleValue;
                if (doubleValue > maxVal)
                    maxVal = doubleValue;
            }
        } else if (pixelType == PixelDataType.COMPLEX)
        {
            if (cplxCalc == null)
                throw new InvalidImageException("the complex calculation mode must be specified for Complex images");
            // this is like the float case, but we have to calculate the intensity first.
            double realVal, imagVal, intensity;
            float[] complexImage = (float[]) data;
            // if we're using real, imaginary or magnitude, the min can be 0, and the max can be >> 1.
            // if we're using phase, the min and max must be at min -PI, and max +PI.
            if (cplxCalc == ComplexMode.REAL ||
                    cplxCalc == ComplexMode.IMAGINARY ||
                    cplxCalc == ComplexMode.MAGNITUDE)
                for (int floati = 0; floati < nPix; floati++)
                {
                    realVal = complexImage[2 * (start + floati)];
                    imagVal = complexImage[2 * (start + floati) + 1];
                    intensity = Math.sqrt(realVal * realVal + imagVal * imagVal);
                    // For REAL, IMAGINARY and MAGNITUDE alike, the minimum is the lowest real or
                    // imaginary component and the maximum is the largest magnitude. One range
                    // therefore covers all three modes.
                    if (realVal < minVal)
                        minVal = realVal;
                    if (imagVal < minVal)
                        minVal = imagVal;
                    if (intensity > maxVal)
                        maxVal = intensity;
                } else // phase, assume -PI to PI
            {
                // Phase uses the fixed range -π..π.
                minVal = -Math.PI;
                maxVal = Math.PI;
            }
        } else if (pixelType == PixelDataType.DOUBLECOMPLEX)
        {
            if (cplxCalc == null)
                throw new InvalidImageException("the complex calculation mode must be specified for Complex images");
            // this is like the double case, but we have to calculate the intensity first.
            double realDoubleValue, imagDoubleValue, doubleIntensity;
            double[] doubleComplexImage = (double[]) data;
            // if we're using real, imaginary or magnitude, the min can be 0, and the max can be >> 1.
            // if we're using phase, the min and max must be at min -PI, and max +PI.
            if (cplxCalc == ComplexMode.REAL ||
                    cplxCalc == ComplexMode.IMAGINARY ||
                    cplxCalc == ComplexMode.MAGNITUDE)
                for (int floati = 0; floati < nPix; floati++)
                {
                    realDoubleValue = doubleComplexImage[2 * (start + floati)];
                    imagDoubleValue = doubleComplexImage[2 * (start + floati) + 1];
                    doubleIntensity = Math.sqrt(realDoubleValue * realDoubleValue +
                            imagDoubleValue * imagDoubleValue);
                    if (realDoubleValue < minVal)
                        minVal = realDoubleValue;
                    if (imagDoubleValue < minVal)
                        minVal = imagDoubleValue;
                    if (doubleIntensity > maxVal)
                        maxVal = doubleIntensity;
                } else // phase, assume -PI to PI
            {
                minVal = -Math.PI;
                maxVal = Math.PI;
            }
        } else
            throw new InvalidImageException("cannot find min/max for pixel type " + pixelType.toString());
        // The bounds stay at their initial infinities when nothing was scanned, for example nPix 0
        // or all-NaN float data. In that case {0, 0} is returned.
        if ((minVal == Double.POSITIVE_INFINITY) || (maxVal == Double.NEGATIVE_INFINITY))
            return new double[]{0.0, 0.0};
        else
            return new double[]{minVal, maxVal};
    } // end of getMinMax() method

    /**
     * Calculates a Cumulative Histogram.
     *
     * @return a Histogram with all the counts cumulatively added.
     */
    public Histogram getCumulativeHistogram()
    {
        double[] cumulativeBins = new double[this.counts.length];
        // This needs at least one bin; a zero-length counts array throws here.
        cumulativeBins[0] = this.counts[0];
        for (int bini = 1; bini < this.counts.length; bini++)
            cumulativeBins[bini] = cumulativeBins[bini - 1] + this.counts[bini];
        // Each bin now holds the count up to and including itself, with the same edges as this
        // histogram.
        return new Histogram(cumulativeBins, this.histoMin, this.binWidth);
    } // end of getCumulativeHistogram() method

    /**
     * Get the total number of bins.
     */
    public int getNBins()
    {
        return this.counts.length;
    }

    /**
     * Get the count in a particular bin.
     */
    public double getCount(int bini)
    {
        return this.counts[bini];
    }

    /**
     * Set the count in a particular bin.
     */
    public void setCount(int bini,
                         double val)
    {
        this.counts[bini] = val;
    }

    /**
     * Get the minimum value for the histogram.
     */
    public double getHistoMin()
    {
        return this.histoMin;
    }

    /**
     * Get the maximum value for the histogram.
     *
     * @param imgType image data type.
     *
     * @return maximum value, which depends on image type.
     */
    public double getHistoMax(PixelDataType imgType)
    {
        if (imgType == PixelDataType.FLOAT || imgType == PixelDataType.DOUBLE || imgType == PixelDataType.DOUBLEDOUBLE ||
                imgType.isComplex())
        {
            // For floating-point and complex types the top edge is made exclusive by a tiny
            // margin, and addValues then drops values >= this result. Example: min 0, 10 bins of
            // width 0.1 gives 1.0 - 1e-15.
            return this.histoMin + (this.counts.length * this.binWidth) - 1.0e-15;
        } else
        {
            // For integer types the result is the last value that still falls in a bin, inclusive.
            // Example: UBYTE with min 0 and 256 bins of width 1 gives 255; min -128 gives 127.
            return this.histoMin + (this.counts.length * this.binWidth) - 1.0;
        }
    } // end of getHistoMax() method

    /**
     * Get the height of the histogram peak.
     * Obtains the height of the highest peak in the histogram.
     *
     * @param excludeZero if true, do not include the zero bin in the calculation;
     *                    otherwise include all bins.
     *
     * @return the height of the peak (i.e. the count in the peak bin).
     */
    public double getPeakHeight(boolean excludeZero)
    {
        double medMax = 0.0;
        for (int bini = 0; bini < this.counts.length; bini++)
            if ((this.counts[bini] > medMax) &&
                    (!excludeZero || (this.histoMin + (double) bini * this.binWidth != 0.0)))
                medMax = this.counts[bini];
        return medMax;
    } // end of getPeakHeight() method

    /**
     * Get the position of the histogram peak.
     * Obtains the position of the highest peak in the histogram, counting off distance
     * along the x-axis.
     * The zero bin can be excluded from the calculation.
     *
     * @param excludeZero if true, do not include the zero bin in the calculation;
     *                    otherwise include all bins.
     *
     * @return the position of the peak (i.e. the start intensity of the peak bin).
     */
    public double getPeakPosition(boolean excludeZero)
    {
        double histMax = 0.0;
        int maxBin = 0;
        for (int bini = 0; bini < this.counts.length; bini++)
            if ((this.counts[bini] > histMax) &&
                    (!excludeZero || (this.histoMin + (double) bini * this.binWidth != 0.0)))
            {
                histMax = this.counts[bini];
                maxBin = bini;
            }
        // With every bin empty, this is histoMin.
        return this.histoMin + (double) maxBin * this.binWidth;
    } // end of getPeakPosition() method

    /**
     * Calculates the median of the histogram.
     * If the cumulative sum up to a bin is exactly half the data points, the start of that bin is
     * returned; otherwise the point midway between the bin where half the data points are exceeded
     * and the last preceding non-empty bin is returned.
     *
     * @return the median.
     */
    public double getMedian()
    {
        return getMedian(false);
    } // end of getMedian() method

    /**
     * Calculates the median of the histogram,
     * and optionally excludes the zero bin from the calculation.
     * If the cumulative sum up to a bin is exactly half the data points, the start of that bin is
     * returned; otherwise the point midway between the bin where half the data points are exceeded
     * and the last preceding non-empty bin is returned.
     *
     * @param excludeZero If true, don't count the zero bin in the calculation.
     *
     * @return the median.
     */
    public double getMedian(boolean excludeZero)
    {
        double medianMax = this.getTotalCount(excludeZero) / 2.0;
        int valIndex;
        double cumVal = 0.0;
        boolean medianBin;
        int startBin = 0;

        // Each bin's count is added before testing it against half the total.
        for (valIndex = 0; valIndex < this.counts.length; valIndex++)
        {
            // add on the number of points up to this bin.
            medianBin = true;
            // An excluded zero bin adds nothing, and it counts as empty for startBin.
            if (!excludeZero || (this.histoMin + (double) valIndex * this.binWidth != 0.0))
            {
                cumVal += this.counts[valIndex];
                if (this.counts[valIndex] != 0.0)
                    medianBin = false;
            }
            // Counts are doubles, possibly scaled or normalised, so "exactly half" is tested with
            // a 1e-9 tolerance. Example: counts [2,0,0,2] give half = 2, reached at bin 0, so
            // histoMin is returned.
            if (StrictMath.abs(cumVal - medianMax) < 1.0e-9) // they are the same
                return this.histoMin + (valIndex * this.binWidth);
            else if (cumVal > medianMax)
            {
                // we need the average of the bin with the medianMax, and the last non-empty one before.
                return this.histoMin + (((valIndex + startBin) / 2.0) * this.binWidth);
            } else if (!medianBin) // exclude 0 count bins
                startBin = valIndex;
        } // end of loop over bins
        // we should never get to here; if so, assume it's the last bin.
        return this.histoMin + ((this.counts.length - 1) * this.binWidth);
    } // end of alternative getMedian() method

    /**
     * Calculates the mean of the histogram.
     *
     * @return the mean.
     */
    public double getMean()
    {
        return this.getMean(false);
    } // end of getMean() method

    /**
     * Calculates the mean of the histogram, optionally excluding the zero bin.
     *
     * @param excludeZero if true, exclude the zero bin from the calculation.
     *
     * @return the mean.
     */
    public double getMean(boolean excludeZero)
    {
        double total = 0.0D;
        double sumVal = 0.0D;
        for (int binIndex = 0; binIndex < this.counts.length; binIndex++)
            if (!excludeZero || (this.histoMin + (double) binIndex * this.binWidth != 0.0))
            {
                total += this.counts[binIndex];
                // The sum uses lower-edge offsets from histoMin, which is added back after
                // dividing. Example: counts [1,1], min 10, width 2 give sumVal 2 and total 2, so
                // the mean is 11.
                sumVal += this.counts[binIndex] * (binIndex * this.binWidth);
            }
        // No counted values gives a mean of 0.
        if (total != 0.0D)
            return this.histoMin + (sumVal / total);
        else
            return 0.0D;
    } // end of getMean() method

    /**
     * Calculates the standard deviation of the histogram.
     *
     * @return the standard deviation.
     */
    public double getSD()
    {
        return this.getSD(false);
    } // end of getSD() method

    /**
     * Calculates the standard deviation of the histogram.
     *
     * @param excludeZero if true, exclude the zero bin from the calculation.
     *
     * @return the standard deviation.
     */
    public double getSD(boolean excludeZero)
    {
        double mean = this.getMean(excludeZero);
        double stdDev = 0.0D;
        double nPixels = 0;
        for (int binIndex = 0; binIndex < this.counts.length; binIndex++)
            if (!excludeZero || (this.histoMin + (double) binIndex * this.binWidth != 0.0))
            {
                double deviation = this.histoMin + (double) binIndex * this.binWidth - mean;
                stdDev += (deviation * deviation * this.counts[binIndex]);
                // Each count, fractional or not, is added to the total as it is.
                nPixels += this.counts[binIndex];
            }
        // With nothing counted this divides 0 by 0 and returns NaN.
        return Math.sqrt(stdDev / nPixels);
    } // end of getSD() method

    /**
     * Get intensity at a particular cumulative intensity.
     * In other words, what is the intensity at which the proportion of pixels in the histogram
     * reach cPercent of the total.
     *
     * @param cPercent    the proportion of pixels to use; e.g. 0.99 for the 99th percentile.
     * @param excludeZero if true, exclude the zero bin from the calculation.
     *
     * @return the intensity at the requested proportion of pixels.
     */
    public double getCumulativeIntensity(float cPercent,
                                         boolean excludeZero)
    {
        // Zero or negative fractions return the lower edge of the first non-empty bin, or histoMin
        // if all bins are empty.
        if (cPercent <= 0.0F)
        {
            // find the starting intensity
            for (int bini = 0; bini < this.counts.length; bini++)
                if (this.counts[bini] > 0)
                    return this.histoMin + (double) bini * this.binWidth;
            return this.histoMin;
        } else
        {
            int valIndex;
            double total = this.getTotalCount(excludeZero);
            double cumVal = 0.0;
            for (valIndex = 0; valIndex < this.counts.length; valIndex++)
            {
                // add on the number of points up to this bin.
                if (cumVal >= cPercent)
                {
                    return this.histoMin + (double) valIndex * this.binWidth;
                }
                if (!excludeZero || (this.histoMin + (double) valIndex * this.binWidth != 0.0))
                {
                    // Each bin adds its share of the total, so cPercent is a fraction in (0,1],
                    // not a percentage.
                    cumVal += this.counts[valIndex] / total;
                }
            } // end of loop over bins
            // not reached within the bins; find the intensity of last bin containing any values
            for (valIndex = this.counts.length - 1; valIndex > 0; valIndex--)
            {
                if (this.counts[valIndex] > 0)
                    return this.histoMin + (double) valIndex * this.binWidth;
            }
            return this.histoMin;
        }
    }

    /**
     * Add an additional histogram to this one
     *
     * @param otherHist The histogram to add to the current histogram.
     * @param dataType  The data type.
     *
     * @return a new Histogram equal to the sum of this and the otherHist.
     */
    public Histogram add(Histogram otherHist, PixelDataType dataType)
    {
        // calculate extent of new histogram.
        double newHistMin = this.histoMin;
        if (otherHist.histoMin < newHistMin)
            newHistMin = otherHist.histoMin;
        double newHistBinWidth = this.binWidth;
        if (otherHist.binWidth < newHistBinWidth)
            newHistBinWidth = otherHist.binWidth;
        // The maximum depends on the type, so dataType must match the data of both histograms.
        double newHistMax = this.getHistoMax(dataType);
        if (otherHist.getHistoMax(dataType) > newHistMax)
            newHistMax = otherHist.getHistoMax(dataType);

        // The merged histogram uses the smaller width, the lower minimum and the higher maximum,
        // plus one bin. Example: this has min 0, width 2 and 5 bins (max 9 for an integer type);
        // the other has min 4, width 1 and 10 bins (max 13). The merged histogram has min 0, width
        // 1 and 14 bins.
        double[] newHistCounts = new double[(int) Math.ceil((newHistMax - newHistMin) / newHistBinWidth) + 1];
        Histogram newHist = new Histogram(newHistCounts, newHistMin, newHistBinWidth);
        int newBinIndex;
        // loop over the current histogram putting values in the new histogram
        for (int bini = 0; bini < this.counts.length; bini++)
        {
            // Each source bin goes whole into the merged bin that holds its lower edge; its count
            // is not split. In the example, this histogram's bin 2 (edge 4) lands in merged bin 4.
            newBinIndex = (int) (((this.histoMin + (bini * this.binWidth)) - newHistMin) / newHistBinWidth);
            newHist.counts[newBinIndex] += this.counts[bini];
        } // end of bin loop

        // now loop over otherHist putting values in the new histogram
        for (int bini = 0; bini < otherHist.counts.length; bini++)
        {
            newBinIndex = (int) (((otherHist.histoMin + (bini * otherHist.binWidth)) - newHistMin) / newHistBinWidth);
            newHist.counts[newBinIndex] += otherHist.counts[bini];
        } // end of bin loop

        return newHist;
    } // end of add() method

    /**
     * Calculate the area under the histogram.
     * This is the product of the total number of counts, and the bin width.
     *
     * @return the area under the whole histogram.
     */
    public double getAreaUnder()
    {
        return this.getAreaUnder(false);
    } // end of getAreaUnder() method

    /**
     * Calculate the area under the histogram, optionally excluding the zero bin.
     * This is the product of the total number of counts, and the bin width.
     *
     * @param excludeZero exclude the zero bin from the calculation
     *
     * @return the area under the histogram.
     */
    public double getAreaUnder(boolean excludeZero)
    {
        return this.getTotalCount(excludeZero) * this.binWidth;
    }

    /**
     * Get the total number of counts under the histogram.
     *
     * @return the total number of counts.
     */
    public double getTotalCount()
    {
        return this.getTotalCount(false);
    }

    /**
     * Get the total number of counts under the histogram,
     * optionally excluding the zero bin.
     *
     * @param excludeZero exclude the zero bin from the calculation
     *
     * @return the total number of counts.
     */
    public double getTotalCount(boolean excludeZero)
    {
        double totalCount = 0.0D;
        for (int bini = 0; bini < this.counts.length; bini++)
            if (!excludeZero || (this.histoMin + (double) bini * this.binWidth != 0.0))
                totalCount += this.counts[bini];
        return totalCount;
    }

    /**
     * Get the total count where intensity is >= the threshold parameter.
     *
     * @param threshold The threshold level desired.
     *
     * @return the total number of counts.
     */
    public double getTotalCount(double threshold)
    {
        double totalCount = 0.0D;
        for (int bini = 0; bini < this.counts.length; bini++)
            if (this.histoMin + (double) bini * this.binWidth >= threshold)
                totalCount += this.counts[bini];
        return totalCount;
    }

    /**
     * Calculate the entropy.
     *
     * @return the entropy for this histogram.
     */
    public double getEntropy()
    {
        double total = this.getTotalCount();
        double entropy = 0.0D;

        for (int bini = 0; bini < this.counts.length; bini++)
        {
            // With a total of 0, hi is NaN and fails the test below, so an empty histogram has
            // entropy 0.
            double hi = counts[bini] / total;
            if (hi > 0.0)
                entropy -= (hi * Math.log(hi));
        }

        return entropy;
    } // end of getEntropy() method

    /**
     * Normalise the histogram.
     * This multiplies each bin by a scale factor, so that the total count is equal to 1.0.
     */
    public void normalise()
    {
        double sum = 0.0;
        for (int bini = 0; bini < this.counts.length; bini++)
            sum += this.counts[bini];
        // An all-zero histogram is left unchanged rather than divided by zero.
        if (sum != 0.0)
            this.scale(1.0 / sum);
    } // end of normalise() method

    /**
     * Scale each bin of the histogram by a constant factor.
     *
     * @param factor scale factor.
     */
    public void scale(double factor)
    {
        for (int bini = 0; bini < this.counts.length; bini++)
            this.counts[bini] *= factor;
    } // end of scale() method

    @Override
    public String toString()
    {
        // The printed max is the lower edge of the last bin, not its upper edge.
        StringBuilder result = new StringBuilder(Histogram.class.getSimpleName() + ": min = " + this.histoMin +
                "; max = " + (this.histoMin + ((this.counts.length - 1) * this.binWidth)) +
                "; bin width = " + this.binWidth + MessageType.LINE_SEPARATOR);
        for (int bini = 0; bini < this.counts.length; bini++)
            result.append(this.histoMin + (double) bini * this.binWidth + " " + this.counts[bini]
                    + MessageType.LINE_SEPARATOR);
        return result.toString();
    }

    /**
     * A specification of the bins of a histogram.
     */
    public static class BinSpec
    {
        /**
         * The minimum value represented by the histogram.
         * This may not be the same as the minimum value in the data.
         */
        public final double min;

        /**
         * The number of histogram bins.
         */
        public final int nBins;

        /**
         * The width of each histogram bin (the same for all bins).
         */
        public final double binWidth;

        /**
         * The maximum value represented by the histogram.
         * This may not be the same as the maximum value in the data.
         */
        public final double max;

        /**
         * Do not allow construction by default.
         */
        private BinSpec()
        {
            this.min = 0.0D;
            this.nBins = 0;
            this.binWidth = 0.0D;
            this.max = 0.0D;
        }

        /**
         * Specify a BinSpec explicitly.
         */
        BinSpec(double min,
                int nBins,
                double binWidth)
        {
            this.min = min;
            this.nBins = nBins;
            this.binWidth = binWidth;
            // The top edge is held just below min + nBins*width, so that it reads as exclusive.
            this.max = min + (this.nBins * this.binWidth) - Float.MIN_VALUE;
        }

        /**
         * Get the histogram specifications as a String.
         */
        @Override
        public String toString()
        {
            return BinSpec.class.getSimpleName() + " min=" + this.min + " nBins=" + this.nBins +
                    " width=" + this.binWidth + " (max=" + this.max + ")";
        }

    } // end of BinSpec nested class

    /**
     * Private constant for use by calcBins: the number of bins per decade of the
     * range of intensities for floating-point and complex data.
     */
    private final static int SCALE_FACTOR = 10000;

    /**
     * Main method for unit testing.
     */
    public static void main(String args[])
    {
        System.out.println("Testing " + Histogram.class.getName());
        try
        {
            BinSpec binSpec;

            double min = 0.0D;
            double max = 0.0D;

            // Equal min and max exercise the single-bin case.
            binSpec = calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
            System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
            // Each case checks that the spec's bins span at least [min, max].
            if (binSpec.min > min || binSpec.min + (binSpec.binWidth * binSpec.nBins) < max)
                throw new InternalError("bad binSpec: " + binSpec);

            min = 0.0D;
            max = 1.0D;
            binSpec = calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
            System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
            if (binSpec.min > min || binSpec.min + (binSpec.binWidth * binSpec.nBins) < max)
                throw new InternalError("bad binSpec: " + binSpec);

            min = 0.0D;
            max = 1000.0001D;
            binSpec = calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
            System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
            if (binSpec.min > min || binSpec.min + (binSpec.binWidth * binSpec.nBins) < max)
                throw new InternalError("bad binSpec: " + binSpec);

            min = 0.0D;
            max = 600.0001D;
            binSpec = calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
            System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
            if (binSpec.min > min || binSpec.min + (binSpec.binWidth * binSpec.nBins) < max)
                throw new InternalError("bad binSpec: " + binSpec);

            min = 599.0D;
            max = 600.0001D;
            binSpec = calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
            System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
            if (binSpec.min > min || binSpec.min + (binSpec.binWidth * binSpec.nBins) < max)
                throw new InternalError("bad binSpec: " + binSpec);

            min = -1.0D;
            max = 0.0D;
            binSpec = calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
            System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
            if (binSpec.min > min || binSpec.min + (binSpec.binWidth * binSpec.nBins) < max)
                throw new InternalError("bad binSpec: " + binSpec);

            min = -1000.0001D;
            max = 0.0D;
            binSpec = calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
            System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
            if (binSpec.min > min || binSpec.min + (binSpec.binWidth * binSpec.nBins) < max)
                throw new InternalError("bad binSpec: " + binSpec);

            min = -600.0001D;
            max = 0.0D;
            binSpec = calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
            System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
            if (binSpec.min > min || binSpec.min + (binSpec.binWidth * binSpec.nBins) < max)
                throw new InternalError("bad binSpec: " + binSpec);

            min = -600.0001D;
            max = -599.0D;
            binSpec = calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
            System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
            if (binSpec.min > min || binSpec.min + (binSpec.binWidth * binSpec.nBins) < max)
                throw new InternalError("bad binSpec: " + binSpec);

            min = 0.1D;
            max = 651.5D;
            binSpec = calcBins(min, max, PixelDataType.FLOAT, (ComplexMode) null);
            System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
            if (binSpec.min > min || binSpec.min + (binSpec.binWidth * binSpec.nBins) < max)
                throw new InternalError("bad binSpec: " + binSpec);

        } catch (InvalidImageException ex)
        {
            ex.printStackTrace();
            System.err.println(Histogram.class.getName() + ": *** FAILED ***");
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.out.println(Histogram.class.getName() + ": *** PASSED ***");
        System.exit(ExitStatus.NORMAL.getStatus());
    } // end of main() method

}
