package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.PixelDataType;
import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.EnumSet;

/**
 * Enumerated pixel formats used in .anz (Analyze 75 format) files.
 * <p>
 * This class covers the core pixel formats used in Analyze 7.5 files,
 * plus the formats extended for use in NIFTI files.
 */
public enum ANZPixFormat
{
    /**
     * UNKNOWN must stay first because analyzeFormats is built with EnumSet.range(UNKNOWN, RGB),
     * which goes by declaration order. Moving it would change which constants count as core
     * Analyze.
     */
    UNKNOWN((short) 0, "UNKNOWN", "UNKNOWN", PixelDataType.UNDEFINED), // this must be first!
    BINARY((short) 1, "Binary (1-bit)", "BINARY", PixelDataType.BINARY),
    UBYTE((short) 2, "Unsigned Byte (8-bit)", "CHAR", PixelDataType.UBYTE),
    SHORT((short) 4, "Signed Short (16-bit)", "SHORT", PixelDataType.SHORT),
    INT((short) 8, "Signed Int (32-bit)", "INT", PixelDataType.INT),
    FLOAT((short) 16, "Float (32-bit)", "FLOAT", PixelDataType.FLOAT),
    COMPLEX((short) 32, "Complex (64-bits per pixel)", "COMPLEX", PixelDataType.COMPLEX),
    DOUBLE((short) 64, "Double (64-bit)", "DOUBLE", PixelDataType.DOUBLE),
    /**
     * RGB must stay the last core Analyze constant. Any constant declared between UNKNOWN and RGB
     * would be reported as core Analyze by isAnalyze().
     */
    RGB((short) 128, "R,G,B (24-bit) by plane", "RGB", PixelDataType.RGB_BY_PLANE), // 128 equivalent to 3 x 8-bit channels
    // The following are added for compatibility with the NIFTI extensions
    NIFTI_INT8((short) 256, "Signed Byte (8-bit)", "INT8", PixelDataType.BYTE),
    /**
     * The NIFTI codes are multiples of 256, so none of them clashes with the single-bit Analyze
     * codes 1 to 128.
     */
    NIFTI_UINT16((short) 512, "Unsigned Short (16-bit)", "UINT16", PixelDataType.USHORT),
    NIFTI_UINT32((short) 768, "Unsigned Int (32-bit)", "UINT32", PixelDataType.UINT),
    NIFTI_INT64((short) 1024, "Signed Long (64-bit)", "INT64", PixelDataType.LONG),
    NIFTI_UINT64((short) 1280, "Unsigned long (64-bit)", "UINT64", PixelDataType.ULONG),
    NIFTI_FLOAT128((short) 1536, "Double Double (128-bit)", "FLOAT128", PixelDataType.DOUBLEDOUBLE),
    NIFTI_COMPLEX128((short) 1792, "Double Complex (128-bit)", "COMPLEX128", PixelDataType.DOUBLECOMPLEX),
    NIFTI_COMPLEX256((short) 2048, "Long Double Complex (256-bit)", "COMPLEX256", PixelDataType.DOUBLEDOUBLECOMPLEX);

    /**
     * Codes must be unique across constants, because getInstance(short) returns the first constant
     * whose code matches.
     */
    private short code;
    private String description;
    private String dataTypeName;
    private PixelDataType pixelDataType;
    /**
     * This holds the nine constants from UNKNOWN to RGB, taken in declaration order. The NIFTI
     * constants must be declared after RGB to stay outside this set.
     */
    private static final EnumSet analyzeFormats = EnumSet.range(UNKNOWN, RGB);

    /**
     * Plain Constructor.
     */
    ANZPixFormat(short code, String description, String dataTypeName, PixelDataType pixelDataType)
    {
        this.code = code;
        this.description = description;
        this.dataTypeName = dataTypeName;
        this.pixelDataType = pixelDataType;
    }

    /**
     * Gets the ANZPixFormat for a short code.
     *
     * @param i the short code of an ANZPixFormat object.
     * @throws ANZException if the code is unknown.
     */
    static ANZPixFormat getInstance(short i) throws ANZException
    {
        // This is a linear scan over the constants. Code 0 gives UNKNOWN rather than an exception,
        // so callers get a valid constant for an unset data type.
        for (ANZPixFormat n : values())
            if (i == n.code)
                return n;

        // Codes between the listed values, such as 3 or 300, are rejected here.
        throw new ANZException("illegal Analyze pixel format code: " + i);
    }

    /**
     * Gets an ANZPixFormat object from an input stream, byte-swapped if necessary.
     * @param f the InputStream.
     * @param bo the ByteOrder.
     * @throws java.io.IOException if there was a problem reading the data from the stream (most likely because it's
     *      the wrong size or format).
     * @throws ANZException if the short code is not recognised.
     */
    static ANZPixFormat getInstance(InputStream f, ByteOrder bo)
            throws IOException, ANZException
    {
        // This reads exactly two bytes, in the given byte order. write() emits the same width, so
        // the code round-trips.
        return getInstance(Input.Short(f, bo));
    }

    /**
     * Gets an ANZPixFormat object from a RandomAccessFile, byte-swapped if necessary.
     * @param f the RandomAccessFile.
     * @param bo the ByteOrder.
     * @throws IOException if there was a problem reading the data from the file.
     * @throws ANZException if the short code is not recognised.
     */
    static ANZPixFormat getInstance(RandomAccessFile f, ByteOrder bo)
            throws IOException, ANZException
    {
        return getInstance(Input.Short(f, bo));
    }

