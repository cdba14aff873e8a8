package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A block of NIFTI Extended Data with code 10: Info (name and value items), carried unchanged.
 */
public class InfoExtendedData extends UnknownExtendedData
{
    InfoExtendedData(final RandomAccessFile f, final int size) throws IOException
    {
        super("Info", size, 10, Input.ByteArray(f, size - 8));
    }

    InfoExtendedData(final InputStream in, final int size) throws IOException
    {
        super("Info", size, 10, Input.ByteArray(in, size - 8));
    }
}
