package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The pixels of a multi-dimensional image, held in memory in one array (see {@link PixelDataType}
 * for the array of each type), with static methods that do the same reading and writing on pixel
 * data held in a file.
 * <p>
 * Dimension 0 varies slowest and the last dimension (columns) fastest: for a 4-dimensional image
 * the indices are [frame, slice, row, column]. A slice is one plane of rows and columns, and the
 * planes are numbered in storage order through all the outer dimensions. RGB_BY_PLANE data holds
 * the red values of every pixel, then the green, then the blue, both in memory and in files.
 * Binary pixels in files are packed eight to a byte, the first pixel in the most significant bit.
 */
public class PixArray implements Cloneable
{
    /**
     * The pixel data type.
     */
    public final PixelDataType dataType;

    private final int nDim;
    private final int[] dims;
    private Object pixels;

    /**
     * Creates an array of pixels, all zero.
     *
     * @param dataType the pixel data type.
     * @param nDim the number of dimensions.
     * @param dims the size of each dimension.
     */
    public PixArray(PixelDataType dataType, int nDim, int[] dims)
    {
        this.dataType = dataType;
        this.nDim = nDim;
        this.dims = dims.clone();
        this.pixels = dataType.getPixels(null, nPixels(nDim, dims));
    }

    /**
     * Reads all the pixels of an image from a file into memory.
     *
     * @param type the pixel data type.
     * @param f the file.
     * @param bo the byte order of the data in the file.
     * @param offset the byte offset of the first pixel in the file.
     * @param nDim the number of dimensions.
     * @param dims the size of each dimension.
     * @return the pixels.
     * @throws IOException if the file cannot be read or is too short.
     */
    public static PixArray getInstance(PixelDataType type, RandomAccessFile f, ByteOrder bo, int offset,
                                       int nDim, int[] dims) throws IOException
    {
        final PixArray result = new PixArray(type, nDim, dims);
        final int n = nPixels(nDim, dims);
        fileRun(f, bo, offset, type, n, 0L, result.pixels, n, 0, n, PixelOp.GET);
        return result;
    }

    /**
     * Gets the whole pixel array (not a copy).
     */
    public Object getPixels()
    {
        return this.pixels;
    }

