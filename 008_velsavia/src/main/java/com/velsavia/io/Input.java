package com.velsavia.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads bytes and primitive values, in a given byte order, from streams and files.
 */
public final class Input
{
    private Input()
    {
    }

    /**
     * Reads exactly n bytes from a file.
     *
     * @throws java.io.EOFException if the file ends first.
     */
    public static byte[] ByteArray(RandomAccessFile f, int n) throws IOException
    {
        return read(f, n);
    }

    /**
     * Reads exactly n bytes from a stream.
     *
     * @throws java.io.EOFException if the stream ends first.
     */
    public static byte[] ByteArray(InputStream in, int n) throws IOException
    {
        return read(new DataInputStream(in), n);
    }

    /**
     * Reads a 2-byte short from a file in the given byte order.
     */
    public static short Short(RandomAccessFile f, ByteOrder bo) throws IOException
    {
        return ByteBuffer.wrap(read(f, 2)).order(bo).getShort();
    }

    /**
     * Reads a 2-byte short from a stream in the given byte order.
     */
    public static short Short(InputStream in, ByteOrder bo) throws IOException
    {
        return ByteBuffer.wrap(ByteArray(in, 2)).order(bo).getShort();
    }

    /**
     * Reads a 4-byte int from a file in the given byte order.
     */
    public static int Integer(RandomAccessFile f, ByteOrder bo) throws IOException
    {
        return ByteBuffer.wrap(read(f, 4)).order(bo).getInt();
    }

    /**
     * Reads a 4-byte int from a stream in the given byte order.
     */
    public static int Integer(InputStream in, ByteOrder bo) throws IOException
    {
        return ByteBuffer.wrap(ByteArray(in, 4)).order(bo).getInt();
    }

    private static byte[] read(DataInput in, int n) throws IOException
    {
        final byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }
}
