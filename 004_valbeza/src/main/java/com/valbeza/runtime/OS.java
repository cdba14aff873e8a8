package com.valbeza.runtime;

/**
 * Identify the operating system.  Operating systems include
 * Unix descendents, MacOs, Windows, OS2, Netware, and all others.
 */
public class OS {
    private static final String OsName = "os.name";
    private static final boolean debugging = false;
    /**
     * Identify the operating system.
     */
    public static boolean isWindows() {
        String osName = getOsName();
        // getOsName lowercases, so "Windows XP" becomes "windows xp" and matches "win".
        return osName.startsWith("win");
    }
    /**
     * Identify if the operating system is Windows Vista.
     */
    public static boolean isWindowsVista() {
        String osName = getOsName();
        boolean result = false;
        if (isWindows()) {
            // Requires "vista" after index 0. Windows names begin with "win", so a match is never
            // at index 0.
            result = result || (osName.indexOf("vista") > 0);
        }
        return result;
    }
    /**
     * Identify if the operating system is Windows 2000.
     */
    public static boolean isWindows2000() {
        String osName = getOsName();
        String windir = null;
        boolean result = false;
        if (isWindows()) {
            if (osName.indexOf("2000") > 0) {
                // The Windows directory is only fetched for names containing "2000", so other
                // Windows versions never call WindowsDirs.
                windir = WindowsDirs.getWindowsDirectory().toLowerCase();
            }
            if (windir != null && windir.indexOf("winnt") > 0) {
                result = true;
            }
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isWindowsNT() {
        String osName = getOsName();
        boolean result = false;
        // "nt" anywhere after index 0 matches, e.g. "windows nt".
        if (isWindows() && osName.indexOf("nt") > 0) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isWindowsXP() {
        String osName = getOsName();
        String windir = null;
        boolean result = false;
        if (isWindows()) {
            osName = osName.toLowerCase();
            if (osName.indexOf("xp") > 0) {
                result = true;
            } else if (osName.indexOf("2000") > 0) {
                windir = WindowsDirs.getWindowsDirectory().toLowerCase();
            }
            // A name containing "2000" counts as XP here when the Windows directory contains
            // "windows" after its first character, e.g. "c:\windows". The same name with
            // "c:\winnt" counts as Windows 2000 instead.
            if (windir != null && windir.indexOf("windows") > 0) {
                result = true;
            }
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isWindows98() {
        String osName = getOsName();
        boolean result = false;
        if (isWindows() && osName.indexOf("98") > 0) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isWindows95() {
        String osName = getOsName();
        boolean result = false;
        if (isWindows() && osName.indexOf("95") > 0) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isUnix() {
        String osName = getOsName();
        boolean result = false;
        // Mac OS X and every name matched by isHpUnix, including "irix", count as Unix.
        if ( (osName.indexOf("unix")  >= 0) ||
             (isLinux()) ||
             (isAix()) ||
             (isHpUnix()) ||
             (isSolaris()) ||
             (isMpeUnix()) ||
             (isMacOsX())
           ) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isLinux() {
        String osName = getOsName();
        boolean result = false;
        if (osName.indexOf("linux") >= 0) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isAix() {
        String osName = getOsName();
        boolean result = false;
        if (osName.indexOf("aix") >= 0) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isHpUnix() {
        String osName = getOsName();
        boolean result = false;
        if (osName.indexOf("hp-ux")  >= 0 ||
            osName.indexOf("hpux")   >= 0 ||
            osName.indexOf("irix")   >= 0
           ) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isSolaris() {
        String osName = getOsName();
        boolean result = false;
        if (osName.indexOf("solaris") >= 0 ||
            osName.indexOf("sunos")   >= 0
           ) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isMacOsX() {
        String osName = getOsName();
        String macVersion = System.getProperty("mrj.version");

        boolean result = false;
        // A set "mrj.version" property counts as Mac OS X whatever the name says.
        if (macVersion != null || osName.indexOf("mac os x") >= 0) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isMac() {
        String osName = getOsName();
        boolean result = false;
        // "mac os" is also a prefix of "mac os x", so this is true on Mac OS X as well.
        if (osName.indexOf("mac os") >= 0 || osName.indexOf("macos") >= 0) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isOs2() {
        String osName = getOsName();
        boolean result = false;
        if (osName.indexOf("os/2") >= 0) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isNetware() {
        String osName = getOsName();
        boolean result = false;
        if (osName.indexOf("netware") >= 0) {
            result = true;
        }
        return result;
    }
    /**
     * Identify the operating system.
     */
    public static boolean isMpeUnix() {
        String osName = getOsName();
        boolean result = false;
        if (osName.indexOf("mpe/ix") >= 0) {
            result = true;
        }
        return result;
    }

    /**
     * Windows with user account control, Vista (version 6) or later, where programs run without
     * administrator rights unless they ask for them.
     */
    public static boolean isSecureWindows() {
        boolean result = false;
        if (isWindows()) {
            String major = getVersion().split("\\.")[0];
            try {
                result = Integer.parseInt(major.trim()) >= 6;
            } catch (NumberFormatException e) {
                result = false;
            }
        }
        return result;
    }
    /**
     * The operating system's version ("os.version"), or "" when it is unknown.
     */
    public static String getVersion() {
        return System.getProperty("os.version", "");
    }

    /**
     * Sleep for n milliseconds
     */
    public static void sleep(long millis) {
        try {
            // Interruption and a negative argument are both swallowed, and the call then returns
            // early.
            Thread.sleep(millis);
        } catch (Exception e) {
            // Ignore InterruptedException, IllegalArgumentException
        }
    }
    /**
     * Yield to some other thread or process of equal or greater priority.
     */
    public static void yield() {
        Thread.yield();
    }
    /**
     * Get from the system the combined path statement.  Works on windows and unix-based platforms.
     */
    public static String getSystemPath() {
        String systemPath = null;
        try {
            // Unix is tested first, so Mac OS X takes the Unix branch. On any other platform this
            // returns null; a thrown exception gives an empty string.
            if (OS.isUnix()) {
                systemPath = UnixCommands.getSystemPath();
            } else if (OS.isWindows()) {
                systemPath = WindowsCommands.getSystemPath();
            }
        } catch (Exception e) {
            systemPath = "";
        }
        return systemPath;
    }
    /**
     * Get the environment variables from the system.  Works on windows and unix-based platforms.
     */
    public static String[] getEnvironment() {
        String[] environment = null;
        try {
            // Returns null when the platform is neither Unix nor Windows, or when reading fails.
            if (OS.isUnix()) {
                environment = UnixCommands.getEnvironment();
            } else if (OS.isWindows()) {
                environment = WindowsCommands.getEnvironment();
            }
        } catch (Exception e) {
        }
        return environment;
    }
    /**
     * Add an argument to an array of arguments.
     * @param array array of arguments
     * @param arg The argument to add to the array of arguments
     */
    public static String[] addArg(String[] array, String arg) {
        // The array must not be null. Example: {"a", "b"} plus "c" gives a new three-element
        // array, and the input array is left unchanged.
        String[] newArray = new String[array.length+1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = arg;
        return newArray;
    }
    /**
     * Get environment variables.  Always returns null.
     */
    private static final String[] getenv() {
        return null;
    }
    /**
     * Get operating system name.
     */
    public final static String getOsName() {
        // Never returns null. A missing property becomes "", which matches none of the tests, and
        // the value is lowercased so every test compares against lowercase literals.
        String osName = System.getProperty(OsName);
        if (osName == null) {
            osName = "";
        } else {
            osName = osName.toLowerCase();
        }
        return osName;
    }
    /**
     * Debug logging; does nothing.
     */
    private final static void log(String message) {
    }
}
