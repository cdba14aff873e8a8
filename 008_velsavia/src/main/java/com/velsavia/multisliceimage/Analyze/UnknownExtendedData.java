package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A block of NIFTI Extended Data whose content is kept as it is read, and written back unchanged:
 * the blocks of codes this program does not interpret, and (through subclasses) the named kinds
 * whose content it only carries.
 */
public class UnknownExtendedData extends ExtendedData
{
    private final String label;
    private byte[] data;

    UnknownExtendedData(final String label, final int size, final int code, final byte[] data)
    {
        super(size, code);
        this.label = label;
        this.data = data;
    }

    UnknownExtendedData(final RandomAccessFile f, final int size, final int code) throws IOException
    {
        this("Unknown", size, code, Input.ByteArray(f, size - 8));
    }

    UnknownExtendedData(final InputStream in, final int size, final int code) throws IOException
    {
        this("Unknown", size, code, Input.ByteArray(in, size - 8));
    }

    /**
     * Makes a block of the first length bytes of an array, with code 0 (unknown).
     */
    UnknownExtendedData(final byte[] bytes, final int length) throws IOException
    {
        this("Unknown", length + 8, 0, Arrays.copyOf(bytes, length));
    }

    @Override
    void write(final RandomAccessFile f, final ByteOrder byteOrder) throws IOException
    {
        super.write(f, byteOrder, false);
        f.write(this.data);
    }

    @Override
    void write(final OutputStream os, final ByteOrder byteOrder) throws IOException
    {
        super.write(os, byteOrder, false);
        os.write(this.data);
    }

    @Override
    public UnknownExtendedData clone()
    {
        final UnknownExtendedData copy = (UnknownExtendedData) super.clone();
        copy.data = this.data.clone();
        return copy;
    }

    @Override
    public String toString()
    {
        return this.toString(false);
    }

    @Override
    String toString(final boolean asHTML)
    {
        return (asHTML ? "<pre>" : "") + this.label + " " + super.toString() + (asHTML ? "</pre>" : "");
    }
}
