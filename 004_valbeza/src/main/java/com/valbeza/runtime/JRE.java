/*
 * Finds a Java launcher under a java home, builds command lines that start a class with a
 * classpath, and rewrites such command lines so that dot-relative classpath entries point at a
 * given directory. The java home is held in static state. It is filled lazily from the running JVM
 * unless set explicitly, and getNativeExecBaseName joins it with "bin" to locate the launcher.
 * getCommandPrefix puts together the quoted launcher, VM parameters, classpath switch and quoted
 * classpath; execJRE appends the class name, optionally passes the result through
 * adjustJreClasspath, and starts it without waiting. The same classpathSwitch value is used both
 * to write the classpath into a command and to find it again.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.File;

/**
 * Utility methods for the JRE.
 */
public class JRE {

    /**
     * Single-character pieces used both to build command strings and to take classpath entries
     * apart.
     */
    private static final String Quote = "\"";
    private static final String Dot = ".";
    private static final String Space = " ";

    /**
     * Base launcher name used when the executable is empty or "jre" in any case;
     * adjustJreClasspath also rewrites only commands whose first argument's file name starts with
     * it.
     */
    private static final String JavaCommand = "java";

    /**
     * A compile-time false constant, so debug prints nothing unless this is changed.
     */
    private static final boolean debugging = false;

    /**
     * Created by startLogging on the first log call and reused after that.
     */
    static Log jreLog = null;
    /**
     * Once set, it always ends with the file separator (see getActiveJavaHome and setJavaHome), so
     * "bin" can be appended directly.
     */
    private static String javaHome = null;
    /**
     * Null until getJavaHome fills it lazily or a setJavaHome overload runs; the one-argument
     * setJavaHome sets it to an empty string.
     */
    private static String javaVersion = null;
    /**
     * Must match the switch in any command later parsed by getClasspath or adjustJreClasspath, or
     * the classpath will not be found there.
     */
    private static String classpathSwitch = "-cp";

    public static String getClasspathSwitch() {
        return classpathSwitch;
    }

    /**
     * Sets the switch used to pass the classpath to the exec commands,
     * e.g. '-cp' or '-classpath'.
     */
    public static void setClasspathSwitch(String classpathSwitch) {
        JRE.classpathSwitch = classpathSwitch;
        log("set classpath switch: " + JRE.classpathSwitch);
    }

    /** Get the active jre's 'java.home' property. */
    public static String getActiveJavaHome() {
        // The property path is canonicalized when possible and made absolute if that throws.
        String home = System.getProperty("java.home");
        File file = new File(home);
        try {
            home = file.getCanonicalPath();
        } catch (Exception e) {
            home = file.getAbsolutePath();
        }

        // The trailing separator lets callers concatenate "bin" without checking.
        if (!home.endsWith(File.separator)) {
            home = home + File.separator;
        }
        return home;
    }

    /**
     * Get the java home. If none has been set, the active jre's
     * 'java.home' property and 'java.version' are used.
     */
    public static String getJavaHome() {
        // The lazy fill happens only while no home is set; after a setJavaHome call, the running
        // JVM's home and version are not consulted.
        if (javaHome == null || javaHome.length() <= 0) {
            javaHome = getActiveJavaHome();
            javaVersion = System.getProperty("java.version");
            log("javaHome: " + javaHome);
            log("javaVersion: " + javaVersion);
        }
        return javaHome;
    }

    /**
     * Returns null before getJavaHome has run, unless a setJavaHome overload set it.
     */
    public static String getJavaVersion() {
        return javaVersion;
    }

    /**
     * Set the java home if it's an existing directory.
     * Clears the java version.
     * @param home The java home.
     */
    public static void setJavaHome(String home) {
        File file = new File(home);
        // A path that is missing or names a plain file is ignored silently, and the previous home
        // and version stay as they were.
        if (file.exists() && file.isDirectory()) {
            javaHome = home;
            if (!javaHome.endsWith(File.separator)) {
                javaHome += File.separator;
            }
            javaVersion = "";
        }
    }

