package com.velsavia.dicom;

/**
 * The standards whose data dictionaries name image attributes.
 */
public enum DicomStandard
{
    DICOM
}