    /**
     * Writes an Analyze pixel format to an OutputStream.
     * @param stream the OutputStream to write the pixel format to.
     * @param byteOrder the byte order to write the entry in.
     * @throws IOException if there was a problem writing the data to the stream.
     */
    void write(OutputStream stream, ByteOrder byteOrder) throws IOException
    {
        // This writes the same two-byte width that getInstance reads back.
        Output.Short(this.code, stream, byteOrder);
    }

    /**
     * Writes an pixel format to a RandomAccessFile.
     * @param f the RandomAccessFile to write the pixel format to.
     * @param byteOrder the byte order to write the entry in.
     * @throws IOException if there was a problem writing the data to the file.
     */
    void write(RandomAccessFile f, ByteOrder byteOrder) throws IOException
    {
        Output.Short(this.code, f, byteOrder);
    }


    /**
     * Gets the Analyze data type as a 10-byte array. This is the sequence of bytes that is written out to the .hdr file.
     * @return a byte array with the data type name in.
     */
    byte[] getDataTypeByteArray()
    {
        // The .hdr field is fixed at 10 bytes, whatever the length of the name.
        final byte[] bytes = new byte[10];

        // pack the name of the data type into bytes:
        byte[] dataTypeNameBytes;
        try
        {
            // Every name is ASCII, so the UTF-8 bytes match the characters one for one.
            dataTypeNameBytes = dataTypeName.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            dataTypeNameBytes = dataTypeName.getBytes();
        }

        int i;
        // Names longer than 10 bytes are truncated. "COMPLEX256" is exactly 10 bytes, so it fills
        // the field with no terminating zero.
        for (i = 0; i < dataTypeNameBytes.length && i < bytes.length; i++)
            bytes[i] = dataTypeNameBytes[i];
        // Shorter names are zero-padded. "FLOAT" takes 5 bytes followed by 5 zeros.
        for (; i < bytes.length; i++)
            bytes[i] = 0;

        return bytes;
    } // getDataTypeByteArray

    /**
     * Gets the corresponding PixelDataType for this ANZPixFormat object.
     *
     * @return a PixelDataType object.
     */
    public PixelDataType getPixelDataType()
    {
        return this.pixelDataType;
    }

    /**
     * Gets the ANZPixFormat that corresponds to a PixelDataType object.
     *
     * @param p the PixelDataType.
     * @return the corresponding ANZPixData format.
     * @throws ANZException if the PixelDataType does not have a corresponding ANZPixFormat.
     */
    public static ANZPixFormat getInstance(PixelDataType p)
            throws ANZException
    {
        // first look for exact matches:
        for (ANZPixFormat f : ANZPixFormat.values())
            if (p == f.pixelDataType)
                return f;

        // then check for colour data:
        if (p.isColourType())
            return RGB;

        // then fall through to error:
        throw new ANZException("no analyze pixel format corresponding to " + p.toString());
    }

    /**
     * Determines if this pixel format corresponds to an official Analyze pixel format (as opposed to one used
     * in NIFTI files).
     * @return true if this pixel format is an official Analyze pixel format.
     */
    public boolean isAnalyze()
    {
        // Membership follows declaration order through the EnumSet range, not the numeric code.
        return analyzeFormats.contains(this);
    }

    /**
     * Gets the description of this format.
     * @return the description.
     */
    @Override
    public String toString()
    {
        return this.description;
    }

    /**
     * Main method (included for unit testing purposes).
     */
    public static void main(String[] args)
    {
        System.out.println("Testing " + ANZPixFormat.class.getName());
        System.out.println(ANZPixFormat.class.getSimpleName() + " enumerated types are:");
        for (ANZPixFormat c : ANZPixFormat.values())
                System.out.println(c.name() + ": code=" + c.code + " " + c.toString() + ". Equivalent " + PixelDataType.class.getSimpleName() + " is " + c.getPixelDataType() + (c.isAnalyze() ? " (core Analyze)" : "(NIFTI)"));

        System.out.println("Getting " + ANZPixFormat.class.getSimpleName() + " from short codes:");
        // The condition is strict because incrementing a short at Short.MAX_VALUE would wrap to
        // MIN_VALUE and never end the loop. No constant uses 32767.
        for (short j = Short.MIN_VALUE; j < Short.MAX_VALUE; j++)
            try
            {
                ANZPixFormat c = ANZPixFormat.getInstance(j);
                // Each known code is written little-endian and read back, to check that the
                // two-byte encoding round-trips.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(2);
                c.write(new DataOutputStream(baos), ByteOrder.LITTLE_ENDIAN);
                ANZPixFormat c1 = ANZPixFormat.getInstance(new DataInputStream(new ByteArrayInputStream(baos.toByteArray())), ByteOrder.LITTLE_ENDIAN);
                // The 10-byte name array is printed with the platform charset, so any zero padding
                // appears in the output.
                System.out.println("Code " + j + " gives " + c.name() + " -> " + c1.code + " (" + new String(c1.getDataTypeByteArray()) + ")");
                if (j != c1.code)
                    System.err.println("FAILED: mismatch between codes.");
            }
            catch (ANZException ignored)
            {
                // ignored
            }
            catch (IOException ioEx)
            {
                System.err.println("FAILED: " + ioEx.getMessage());
                // Only an I/O failure aborts the test. Unknown codes are expected for most shorts
                // and are skipped.
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }

        System.out.println("Getting " + ANZPixFormat.class.getSimpleName() + " from " + PixelDataType.class.getSimpleName() + ":");
        for (PixelDataType p : PixelDataType.values())
        {
            try
            {
                System.out.println(p + " -> " + ANZPixFormat.getInstance(p));
            }
            catch (ANZException e)
            {
                System.out.println(p + " -> " + e.getMessage());
            }
        }

        System.out.println(ANZPixFormat.class.getSimpleName() + ": PASSED");
    }
}
