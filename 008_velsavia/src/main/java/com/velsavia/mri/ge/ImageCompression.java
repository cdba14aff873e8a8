package com.velsavia.mri.ge;

/**
 * How the pixels of a GE Genesis image are stored.
 */
enum ImageCompression
{
    RECTANGULAR(1, "Rectangular (not compressed)"),
    PACKED(2, "Packed"),
    COMPRESSED(3, "Compressed"),
    COMPRESSED_PACKED(4, "Compressed and packed"),
    UNKNOWN(0, "<unknown>");

    private final int code;
    private final String description;

    private ImageCompression(final int code, final String description)
    {
        this.code = code;
        this.description = description;
    }

    /** Returns the compression for a header code; UNKNOWN for a code not listed. */
    static ImageCompression fromCode(final short code)
    {
        for (final ImageCompression compression : values())
            if (compression.code == code)
                return compression;
        return UNKNOWN;
    }

    @Override
    public String toString()
    {
        return this.description;
    }
}
