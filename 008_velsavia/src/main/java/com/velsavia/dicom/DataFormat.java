package com.velsavia.dicom;

/**
 * The encoding rules of a data set.
 */
public enum DataFormat
{
    DICOM
}