    /**
     * Set the java home and version.
     * @param home The java home.
     * @param version The version of the java home.
     */
    public static void setJavaHome(String home, String version) {
        File file = new File(home);
        // Same existence check as the one-argument overload; the version is stored only together
        // with a valid home.
        if (file.exists() && file.isDirectory()) {
            javaHome = home;
            javaVersion = version;
            if (!javaHome.endsWith(File.separator)) {
                javaHome += File.separator;
            }
        }
    }

    public static String getNativeExecutable(String executable) {
        return getNativeExecutable(executable, false);
    }

    /**
     * Builds on getNativeExecBaseName, which returns the launcher path without an extension, or an
     * empty string. On Windows with console false, a base ".../bin/java" is checked as
     * ".../bin/javaw.exe" and switched to it if present; ".exe" is then appended, giving
     * ".../bin/javaw.exe" or ".../bin/java.exe". On other platforms the base is returned as is.
     */
    public static String getNativeExecutable(String executable, boolean console) {
        String cmd = executable;
        log("getting native executable for: " + executable);

        // identify the command name in case they're specified with raw jre
        if (cmd == null || cmd.length() <= 0) {
            // just use the default jre command on the current platform
            cmd = JavaCommand;
            log("set base name: " + cmd);
        } else if (cmd.equalsIgnoreCase("jre")) {
            // just use the default jre command on the current platform
            cmd = JavaCommand;
            log("set base name: " + cmd);
        }

        // get the native exec name, may be empty
        String exec = getNativeExecBaseName(cmd);

        // on Windows, prefer the 'w' executable unless a console is wanted
        if (OS.isWindows() && !console) {
            String windowedExe = exec + 'w' + ".exe";
            File file = new File(windowedExe);
            if (file.exists()) {
                exec += 'w';
            }
        }

        // add .exe if it's not there
        if (OS.isWindows() && !exec.endsWith(".exe")) {
            exec += ".exe";
        }

        return exec;
    }

    /**
     * Probes JAVA_HOME/bin/<cmd>, then the same with ".exe", then with ".bin". The returned string
     * stays the extensionless path whenever any of the three exists, and is empty when none does.
     */
    public static String getNativeExecBaseName(String executable) {
        String cmd = executable;
        if (cmd == null || cmd.length() <= 0) {
            // just use the default jre command on the current platform
            cmd = JavaCommand;
            log("using default exec base name: " + cmd);
        } else if (cmd.equalsIgnoreCase("jre")) {
            // just use the default jre command on the current platform
            cmd = JavaCommand;
            log("using default exec base name: " + cmd);
        }

        // Calling getJavaHome here triggers its lazy fill from the running JVM.
        String base = getJavaHome() + "bin" + File.separator + cmd;
        File file = new File(base);
        if (!file.exists()) {
            log("executable doesn't exist: " + file.getPath());
            String name = base + ".exe";
            file = new File(name);
        }
        if (!file.exists()) {
            log("executable doesn't exist: " + file.getPath());
            String name = base + ".bin";
            file = new File(name);
        }
        if (!file.exists()) {
            log("executable doesn't exist: " + file.getPath());
            // An empty result tells getNativeExecutable that no launcher was found.
            base = "";
        }
        return base;
    }

    public static String getCommandPrefix(String executable) {
        return getCommandPrefix(executable, null);
    }

    public static String getCommandPrefix(String executable,
                            String localClasspath) {
        return getCommandPrefix(executable, localClasspath, false);
    }

    public static String getCommandPrefix(String executable,
                            String localClasspath, boolean console) {
        return getCommandPrefix(executable, localClasspath, null, console);
    }

    /**
     * Builds everything before the class name. For VM parameters " -Xmx1g " and classpath
     * "a.jar:b.jar", the result is the launcher passed through Exec.quoteArg, then " -Xmx1g -cp ",
     * then each classpath element quoted separately, then a trailing space. The shorter overloads
     * pass a null classpath, null parameters and console false.
     */
    public static String getCommandPrefix(String executable,
                            String localClasspath, String vmParameters,
                            boolean console) {
        String localCp = localClasspath;
        String params = vmParameters;

        // get the jre executable's full path
        String exec = getNativeExecutable(executable, console);
        log("executable: " + exec);

        // The launcher path may contain spaces, for example under a program-files directory, so it
        // is quoted as one argument.
        String cmd = Exec.quoteArg(exec);

        // add vm parameters, if any
        if (params != null && params.length() > 0) {
            cmd += Space;
            cmd += params.trim();
        }

        // now the classpath switch
        cmd += Space + getClasspathSwitch();

        cmd += Space;

        // now the local classpath as passed in
        if (localCp != null && localCp.length() > 0) {
            cmd += getQuotedClasspath(localCp);
        }

        // The trailing space lets callers append the class name directly.
        cmd += Space;

        log("command prefix: " + cmd);

        return cmd;
    }

