package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.MostLikePlane;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The 348-byte header of an Analyze 7.5 image (the .hdr file, or .hdr.gz when gzipped).
 * <p>
 * The header is kept as its 348 bytes, so that every field survives a read and write; the fields
 * this program uses are read from and written into them. The byte order is found from the
 * header's first field, its own size (348), which reads correctly in only one order.
 */
public class Analyze75Header extends ANZHeader
{
    /**
     * The size of the header in bytes.
     */
    static final int SIZE = 348;

    private static final int DATA_TYPE_NAME = 4;
    private static final int DB_NAME = 14;
    private static final int EXTENTS = 32;
    private static final int REGULAR = 38;
    private static final int DIM = 40;
    private static final int DATATYPE = 70;
    private static final int BITPIX = 72;
    private static final int PIXDIM = 76;
    private static final int GLMAX = 140;
    private static final int GLMIN = 144;
    private static final int ORIENT = 252;
    private static final int ORIGINATOR = 253;
    private static final int PATIENT_ID = 283;
    private static final int PATIENT_ID_LENGTH = 10;

    /**
     * The orientation code: 0 transverse, 1 coronal, 2 sagittal; 3, 4 and 5 the same planes
     * stored flipped (rows in reverse order).
     */
    byte orient;

    private final ByteBuffer bytes;
    private String imageName = null;
    private boolean compressed = false;

    /**
     * Creates a header for a new image.
     */
    public Analyze75Header(short cols, short rows, short slices, short frames, ANZPixFormat format)
            throws ANZException
    {
        this(format, cols, rows, slices, frames);
    }

    /**
     * Creates a header for a new image.
     *
     * @param format the pixel format.
     * @param dims the number of columns, then (optionally) rows, slices and frames.
     * @throws ANZException if there are no dimensions or more than four, or one is not positive.
     */
    public Analyze75Header(ANZPixFormat format, Short... dims) throws ANZException
    {
        if (dims.length < 1 || dims.length > 4)
            throw new ANZException("an Analyze 7.5 image has 1 to 4 dimensions, not " + dims.length);
        this.bytes = ByteBuffer.allocate(SIZE).order(ByteOrder.BIG_ENDIAN);
        this.bytes.putInt(0, SIZE);
        this.bytes.putInt(EXTENTS, 16384);
        this.bytes.put(REGULAR, (byte) 'r');
        int nDim = dims.length;
        while (nDim > 2 && dims[nDim - 1] == 1)
            nDim--;
        this.bytes.putShort(DIM, (short) Math.max(nDim, 2));
        for (int i = 0; i < 4; i++)
        {
            final short size = i < dims.length ? dims[i] : 1;
            if (size < 1)
                throw new ANZException("invalid Analyze 7.5 image dimension " + (i + 1) + ": " + size);
            this.bytes.putShort(DIM + 2 * (i + 1), size);
            this.bytes.putFloat(PIXDIM + 4 * (i + 1), 1.0f);
        }
        this.dataType = format;
    }

    /**
     * Reads a header from a stream.
     *
     * @param in the stream (already gunzipped when the file is gzipped).
     * @param compressed true if the image's files are gzipped.
     * @throws IOException if 348 bytes cannot be read.
     * @throws ANZException if the bytes are not an Analyze 7.5 header.
     */
    public Analyze75Header(InputStream in, boolean compressed) throws IOException, ANZException
    {
        final byte[] raw = new byte[SIZE];
        new DataInputStream(in).readFully(raw);
        this.bytes = ByteBuffer.wrap(raw);
        this.compressed = compressed;
        this.parse();
    }

