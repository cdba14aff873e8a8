/*
 * Checks PixelDataType conversions between stored pixel arrays and numbers. It covers rounding and
 * sign when storing, reading the same bits as signed or unsigned, when getPixels returns the given
 * array and when it makes a new one, copying at an offset, and complex pixels stored as real and
 * imaginary pairs read through a ComplexMode.
 */
package com.velsavia.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** Per-type pixel access: signed, unsigned, float and complex arrays. */
class PixelDataTypeTest {
    @Test
    void signedShortKeepsItsSign() {
        short[] pix = (short[]) PixelDataType.SHORT.getPixels(null, 4);
        // The value -1234.4 is stored as -1234, so the conversion does not round towards minus
        // infinity.
        PixelDataType.SHORT.setValue(pix, 1, -1234.4);
        assertEquals(-1234.0, PixelDataType.SHORT.getDoubleValue(pix, 1));
        assertEquals(-1234L, PixelDataType.SHORT.getPixelValue(pix, 1, 0, 4, 1, 0));
    }

    @Test
    void unsignedTypesReadTheirBitsAsUnsigned() {
        // The same byte 0xff reads as 255 for UBYTE and as -1 for BYTE.
        byte[] b = {(byte) 0xff, 0x7f};
        assertEquals(255.0, PixelDataType.UBYTE.getDoubleValue(b, 0));
        assertEquals(-1.0, PixelDataType.BYTE.getDoubleValue(b, 0));
        short[] s = new short[2];
        PixelDataType.USHORT.setValue(s, 1, 65535);
        assertEquals(65535.0, PixelDataType.USHORT.getDoubleValue(s, 1));
        assertEquals(65535L, PixelDataType.USHORT.getPixelValue(s, 1, 0, 2, 1, 0));
        int[] i = {-1};
        // The int -1 has all 32 bits set, so read as UINT it is 2^32 - 1.
        assertEquals(4294967295.0, PixelDataType.UINT.getDoubleValue(i, 0));
    }

    @Test
    void floatsConvertAndArraysAreReusedOnlyWhenTheyFit() {
        float[] f = {1.5f, -2.25f, 0f};
        // A float array of the right type and length comes back as the same object. A float array
        // passed for DOUBLE gives a new double array of the requested length 6.
        assertSame(f, PixelDataType.FLOAT.getPixels(f, 3));
        assertEquals(6, ((double[]) PixelDataType.DOUBLE.getPixels(f, 6)).length);
        assertArrayEquals(new float[]{2f, -2f, 0f}, (float[]) PixelDataType.SHORT.getPixelsAsFloat(new short[]{2, -2, 0}));
        float[] dest = new float[5];
        // The source is copied into dest starting at index 2, leaving indexes 0 and 1 at zero.
        PixelDataType.FLOAT.copyPixels(f, 2, dest);
        assertArrayEquals(new float[]{0f, 0f, 1.5f, -2.25f, 0f}, dest);
    }

    @Test
    void complexPixelsAreInterleavedAndReducedByMode() {
        float[] c = new float[4];
        // Four floats hold two complex pixels, each stored as real then imaginary.
        assertEquals(2, PixelDataType.COMPLEX.getNPixels(c));
        PixelDataType.COMPLEX.setPixelValue(c, 1, 0, 2, 1, 0, new float[]{3f, 4f});
        // Pixel 1 takes indexes 2 and 3.
        assertArrayEquals(new float[]{0f, 0f, 3f, 4f}, c);
        Object v = PixelDataType.COMPLEX.getPixelValue(c, 1, 0, 2, 1, 0);
        // The magnitude is sqrt(3² + 4²) = 5, and the phase is atan2(4, 3).
        assertEquals(5.0, PixelDataType.COMPLEX.getDoubleValue(v, ComplexMode.MAGNITUDE), 1e-9);
        assertEquals(3.0, PixelDataType.COMPLEX.getDoubleValue(v, ComplexMode.REAL));
        assertEquals(4.0, PixelDataType.COMPLEX.getDoubleValue(v, ComplexMode.IMAGINARY));
        assertEquals(Math.atan2(4, 3), PixelDataType.COMPLEX.getDoubleValue(v, ComplexMode.PHASE), 1e-9);
        // Read directly from the array by index, the pixel gives its magnitude; the float storage
        // needs the 1e-6 tolerance.
        assertEquals(5.0, PixelDataType.COMPLEX.getDoubleValue(c, 1), 1e-6);
    }
}
