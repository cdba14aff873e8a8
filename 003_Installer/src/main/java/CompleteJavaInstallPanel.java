import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.ui.ProgressPanel;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Final wizard step: sets permissions on the installed files, logs the JVM that was found, then
 * moves on to the next panel.
 */
public class CompleteJavaInstallPanel extends ProgressPanel {

    // JRE architecture directory names
    static final String I386 = "i386";
    static final String I586 = "i586";
    static final String AMD64 = "amd64";
    static final String SPARC = "sparc";
    static final String SPARCV9 = "sparcv9";
    
    /**
     * Launcher names relative to the application directory, made readable and executable for all
     * users on Unix and Mac OS X.
     */
    private static final String[] UNIX_TOOLS_LIST = {
      "AIFResamplerTool",
      "AlgebraTool",
      "AnonymiseTool",
      "BrainFinderTool",
      "BrainFUTool",
      "CardiacSegmentTool",
      "ConcatenatorTool",
      "ConverterTool",
      "CordFinderTool",
      "DBManager",
      "DCEMRITool",
      "DeMosaicTool",
      "DiffusionFitterTool",
      "DimChangerTool",
      "DynamicTool",
      "FitterTool",
      "FuzzyConnectorTool",
      "InterleaverTool",
      "Jim",
      "Jim3D",
      "JMovie",
      "MaskerTool",
      "MSLesionTool",
      "ParticleTool",
      "PerfusionTool",
      "QueryRetrieve",
      "RawConverterTool",
      "RegisterTool",
      "ResampleTool",
      "ROIPropagateTool",
      "RunTool",
      "SliceExtractorTool",
      "StorageServerTool",
      "TimeSeriesRegisterTool",
      "UnicorrTool"
    };
    
    private static final String JEXPRESS_FOLDER_NAME = "JExpress";
    
    /**
     * Holds the single attribute flag passed to WindowsCommands.changePermissions when unhiding
     * the JExpress folder.
     */
    private static final List<String> WINDOWS_UNHIDE_ATTRIBUTES = new LinkedList<String>();

    static {
        WINDOWS_UNHIDE_ATTRIBUTES.add("-h");
    }
    
    public CompleteJavaInstallPanel(PropertyList properties) {
        super(properties);
    }

    public String getTitle() {
        return "Installation completion";
    }

    @Override
    public int getEstimatedTime() {
        return 10; // seconds
    }