    /**
     * Reads the header of an existing image.
     *
     * @param fileName the name of the image (.hdr or .img, either of them gzipped, or no extension).
     * @param mode "r" or "rw".
     * @throws FileNotFoundException if there is no header file.
     */
    public Analyze75Header(String fileName, String mode) throws IOException, ANZException
    {
        this.imageName = ANZImage.stripExtension(fileName);
        if (fileName.toLowerCase().endsWith(".gz"))
        {
            InputStream in = new FileInputStream(this.imageName + ".hdr.gz");
            try
            {
                in = new GZIPInputStream(in);
                final byte[] raw = new byte[SIZE];
                new DataInputStream(in).readFully(raw);
                this.bytes = ByteBuffer.wrap(raw);
            }
            finally
            {
                in.close();
            }
            this.compressed = true;
        }
        else
        {
            if (!new File(this.imageName + ".hdr").exists())
                throw new FileNotFoundException(this.imageName + ".hdr");
            final RandomAccessFile f = new RandomAccessFile(this.imageName + ".hdr", mode);
            try
            {
                final byte[] raw = new byte[SIZE];
                f.readFully(raw);
                this.bytes = ByteBuffer.wrap(raw);
            }
            finally
            {
                f.close();
            }
        }
        this.parse();
    }

    /**
     * Creates the header of a new image from a template, and writes it to imageName.hdr.
     *
     * @param imageName the image name, without extension.
     * @param template the header whose fields the new one takes.
     */
    public Analyze75Header(String imageName, Analyze75Header template) throws IOException, ANZException
    {
        template.store();
        this.bytes = ByteBuffer.wrap(template.bytes.array().clone()).order(template.bytes.order());
        this.imageName = imageName;
        this.parse();
        this.write();
    }

    private void parse() throws ANZException
    {
        if (this.bytes.order(ByteOrder.BIG_ENDIAN).getInt(0) != SIZE)
        {
            this.bytes.order(ByteOrder.LITTLE_ENDIAN);
            if (this.bytes.getInt(0) != SIZE)
                throw new ANZException("not an Analyze 7.5 header: its size field is not " + SIZE);
        }
        this.dataType = ANZPixFormat.getInstance(this.bytes.getShort(DATATYPE));
        this.glMax = this.bytes.getInt(GLMAX);
        this.glMin = this.bytes.getInt(GLMIN);
        this.orient = this.bytes.get(ORIENT);
        final int nDim = this.bytes.getShort(DIM);
        if (nDim < 1 || nDim > 7)
            throw new ANZException("invalid number of Analyze 7.5 dimensions: " + nDim);
        for (int i = 1; i <= Math.min(nDim, 4); i++)
            if (this.bytes.getShort(DIM + 2 * i) < 1)
                throw new ANZException("invalid Analyze 7.5 image dimension " + i + ": " + this.bytes.getShort(DIM + 2 * i));
    }

