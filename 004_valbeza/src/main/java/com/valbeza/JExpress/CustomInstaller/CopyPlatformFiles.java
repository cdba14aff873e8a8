/*
 * Copies the platform file named by the constants below, jrewin.exe, jrelnx.bin or jresol.bin,
 * into the matching Windows, Linux or Solaris folder under the application's platforms directory.
 * The copied file is then registered with a new CustomUninstaller. The work runs in a Swinger
 * started on entry, and getTargetDir decides whether any copy happens. On other systems nothing is
 * copied. Copy errors are logged through the installer, and the panel advances in every case.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.Installer;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.OS;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;

public class CopyPlatformFiles extends StatusPanel implements JExpressConstants, InstallPropertyNames {

    @Override
    public void enter() {
        new ConfigSwinger().execute();
    }

    @Override
    public boolean isCancelButtonEnabled() {
        return false;
    }

    @Override
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    @Override
    public boolean isNextButtonEnabled() {
        return false;
    }

    @Override
    public String getName() {
        return "CopyPlatformFiles";
    }


    // Private methods ///////////////////////////////////////////////////////////////////////////

    // Returns the platform directory if the file exists and the directory is present, else null
    private final String getTargetDir(String file, String dir, String platformDir) {
        String targetDir = null;
        // file is a bare name such as jrelnx.bin, so this check resolves it against the process
        // working directory, not dir. The canonical path is preferred, and the absolute path is
        // used if resolving it throws.
        if (new File(file).exists()) {
            File targetFile = new File(dir, platformDir);
            if (targetFile.exists() && targetFile.isDirectory()) {
                try {
                    targetDir = targetFile.getCanonicalPath();
                } catch (Exception e) {
                    targetDir = targetFile.getAbsolutePath();
                }
            }
        }
        return targetDir;
    }


    /**
     * Folder and file name pairs for each platform. They match the platforms subpaths that
     * ConfigDistribution.deleteExtraFiles lists, for example Linux with jrelnx.bin.
     */
    static final String WindowsDir = "Windows";
    static final String WindowsJvm = "jrewin.exe";
    static final String LinuxDir = "Linux";
    static final String LinuxJvm = "jrelnx.bin";
    static final String SolarisDir = "Solaris";
    static final String SolarisJvm = "jresol.bin";

    // Initialize //

    public CopyPlatformFiles(PropertyList properties) {
        super(properties);
        setLabels(getLocalizedString("Configuring"), getLocalizedString("CopyingPlatformFiles"), getLocalizedString("InstallingFiles"));
    }


    private class ConfigSwinger extends Swinger {

        @Override
        public void swingBefore() {
            incrementProgressBar();
        }

        @Override
        public void workInBackground() {
            String appDir = getPropertyList().getProperty("applicationDirectory");
            String file = null;
            String targetDir = null;

            String platformsDir;
            // PlatformsDirectory is platforms, so an appDir of /opt/app gives /opt/app/platforms,
            // canonicalised when possible.
            File plat = new File(appDir, PlatformsDirectory);
            try {
                platformsDir = plat.getCanonicalPath();
            } catch (Exception e) {
                platformsDir = plat.getAbsolutePath();
            }

            // Only the first matching platform is tried. If none matches, or getTargetDir finds
            // nothing, targetDir stays null and the copy is skipped.
            if (OS.isWindows()) {
                file = WindowsJvm;
                targetDir = getTargetDir(file, platformsDir, WindowsDir);

            } else if (OS.isLinux()) {
                file = LinuxJvm;
                targetDir = getTargetDir(file, platformsDir, LinuxDir);

            } else if (OS.isSolaris()) {
                file = SolarisJvm;
                targetDir = getTargetDir(file, platformsDir, SolarisDir);
            }

            if (targetDir != null) {
                try {
                    // The source is again the bare file name relative to the working directory.
                    // The target passed is the directory, and the copied file's path is then
                    // formed as targetDir/file for the uninstaller.
                    FileSystem.copyFile(file, targetDir);
                    File targetFile = new File(targetDir, file);

                    // A fresh CustomUninstaller is made for each run, and prepend receives appDir
                    // after the file entry is added.
                    CustomUninstaller customUninstaller = new CustomUninstaller();
                    customUninstaller.deleteFile(targetFile.getPath());
                    customUninstaller.prepend(appDir);
                } catch (Exception e) {
                    // The message names both the file and the target folder; after logging, the
                    // worker ends normally and swingAfter still advances.
                    Installer.getInstaller().logException(this, "Unable to copy " + file + " to " + targetDir, e);
                }
            }
        }

        @Override
        public void swingAfter() {
            pauseProgressBar();
            showNextPanel();
        }
    }
}
