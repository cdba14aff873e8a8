package com.velsavia.dicom;

/**
 * A unique identifier (a dotted string of digits) with a description of what it identifies.
 */
public final class UID
{
    private final String value;
    private final String description;

    private UID(String value, String description)
    {
        this.value = value;
        this.description = description;
    }

    /**
     * Creates a UID.
     *
     * @param value the identifier.
     * @param description what it identifies.
     * @return the UID.
     */
    public static UID create(String value, String description)
    {
        return new UID(value.trim(), description);
    }

    /**
     * Gets the identifier.
     */
    @Override
    public String toString()
    {
        return this.value;
    }
}