    /**
     * Puts the fields held outside the bytes back into them.
     */
    private void store()
    {
        final ByteArrayOutputStream code = new ByteArrayOutputStream(2);
        try
        {
            this.dataType.write(code, this.bytes.order());
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
        this.bytes.position(DATATYPE);
        this.bytes.put(code.toByteArray());
        this.bytes.putShort(BITPIX, (short) this.dataType.getPixelDataType().getBitsPerPixel());
        this.bytes.position(DATA_TYPE_NAME);
        this.bytes.put(this.dataType.getDataTypeByteArray());
        this.bytes.putInt(GLMAX, this.glMax);
        this.bytes.putInt(GLMIN, this.glMin);
        this.bytes.put(ORIENT, this.orient);
        if (this.imageName != null)
            this.putString(DB_NAME, 18, new File(this.imageName).getName());
        this.bytes.position(0);
    }

    /**
     * Writes the header to its file: imageName.hdr, or imageName.hdr.gz when compressed.
     */
    @Override
    void write() throws IOException
    {
        if (this.imageName == null)
            return;
        this.store();
        final OutputStream out = this.compressed
                ? new GZIPOutputStream(new FileOutputStream(this.imageName + ".hdr.gz"))
                : new FileOutputStream(this.imageName + ".hdr");
        try
        {
            out.write(this.bytes.array());
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Writes the header's 348 bytes to a stream.
     */
    void write(OutputStream out) throws IOException
    {
        this.store();
        out.write(this.bytes.array());
    }

    @Override
    boolean isCompressed()
    {
        return this.compressed;
    }

    @Override
    ByteOrder getByteOrder()
    {
        return this.bytes.order();
    }

    @Override
    int getNDim()
    {
        return Math.min(4, Math.max(2, this.bytes.getShort(DIM)));
    }

    private int getDim(int i)
    {
        return i <= this.bytes.getShort(DIM) ? Math.max(1, this.bytes.getShort(DIM + 2 * i)) : 1;
    }

    @Override
    int getNCols()
    {
        return this.getDim(1);
    }

    @Override
    int getNRows()
    {
        return this.getDim(2);
    }

    @Override
    int getNSlices()
    {
        return this.getDim(3);
    }

    @Override
    int getNFrames()
    {
        return this.getDim(4);
    }

    @Override
    float getPixDim(int index)
    {
        return this.bytes.getFloat(PIXDIM + 4 * index);
    }

    @Override
    void setPixDim(int index, float value)
    {
        this.bytes.putFloat(PIXDIM + 4 * index, value);
    }

    /**
     * Sets the orientation code.
     */
    public void setOrient(byte orient)
    {
        this.orient = orient;
    }

    @Override
    Vector3f[] getOrientation()
    {
        final Vector3f x = new Vector3f(1f, 0f, 0f);
        final Vector3f y = new Vector3f(0f, 1f, 0f);
        final Vector3f z = new Vector3f(0f, 0f, 1f);
        final Vector3f[] result;
        switch (this.orient % 3)
        {
            case 1: // coronal
                result = new Vector3f[]{x, z, y};
                break;
            case 2: // sagittal
                result = new Vector3f[]{y, z, x};
                break;
            default: // transverse
                result = new Vector3f[]{x, y, z};
        }
        if (this.orient >= 3)
            result[1].negate();
        return result;
    }

    @Override
    void setOrientation(Vector3f[] orientation)
    {
        final MostLikePlane plane = MostLikePlane.getInstance(orientation);
        final int code = plane == MostLikePlane.CORONAL ? 1 : plane == MostLikePlane.SAGITTAL ? 2 : 0;
        this.orient = (byte) (this.orient >= 3 ? code + 3 : code);
    }

    /**
     * Gets the position of the first voxel: the originator field gives the (1-based) voxel at the
     * origin of patient coordinates; when it is not set the first voxel is at the origin.
     */
    @Override
    Point3f getPosition()
    {
        final Point3f position = new Point3f();
        final Vector3f[] axes = this.getOrientation();
        for (int i = 0; i < 3; i++)
        {
            final short origin = this.bytes.getShort(ORIGINATOR + 2 * i);
            if (origin != 0)
                axes[i].scale(-(origin - 1) * this.getPixDim(i + 1));
            else
                axes[i].set(0f, 0f, 0f);
            position.add(axes[i]);
        }
        return position;
    }

    /**
     * Gets the patient ID (up to 10 characters).
     */
    public String getPatientID()
    {
        final byte[] id = new byte[PATIENT_ID_LENGTH];
        this.bytes.position(PATIENT_ID);
        this.bytes.get(id);
        this.bytes.position(0);
        int length = 0;
        while (length < id.length && id[length] != 0)
            length++;
        return new String(id, 0, length, StandardCharsets.ISO_8859_1).trim();
    }

    /**
     * Sets the patient ID; it is cut to 10 characters.
     */
    public void setPatientID(String id)
    {
        this.putString(PATIENT_ID, PATIENT_ID_LENGTH, id == null ? "" : id);
    }

    private void putString(int offset, int length, String s)
    {
        final byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < length; i++)
            this.bytes.put(offset + i, i < b.length ? b[i] : 0);
    }
}
