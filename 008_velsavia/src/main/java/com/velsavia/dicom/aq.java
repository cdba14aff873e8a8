package com.velsavia.dicom;

/**
 * Scanning sequence of an MR image (an image format that keeps none has no value).
 */
public enum aq
{

}
