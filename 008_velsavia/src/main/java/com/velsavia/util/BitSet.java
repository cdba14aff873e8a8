package com.velsavia.util;

/**
 * A java.util.BitSet that knows how many bits it was made for, as needed for the pixels of a
 * binary image.
 */
public class BitSet extends java.util.BitSet
{
    private final int nBits;

    /**
     * Creates a BitSet of nBits bits, all clear.
     *
     * @param nBits the number of bits.
     */
    public BitSet(int nBits)
    {
        super(nBits);
        this.nBits = nBits;
    }

    /**
     * Gets the number of bits this BitSet was made for.
     */
    public int getNBits()
    {
        return this.nBits;
    }
}
