package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.lang.reflect.Array;

/**
 * The data types of image pixels, and access to arrays of pixels of each type.
 * <p>
 * The pixels of an image (or of a slice) are held in one array:
 * <ul>
 *     <li>BINARY: a {@link BitSet}, one bit per pixel;</li>
 *     <li>BYTE, UBYTE: byte[]; SHORT, USHORT: short[]; INT, UINT: int[]; LONG, ULONG: long[]
 *     (the unsigned types use the same bits, read as unsigned);</li>
 *     <li>FLOAT: float[]; DOUBLE: double[]; DOUBLEDOUBLE: double[], two elements (high and low
 *     part) per pixel;</li>
 *     <li>COMPLEX: float[], DOUBLECOMPLEX: double[], real and imaginary parts interleaved;
 *     DOUBLEDOUBLECOMPLEX: double[], four elements per pixel (real high and low, imaginary high
 *     and low);</li>
 *     <li>RGB_BY_PLANE: byte[], a red plane, then a green plane, then a blue plane;
 *     RGB_INTERLACED: byte[], red, green, blue for each pixel; COLOURPACKED: byte[], red,
 *     green, blue and a fourth (alpha) byte for each pixel.</li>
 * </ul>
 * Single pixel values are handed about as objects: Boolean (BINARY), Long (integer types),
 * Float, Double, and arrays of the pixel's elements for the complex, double-double and colour
 * types.
 */
public enum PixelDataType
{
    UNDEFINED("Undefined", 0, 1, null),
    BINARY("Binary", 1, 1, null),
    BYTE("Signed byte", 8, 1, byte.class),
    UBYTE("Unsigned byte", 8, 1, byte.class),
    SHORT("Signed short", 16, 1, short.class),
    USHORT("Unsigned short", 16, 1, short.class),
    INT("Signed int", 32, 1, int.class),
    UINT("Unsigned int", 32, 1, int.class),
    LONG("Signed long", 64, 1, long.class),
    ULONG("Unsigned long", 64, 1, long.class),
    FLOAT("Float", 32, 1, float.class),
    DOUBLE("Double", 64, 1, double.class),
    DOUBLEDOUBLE("Double double", 128, 2, double.class),
    COMPLEX("Complex", 64, 2, float.class),
    DOUBLECOMPLEX("Double complex", 128, 2, double.class),
    DOUBLEDOUBLECOMPLEX("Double double complex", 256, 4, double.class),
    RGB_BY_PLANE("RGB by plane", 24, 3, byte.class),
    RGB_INTERLACED("RGB interlaced", 24, 3, byte.class),
    COLOURPACKED("Colour packed", 32, 4, byte.class);

    private final String description;
    private final int bitsPerPixel;
    private final int elementsPerPixel;
    private final Class<?> elementType;

    PixelDataType(String description, int bitsPerPixel, int elementsPerPixel, Class<?> elementType)
    {
        this.description = description;
        this.bitsPerPixel = bitsPerPixel;
        this.elementsPerPixel = elementsPerPixel;
        this.elementType = elementType;
    }

    /**
     * Gets the number of bits that one pixel takes.
     */
    public int getBitsPerPixel()
    {
        return this.bitsPerPixel;
    }

    /**
     * Gets the number of array elements that hold one pixel.
     */
    public int getArrayElementsPerPixel()
    {
        return this.elementsPerPixel;
    }

    /**
     * Determines whether this is a colour (RGB) type.
     */
    public boolean isColourType()
    {
        return this == RGB_BY_PLANE || this == RGB_INTERLACED || this == COLOURPACKED;
    }

    /**
     * Determines whether this is a complex type.
     */
    public boolean isComplex()
    {
        return this == COMPLEX || this == DOUBLECOMPLEX || this == DOUBLEDOUBLECOMPLEX;
    }

    /**
     * Gets the number of pixels held in an array of this type.
     *
     * @param pixels the pixel array.
     * @return the number of pixels.
     */
    public int getNPixels(Object pixels)
    {
        if (this == BINARY)
            return ((BitSet) pixels).getNBits();
        return Array.getLength(pixels) / this.elementsPerPixel;
    }

