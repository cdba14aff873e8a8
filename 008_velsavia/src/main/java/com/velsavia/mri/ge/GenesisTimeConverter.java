package com.velsavia.mri.ge;

import java.util.Date;

/**
 * Converts the time stamps of GE Genesis headers (seconds since 1 January 1970, UTC) to dates.
 */
final class GenesisTimeConverter
{
    private GenesisTimeConverter()
    {
    }

    static Date toDate(final int seconds)
    {
        return new Date(seconds * 1000L);
    }
}