    /**
     * Gets or puts the pixels of a block of the image.
     *
     * @param pixels for GET, an array to reuse (or null); for PUT, the pixels to write.
     * @param indices the first index of the block in each dimension.
     * @param highIndices the last index of the block in each dimension.
     * @param op GET or PUT.
     * @return the pixels of the block.
     */
    public Object getPutPix(Object pixels, int[] indices, int[] highIndices, PixelOp op)
    {
        final Object block = this.dataType.getPixels(pixels, blockSize(this.nDim, indices, highIndices));
        try
        {
            eachRun(null, null, 0, this.dataType, this.nDim, this.dims, indices, highIndices, block, op, this);
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
        return block;
    }

    /**
     * Gets or puts one pixel, given and returned as its value (a Float for FLOAT pixels); a pixel
     * of several elements (complex, colour) or a BINARY pixel is given and returned as an array or BitSet.
     */
    public Object getPutPix(Object pixels, int[] indices, PixelOp op)
    {
        return toValue(this.getPutPix(toBlock(pixels, this.dataType), indices, indices, op));
    }

    /**
     * Gets or puts the pixels of one slice (a plane of rows and columns).
     *
     * @param sliceIndex the index of the plane, counted through all the outer dimensions.
     */
    public Object getPutSlice(Object pixels, int sliceIndex, PixelOp op)
    {
        final int[][] block = sliceBlock(this.nDim, this.dims, sliceIndex);
        return this.getPutPix(pixels, block[0], block[1], op);
    }

    /**
     * Gets or puts the pixels of a block of an image held in a file.
     *
     * @see #getPutPix(Object, int[], int[], PixelOp)
     */
    public static Object getPutPix(Object pixels, RandomAccessFile f, ByteOrder bo, int offset, PixelDataType type,
                                   int nDim, int[] dims, int[] indices, int[] highIndices, PixelOp op)
            throws IOException
    {
        final Object block = type.getPixels(pixels, blockSize(nDim, indices, highIndices));
        eachRun(f, bo, offset, type, nDim, dims, indices, highIndices, block, op, null);
        return block;
    }

    /**
     * Gets or puts one pixel of an image held in a file, as its value (see the in-memory form).
     */
    public static Object getPutPix(Object pixels, int[] indices, RandomAccessFile f, ByteOrder bo, int offset,
                                   PixelDataType type, int nDim, int[] dims, PixelOp op) throws IOException
    {
        return toValue(getPutPix(toBlock(pixels, type), f, bo, offset, type, nDim, dims, indices, indices, op));
    }

    private static Object toBlock(Object value, PixelDataType type)
    {
        if (value == null || value.getClass().isArray() || value instanceof BitSet)
            return value;
        final Object block = type.getPixels(null, 1);
        java.lang.reflect.Array.set(block, 0, value);
        return block;
    }

    private static Object toValue(Object block)
    {
        return block.getClass().isArray() && java.lang.reflect.Array.getLength(block) == 1
                ? java.lang.reflect.Array.get(block, 0) : block;
    }

    /**
     * Gets or puts one slice of an image held in a file.
     */
    public static Object getPutSlice(Object pixels, int sliceIndex, RandomAccessFile f, ByteOrder bo, int offset,
                                     PixelDataType type, int nDim, int[] dims, PixelOp op) throws IOException
    {
        final int[][] block = sliceBlock(nDim, dims, sliceIndex);
        return getPutPix(pixels, f, bo, offset, type, nDim, dims, block[0], block[1], op);
    }

    @Override
    public PixArray clone()
    {
        try
        {
            final PixArray copy = (PixArray) super.clone();
            copy.pixels = this.dataType.copyPixels(this.pixels);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    private static int nPixels(int nDim, int[] dims)
    {
        int n = 1;
        for (int d = 0; d < nDim; d++)
            n *= dims[d];
        return n;
    }

    private static int blockSize(int nDim, int[] low, int[] high)
    {
        int n = 1;
        for (int d = 0; d < nDim; d++)
            n *= high[d] - low[d] + 1;
        return n;
    }

    private static int[][] sliceBlock(int nDim, int[] dims, int sliceIndex)
    {
        final int planes = nDim < 2 ? 1 : nPixels(nDim, dims) / (dims[nDim - 1] * dims[nDim - 2]);
        if (sliceIndex < 0 || sliceIndex >= planes)
            throw new IndexOutOfBoundsException("slice " + sliceIndex + " is not in the range 0 to " + (planes - 1));
        final int[] low = new int[nDim];
        final int[] high = new int[nDim];
        int rest = sliceIndex;
        for (int d = nDim - 3; d >= 0; d--)
        {
            low[d] = high[d] = rest % dims[d];
            rest /= dims[d];
        }
        for (int d = Math.max(0, nDim - 2); d < nDim; d++)
            high[d] = dims[d] - 1;
        return new int[][]{low, high};
    }

    /**
     * Splits a block into runs of pixels that are consecutive in storage, and moves each run
     * between the block and the image (in memory when image is not null, else in the file).
     */
    private static void eachRun(RandomAccessFile f, ByteOrder bo, long offset, PixelDataType type, int nDim,
                                int[] dims, int[] low, int[] high, Object block, PixelOp op, PixArray image)
            throws IOException
    {
        final int total = nPixels(nDim, dims);
        final int blockN = blockSize(nDim, low, high);
        final long[] stride = new long[nDim];
        long s = 1;
        for (int d = nDim - 1; d >= 0; d--)
        {
            stride[d] = s;
            s *= dims[d];
        }
        // the inner dimensions that the block spans fully make one run with the next one out
        int d = nDim - 1;
        int runLength = high[d] - low[d] + 1;
        while (d > 0 && low[d] == 0 && high[d] == dims[d] - 1)
        {
            d--;
            runLength *= high[d] - low[d] + 1;
        }
        final int[] index = low.clone();
        int blockPos = 0;
        while (blockPos < blockN)
        {
            long start = 0;
            for (int k = 0; k < nDim; k++)
                start += index[k] * stride[k];
            if (image != null)
                memoryRun(type, image.pixels, total, start, block, blockN, blockPos, runLength, op);
            else
                fileRun(f, bo, offset, type, total, start, block, blockN, blockPos, runLength, op);
            blockPos += runLength;
            // step the outer indices, the last of them fastest
            for (int k = d - 1; k >= 0; k--)
            {
                if (++index[k] <= high[k])
                    break;
                index[k] = low[k];
            }
        }
    }

    private static void memoryRun(PixelDataType type, Object image, int total, long start, Object block, int blockN,
                                  int blockPos, int count, PixelOp op)
    {
        if (type == PixelDataType.BINARY)
        {
            final BitSet img = (BitSet) image;
            final BitSet blk = (BitSet) block;
            for (int i = 0; i < count; i++)
                if (op == PixelOp.GET)
                    blk.set(blockPos + i, img.get((int) start + i));
                else
                    img.set((int) start + i, blk.get(blockPos + i));
            return;
        }
        final int eps = type == PixelDataType.RGB_BY_PLANE ? 1 : type.getArrayElementsPerPixel();
        final int planes = type == PixelDataType.RGB_BY_PLANE ? 3 : 1;
        for (int c = 0; c < planes; c++)
        {
            final int imagePos = (int) ((c * (long) total + start) * eps);
            final int blockPosition = (c * blockN + blockPos) * eps;
            if (op == PixelOp.GET)
                System.arraycopy(image, imagePos, block, blockPosition, count * eps);
            else
                System.arraycopy(block, blockPosition, image, imagePos, count * eps);
        }
    }

    private static void fileRun(RandomAccessFile f, ByteOrder bo, long offset, PixelDataType type, int total,
                                long start, Object block, int blockN, int blockPos, int count, PixelOp op)
            throws IOException
    {
        if (type == PixelDataType.BINARY)
        {
            binaryFileRun(f, offset, start, (BitSet) block, blockPos, count, op);
            return;
        }
        final int elementBytes = type.getBitsPerPixel() / 8 / type.getArrayElementsPerPixel();
        final int eps = type == PixelDataType.RGB_BY_PLANE ? 1 : type.getArrayElementsPerPixel();
        final int planes = type == PixelDataType.RGB_BY_PLANE ? 3 : 1;
        for (int c = 0; c < planes; c++)
        {
            final long filePos = offset + (c * (long) total + start) * eps * elementBytes;
            final int arrayPos = (c * blockN + blockPos) * eps;
            final int n = count * eps;
            final ByteBuffer buffer = ByteBuffer.allocate(n * elementBytes).order(bo);
            if (op == PixelOp.GET)
            {
                f.seek(filePos);
                f.readFully(buffer.array());
                if (block instanceof byte[])
                    buffer.get((byte[]) block, arrayPos, n);
                else if (block instanceof short[])
                    buffer.asShortBuffer().get((short[]) block, arrayPos, n);
                else if (block instanceof int[])
                    buffer.asIntBuffer().get((int[]) block, arrayPos, n);
                else if (block instanceof long[])
                    buffer.asLongBuffer().get((long[]) block, arrayPos, n);
                else if (block instanceof float[])
                    buffer.asFloatBuffer().get((float[]) block, arrayPos, n);
                else
                    buffer.asDoubleBuffer().get((double[]) block, arrayPos, n);
            }
            else
            {
                if (block instanceof byte[])
                    buffer.put((byte[]) block, arrayPos, n);
                else if (block instanceof short[])
                    buffer.asShortBuffer().put((short[]) block, arrayPos, n);
                else if (block instanceof int[])
                    buffer.asIntBuffer().put((int[]) block, arrayPos, n);
                else if (block instanceof long[])
                    buffer.asLongBuffer().put((long[]) block, arrayPos, n);
                else if (block instanceof float[])
                    buffer.asFloatBuffer().put((float[]) block, arrayPos, n);
                else
                    buffer.asDoubleBuffer().put((double[]) block, arrayPos, n);
                f.seek(filePos);
                f.write(buffer.array());
            }
        }
    }

    private static void binaryFileRun(RandomAccessFile f, long offset, long start, BitSet block, int blockPos,
                                      int count, PixelOp op) throws IOException
    {
        final long firstByte = start / 8;
        final byte[] bytes = new byte[(int) ((start + count + 7) / 8 - firstByte)];
        f.seek(offset + firstByte);
        if (op == PixelOp.GET || f.length() >= offset + firstByte + bytes.length)
            f.readFully(bytes);
        else if (f.length() > offset + firstByte)
            f.readFully(bytes, 0, (int) (f.length() - offset - firstByte));
        for (int i = 0; i < count; i++)
        {
            final long bit = start + i - firstByte * 8;
            final int mask = 0x80 >> (bit % 8);
            if (op == PixelOp.GET)
                block.set(blockPos + i, (bytes[(int) (bit / 8)] & mask) != 0);
            else if (block.get(blockPos + i))
                bytes[(int) (bit / 8)] |= mask;
            else
                bytes[(int) (bit / 8)] &= ~mask;
        }
        if (op == PixelOp.PUT)
        {
            f.seek(offset + firstByte);
            f.write(bytes);
        }
    }
}