    /**
     * Launches classname through the default java launcher without waiting for it.
     */
    public static void execJRE(String classname, String classpath, String params,
                            File settingsFile, boolean console) throws Exception {
        log("Classname: " + classname);

        String localCp = classpath;
        if (localCp != null) {
            log("Local classpath: " + localCp);
        }

        String javaParams = params;

        String cmd = getCommandPrefix(JavaCommand, localCp, javaParams, console);
        cmd += classname;

        log("Command: " + cmd);

        // With a settings file, the file's path is passed to adjustJreClasspath as the directory
        // against which dot-relative classpath entries are resolved, with win32Compat on.
        if (settingsFile == null) {
            Exec.startAppWithoutWaiting(cmd);
        } else {
            // adjust the classpath relative to the directory
            log("Directory: " + settingsFile.getPath());
            String realCmd = adjustJreClasspath(cmd, settingsFile.getPath(), true);
            log("Command after classpath adjustment: " + realCmd);
            Exec.startAppWithoutWaiting(realCmd);
        }
    }

    /**
     * Same as the other execJRE, except that on Mac OS X the dock name and icon options are added
     * to the VM arguments first.
     */
    public static void execJRE(String appName, String iconFile,
                            String classname, String classpath,
                            String vmArgs, File settingsFile, boolean console) throws Exception {
        log("Classname: " + classname);

        String localCp = classpath;
        if (localCp != null) {
            log("Local classpath: " + localCp);
        }

        // handle Mac OS X dock features
        String args = vmArgs;
        if (OS.isMacOsX()) {
            args = addMacParams(appName, iconFile, args);
        }

        String cmd = getCommandPrefix(JavaCommand, localCp, args, console);
        cmd += classname;

        log("Command: " + cmd);

        if (settingsFile == null) {
            Exec.startAppWithoutWaiting(cmd);
        } else {
            // adjust the classpath relative to the directory
            log("Directory: " + settingsFile.getPath());
            String realCmd = adjustJreClasspath(cmd, settingsFile.getPath(), true);
            log("Command after classpath adjustment: " + realCmd);
            Exec.startAppWithoutWaiting(realCmd);
        }
    }

    /**
     * Returns the argument after the classpath switch. For ["java", "-cp", "a.jar", "Main"], the
     * switch is at 1 and the loop leaves index at 2, so "a.jar" is returned. If there is no
     * switch, the switch is the last argument, or parsing throws, the result is "".
     */
    public static String getClasspath(String command) {
        String cp = "";
        try {
            // analyze the running program
            String[] args = Exec.getCommandAsStringArray(command);
            if (args != null && args.length > 0) {
                // the classpath follows the classpath switch
                boolean foundSwitch = false;
                int index = 0;
                // Index is incremented once more after the match, so when the loop ends it points
                // at the argument following the switch.
                for (; index < args.length && !foundSwitch; index++) {
                    if (args[index].equals(getClasspathSwitch())) {
                        foundSwitch = true;
                    }
                }

                if (foundSwitch && index < args.length) {
                    cp = args[index];
                }
            }
        } catch (Exception e) {
            log(e);
        }
        log("getClasspath() = " + cp);
        return cp;
    }

