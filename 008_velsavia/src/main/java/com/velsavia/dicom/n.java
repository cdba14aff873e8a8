package com.velsavia.dicom;

/**
 * Sequence variant of an MR image (an image format that keeps none has no value).
 */
public enum n
{

}
