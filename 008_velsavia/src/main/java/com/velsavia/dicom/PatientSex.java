package com.velsavia.dicom;

/**
 * Patient sex (OTHER: not known).
 */
public enum PatientSex
{
    OTHER
}
