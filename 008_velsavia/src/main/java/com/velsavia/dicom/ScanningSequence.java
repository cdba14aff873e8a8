package com.velsavia.dicom;

/**
 * The DICOM scanning sequence of an MR image.
 */
public enum ScanningSequence
{
    /** spin echo */
    SE,
    /** inversion recovery */
    IR,
    /** gradient recalled */
    GR,
    /** echo planar */
    EP,
    /** research mode */
    RM
}
