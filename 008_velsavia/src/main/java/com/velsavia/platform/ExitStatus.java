package com.velsavia.platform;

/**
 * The statuses with which the programs exit. NORMAL is 0; every other status is non-zero and
 * distinct, so a calling script can tell the failures apart.
 */
public enum ExitStatus
{
    NORMAL(0),
    HELP_REQUESTED(1),
    INVALID_ARGUMENT(2),
    NOT_ENOUGH_ARGUMENTS(3),
    TOO_MANY_ARGUMENTS(4),
    UNRECOGNIZED_ARGUMENT(5),
    IMAGE_OPEN_ERROR(6),
    IMAGE_CREATE_ERROR(7),
    IO_ERROR(8),
    INTERNAL_ERROR(9),
    CANCELLED_BY_USER(10),
    NO_LICENSE(11),
    UNKNOWN_HOST(12),
    UNIT_TEST_FAIL(13);

    private final int status;

    ExitStatus(int status)
    {
        this.status = status;
    }

    /**
     * Gets the status to pass to System.exit().
     *
     * @return the exit status.
     */
    public int getStatus()
    {
        return this.status;
    }
}
