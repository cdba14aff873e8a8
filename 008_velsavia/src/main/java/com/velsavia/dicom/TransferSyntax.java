package com.velsavia.dicom;

import java.nio.ByteOrder;

/**
 * How the data elements of a DICOM data set are encoded: byte order, and whether each element
 * states its value representation (VR).
 */
public enum TransferSyntax
{
    IMPLICIT_LITTLE_ENDIAN(ByteOrder.LITTLE_ENDIAN, false),
    EXPLICIT_LITTLE_ENDIAN(ByteOrder.LITTLE_ENDIAN, true),
    EXPLICIT_BIG_ENDIAN(ByteOrder.BIG_ENDIAN, true);

    final ByteOrder byteOrder;
    final boolean explicitVR;

    TransferSyntax(ByteOrder byteOrder, boolean explicitVR)
    {
        this.byteOrder = byteOrder;
        this.explicitVR = explicitVR;
    }
}
