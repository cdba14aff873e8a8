package com.velsavia.dicom;

/**
 * The DICOM sequence variant of an MR image's scanning sequence.
 */
public enum SequenceVariant
{
    /** segmented k-space */
    SK,
    /** magnetization transfer contrast */
    MTC,
    /** steady state */
    SS,
    /** time reversed steady state */
    TRSS,
    /** spoiled */
    SP,
    /** magnetization prepared */
    MP,
    /** oversampling phase */
    OSP,
    /** no sequence variant */
    NONE
}