    /**
     * Returns the command unchanged unless it parses and its first argument is a java launcher; a
     * parse exception is logged and the original command is returned.
     */
    public static String adjustJreClasspath(String command,
                                            String startDir,
                                            boolean win32Compat) {
        String currentDir = startDir;

        String newCommand = command;

        // get arguments into an array
        String[] args = null;
        String exec = "";
        log("command before adjustment: " + Exec.quoteArg(newCommand));
        try {
            args = Exec.getCommandAsStringArray(newCommand);
            if (args != null && args.length > 0) {
                // the java exec is the first arg
                exec = args[0];
                File javaExec = new File(exec);
                if (javaExec != null) {
                    // Only the lowercased file name is tested, so ".../bin/JavaW.exe" becomes
                    // "javaw.exe" and matches the "java" prefix.
                    exec = javaExec.getName();
                    exec = exec.toLowerCase();
                    if (exec.startsWith(JavaCommand)) {
                        newCommand = adjustJreClasspath(args, exec, currentDir, win32Compat);
                    }
                }
            }
        } catch (Exception e) {
            log(e);
        }

        log("command after adjustment: " + Exec.quoteArg(newCommand));

        return newCommand;
    }

    /**
     * Splits the arguments into a prefix up to and including the switch, the classpath, and the
     * remaining suffix, then joins them again. With args ["java", "-cp", "./lib/a.jar", "Main"],
     * currentDir "/opt/app", win32Compat on and a non-Windows OS, this gives "java -cp", the
     * quoted "/opt/app/lib/a.jar", and "Main".
     */
    public static String adjustJreClasspath(String[] args, String exec,
                                            String currentDir,
                                            boolean win32Compat) {
        String newCommand = "";

        String prefix = "";
        String cp = "";
        String suffix = "";

        // find the classpath switch
        exec.startsWith(JavaCommand);
        int index = 0;
        boolean foundSwitch = false;
        // The switch itself also goes into the prefix, and the post-increment leaves index at the
        // classpath argument.
        for (; index < args.length && !foundSwitch; index++) {
            if (args[index].equals(getClasspathSwitch())) {
                foundSwitch = true;
                log("index of classpath switch (" + getClasspathSwitch() + "): "
                     + index);
            }
            String arg = args[index];
            // Arguments that contain spaces and have no quote at either end are wrapped in quotes,
            // so they stay single arguments when the string is parsed again.
            if (arg.indexOf(Space) != -1) {
                if (!arg.startsWith(Quote) && !arg.endsWith(Quote)) {
                    arg = Quote + arg + Quote;
                }
            }
            prefix += arg + Space;
        }

        // Without a switch, index equals args.length, so every argument lands in the prefix and
        // both the classpath and the suffix stay empty.
        if (index < args.length) {

            if (foundSwitch) {
                // the classpath follows the switch
                cp = args[index];
                log("initial classpath: " + cp);
                index++;
            }

            // the remainder is other parameters
            for (; index < args.length; index++) {
                // Suffix arguments are appended as they are, without the re-quoting applied to the
                // prefix.
                suffix += Space + args[index];

            }
        }

        // clean up the whitespace
        prefix = prefix.trim();
        suffix = suffix.trim();

        log("initial prefix: " + prefix);
        log("initial remainder: " + suffix);

        // handle classpath adjustments
        if (win32Compat) {
            cp = changeDotsToCurrentDirectory(cp, currentDir);
        }

        // next, shorten it for Windows
        if (OS.isWindows()) {
            // getWindowsClasspath returns "" for a classpath with no path separator, in which case
            // the classpath keeps its earlier form.
            String shortCP = getWindowsClasspath(cp);
            if (shortCP.length() > 0) {
                cp = shortCP;
            }
        } else {
            // quote the classpath
            cp = Exec.quoteArg(cp);
        }

        // put it all together
        newCommand = prefix + Space + cp + Space + suffix;

        convertOnlyFileSeparators(newCommand);

        // remove backslashes that were inserted to escape characters
        return adjustEscapedCharacters(newCommand);
    }

