package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A block of NIFTI Extended Data with code 4: AFNI attributes (XML), carried unchanged.
 */
public class AFNIExtendedData extends UnknownExtendedData
{
    AFNIExtendedData(final RandomAccessFile f, final int size) throws IOException
    {
        super("AFNI", size, 4, Input.ByteArray(f, size - 8));
    }

    AFNIExtendedData(final InputStream in, final int size) throws IOException
    {
        super("AFNI", size, 4, Input.ByteArray(in, size - 8));
    }
}
