package com.velsavia.dicom;

/**
 * Attribute tags (group, element) of the data dictionary.
 */
public enum DicomTag
{
    /**
     * Frame of Reference UID, (0020,0052).
     */
    UF(0x0020, 0x0052);

    final int group;
    final int element;

    DicomTag(int group, int element)
    {
        this.group = group;
        this.element = element;
    }
}
