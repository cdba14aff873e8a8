package com.velsavia.platform;

/**
 * Facts about the operating system and the Java VM.
 */
public final class Os
{
    private Os()
    {
    }

    /**
     * Gets a description of the running Java VM.
     *
     * @return the VM name, version and vendor, and the operating system and architecture.
     */
    public static String getJvmDescription()
    {
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.version") + " (" +
                System.getProperty("java.vendor") + ") on " + System.getProperty("os.name") + " " +
                System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    /**
     * Determines whether the operating system is Windows.
     *
     * @return true on Windows.
     */
    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