    /**
     * Shortens each path-separated element with getWinShortName. On Windows "a;b" is handled this
     * way: the loop takes "a", moves index to 2, and finds no further ';'; the tail block then
     * takes "b". When there is no separator at all, the loop never runs, index stays 0, and "" is
     * returned.
     */
    private static final String getWindowsClasspath(String newCP) {
        String shortCP = "";
        int index = 0;
        int lastIndex = newCP.indexOf(File.pathSeparatorChar);
        while (lastIndex != -1
            && index >= 0
            && index < newCP.length()
            && lastIndex < newCP.length()) {

            String shortFilename = newCP.substring(index, lastIndex);
            shortFilename = getWinShortName(shortFilename);

            if (shortCP.length() > 0) {
                shortCP = shortCP + File.pathSeparator + shortFilename;
            } else {
                shortCP = shortFilename;
            }

            index = lastIndex + 1;

            if (index < newCP.length()) {
                lastIndex = newCP.indexOf(File.pathSeparatorChar, index);
            } else {
                lastIndex = -1;
            }
        }

        // Index above zero means at least one separator was found; the element after the last
        // separator is added here, unless that separator ended the string.
        if (index > 0 && index < newCP.length()) {
            String shortFilename = newCP.substring(index);
            shortFilename = getWinShortName(shortFilename);

            if (shortCP.length() > 0) {
                shortCP = shortCP + File.pathSeparator + shortFilename;

            } else {
                shortCP = shortFilename;
            }
        }
        return shortCP;
    }

    /**
     * Converts '/' and '\' to the platform's file separator and ':' or ';'
     * to the platform's path separator. A '/' or ':' escaped with '\' is
     * kept as is.
     */
    public static String convertOnlyFileSeparators(String input) {
        // Example on Windows: "a/b:c" becomes "a\b;c", while "\:" keeps the colon and drops the
        // backslash. Because every bare ':' and ';' turns into the path separator, a colon that
        // must stay literal has to be written "\:". Empty input is returned as it is.
        String result = input;
        StringBuffer buffer = new StringBuffer();
        log("command before convertOnlyFileSeparators: " + Exec.quoteArg(result));
        for (int i = 0; i < result.length(); i++) {
            // A backslash before '/' or ':' marks that character as literal: the backslash is
            // dropped and the character is copied without conversion. Any other backslash becomes
            // the file separator.
            if (result.charAt(i) == '\\') {
                if (i + 1 < result.length()) {
                    char c = result.charAt(i + 1);
                    if (c == '/' || c == ':') {
                        // skip this character
                        i++;
                        buffer.append(result.charAt(i));
                    } else {
                        buffer.append(File.separatorChar);
                    }
                } else {
                    buffer.append(File.separatorChar);
                }
            } else if (result.charAt(i) == '/') {
                buffer.append(File.separatorChar);
            } else if (result.charAt(i) == ':') {
                buffer.append(File.pathSeparatorChar);
            } else if (result.charAt(i) == ';') {
                buffer.append(File.pathSeparatorChar);
            } else {
                buffer.append(result.charAt(i));
            }
        }
        if (buffer.length() > 0) {
            result = buffer.toString();
        }
        log("command after convertOnlyFileSeparators: " + Exec.quoteArg(result));
        return result;
    }

    /**
     * Remove '\' chars used to escape a '/'.
     */
    public static String adjustEscapedCharacters(String input) {
        // "a\/b" becomes "a/b"; any backslash not followed by '/' is kept. Empty input is returned
        // as it is.
        String result = input;
        StringBuffer buffer = new StringBuffer();
        log("command before adjustEscapedCharacters: " + Exec.quoteArg(result));
        for (int i = 0; i < result.length(); i++) {
            if (result.charAt(i) == '\\') {
                if (i + 1 < result.length()) {
                    char c = result.charAt(i + 1);
                    if (c == '/') {
                        // skip this character
                        i++;
                    }
                }
                // After the skip this appends the '/'; otherwise it appends the backslash itself.
                buffer.append(result.charAt(i));
            } else {
                buffer.append(result.charAt(i));
            }
        }
        if (buffer.length() > 0) {
            result = buffer.toString();
        }
        log("command after adjustEscapedCharacters: " + Exec.quoteArg(result));
        return result;
    }