    /**
     * Gets an array for a number of pixels of this type: the given array if it is of this type
     * and holds exactly that many pixels, otherwise a new one.
     *
     * @param pixels an array to reuse, or null.
     * @param nPixels the number of pixels.
     * @return the array.
     * @throws IllegalArgumentException if this type has no pixel arrays (UNDEFINED).
     */
    public Object getPixels(Object pixels, int nPixels)
    {
        if (pixels != null && this.fits(pixels) && this.getNPixels(pixels) == nPixels)
            return pixels;
        if (this == BINARY)
            return new BitSet(nPixels);
        if (this.elementType == null)
            throw new IllegalArgumentException("no pixel array for data type " + this);
        return Array.newInstance(this.elementType, nPixels * this.elementsPerPixel);
    }

    private boolean fits(Object pixels)
    {
        if (this == BINARY)
            return pixels instanceof BitSet;
        return this.elementType != null && pixels.getClass().getComponentType() == this.elementType;
    }

    /**
     * Gets the pixels as a float array, one value per pixel (see {@link #getDoubleValue(Object, int)}).
     *
     * @param pixels the pixel array.
     * @return a new float[].
     */
    public Object getPixelsAsFloat(Object pixels)
    {
        final float[] result = new float[this.getNPixels(pixels)];
        for (int i = 0; i < result.length; i++)
            result[i] = (float) this.getDoubleValue(pixels, i);
        return result;
    }

    /**
     * Makes a copy of a pixel array.
     *
     * @param pixels the pixel array.
     * @return the copy.
     */
    public Object copyPixels(Object pixels)
    {
        if (this == BINARY)
            return ((BitSet) pixels).clone();
        final int length = Array.getLength(pixels);
        final Object copy = Array.newInstance(pixels.getClass().getComponentType(), length);
        System.arraycopy(pixels, 0, copy, 0, length);
        return copy;
    }

    /**
     * Copies all the pixels of one array into another.
     *
     * @param src the pixels to copy.
     * @param offset the pixel index in dest at which the first pixel goes.
     * @param dest the array to copy into.
     */
    public void copyPixels(Object src, int offset, Object dest)
    {
        if (this == BINARY)
        {
            final BitSet s = (BitSet) src;
            final BitSet d = (BitSet) dest;
            for (int i = 0; i < s.getNBits(); i++)
                d.set(offset + i, s.get(i));
            return;
        }
        if (this == RGB_BY_PLANE)
        {
            final int srcPlane = Array.getLength(src) / 3;
            final int destPlane = Array.getLength(dest) / 3;
            for (int p = 0; p < 3; p++)
                System.arraycopy(src, p * srcPlane, dest, p * destPlane + offset, srcPlane);
            return;
        }
        System.arraycopy(src, 0, dest, offset * this.elementsPerPixel, Array.getLength(src));
    }

    /**
     * Gets the value of one pixel as a double. Colour pixels give their luminance and complex
     * pixels their magnitude.
     *
     * @param pixels the pixel array.
     * @param index the pixel index.
     * @return the value.
     */
    public double getDoubleValue(Object pixels, int index)
    {
        switch (this)
        {
            case BINARY:
                return ((BitSet) pixels).get(index) ? 1.0 : 0.0;
            case BYTE:
                return ((byte[]) pixels)[index];
            case UBYTE:
                return ((byte[]) pixels)[index] & 0xff;
            case SHORT:
                return ((short[]) pixels)[index];
            case USHORT:
                return ((short[]) pixels)[index] & 0xffff;
            case INT:
                return ((int[]) pixels)[index];
            case UINT:
                return ((int[]) pixels)[index] & 0xffffffffL;
            case LONG:
                return ((long[]) pixels)[index];
            case ULONG:
                return unsigned(((long[]) pixels)[index]);
            case FLOAT:
                return ((float[]) pixels)[index];
            case DOUBLE:
                return ((double[]) pixels)[index];
            default:
                return this.getDoubleValue(this.getPixelValue(pixels, 0, 0, 1, 1, index), ComplexMode.MAGNITUDE);
        }
    }

