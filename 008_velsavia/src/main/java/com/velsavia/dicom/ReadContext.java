package com.velsavia.dicom;

/**
 * What a DICOM object is read within (the enclosing file or association); null when it is read on
 * its own.
 */
public class ReadContext
{
}