    /**
     * Replaces the leading dot of each classpath element that starts
     * with a dot with the current directory, then quotes the elements.
     */
    static String changeDotsToCurrentDirectory(String cp, String currentDir) {
        // With currentDir "/opt/app" and classpath "./lib:../x", the result is "/opt/app/lib"
        // joined with "/opt/app/../x", then quoted element by element through getQuotedClasspath.
        // The outer quotes and each element's quotes are removed first, so the final quoting is
        // not doubled.
        String classpath = cp;
        String currentDirectory = currentDir;
        String result = "";

        log("changeDotsToCurrentDirectory before: " + Exec.quoteArg(classpath));
        if (OS.isWindows()) {
            // get the short name without spaces
            String shortDir = WindowsCommands.getAncientShortPath(currentDirectory);

            if (shortDir != null && shortDir.length() > 0) {
                currentDirectory = shortDir;
            }
        }
        log("currentDirectory: " + currentDirectory);

        if (result != null && result.length() >= 0) {
            classpath = stripClasspathQuotes(classpath);

            // go one by one through the classpath's individual directories
            int last = classpath.indexOf(File.pathSeparator);
            while (last != -1) {
                String dir = classpath.substring(0, last);

                dir = stripClasspathQuotes(dir);

                // replace the "." with the current directory
                if (dir.startsWith(Dot + Dot)) {
                    dir = currentDirectory + File.separator + dir;
                } else if (dir.startsWith(Dot)) {
                    // With currentDir "/opt/app", "./lib" becomes "/opt/app/lib" and "../x"
                    // becomes "/opt/app/../x".
                    dir = currentDirectory + dir.substring(1);
                }

                if (result.length() > 0) {
                    result += File.pathSeparator;
                }
                result += dir;

                if (last + 1 < classpath.length()) {
                    classpath = classpath.substring(last + 1);
                    last = classpath.indexOf(File.pathSeparator);
                } else {
                    last = -1;
                }
            }

            // substitute for this trailing directory, if needed
            String dir = classpath;

            dir = stripClasspathQuotes(dir);

            if (dir.startsWith(Dot + Dot)) {
                dir = currentDirectory + File.separator + dir;
            } else if (dir.startsWith(Dot)) {
                dir = currentDirectory + dir.substring(1);
            }

            if (result.length() > 0) {
                result += File.pathSeparator;
            }
            result += dir;
        } else {
            result = classpath;
        }

        result = getQuotedClasspath(result);

        log("changeDotsToCurrentDirectory after: " + Exec.quoteArg(result));
        return result;
    }

    /**
     * Quotes each element of the classpath as needed.
     */
    public static String getQuotedClasspath(String cp) {
        // A null classpath is returned as null. Otherwise each path-separated element goes through
        // Exec.quoteArg separately and the results are joined again, so "a b:c" on Unix becomes
        // the quoted "a b", then ':', then the quoted "c".
        String classpath = cp;
        String quoted = "";

        if (classpath != null && classpath.length() >= 0) {
            String quotedDirectory;
            classpath = stripClasspathQuotes(classpath);

            // go one by one through the classpath's individual directories
            int last = classpath.indexOf(File.pathSeparator);
            while (last != -1) {
                String dir = classpath.substring(0, last);

                quotedDirectory = Exec.quoteArg(dir);

                if (quoted.length() > 0) {
                    quoted += File.pathSeparator;
                }
                quoted += quotedDirectory;

                if (last + 1 < classpath.length()) {
                    classpath = classpath.substring(last + 1);
                    last = classpath.indexOf(File.pathSeparator);
                } else {
                    last = -1;
                }
            }

            // quote the trailing directory
            String dir = classpath;

            quotedDirectory = Exec.quoteArg(dir);

            if (quoted.length() > 0) {
                quoted += File.pathSeparator;
            }
            quoted += quotedDirectory;
        } else {
            quoted = cp;
        }

        log("quoted classpath: " + quoted);

        return quoted;
    }

    /**
     * Removes quotes only when the string both starts and ends with one: "\"a b\"" becomes "a b",
     * while "\"a" is returned unchanged. A null argument throws NullPointerException.
     */
    public static String stripClasspathQuotes(String classpathDirectory) {
        String result = classpathDirectory;

        boolean hasQuotes = result.startsWith(Quote);
        if (hasQuotes) {
            hasQuotes = result.endsWith(Quote);
        }
        if (hasQuotes) {
            result = result.substring(1, result.lastIndexOf(Quote));
        }

        return result;
    }

