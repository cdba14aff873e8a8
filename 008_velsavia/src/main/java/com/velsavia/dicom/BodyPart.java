package com.velsavia.dicom;

/**
 * Body part examined (an image format that keeps none has no value).
 */
public enum BodyPart
{

}
