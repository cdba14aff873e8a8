package com.velsavia.image;

import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.util.BitSet;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Opening images of the known formats, and operations common to all images.
 */
public final class ImageUtils
{
    private ImageUtils()
    {
    }

    /**
     * Opens an existing image, read-only, in whichever known format it is. Analyze 7.5 is
     * recognised by its extension (.hdr or .img, either gzipped) or, for a name without one, by a
     * .hdr or .hdr.gz file of that name.
     *
     * @param fileName the image file name.
     * @return the image.
     * @throws InvalidImageException if the image cannot be found, is of no known format, or
     *                               cannot be read.
     */
    public static ReadableImage getReadableImage(String fileName) throws InvalidImageException
    {
        final String lc = fileName.toLowerCase();
        final String name = lc.endsWith(".gz") ? lc.substring(0, lc.length() - 3) : lc;
        if (!name.endsWith(".hdr") && !name.endsWith(".img")
                && !new File(fileName + ".hdr").isFile() && !new File(fileName + ".hdr.gz").isFile())
            throw new InvalidImageException(fileName + " is not an image of a known format");
        try
        {
            return new Analyze75Image(fileName, "r");
        }
        catch (IOException e)
        {
            throw new InvalidImageException("cannot read " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Gets the image classes that can write new images.
     */
    public static List getWritableImageClasses()
    {
        return Collections.singletonList(Analyze75Image.class);
    }

    /**
     * Gets the image class in which new images are written unless another is asked for.
     */
    public static Class getPreferredImageClass()
    {
        return Analyze75Image.class;
    }

    /**
     * Gets the number of pixels of an image of the given dimensions.
     */
    public static int getNPixels(int nDim, int[] dims)
    {
        int n = 1;
        for (int d = 0; d < nDim; d++)
            n *= dims[d];
        return n;
    }

    /**
     * Checks that indices address a pixel of an image.
     *
     * @throws IndexOutOfBoundsException if there is not one index for each dimension, or an index
     *                                   is outside its dimension.
     */
    public static void checkIndices(ReadableImage image, int[] indices)
    {
        final int[] dims = image.getDims();
        if (indices == null || indices.length != dims.length)
            throw new IndexOutOfBoundsException("the image has " + dims.length + " dimensions; " +
                    (indices == null ? 0 : indices.length) + " indices were given");
        for (int d = 0; d < dims.length; d++)
            if (indices[d] < 0 || indices[d] >= dims[d])
                throw new IndexOutOfBoundsException("index " + indices[d] + " of dimension " + d +
                        " is outside 0 to " + (dims[d] - 1));
    }

    /**
     * Reorients pixels of an image between storage order and radiological orientation, in place:
     * the slices of an Analyze 7.5 image stored flipped have their rows reversed. Doing it twice
     * gives the pixels back, so it serves for both reading and writing.
     *
     * @param image the image.
     * @param pixels whole slices of the image (one or more).
     */
    public static void reorientRadiological(ReadableImage image, Object pixels)
    {
        if (!(image instanceof Analyze75Image) || !((Analyze75Image) image).isFlipped())
            return;
        final PixelDataType type = image.getPixelDataType();
        final int nCols = image.getNCols();
        final int nRows = image.getNRows();
        if (pixels instanceof BitSet)
        {
            final BitSet bits = (BitSet) pixels;
            for (int plane = 0; plane < bits.getNBits() / (nCols * nRows); plane++)
                for (int r = 0; r < nRows / 2; r++)
                    for (int c = 0; c < nCols; c++)
                    {
                        final int a = (plane * nRows + r) * nCols + c;
                        final int b = (plane * nRows + nRows - 1 - r) * nCols + c;
                        final boolean t = bits.get(a);
                        bits.set(a, bits.get(b));
                        bits.set(b, t);
                    }
            return;
        }
        final int rowLength = nCols * (type == PixelDataType.RGB_BY_PLANE ? 1 : type.getArrayElementsPerPixel());
        final int nPlanes = Array.getLength(pixels) / (rowLength * nRows);
        final Object row = Array.newInstance(pixels.getClass().getComponentType(), rowLength);
        for (int plane = 0; plane < nPlanes; plane++)
            for (int r = 0; r < nRows / 2; r++)
            {
                final int a = (plane * nRows + r) * rowLength;
                final int b = (plane * nRows + nRows - 1 - r) * rowLength;
                System.arraycopy(pixels, a, row, 0, rowLength);
                System.arraycopy(pixels, b, pixels, a, rowLength);
                System.arraycopy(row, 0, pixels, b, rowLength);
            }
    }

    /**
     * Writes one slice of an image as a picture file, through a colour mapping (colour images
     * keep their own colours).
     *
     * @param image the image.
     * @param format the picture format, as javax.imageio names it ("GIF", "PNG", ...).
     * @param fileName the picture file name.
     * @param cm the colour mapping.
     * @param min the pixel value shown in the mapping's first colour.
     * @param max the pixel value shown in its last colour.
     * @param mode how complex pixels give a value (null for other images).
     * @param slice the slice index.
     * @throws IOException if there is no writer for the format or the file cannot be written.
     * @throws InvalidImageException if the slice cannot be read.
     */
    public static void export(ReadableImage image, String format, String fileName, ColourMapping cm,
                              double min, double max, ComplexMode mode, int slice)
            throws IOException, InvalidImageException
    {
        final int w = image.getNCols();
        final int h = image.getNRows();
        final PixelDataType type = image.getPixelDataType();
        final Object pixels = image.getSlice(slice);
        final BufferedImage picture;
        if (type.isColourType())
        {
            final int[] rgb = new int[w * h];
            final short lo = (short) Math.round(min);
            final short hi = (short) Math.round(max);
            if (type == PixelDataType.RGB_BY_PLANE)
                ColourMapping.colourLookupRGBByPlane(w, h, (byte[]) pixels, 0, rgb, lo, hi, false, null, false, (byte) 0xff, false);
            else if (type == PixelDataType.RGB_INTERLACED)
                ColourMapping.colourLookupRGBInterlaced(w, h, (byte[]) pixels, 0, rgb, lo, hi, false, null, false, (byte) 0xff, false);
            else
                ColourMapping.colourLookupColourPacked(w, h, (byte[]) pixels, 0, rgb, lo, hi, false, null, false, (byte) 0xff, false);
            picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            picture.setRGB(0, 0, w, h, rgb, 0, w);
        }
        else
        {
            final byte[] index = new byte[w * h];
            cm.colourLookup(w, h, pixels, 0, type, index, min, max, false, null, false, mode);
            picture = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm.cm);
            picture.getRaster().setDataElements(0, 0, w, h, index);
        }
        if (!ImageIO.write(picture, format, new File(fileName)))
            throw new IOException("no writer for picture format " + format);
    }
}
