/*
 * Runs one install step as a status panel: entering it starts a Swinger whose background work
 * reads the applicationDirectory property and creates a new CustomUninstaller. It then keeps one
 * platform-specific example project under the projects folder, renames the license page, and
 * passes the fixed list of extra install files to that uninstaller, ending with prepend on the
 * application directory path. The customUninstaller field is shared by the worker and the private
 * helpers, so the helpers work only after workInBackground has set it. After the work the progress
 * bar pauses and the next panel is shown.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;

/**
 * Configures the installed distribution for the current platform and records
 * the extra files for the uninstaller.
 */
public class ConfigDistribution extends StatusPanel implements JExpressConstants, InstallPropertyNames {

    @Override
    public void enter() {
        // The steps live in ConfigSwinger below, and execute starts them from here.
        new ConfigSwinger().execute();
    }

    @Override
    public boolean isCancelButtonEnabled() {
        // All three navigation buttons report disabled, so moving on relies on showNextPanel in
        // swingAfter.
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
        return "ConfigDistribution";
    }

    // Private methods ///////////////////////////////////////////////////////////////////////////

    private final void setupProject(File dir) {
        // Returns at once when projects is missing or is a plain file, so no project files are
        // touched or registered.
        File projectsDir = new File(dir, ProjectsSubdir);
        if (!projectsDir.exists() || !projectsDir.isDirectory()) {
            return;
        }

        File genericHelloWorld = new File(projectsDir, ExampleProject);
        File platformProject;

        // Keeps the project for the current platform and deletes the other one; on Windows, for
        // example, HelloWin.jex is kept and HelloUnix.jex is deleted.
        if (isWindows()) {
            platformProject = new File(projectsDir, "HelloWin.jex");
            File unixProject = new File(projectsDir, "HelloUnix.jex");
            unixProject.delete();
        } else {
            platformProject = new File(projectsDir, "HelloUnix.jex");
            File winProject = new File(projectsDir, "HelloWin.jex");
            winProject.delete();
        }

        // The generic Hello World.jex is deleted first so the copy writes a fresh file, and the
        // platform file is then deleted, leaving only the generic name. Any exception, such as a
        // missing source file, is only logged and the install goes on.
        try {
            genericHelloWorld.delete();
            FileSystem.copyFile(platformProject, genericHelloWorld);
            platformProject.delete();
        } catch (Exception e) {
            CustomInstaller.logToInstaller(e.getMessage());
        }

        // This runs whether or not the copy succeeded, so the generic project path is always
        // passed to the uninstaller.
        customUninstaller.deleteFile(genericHelloWorld.getPath());
    }

    private final void renameLicense(File dir) {
        File nonstandard = new File(dir, "JExpressLicense.html");
        File standard = new File(dir, "License.html");

        // Any existing License.html is deleted first so an existing target does not block the
        // rename. The result of renameTo is not checked, and the log line is written either way.
        standard.delete();
        nonstandard.renameTo(standard);
        customUninstaller.deleteFile(standard.getPath());

        CustomInstaller.logToInstaller("renamed " + standard.getPath());
    }

    private final void deleteExtraFiles(File dir) {
        String dirPath = dir.getPath();

        // Each path is built from dir with the platform separator, for example
        // dir/platforms/Linux/jrelnx.bin. Single files go through deleteFile, the config and
        // CustomUninstaller folders through deleteDirTree, and the shared platforms and com
        // folders only through deleteDirIfEmpty.
        customUninstaller.deleteFile(dirPath + File.separator + "JExpressInstaller.jar");
        customUninstaller.deleteFile(dirPath + File.separator + "JExpressUpdater.jar");
        customUninstaller.deleteFile(dirPath + File.separator + "JExpressUninstaller.jar");
        customUninstaller.deleteFile(dirPath + File.separator + "jex.log");
        customUninstaller.deleteFile(dirPath + File.separator + "errors.log");
        customUninstaller.deleteFile(dirPath + File.separator + "platforms" + File.separator + "Windows" + File.separator + "jrewin.exe");
        customUninstaller.deleteFile(dirPath + File.separator + "platforms" + File.separator + "Linux" + File.separator + "jrelnx.bin");
        customUninstaller.deleteFile(dirPath + File.separator + "platforms" + File.separator + "Solaris" + File.separator + "jresol.bin");
        customUninstaller.deleteFile(dirPath + File.separator + "CustomUninstaller.zip");
        customUninstaller.deleteDirTree(dirPath + File.separator + "config");
        customUninstaller.deleteDirTree(dirPath + File.separator + "CustomUninstaller");
        customUninstaller.deleteDirIfEmpty(dirPath + File.separator + "platforms");
        customUninstaller.deleteDirIfEmpty(dirPath + File.separator + "com");
    }


    /**
     * Stays null until workInBackground creates it, so calling any helper earlier would throw a
     * NullPointerException.
     */
    private CustomUninstaller customUninstaller;

    // Initialize //

    private final void initialize() {
        customUninstaller = null;
    }

    public ConfigDistribution(PropertyList properties) {
        super(properties);
        initialize();
        setLabels(getLocalizedString("Configuring"), getLocalizedString("CopyingPlatformFiles"), getLocalizedString("InstallingFiles"));
    }


    private class ConfigSwinger extends Swinger {

        @Override
        public void swingBefore() {
            incrementProgressBar();
        }

        @Override
        public void workInBackground() {
            // The order matters: setupProject and renameLicense register files as they work,
            // deleteExtraFiles adds the fixed list, and prepend is called only after all three
            // have run.
            File dir = new File(getPropertyList().getProperty("applicationDirectory"));

            customUninstaller = new CustomUninstaller();

            setupProject(dir);
            renameLicense(dir);
            deleteExtraFiles(dir);

            customUninstaller.prepend(dir.getPath());
        }

        @Override
        public void swingAfter() {
            // Runs after the background work; advancing here is the only way forward, because the
            // buttons stay disabled.
            pauseProgressBar();
            showNextPanel();
        }
    }
}
