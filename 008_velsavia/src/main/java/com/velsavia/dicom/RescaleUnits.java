package com.velsavia.dicom;

/**
 * Units of the rescaled pixel intensities (US: unspecified).
 */
public enum RescaleUnits
{
    US
}