    /**
     * Sets the value of one pixel; integer types take the nearest integer. A colour pixel is
     * set to a grey of that value, a complex pixel to a real value.
     *
     * @param pixels the pixel array.
     * @param index the pixel index.
     * @param value the value.
     */
    public void setValue(Object pixels, int index, double value)
    {
        switch (this)
        {
            case BINARY:
                ((BitSet) pixels).set(index, value != 0.0);
                break;
            case BYTE:
            case UBYTE:
                ((byte[]) pixels)[index] = (byte) Math.round(value);
                break;
            case SHORT:
            case USHORT:
                ((short[]) pixels)[index] = (short) Math.round(value);
                break;
            case INT:
            case UINT:
                ((int[]) pixels)[index] = (int) Math.round(value);
                break;
            case LONG:
            case ULONG:
                ((long[]) pixels)[index] = Math.round(value);
                break;
            case FLOAT:
                ((float[]) pixels)[index] = (float) value;
                break;
            case DOUBLE:
                ((double[]) pixels)[index] = value;
                break;
            default:
                this.setPixelValue(pixels, index, 0, 1, 1, 0, this.fromDouble(value));
        }
    }

    private Object fromDouble(double value)
    {
        switch (this)
        {
            case COMPLEX:
                return new float[]{(float) value, 0.0f};
            case DOUBLEDOUBLE:
                return new double[]{value, 0.0};
            case DOUBLECOMPLEX:
                return new double[]{value, 0.0};
            case DOUBLEDOUBLECOMPLEX:
                return new double[]{value, 0.0, 0.0, 0.0};
            case RGB_BY_PLANE:
            case RGB_INTERLACED:
            case COLOURPACKED:
                final byte b = (byte) Math.max(0, Math.min(255, Math.round(value)));
                return this == COLOURPACKED ? new byte[]{b, b, b, (byte) 0xff} : new byte[]{b, b, b};
            default:
                throw new IllegalArgumentException("no pixel value for data type " + this);
        }
    }

    /**
     * Converts a pixel value, as given by getPixelValue(), to a double.
     *
     * @param pixelValue the pixel value.
     * @param mode how a complex value gives a real one (MAGNITUDE when null).
     * @return the value; colour pixels give their luminance.
     */
    public double getDoubleValue(Object pixelValue, ComplexMode mode)
    {
        if (pixelValue instanceof Boolean)
            return ((Boolean) pixelValue) ? 1.0 : 0.0;
        if (pixelValue instanceof Long && this == ULONG)
            return unsigned((Long) pixelValue);
        if (pixelValue instanceof Number)
            return ((Number) pixelValue).doubleValue();
        if (pixelValue instanceof byte[])
        {
            final byte[] rgb = (byte[]) pixelValue;
            return toLuminance(rgb[0], rgb[1], rgb[2]);
        }
        final double re;
        final double im;
        if (pixelValue instanceof float[])
        {
            re = ((float[]) pixelValue)[0];
            im = ((float[]) pixelValue)[1];
        }
        else
        {
            final double[] d = (double[]) pixelValue;
            if (this == DOUBLEDOUBLE)
                return d[0] + d[1];
            re = d.length == 4 ? d[0] + d[1] : d[0];
            im = d.length == 4 ? d[2] + d[3] : d[1];
        }
        if (mode == ComplexMode.REAL)
            return re;
        if (mode == ComplexMode.IMAGINARY)
            return im;
        if (mode == ComplexMode.PHASE)
            return Math.atan2(im, re);
        return Math.sqrt(re * re + im * im);
    }

    /**
     * Gets the value of the pixel at (x, y) of a slice.
     *
     * @param pixels the pixel array.
     * @param x the column.
     * @param y the row.
     * @param width the number of columns of the slice.
     * @param height the number of rows of the slice (sets the plane length of RGB_BY_PLANE).
     * @param offset the index of the slice's first pixel in the array.
     * @return the pixel value (see the class description), or null if there are no pixels or (x, y)
     *         lies off the slice.
     */
    public Object getPixelValue(Object pixels, int x, int y, int width, int height, int offset)
    {
        if ((pixels == null) || (x < 0) || (x >= width) || (y < 0) || (y >= height))
            return null;
        final int pos = offset + y * width + x;
        final int n = this.elementsPerPixel;
        switch (this)
        {
            case BINARY:
                return ((BitSet) pixels).get(pos);
            case BYTE:
            case SHORT:
            case INT:
            case LONG:
            case ULONG:
                return Long.valueOf(Array.getLong(pixels, pos));
            case UBYTE:
            case USHORT:
            case UINT:
                return Long.valueOf((long) this.getDoubleValue(pixels, pos));
            case FLOAT:
                return ((float[]) pixels)[pos];
            case DOUBLE:
                return ((double[]) pixels)[pos];
            case COMPLEX:
                return new float[]{((float[]) pixels)[2 * pos], ((float[]) pixels)[2 * pos + 1]};
            case DOUBLEDOUBLE:
            case DOUBLECOMPLEX:
            case DOUBLEDOUBLECOMPLEX:
                final double[] d = new double[n];
                System.arraycopy(pixels, n * pos, d, 0, n);
                return d;
            case RGB_BY_PLANE:
                final byte[] planes = (byte[]) pixels;
                final int plane = planes.length / 3;
                return new byte[]{planes[pos], planes[pos + plane], planes[pos + 2 * plane]};
            case RGB_INTERLACED:
            case COLOURPACKED:
                final byte[] rgb = new byte[n];
                System.arraycopy(pixels, n * pos, rgb, 0, n);
                return rgb;
            default:
                throw new IllegalArgumentException("no pixel value for data type " + this);
        }
    }

