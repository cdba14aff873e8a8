package com.valbeza.runtime;

import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.File;
import java.util.Arrays;

/**
 * Registers and removes Windows services by running an invoker program extracted to the temp
 * directory. Each call reports its result as a boolean, and any failure is recorded through
 * WindowsUtils.rememberError.
 */
public class WindowsServices implements WindowsConstants {

    // the invoker program extracted to the temp directory
    private static File invokerProgram = null;

    public WindowsServices() {
        // does nothing
    }

    /**
     * Use the invoker to register a service.
     *
     * @param serviceName name of the service
     * @param serviceDisplayName display name of the service
     * @param commandExe        the name of the exe to run
     * @param autoStart       start the service when the system boots
     */
    public boolean installService(String serviceName,
                                  String serviceDisplayName,
                                  String commandExe,
                                  boolean autoStart) {

        boolean success = false;

        // On unsupported versions of Windows no command runs, and the method returns false.
        if ( supportsWindowServices() ) {

            String autostart;
            if ( autoStart ) {
                autostart = "automatic";
            } else {
                autostart = "manual";
            }

            String[] installCmd = new String[] { getInvokerFilename(),
                                                 "install",
                                                 serviceName,
                                                 serviceDisplayName,
                                                 commandExe,
                                                 autostart };

            try {
                
                // A normal return from the command is not treated as success. Only the registry
                // check below decides the result.
                WindowsUtils.runCommand(installCmd);

                // the service is registered if its Application parameter is set
                String appKeyPath = "HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Services\\" +
                                    serviceName + "\\Parameters";

                String appKeyName = "Application";
                String commandFullPath = WindowsRegistry.getData(appKeyPath, appKeyName);
                // If the Application value is null or empty, success stays false even though the
                // command ran without an exception.
                if ( commandFullPath != null && commandFullPath.length() > 0 ) {
                    success = true;
                }

            } catch (Exception e) {
                WindowsUtils.rememberError("Unable to register service " + Arrays.toString(installCmd), e);
            }
        }

        return success;
    }

    /**
     * Use the invoker to unregister a service.
     *
     * @param serviceName name of the service
     */
    public boolean removeService(String serviceName) {

        boolean success = false;

        if ( supportsWindowServices() ) {

            String[] uninstallCmd = new String[] { getInvokerFilename(),
                                                   "remove",
                                                   serviceName };

                try {
                    WindowsUtils.runCommand(uninstallCmd);
                    // Success here only means the command ran without throwing. The registry is
                    // not checked to confirm the service is gone.
                    success = true;
                } catch (Exception e) {
                    WindowsUtils.rememberError("Unable to remove service " + Arrays.toString(uninstallCmd), e);
                }
        }

        return success;
    }

    /**
     * Get an absolute filename for the invoker program.
     */
    private final String getInvokerFilename() {

        String fullPath = "";

        if ( supportsWindowServices() ) {

            // The invoker is extracted at most once per JVM and then kept in the static field.
            if ( invokerProgram == null ) {
                getInvokerProgram();
            }

            try {
                // The canonical path is preferred. If resolving it fails, the absolute path is
                // used instead.
                fullPath = invokerProgram.getCanonicalPath();
            } catch (Exception e) {
                fullPath = invokerProgram.getAbsolutePath();
            }
        }

        return fullPath;
    }

    /**
     * Extract the invoker program to the temp directory on Windows
     * and return it.
     */
    File getInvokerProgram() {

        File invoker = null;

        if ( OS.isWindows() && invokerProgram == null ) {
            // extract the command from our resources
            invoker = getCommandFile();
            invokerProgram = invoker;
        }

        return invokerProgram;
    }

    /**
     * Extracts invoker.exe from the program's resources into the temp directory.
     */
    private final File getCommandFile() {

        File command = null;

        File cmd = TempFiles.getFile("invoker.exe");
        if ( cmd != null && cmd.exists() ) {
            command = cmd;
        } else if ( cmd != null ) {
            String filename = cmd.getPath();
            if ( LangUtilities.getResourceAsFile(filename) ) {
                command = cmd;
            }
        }

        return command;
    }

    private final boolean supportsWindowServices() {
        boolean supported = false;

        // only these versions of windows are supported for installing services
        if ( OS.isWindowsNT() ||
             OS.isWindows2000() ||
             OS.isWindowsXP() ) {
            supported = true;
        }

        return supported;
    }

}
