/*
 * Reads a NIFTI extended-data block with code 24 (XML) from a file or stream, keeping its content
 * bytes so the inherited write methods put them back unchanged.
 */
package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A block of NIFTI Extended Data with code 24: XML, carried unchanged.
 */
public class XMLExtendedData extends UnknownExtendedData
{
    XMLExtendedData(final RandomAccessFile f, final int size) throws IOException
    {
        // The size includes the block's 8-byte size and code fields, so size - 8 content bytes
        // follow.
        super("XML", size, 24, Input.ByteArray(f, size - 8));
    }

    XMLExtendedData(final InputStream in, final int size) throws IOException
    {
        super("XML", size, 24, Input.ByteArray(in, size - 8));
    }
}
