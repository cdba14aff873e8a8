package com.velsavia.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes primitive values, in a given byte order, to streams and files.
 */
public final class Output
{
    private Output()
    {
    }

    /**
     * Writes a short as 2 bytes to a file in the given byte order.
     */
    public static void Short(short v, RandomAccessFile f, ByteOrder bo) throws IOException
    {
        write(ByteBuffer.allocate(2).order(bo).putShort(v), f);
    }

    /**
     * Writes a short as 2 bytes to a stream in the given byte order.
     */
    public static void Short(short v, OutputStream out, ByteOrder bo) throws IOException
    {
        out.write(ByteBuffer.allocate(2).order(bo).putShort(v).array());
    }

    /**
     * Writes an int as 4 bytes to a file in the given byte order.
     */
    public static void Integer(int v, RandomAccessFile f, ByteOrder bo) throws IOException
    {
        write(ByteBuffer.allocate(4).order(bo).putInt(v), f);
    }

    /**
     * Writes an int as 4 bytes to a stream in the given byte order.
     */
    public static void Integer(int v, OutputStream out, ByteOrder bo) throws IOException
    {
        out.write(ByteBuffer.allocate(4).order(bo).putInt(v).array());
    }

    private static void write(ByteBuffer buffer, DataOutput out) throws IOException
    {
        out.write(buffer.array());
    }
}