    /**
     * Sets the value of the pixel at (x, y) of a slice.
     *
     * @param value the pixel value, as getPixelValue() gives it; a Number is also taken.
     * @see #getPixelValue(Object, int, int, int, int, int)
     */
    public void setPixelValue(Object pixels, int x, int y, int width, int height, int offset, Object value)
    {
        final int pos = offset + y * width + x;
        if (value instanceof Number || value instanceof Boolean)
        {
            final double v = value instanceof Boolean ? (((Boolean) value) ? 1.0 : 0.0) : ((Number) value).doubleValue();
            if (this.elementsPerPixel == 1)
            {
                if (value instanceof Long && (this == LONG || this == ULONG))
                    ((long[]) pixels)[pos] = (Long) value;
                else
                    this.setValue(pixels, pos, v);
                return;
            }
            value = this.fromDouble(v);
        }
        if (this == RGB_BY_PLANE)
        {
            final byte[] planes = (byte[]) pixels;
            final int plane = planes.length / 3;
            final byte[] rgb = (byte[]) value;
            planes[pos] = rgb[0];
            planes[pos + plane] = rgb[1];
            planes[pos + 2 * plane] = rgb[2];
        }
        else
            System.arraycopy(value, 0, pixels, pos * this.elementsPerPixel, this.elementsPerPixel);
    }

    /**
     * Blends a pixel value with a mask value, as a soft mask does to a pixel partly covered.
     *
     * @param value the pixel value.
     * @param maskValue the mask value.
     * @param fraction the weight of the mask value: 0 gives the pixel value, 1 the mask value.
     * @return the blended value, of the same kind as the pixel value.
     */
    public Object interpolate(Object value, double maskValue, double fraction)
    {
        final double keep = 1.0 - fraction;
        if (value instanceof Boolean)
            return fraction < 0.5 ? value : Boolean.valueOf(maskValue != 0.0);
        if (value instanceof Long)
            return Math.round(keep * this.getDoubleValue(value, null) + fraction * maskValue);
        if (value instanceof Float)
            return (float) (keep * (Float) value + fraction * maskValue);
        if (value instanceof Double)
            return keep * (Double) value + fraction * maskValue;
        if (value instanceof float[])
        {
            final float[] c = ((float[]) value).clone();
            c[0] = (float) (keep * c[0] + fraction * maskValue);
            c[1] = (float) (keep * c[1]);
            return c;
        }
        if (value instanceof double[])
        {
            final double[] d = ((double[]) value).clone();
            final Object m = this.fromDouble(maskValue);
            for (int i = 0; i < d.length; i++)
                d[i] = keep * d[i] + fraction * ((double[]) m)[i];
            return d;
        }
        final byte[] rgb = ((byte[]) value).clone();
        for (int i = 0; i < 3; i++)
            rgb[i] = (byte) Math.max(0, Math.min(255, Math.round(keep * (rgb[i] & 0xff) + fraction * maskValue)));
        return rgb;
    }

    /**
     * Gets the luminance of a colour, from 0 to 255.
     *
     * @param r the red component (unsigned).
     * @param g the green component (unsigned).
     * @param b the blue component (unsigned).
     * @return the luminance (ITU-R BT.601 weights), rounded.
     */
    public static int toLuminance(byte r, byte g, byte b)
    {
        return (int) Math.round(0.299 * (r & 0xff) + 0.587 * (g & 0xff) + 0.114 * (b & 0xff));
    }

    private static double unsigned(long v)
    {
        return v >= 0 ? (double) v : (double) (v >>> 1) * 2.0 + (v & 1L);
    }

    @Override
    public String toString()
    {
        return this.description;
    }
}
