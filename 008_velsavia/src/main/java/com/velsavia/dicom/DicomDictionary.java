package com.velsavia.dicom;

import java.util.EnumMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The data dictionary of a standard: the keyword of each attribute tag.
 */
public final class DicomDictionary
{
    private static final DicomDictionary DICOM_DICTIONARY = new DicomDictionary();

    private final Map<DicomTag, String> keywords = new EnumMap<DicomTag, String>(DicomTag.class);

    private DicomDictionary()
    {
        this.keywords.put(DicomTag.UF, "FrameOfReferenceUID");
    }

    /**
     * Gets the dictionary of a standard.
     */
    public static DicomDictionary forStandard(DicomStandard standard)
    {
        return DICOM_DICTIONARY;
    }

    /**
     * Gets the keyword of a tag.
     *
     * @throws NoSuchElementException if the tag is not in the dictionary.
     */
    public Object get(DicomTag tag)
    {
        final String keyword = this.keywords.get(tag);
        if (keyword == null)
            throw new NoSuchElementException("no dictionary entry for tag " + tag);
        return keyword;
    }
}
