package com.velsavia.mri.ge;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the fixed-length text fields of a GE header: the text ends at the first NUL byte.
 */
final class HeaderStringReader
{
    private HeaderStringReader()
    {
    }

    /**
     * Reads a field of the given length and returns its text, trimmed.
     */
    static String readString(final RandomAccessFile file, final int length) throws IOException
    {
        final byte[] bytes = new byte[length];
        file.readFully(bytes);
        int end = 0;
        while (end < length && bytes[end] != 0)
            end++;
        return new String(bytes, 0, end, StandardCharsets.ISO_8859_1).trim();
    }
}