    /**
     * Empty names and names starting with "." stay as they are apart from the final quoting.
     * Otherwise the surrounding quotes are removed and the name from
     * WindowsCommands.getAncientShortPath is used when it is non-empty.
     */
    private static final String getWinShortName(String filename) {
        String shortFile = filename;

        // handle already set classpath strings from the environment
        // but avoid tampering with relative classpath directories
        if (shortFile.length() > 0 && !shortFile.startsWith(".")) {
            // remove the quotes, if any
            if (shortFile.startsWith(Quote) && shortFile.endsWith(Quote)) {
                // The last index is always inside the string here, because the length is greater
                // than zero, so the check below always passes.
                int end = shortFile.length() - 1;
                if (end < shortFile.length() && end >= 0) {
                    shortFile = shortFile.substring(1, end);
                }
            }

            if (shortFile.length() > 0 && !shortFile.startsWith(Quote)) {
                // get the short filename without spaces
                String shortName = WindowsCommands.getAncientShortPath(shortFile);

                if (shortName != null && shortName.length() > 0) {
                    shortFile = shortName;
                }
            }
        }

        // add the quotes back in, if needed
        shortFile = Exec.quoteArg(shortFile);

        return shortFile;
    }

    /**
     * With params " -Xmx1g " and appName "My App", the result is "-Xmx1g" followed by
     * "-Xdock:name=My App" wrapped in quotes. An icon "app" is looked up as "app.icns" and added
     * only if that file exists. With null params and no name or icon, null is returned.
     */
    public static String addMacParams(String appName, String iconFile,
                                String params) {
        String javaParams = params;
        if (javaParams != null) {
            javaParams = javaParams.trim();
        }

        // Null params are turned into "" only when something will be appended, so the
        // concatenations below never meet null.
        if ((appName != null && appName.length() > 0)
            || (iconFile != null && iconFile.length() > 0)) {
            if (javaParams == null) {
                javaParams = "";
            }
        }

        // set Mac OS X dock icon and name
        if (appName != null && appName.length() > 0) {
            if (javaParams.length() > 0) {
                javaParams = javaParams + Space;
            }
            // The whole option, not just the value, is quoted when the name contains a space and
            // does not already start with a quote.
            boolean quote = (appName.indexOf(Space) != -1 && !appName.startsWith(Quote));
            if (quote) {
                javaParams += Quote;
            }
            javaParams += "-Xdock:name=";
            javaParams += appName;
            if (quote) {
                javaParams += Quote;
            }
            log("added dock's name: " + javaParams);
        }
        if (iconFile != null && iconFile.length() > 0) {
            // add the extension
            if (!iconFile.endsWith(".icns")) {
                // The extension is added before the existence check, so the check tests the
                // ".icns" path.
                iconFile = iconFile + ".icns";
            }
            // make sure the icon file exists
            File f = new File(iconFile);
            if (f.exists()) {
                if (javaParams.length() > 0) {
                    javaParams = javaParams + Space;
                }
                boolean quote = (iconFile.indexOf(Space) >= 0 && !iconFile.startsWith(Quote));
                if (quote) {
                    javaParams += Quote;
                }
                javaParams += "-Xdock:icon=";
                javaParams += iconFile;
                if (quote) {
                    javaParams += Quote;
                }
                log("added dock's icon");
            } else {
                log("icon file doesn't exist: " + iconFile);
            }
        }
        log("mac's params: " + javaParams);
        return javaParams;
    }

    //
    // Logging
    //

    static void log(String message) {
        // Every message carries the "JRE: " prefix, and the log is created on first use, so
        // logging works from any static entry point.
        String msg = "JRE: " + message;
        startLogging();
        jreLog.write(msg);
        debug(msg);
    }

    static void log(Exception e) {
        startLogging();
        jreLog.write(e);
    }

    /**
     * Creation is not synchronized, so concurrent first calls could each create a Log.
     */
    static void startLogging() {
        if (jreLog == null) {
            jreLog = new Log("jre");
        }
    }

    static void debug(String message) {
        if (debugging) {
            System.out.println(message);
        }
    }
}
