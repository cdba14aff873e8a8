package com.velsavia.dicom;

/**
 * Modality of the equipment that made the image (OTHER: not known).
 */
public enum Modality
{
    OTHER
}