    @Override
    public void enter() {

        super.enter();
        
        // Runs on the event thread after enter() returns, so super.enter() has already prepared
        // the panel before any work starts.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Log errorLog = ErrorLog.getLog();

                Log installLog = new Log("velsavia");
                installLog.startLogging();
                try {
                    Properties installProperties = CompleteJavaInstallPanel.this.getPropertyList().getProperties();

                    String jimDir = installProperties.getProperty("applicationDirectory");
                    if (jimDir == null || jimDir.isEmpty()) {
                        errorLog.write("Could not determine Jim install folder.");
                        CompleteJavaInstallPanel.this.note(new String[]{"Could not determine Jim install folder."});
                        CustomInstaller.fatalError("Could not install Java3d: could not determine Jim install folder.");
                    }

                    installLog.write("Jim is installed at " + jimDir);

                    try {
                        // get the JVM installation directory
                        File jvmHomeDir = CompleteJavaInstallPanel.getJVMHomeDir(installProperties, errorLog); // e.g. /usr/java/j2sdk1.4.2_02/jre
                        if (jvmHomeDir == null) {
                            throw new Exception("could not determine the Java installation location");
                        }

                        installLog.write("Java home dir=" + jvmHomeDir);

                        File jvmCommandLocation = CompleteJavaInstallPanel.getJavaCommand(jvmHomeDir);
                        installLog.write("Path to java command=" + jvmCommandLocation.toString());

                        // get the java bin and lib directories
                        File jvmBinDir = CompleteJavaInstallPanel.getJavaBinDir(jvmCommandLocation);
                        File jvmLibDir = CompleteJavaInstallPanel.getJavaLibDir(jvmBinDir);
                        installLog.write("JVM bin dir=" + jvmBinDir.toString());
                        installLog.write("JVM lib dir=" + jvmLibDir);

                        // On Windows, clears the hidden attribute on
                        // <applicationDirectory>/JExpress. A failure is only logged and does not
                        // stop the install.
                        if (OS.isWindows()) {
                            installLog.write("Unhiding " + JEXPRESS_FOLDER_NAME + " folder");
                            if (WindowsCommands.changePermissions(new File(jimDir, JEXPRESS_FOLDER_NAME).toString(), WINDOWS_UNHIDE_ATTRIBUTES)) {
                                installLog.write(JEXPRESS_FOLDER_NAME + " folder unhidden");
                            } else {
                                installLog.write(JEXPRESS_FOLDER_NAME + " folder unhiding failed");
                            }
                        }

                    } catch (Exception e) {
                        CompleteJavaInstallPanel.this.note(new String[]{"Could not finalise installation: " + e.getMessage()});
                        errorLog.write("Could not finalise installation: " + e.getMessage());
                        CustomInstaller.fatalError("Could not finalise installation: " + e.getMessage());
                    }

                    if (OS.isUnix() || OS.isMacOsX()) {
                        // modify the installed Jim executables to make them executable for all
                        for (String toolName : UNIX_TOOLS_LIST) {
                            UnixCommands.chmod("a+rx", new File(jimDir, toolName).getAbsolutePath());
                        }
                    }

                    // Each entry in the install directory adds 100 / numDirs / 2 percent, using
                    // integer division. With 10 entries that is 5 each, 50 in total; with more
                    // than 50 entries each step is 0. An empty directory never reaches the
                    // division.
                    if (OS.isMacOsX()) {
                        // modify the installed Jim.app package executables to make them executable for all
                        String[] installDirContents = new File(jimDir).list();
                        int numDirs = installDirContents.length;
                        for (String dirContent : installDirContents) {
                            CompleteJavaInstallPanel.this.incrementProgressBar(100 / numDirs / 2);
                            // go through the directories in Jim's install dir
                            File appDirF = new File(jimDir, dirContent);
                            // Only "*.app" bundles that contain Contents/MacOS are touched, and
                            // every file in MacOS gets a+rx.
                            if (appDirF.isDirectory() && dirContent.endsWith(".app")) {
                                // we have a package directory
                                // descend into the "Contents" subdir
                                File contentsDir = new File(appDirF, "Contents");
                                if (contentsDir.exists() && contentsDir.isDirectory()) {
                                    // descend into the "MacOS" subdir
                                    File executablesDir = new File(contentsDir, "MacOS");
                                    if (executablesDir.exists() && executablesDir.isDirectory()) {
                                        for (String dirContentFileName : executablesDir.list()) {
                                            File dirContentFile = new File(executablesDir, dirContentFileName);
                                            if (UnixCommands.chmod("a+rx", dirContentFile.getAbsolutePath())) {
                                                installLog.write("Changed execute permissions on " + dirContentFile.getAbsolutePath());
                                            } else {
                                                errorLog.write("Could not change execute permissions on " + dirContentFile.getAbsolutePath());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    installLog.flush();
                    installLog.end();
                    errorLog.flush();
                    errorLog.end();
                }

                CompleteJavaInstallPanel.this.showNextPanel();
            }
        });
    } // enter()

    @Override
    public void leave() {
        super.leave();
    }

    
    /**
     * Convert the OS's system architecture name to a name suitable for locating
     * the JRE's lib directory. Names containing "86" map to i586 on Windows and
     * i386 on Linux; all other names are returned unchanged.
     */
    static String getSourceJREArchDirName(String archName) {
        // "86" must appear after the first character. For example, "x86" maps to i586 on Windows
        // and i386 on Linux. On any other OS the name is returned unchanged.
        if (archName.indexOf("86") > 0) {
            if (OS.isWindows()) {
                return I586;
            } else if (OS.isLinux()) {
                return I386;
            }
        }
        return archName;
    }

    /**
     * Get the installation location for the Java JVM which is to be used. It
     * will typically be the home dir of a JRE or JDK installation.
     */
    static File getJVMHomeDir(Properties installProperties, Log errorLog) {

        // An explicit nativeJvmHomeDir property wins. If it is absent, the installer's own JVM is
        // used. Returns null only when neither is set.
        String homeDirName = installProperties.getProperty("nativeJvmHomeDir");
        if (homeDirName == null) {
            // use the default JVM (i.e. the current JVM used to run the installer)
            homeDirName = System.getProperty("java.home");
        }

        if (homeDirName == null) {
            if (errorLog != null) {
                errorLog.write("Could not install Java3d: couldn't determine the Java installation location.");
            }
            return null;
        }

        // this is the JVM we'll install into
        File jvmHomeDir = new File(homeDirName);

        // if we refer by mistake to a JDK installation, adjust the location to the JRE subdir
        if (new File(jvmHomeDir, "jre").exists()) {
            jvmHomeDir = new File(jvmHomeDir, "jre");
        }

        return jvmHomeDir;
    }

    /**
     * Get the installation location for the "java" command of the installed JVM.
     * @param jvmHomeDir directory where the JVM is installed
     * @return the "java" java command
     */
    static File getJavaCommand(File jvmHomeDir) {
        File javaCommand = new File(new File(jvmHomeDir, "bin"), "java");

        try {
            // find the real location if this is a symbolic link
            javaCommand = new File(javaCommand.getCanonicalPath());
        } catch (IOException e) {
            javaCommand = new File(javaCommand.getAbsolutePath());
        }

        return javaCommand;
    }

    /**
     * Get the Java bin directory for the specified Java command
     */
    static File getJavaBinDir(File javaCommand) {
        return javaCommand.getParentFile();
    }

    /**
     * Get the Java lib directory from the specified Java bin directory
     */
    static File getJavaLibDir(File javaBinDir) {
        // lib is a sibling of bin. For example, /usr/java/jre/bin gives /usr/java/jre/lib.
        return new File(javaBinDir.getParentFile(), "lib");
    }
    
}
