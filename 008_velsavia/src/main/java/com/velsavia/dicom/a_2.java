package com.velsavia.dicom;

/**
 * Units of the rescaled pixel intensities (US: unspecified).
 */
public enum a_2
{
    US
}
