package com.velsavia.dicom;

/**
 * Patient position relative to the equipment (an image format that keeps none has no value).
 */
public enum PatientPosition
{

}
