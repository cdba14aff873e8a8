package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A block of NIFTI Extended Data with code 8: XCEDE metadata (XML), carried unchanged.
 */
public class XCEDEExtendedData extends UnknownExtendedData
{
    XCEDEExtendedData(final RandomAccessFile f, final int size) throws IOException
    {
        super("XCEDE", size, 8, Input.ByteArray(f, size - 8));
    }

    XCEDEExtendedData(final InputStream in, final int size) throws IOException
    {
        super("XCEDE", size, 8, Input.ByteArray(in, size - 8));
    }
}
