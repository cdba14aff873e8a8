/*
 * Drives one installer run from start to exit: run calls setup, which picks a working temp
 * directory, opens the logs, and loads the jex.control property list from the control URL.
 * InstallerSwingWorker then applies silent-mode and command-line settings, lays out the logo and
 * wizard panels, and starts the InstallWizard. The shared PropertyList holds every setting that
 * the wizard and helpers read and write through getProperty and related calls. Most file access
 * goes through the static FileSystem host URL, which each fetch method sets from controlUrl first.
 * exit copies the temp-directory logs back to the start directory, deletes the temp files and ends
 * the JVM.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.copycheq.CopyCheqAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.Marquee;
import com.valbeza.ui.RepackWindow;
import com.valbeza.ui.SwingWorker;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.DataFinder;
import com.valbeza.util.PropertyList;
import com.valbeza.util.Sort;
import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * The window that hosts the wizard. saveCommandLineArgs must be called before run, because setup
 * and the worker read the saved arguments. The object is also published through the static
 * getInstaller for code that has no reference to it.
 */
public class Installer extends JFrame implements Runnable, 
                                                 JExpressConstants, InstallPropertyNames, InstallerConstants,
                                                 TextDisplayable {
	private static final String Quote = "\"";
	private static final String Dot = ".";

	/**
	 * Name of the file that setupProperties writes in the working directory, once the properties
	 * have loaded, to tell a launching native installer that the wizard is up.
	 */
	private static final String WizardStartedFilename = "__jexwizard.sem";
	/**
	 * Base name used both for the theme pack copy made by getThemePackPathname and for the
	 * leftover file that createTempSubdirectory removes when a tmpjex directory can't be deleted.
	 */
	private static final String TempThemePackFilename = "__tempThemePack.dat";

	private static final boolean debugging = false;

	/**
	 * Set at the start of setup, so getInstaller returns null until run has begun.
	 * installerCreatedBy also reads properties through it.
	 */
	private static Installer installer;

	/**
	 * Created in setup before setupProperties, because configureProperties calls
	 * setDefaultLanguage on it and the error paths call getLocalizedString.
	 */
	private LocaleTranslator locale;

	/**
	 * Host that FileSystem resolves resources against. initFields sets it to "" so that
	 * installingFromWeb returns false, rather than failing, before saveCommandLineArgs runs.
	 */
	private String controlUrl;

	private boolean silentInstall;
	private String installDirectory;
	private String propertiesPathname;
	private String extraParameters;
	private String installedBy;
	private boolean statusEnabled;
	private boolean startedByNativeInstaller;

	private File swingDirectory;
	/**
	 * The installer's own log. It stays null until setup creates it, so logging before that point
	 * does nothing.
	 */
	private Log log;
	/**
	 * Directory that holds the logs and extracted files during the run. It equals the JVM's
	 * user.dir when no separate subdirectory could be made.
	 */
	private String tempDirectory;
	/**
	 * The directory that getStartDirectory returns. Logs are appended to the files there on exit.
	 */
	private String startDirectory;

	private InstallWizard installWizard;

	/**
	 * Settings loaded from jex.control, plus values that this class adds: directories, silent
	 * options, licence results and native JVM settings.
	 */
	private PropertyList properties;
	/**
	 * Cached result of the wizard's showInstallButton. It starts true for calls made before the
	 * wizard exists.
	 */
	private boolean showInstallNowButton;

	private boolean createdTempDir; // true if the installer created the temp directory

	public Installer() {
		super();

		// Fields are reset before the first logToInstaller call. That call does nothing visible
		// while log is still null.
		initFields();

		// The frame stays hidden until startWizard decides whether the run is interactive.
		setVisible(false);
		logToInstaller("instantiated Installer");
	}

	public static Installer getInstaller() {
		return installer;
	}

	/** Create and present the installer
	 */
	@Override
	public void run() {
		// When setup fails (no look and feel, missing properties or an exception), the installer
		// exits without building any UI.
		if (setup()) {
			new InstallerSwingWorker().execute();
		} else {
			exit();
		}
	}

	/** Save the command line arguments passed from the native installer
	 */
	public void saveCommandLineArgs(boolean silentInstall, String installDirectory, String propertiesPathname, String extraParameters, String controlUrl) {
		// Only stores the values. They take effect later, when run calls setup and the worker
		// calls configureInstaller.
		this.silentInstall = silentInstall;
		this.installDirectory = installDirectory;
		this.propertiesPathname = propertiesPathname;
		this.extraParameters = extraParameters;
		this.controlUrl = controlUrl;
	}

	public PropertyList getPropertyList() {
		return properties;
	}

	public String getProperty(String name) {
		return getProperty(name, "");
	}

	public String getProperty(String name, String defaultValue) {
		// Unlike the one-argument overload, which passes "" as the default, this returns the
		// caller's default for a missing name. It needs properties to have been created in
		// configureProperties.
		return properties.getProperty(name, defaultValue);
	}

	/**
	 * Resize the installer window to fit the panel it is displaying
	 */
	public void repackWindow() {
		// Called after the wizard swaps panels so the frame fits the new content.
		new RepackWindow(this).repack();
		logToInstaller("repacking installer's window");
	}

	private JPanel installerPanel;
	/** The panel that contains the all the other panels.
	 */
	public JPanel getInstallerPanel() {
		return installerPanel;
	}

	private JPanel mainPanel;
	/** The main panel that holds the logoPanel and the rightSide box.
	 */
	public JPanel getMainPanel() {
		return mainPanel;
	}

	private JPanel logoPanel;
	/** Contains the logo image panel.
	 */
	public JPanel getLogoPanel() {
		return logoPanel;
	}

	/**
	 * Marquee shown in the logo area. The field logoPanel holds the marquee's panel as its first
	 * child.
	 */
	private Marquee logoMarquee;
	public Marquee getMarquee() {
		return logoMarquee;
	}

	public void updateMarquee(Marquee marquee) {
		logToInstaller("updating marquee");
		logoMarquee = marquee;
		// Index 0 is the current marquee panel, because createLogoPanel adds it before the struts.
		// Removing it and adding the new one keeps the struts that fix the logo size.
		logoPanel.remove(0);
		logoPanel.add(logoMarquee.updatePanel(), BorderLayout.CENTER);
		UiLayoutUtilities.redraw(logoPanel);
	}

	private JPanel wizardPanel;
	/** The panel that holds the wizard.
	 */
	public JPanel getWizardPanel() {
		return wizardPanel;
	}

	private Box wizardBox;
	/** The box that holds the wizard panel.
	 */
	public Box getWizardBox() {
		return wizardBox;
	}

	/** Configure the installer in silent mode
	 * @return true if an application directory is set
	 */
	public boolean makeInstallerSilent() {
		boolean rtn = false;
		// Silent mode needs a target. Without a non-empty applicationDirectory the silentInstall
		// property is left as it was, and false is returned.
		String dir = properties.getProperty("applicationDirectory");
		if (dir != null && dir.length() > 0) {
			rtn = true;
			properties.setBooleanProperty("silentInstall", rtn);
			logToInstaller("silent installation to " + dir);
		}
		// Logs the property's effective value, which can already be true from configureInstaller
		// even when this call returns false.
		boolean silent = properties.getBooleanProperty("silentInstall", false);
		logToInstaller("made installer silent: " + String.valueOf(silent));
		return rtn;
	}

	/** Save a snapshot of the current property list to jex.control.
	 * 
	 * @return true if successful
	 */
	public boolean savePropertyList() {
		boolean rtn = true;
		try {
			// A relative name, so the snapshot goes to the JVM's working directory and not to the
			// control URL.
			FileOutputStream outS = new FileOutputStream("jex.control");
			properties.save(outS, "JExpress Installation Properties");
			outS.close();
		} catch (Exception e) {
			logException(this, "Unable to save options to jex.control", e);
			rtn = false;
		}
		return rtn;
	}

	/** Returns true if the password was specifed.
	 */
	public boolean passwordRequired() {
		boolean rtn = false;
		// An install password is set exactly when a digest of it is present in the properties.
		if ( getProperty("installPasswordDigest", "").length() > 0) {
			rtn = true;
		}
		return rtn;
	}

	/** Returns true if the property is defined.
	 */
	public boolean fileSpecified(String property) {
		boolean rtn = false;
		if ( getProperty(property, "").length() > 0) {
			rtn = true;
		}
		return rtn;
	}

	public boolean multipleFileGroups() {
		// Boolean(String) is true only for "true" in any letter case. A missing property reads as
		// "" and so gives false.
		return new Boolean(getProperty("multipleFileGroups")).booleanValue();
	}

	/** Returns true if there is one install type.
	 */
	public boolean singleInstallType() {
		String singleInstall = getProperty("singleInstallType", "");
		Boolean rtn;
		// The defaults differ from those of the next two methods: an empty singleInstallType means
		// true, while empty multipleInstallTypes and multipleComponents mean false.
		if (singleInstall != null && singleInstall.length() > 0) {
			rtn = new Boolean(singleInstall);
		} else {
			rtn = new Boolean("true");
		}
		return rtn.booleanValue();
	}

	/** Returns true if there are multiple install types.
	 */
	public boolean multipleInstallTypes() {
		String multipleInstallTypes = getProperty("multipleInstallTypes", "");
		Boolean rtn;
		if (multipleInstallTypes != null && multipleInstallTypes.length() > 0) {
			rtn = new Boolean(multipleInstallTypes);
		} else {
			rtn = new Boolean("false");
		}
		return rtn.booleanValue();
	}

	/** Returns true if multiple components are available for selection
	 */
	public boolean multipleComponents() {
		String multipleComponents = getProperty("multipleComponents", "");
		Boolean rtn;
		if (multipleComponents != null && multipleComponents.length() > 0) {
			rtn = new Boolean(multipleComponents);
		} else {
			rtn = new Boolean("false");
		}
		return rtn.booleanValue();
	}

	/** Returns the value of the isServlet property.
	 */
	public boolean isServlet() {
		return new Boolean(getProperty("isServlet")).booleanValue();
	}

	/** Returns the name of the tool or application that created the installer.
	 */
	public String installerCreatedBy() {
		// Computed once and cached in installedBy. The static installer is used, so setup must
		// already have run.
		if (installedBy == null) {
			installedBy = "JExpress Wizard";
			String pack = installer.getProperty("packageCreated", "");
			if (pack != null) {
				// Markers are searched from the end. For example "1.0 (**x**)" gives start 4 and
				// end 8; the length 11 exceeds start+3, so the label becomes "JExpress Advanced".
				int start = pack.lastIndexOf("(**");
				int end = pack.lastIndexOf("**)");
				if (start != -1 && end != -1) {
					if (pack.length() > start + "(**".length() && pack.length() > end) {
						installedBy = "JExpress Advanced";
					}
				}
			}
			// Adds " (Unlicensed Copy)" to either label when trialCopy matches the custom panel
			// class property.
			if (trialCopy())
				installedBy += " (Unlicensed Copy)";
			logToInstaller("installer created with: " + installedBy);
		}
		return installedBy;
	}

	/** Extracts a resource in the installer and writes it to disk
	 * @param filename The name of the resource, such as jdk.macosx or setup.jar
	 * @return true if the file was extracted
	 */
	public boolean getResourceAsFile(String filename) {
		return getResourceAsFile(filename, null);
	}

	/** Extracts a resource in the installer and writes it to disk
	 * @param filename The name of the resource, such as jdk.macosx or setup.jar
	 * @param dirname The pathname where the resource should be placed on disk
	 * @return true if the file was extracted
	 */
	public boolean getResourceAsFile(String filename, String dirname) {
		boolean rtn = false;
		try {
			// The host URL is shared static state in FileSystem, so it is reset before every fetch
			// in case other code changed it.
			FileSystem.setHostUrl(controlUrl);
			logToInstaller("setting host url: " + controlUrl);
			rtn = FileSystem.getResourceAsFile(filename, dirname);
			if (rtn) {
				logToInstaller("gotResourceAsFile " + filename + " in " + dirname);
			} else {
				logToInstaller("unable to getResourceAsFile " + filename + " in " + dirname);
			}
		} catch (Exception e) {
			logToInstaller(e);
		}
		return rtn;
	}

	/** Gets the named file using the control url as the host.
	 * @return true if the file was gotten
	 */
	public boolean getFile(String filename) {
		boolean rtn = false;
		logToInstaller("Loading " + filename);
		try {
			FileSystem.setHostUrl(controlUrl);
			rtn = FileSystem.getFile(filename);
		} catch (Exception e) {
			logException(this, "Unable to get file", e);
		}
		return rtn;
	}

	/** Gets the file from the specified stream and saves it
	 * @param filename The file
	 * @param inStream The stream
	 * @return true if the file was gotten
	 */
	public boolean getFile(String filename, InputStream inStream) {
		boolean rtn = false;
		if (inStream != null) {
			logToInstaller("Loading " + filename);
			try {
				FileSystem.setHostUrl(controlUrl);
				// The data comes from the given stream. The host URL is still set for FileSystem's
				// use.
				rtn = FileSystem.getFile(filename, inStream);
			} catch (Exception e) {
				logException(this, "Unable to get " + filename + " from inputStream", e);
			}
			// On failure the partly written target file is deleted, so a later exists check
			// doesn't take it for a good download.
			if (rtn == false) {
				String msg = "Unable to load " + filename;
				logToInstaller(msg);
				logError(msg);
				File f = new File(filename);
				try {
					f.delete();
				} catch (Exception e) {
					logToInstaller(e.getMessage());
				}
			}
		} else {
			// A null stream is treated as a caller error and not as a failed download.
			throw new NullPointerException();
		}
		return rtn;
	}

	/** Gets a file stream from the specified url
	 * @param filename A url including the filename
	 * @return An InputStream from which to read the file, or null
	 */
	public InputStream getFileStream(String filename) throws java.lang.Exception {
		InputStream inStream = null;
		logToInstaller("Getting file stream: " + filename);
		// Exceptions from FileSystem propagate to the caller. A null return means the stream could
		// not be opened.
		FileSystem.setHostUrl(controlUrl);
		inStream = FileSystem.getFileStream(filename);
		logToInstaller("getFileStream: success: " + (inStream != null));
		return inStream;
	}

	/** Return the URL of the resource indicated by name. */
	public URL getResource(String name) {
		return FileSystem.getResource(name);
	}

	/** Get the specified resource as a stream. */
	public InputStream getResourceAsStream(String name) {
		return FileSystem.getResourceAsStream(name);
	}

	/** getUserClasspath retrieves the user classpath specified in the control file and
	 * standardizes any special characters used when mapping from Windows, UNIX and Mac OS.
	 * <br>1. Windows: pathname separator is ';', file separator is '\'
	 * <br>2. UNIX and Mac OS: pathname separator is ':', file separator is '/'
	 * <br>3. A '|' is turned into a ':'.
	 * @return The user classpath in which the pathname separator is defined by
	 *    File.pathSeparator and the file separator is defined by File.separator.
	 */
	public String getUserClasspath() {
		// The order matters: both separators become the local ones first, and '|' is turned into
		// ':' last so it survives as a literal colon. Example: on Windows "C|/lib/a.jar:b.jar"
		// becomes "C|\lib\a.jar;b.jar" and then "C:\lib\a.jar;b.jar".
		return getProperty("installUserClasspath", "").replace(':', File.pathSeparatorChar).
		                                               replace(';', File.pathSeparatorChar).
		                                               replace('\\', File.separatorChar).
		                                               replace('/', File.separatorChar).
		                                               replace('|', ':');
	}

	public boolean installingFromWeb() {
		boolean rtn = false;
		// The check is case-sensitive, so "HTTP:" counts as not web. An empty controlUrl also
		// gives false.
		if (controlUrl.startsWith("http:") || controlUrl.startsWith("https:")) {
			rtn = true;
		}
		return rtn;
	}

	/** Does nothing here.
	 */
	@Override
	public void displayText(String text) {
		;
	}

	/** Does nothing here.
	 */
	@Override
	public void displayProgress(int percent) {
		;
	}

	public boolean extractFile(String filename) {
		// Looks in the location that TempFiles assigns to the name. A file already there is reused
		// as it is, and is not extracted again.
		File file = TempFiles.getFile(filename);
		boolean rtn = file.exists();
		if (rtn == false) {
			logToInstaller(filename + " does not already exist. Trying to get resource");
			rtn = getResourceAsFile(filename, file.getPath());
		}  // else the existing file is used
		return rtn;
	}

	/** Returns if the install now button should be visible
	 */
	public boolean showInstallButton() {
		// The wizard's answer is cached, so later calls return the last known value even if the
		// wizard is gone.
		if (installWizard != null) {
			showInstallNowButton = installWizard.showInstallButton();
		}
		return showInstallNowButton;
	}
		
	public void logToInstaller(String str) {
		// Plain messages go only to the installer log and are flushed at once. Errors belong in
		// logError.
		if (log != null) {
			log.write(str);
			log.flush();
		}
		debug(str);
	}

	public void logToInstaller(Exception e) {
		// Exceptions go to both the installer log and the shared ErrorLog, so failures also appear
		// in errors.log.
		if (e != null) {
			if (log != null) {
				log.write(e);
				log.flush();
			}
			if (ErrorLog.getLog() != null) {
				ErrorLog.getLog().write(e);
				ErrorLog.getLog().flush();
			}
			debug(e);
		}
	}

	public void logToInstaller(Throwable t) {
		if (t != null) {
			if (log != null) {
				log.write(t);
				log.flush();
			}
			if (ErrorLog.getLog() != null) {
				ErrorLog.getLog().write(t);
				ErrorLog.getLog().flush();
			}
			debug(t);
		}
	}

	/**
	 * Asks the licence service whether this installer may "start" or reports that it has
	 * stopped; a refusal leaves the service's message in licenseError.
	 */
	protected boolean copyCheqActionOk(String action) {
		boolean ok = false;
		try {
			// Account, product and proxy values all come from the control properties, with "" for
			// any missing text setting.
			CopyCheqAPI api = new CopyCheqAPI();
			api.setAccountName(properties.getProperty("licenseAccount", ""));
			api.setProductName(properties.getProperty("licenseProduct", ""));
			api.setLicenseName(properties.getProperty("licenseName", ""));
			api.setLicenseRight(properties.getProperty("licenseRight", ""));
			api.setPrimaryContact(properties.getProperty("licensePrimaryContact", ""));
			api.setIdCode(properties.getProperty("licenseIdCode", ""));

			api.setProxyHost(properties.getProperty("proxyHost", ""));
			api.setProxyPort(properties.getIntProperty("proxyPort"));
			api.setProxyUsername(properties.getProperty("proxyUserName", ""));
			api.setProxyPassword(properties.getProperty("proxyPassword", ""));

			// The product version is sent only when packageVersion has non-blank text, and it is
			// trimmed first.
			String packageVersion = properties.getProperty("packageVersion");
			if ((packageVersion != null) && (packageVersion.trim().length() > 0)) {
				api.setProductVersion(packageVersion.trim());
			}

			// The action is matched without regard to case. Any word other than start or stop is
			// refused without contacting the service.
			if (action.equalsIgnoreCase("start")) {
				api.setExtraData("jvm", JRE.getJavaVersion());
				api.setExtraData("language", Locale.getDefault().getLanguage());
				logToInstaller("checking if ok to run");
				ok = api.startRunning();
				logToInstaller("ok to start: " + ok);
				// Records the start result so that later steps can tell whether the licence check
				// allowed the run.
				properties.setBooleanProperty("installationStarted", ok);
			} else if (action.equalsIgnoreCase("stop")) {
				logToInstaller("stopping installer");
				ok = api.stopRunning();
				logToInstaller("installer stopped: " + ok);
			} else {
				logToInstaller("unknown action: " + action);
				ok = false;
			}
			// When an exception is caught instead, ok is false but licenseError keeps its earlier
			// value.
			if (!ok) {
				setLastCopyCheqError(api.getLastErrorMessage());
			}
		} catch (Exception e) {
			ok = false;
			logToInstaller(e);
		}

		return ok;
	}

	private void setLastCopyCheqError(String errorMessage) {
		// An empty or null message is stored as "" and logged as "unknown error", so licenseError
		// is never left holding null from here.
		if ((errorMessage != null) && (errorMessage.length() > 0)) {
			logToInstaller(errorMessage);
		} else {
			errorMessage = "";
			logToInstaller("unknown error");
		}
		// Overwrites any earlier licence error, so only the latest refusal is kept.
		properties.setProperty("licenseError", errorMessage);
	}

	/** Null when textColor is not set, so callers must accept a null color; so is the next one. */
	protected Color getTextColor() {
		Color color = null;
		if (getPropertyList().getProperty("textColor") != null) {
			// Color(int) reads the low 24 bits as RGB and makes the colour opaque. For example
			// 16711680 (0xFF0000) gives pure red.
			color = new Color(getPropertyList().getIntProperty("textColor", DefaultTextColor.getRGB()));
		}
		return color;
	}

	protected Color getBackgroundColor() {
		Color color = null;
		if (getPropertyList().getProperty("backgroundColor") != null) {
			color = new Color(getPropertyList().getIntProperty("backgroundColor", DefaultBackgroundColor.getRGB()));
		}
		return color;
	}

	public void logError(String message) {
		if (ErrorLog.getLog() != null) {
			ErrorLog.getLog().write("Error: " + message);
		}
		debug(message);
	}

	public void logException(Object obj, String str, Exception e) {
		if (ErrorLog.getLog() != null) {
			ErrorLog.getLog().write(e);
			ErrorLog.getLog().flush();
		}
		if (str != null) {
			logError(str);
		}
	}

	public void logException(Object obj, String str, Throwable t) {
		if (ErrorLog.getLog() != null) {
			ErrorLog.getLog().write(t);
			ErrorLog.getLog().flush();
		}
		if (str != null) {
			logError(str);
		}
	}

	public java.lang.String getTempDirectory() {
		// Returns "" before setup has chosen a directory, so callers never get null.
		if (tempDirectory == null) tempDirectory = "";
		return tempDirectory;
	}

	public void setBackgroundColor(Color color) {
		// Should be called only after layoutFrame, because installWizard and logoMarquee are
		// dereferenced without a null check.
		UiLayoutUtilities.setBackgroundColor(getInstallerPanel(),  color);
		UiLayoutUtilities.setBackgroundColor(mainPanel, color);
		UiLayoutUtilities.setBackgroundColor(wizardPanel, color);
		UiLayoutUtilities.setBackgroundColor(wizardBox, color);
		installWizard.setCustomBackgroundColor(color);
		logoMarquee.setBackground(color);
	}

	public LocaleTranslator getCurrentLocale() {
		return locale;
	}

	public String getLocalizedString(String s) {
		return locale.getString(s);
	}

	public String getLocalizedString(String s, String param) {
		return locale.getString(s, param);
	}

	public String getLocalizedString(String key, String[] params) {
		return locale.getString(key, params);
	}

	/** Return the first line of startdir.txt if that file exists and the line isn't empty,
	 * otherwise the value of the "user.dir" system property.
	 */
	public String getStartDirectory() {
		// The default is worked out first so that a missing or empty startdir.txt falls back to
		// user.dir.
		String dir = System.getProperty("user.dir", ".");
		File f = new File("startdir.txt");
		if (f.exists()) {
			try {
				FileReader reader = new FileReader(f);
				BufferedReader buffReader = new BufferedReader(reader);
				// Only the first line is used. Trailing lines are ignored and no trimming is done.
				dir = buffReader.readLine();
				buffReader.close();
				reader.close();
				if (dir == null || dir.length() <= 0) {
					dir = System.getProperty("user.dir", ".");
				}
			} catch (Exception x) {
				;
			}
		}
		return dir;
	}

	public String getLanguage() {
		return locale.getLanguage();
	}

	/** This method:
	 * <br>1. hides the installer panel
	 * <br>2. hides the installer panel's parent, if it has one
	 * <br>3. hides the installer.
	 */
	public void setInvisible() {
		if (installerPanel != null) {
			// The top-level ancestor is normally this frame. It is hidden through the panel as
			// well, in case the panel has been placed in another window.
			installerPanel.setVisible(false);
		}
		if (installerPanel != null) {
			if (installerPanel.getTopLevelAncestor() != null) {
				installerPanel.getTopLevelAncestor().setVisible(false);
			}
		}
		setVisible(false);
	}

	public void exit() {
		logToInstaller("Exiting");
		// Writing a new Throwable records a stack trace, which shows in the log which code path
		// called exit.
		if (log != null) {
			log.write(new Throwable());
		}
		setInvisible();
		// Both logs are stopped before the copy, so the files are complete when they are appended
		// to the start directory.
		ErrorLog.getLog().stopLogging();
		logToInstaller("done");
		if (log != null) {
			log.stopLogging();
		}

		// Logs are copied before temp files are removed, and copyLogsToStartDir deletes each
		// log it manages to append.
		if (tempDirectory != null && startDirectory != null) {
			// The copy must run before deleteTemporaryFiles, which would otherwise remove the logs
			// in the temp directory.
			copyLogsToStartDir(tempDirectory, startDirectory);
		}
		deleteTemporaryFiles();

		dispose();
		// The status is always 0, whether exit follows success, cancel or a setup failure.
		System.exit(0);
	}

	private void startWizard() {
		logToInstaller("Starting wizard");
		installWizard.startWizard();
		// In silent mode the wizard runs without the frame ever being shown.
		if (getPropertyList().getBooleanProperty("silentInstall", false) == false) {
			show();
		}
	}

	private void layoutFrame() {
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		// createPanel builds the wizard and the logo area. It must run before getInstallerPanel is
		// used, and before restoreWizardDefaults below.
		createPanel();

		contentPane.add(getInstallerPanel(), BorderLayout.CENTER);

		// no title for non-latin languages
		String language = getLanguage();
		// Only the language code is compared, so Locale.CHINESE and its simplified and traditional
		// variants all map to "zh".
		if (language.equals(Locale.JAPANESE.getLanguage()) ||
		    language.equals(Locale.KOREAN.getLanguage()) ||
		    language.equals(Locale.CHINESE.getLanguage()) ||
		    language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) ||
		    language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
			logToInstaller("no title; non-latin language: " + language);
		} else {
			setTitle(getTitle());
		}
		// The frame is packed, fixed in size and centred before the wizard defaults and the close
		// handler are set up.
		UiLayoutUtilities.pack(this);
		setResizable(false);
		UiLayoutUtilities.centerOnScreen(this);
		installWizard.restoreWizardDefaults();
		// Closing the window goes to InstallerWindow, which exits or cancels, rather than to the
		// frame's default close behaviour.
		addWindowListener(new InstallerWindow());
	}

	/**
	 * Splits start-up into two steps. The background step applies the command-line settings, and
	 * the completion step builds the frame and starts the wizard, so the panels see the final
	 * silent and directory values.
	 */
	private class InstallerSwingWorker extends SwingWorker {
		private InstallerSwingWorker() {
			;
		}

		@Override
		public Object doInBackground() {
			// Uses the values saved by saveCommandLineArgs, and the properties loaded in setup.
			configureInstaller(silentInstall, installDirectory, propertiesPathname, extraParameters);
			logToInstaller("Configured the installer");
			return new Object();
		}

		@Override
		public void done() {
			// Layout comes before the version check, so the error dialog has a built frame behind
			// it.
			layoutFrame();
			logToInstaller("Frame prepared");

			String javaVersion = System.getProperty("java.version", "");
			// A lexical string comparison. "1.4.2" sorts before "1.5" and fails, while "1.6.0" and
			// "11.0.2" sort after it and pass.
			if (getPropertyList().getBooleanProperty("packJarFile", false) &&
			    ( javaVersion.compareTo("1.5") < 0)) {
				UserNotices.noteError(getLocalizedString("Pack200BadJvmVersion"), "OK");
				logError("Wrong jvm version to unpack jar files; jvm version: " + System.getProperty("java.version", ""));
				exit();
			} else {
				startWizard();
				logToInstaller("Wizard started");
			}
		}
	}

	private class InstallerWindow extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			// Only close events from this frame are handled.
			if (e.getSource() == Installer.this) {
				logToInstaller("window closing");
				// On the final panel the install is done, so the installer exits. Earlier panels
				// route through the wizard's cancel, which decides what happens next.
				if (installWizard.isLastPanel()) {
					logToInstaller("exiting installer");
					exit();
				} else {
					logToInstaller("canceling installer");
					installWizard.cancel(false);
				}
			}
		}
	}

	private boolean setup() {
		boolean rtn = false;
		try {
			// Published first so that code reached from the steps below can find the installer
			// through getInstaller.
			installer = this;

			// If no look and feel can be set, setup does nothing more and returns false, and run
			// exits.
			if (UiLayoutUtilities.setLookAndFeel()) {
				// A marker file left in the working directory by an earlier run is removed. The
				// result of the delete is ignored.
				File oldFile = new File("__jexshow.sem");
				oldFile.delete();

				// The start directory has to be known before the temp directory, because
				// createTempDirectory only makes a subdirectory when the two would otherwise
				// coincide.
				startDirectory = getStartDirectory();
				tempDirectory = createTempDirectory(startDirectory);

				Log.setAlwaysFlush(false);
				Log.setUseTempDirectory(true);
				// Empty copies of the start directory's logs are created before the first Log
				// opens, so that logging goes to the temp directory from the start.
				createLogsInTempDir(tempDirectory, startDirectory);

				log = new Log("installer");

				// Display messages in the window and log errors to the err file
				ErrorLog.getLog().setStatusDisplay(this);
				ErrorLog.getLog().setLogging(true);
				log.setStatusDisplay(this);

				logInitialSettings();

				// Resource lookups search the temp directory when one exists, and otherwise the
				// start directory.
				if (tempDirectory != null && tempDirectory.length() > 0) {
					DataFinder.addDirectory(tempDirectory);
					logToInstaller("added temp dir: " + tempDirectory + " to DataFinder");
				} else {
					DataFinder.addDirectory(startDirectory);
					logToInstaller("added start dir: " + startDirectory + " to DataFinder");
				}
				logToInstaller("classpath " + System.getProperty("java.class.path", ""));

				// The locale must exist before setupProperties, which sets its default language
				// and uses localized error messages.
				locale = new LocaleTranslator("jexpress.installer.resources");
				logToInstaller("inited LocaleTranslator");

				rtn = setupProperties();

				logToInstaller("Control url: " + controlUrl);
			}
		} catch (Throwable t) {
			if (t instanceof NoClassDefFoundError) {
				UserNotices.awtNoteError("Missing class. See errors.log for more details");
				logException(this, "Missing class", t);
			} else {
				logException(this, "Unable to instantiate", t);
			}
		}
		return rtn;
	}

	private void logInitialSettings() {
		logToInstaller("silentInstall: " + silentInstall);
		logToInstaller("installDirectory: " + installDirectory);
		logToInstaller("propertiesPathname: " + propertiesPathname);
		logToInstaller("extraParameters: " + extraParameters);
		logToInstaller("controlUrl: " + controlUrl);
	}

	private boolean setupProperties() {
		boolean success = true;
		try {
			if (configureProperties(controlUrl)) {
				// startedByNativeInstaller is set inside configureProperties by
				// getNativeJvmSettings, so this check only works after that call.
				if (startedByNativeInstaller) {
					// Notify the original process that the wizard started
					try {
						// The file carries a full snapshot of the loaded properties, which the
						// launching process can read.
						FileOutputStream outS = new FileOutputStream(WizardStartedFilename);
						properties.save(outS, "JExpress Wizard started");
						outS.close();
					} catch (Exception e) {
						logException(this, "Unable to notify native installer that wizard started", e);
					}
				}
			} else {
				// Missing or unusable properties are fatal. The user is told, the logs are saved,
				// and exit ends the JVM.
				success = false;
				List<String> errMsg = new Vector<String>();
				errMsg.add("Try restarting installer");
				errMsg.add("Unable to load properties for installer");
				logError("Unable to load properties for installer " + controlUrl);
				InstallerPopups.noteError(errMsg);
				// Logs are copied at this point as well, since exit copies again only if both
				// directory fields are still set.
				copyLogsToStartDir(tempDirectory, startDirectory);
				exit();
			}
		} catch (Throwable t) {
			if (t instanceof NoClassDefFoundError) {
				UserNotices.awtNoteError("Something unexpected happened, but it probably " +
				                         "is not serious so the installer will continue. " +
				                         "After the installation finishes, look at the " +
				                         "errors.log for more details.");
				logException(this, "Missing class", t);
			} else {
				logException(this, "Unable to instantiate", t);
			}
		}
		return success;
	}

	private boolean configureProperties(String controlUrl) {
		boolean success = false;
		// controlUrl is only null when saveCommandLineArgs was given null. initFields leaves it as
		// "".
		if (controlUrl != null) {
			logToInstaller("about to load properties");
			properties = new PropertyList();
			// A new, empty list replaces any earlier one before loading, so a reload never mixes
			// in old values.
			if (loadPropertyList(controlUrl)) {
				// Loading counts as successful only when packageName is non-empty. productName
				// also feeds getTitle.
				productName = properties.getProperty("packageName", "");
				if (productName != null && productName.length() > 0) {
					success = true;
				}
			}
			if (success) {
				logToInstaller("properties loaded");
				// The directories chosen in setup are stored as properties for the wizard and its
				// custom code to read.
				properties.setProperty("startDirectory", startDirectory);
				properties.setProperty("tempDirectory", tempDirectory);
				properties.setBooleanProperty("installSuccessful", success);
				// The look and feel is applied here because it depends on properties such as
				// customLookAndFeel and themePackFilename.
				setLookAndFeel(properties);
				String defaultLanguage = properties.getProperty("defaultLanguage", "english");
				if (defaultLanguage != null && defaultLanguage.length() > 0) {
					// "english" is the default when defaultLanguage is missing. An empty value
					// leaves the translator's own default in place.
					locale.setDefaultLanguage(defaultLanguage);
				}
				// Reads native.properties if present, which also decides whether setupProperties
				// writes the wizard-started file.
				getNativeJvmSettings();
			}
		} else {
			// With no control URL there is nothing to install, so the usage text is shown and the
			// installer exits.
			UserNotices.noteError(getLocalizedString("Usage"), "OK");
			logError("No control url");
			exit();
		}
		logToInstaller("exiting configureProperties");
		return success;
	}

	private void setLookAndFeel(PropertyList properties) {

		// setUI records whether any step has worked, so that each later step runs only when the
		// earlier ones failed.
		boolean setUI = false;

		// 1. Try to set custom look and feel
		boolean customLookAndFeel = properties.getBooleanProperty("customLookAndFeel", false);
		if (customLookAndFeel) {
			debug("trying to set custom look and feel");
			// On failure the property is set back to false, so later readers know the skin is not
			// in use.
			setUI = setCustomLookAndFeel(properties);
			if (setUI == false) {
				customLookAndFeel = false;
				properties.setBooleanProperty("customLookAndFeel", customLookAndFeel);
			}
		}

		// 2. Try to set metal (cross platform look and feel)
		if (setUI == false) {
			boolean metalLookAndFeel = properties.getBooleanProperty("metalLookAndFeel", false);
			if (metalLookAndFeel) {
				debug("trying to set metal look and feel");
				try {
					// Set before the call and cleared in the catch, so setUI is true only if
					// UIManager accepted the cross-platform look and feel.
					setUI = true;
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				} catch (Exception e) {
					setUI = false;
					metalLookAndFeel = false;
					logToInstaller("Unable to set metal UI");
				}
			}
		}

		// 3. Otherwise fall back to the native look and feel
		if (setUI == false) {
			debug("using native look and feel");
			// The native look and feel is the last resort, and is applied whenever neither earlier
			// step succeeded.
			UiLayoutUtilities.setLookAndFeel();
			boolean nativeLookAndFeel = properties.getBooleanProperty("nativeLookAndFeel", true);
		}
	}

	private boolean setCustomLookAndFeel(PropertyList properties) {
		boolean setUI = false;
		String themePackPathname = getThemePackPathname(properties);
		if (themePackPathname != null) {
			debug("about to configure custom UI using " + themePackPathname);
			try {
				// The theme pack has to be installed as the skin before UIManager switches to the
				// skin look and feel, which draws from it.
				SkinLookAndFeel.setSkin(SkinLookAndFeel.loadThemePack(themePackPathname));
				UIManager.setLookAndFeel("com.l2fprod.gui.plaf.skin.SkinLookAndFeel");
				setUI = true;
			} catch (Exception e) {
				logToInstaller("Unable to use custom UI");
				logToInstaller("Error: " + e);
			}
		} else {
			logToInstaller("Unable to extract themePackFile");
		}
		return setUI;
	}

	private String getThemePackPathname(PropertyList properties) {
		String themePackPathname = null;
		try {
			String tpFilename = properties.getProperty("themePackFilename", "");
			debug("about to extract themePack: " + tpFilename);
			// The theme pack is extracted into the temp directory under its own name. An empty
			// themePackFilename gives the temp directory's own path.
			File themePackFile = new File(tempDirectory, tpFilename);
			
			// Both conditions are required. A true extract result with no file on disk still
			// counts as failure and returns null.
			if (getResourceAsFile(tpFilename, themePackFile.getPath()) && themePackFile.exists()) {
				themePackPathname = themePackFile.getPath();
				// The extracted file is registered for deletion at exit.
				TempFiles.add(themePackPathname);
				debug("successfully extracted themePack: " + themePackPathname);

				// Copy the theme pack into the default temp directory
				String defaultTempDirectory = getDefaultTempDirectory();
				if (defaultTempDirectory == null)
					defaultTempDirectory = tempDirectory;

				String filename = TempThemePackFilename;
				// A leading dot on Unix makes the copy a hidden file in /tmp.
				if (OS.isUnix()) {
					filename = Dot + filename;
				}
				try {
					// createTempFile appends a unique number and ".tmp" to the prefix, so runs at
					// the same time don't clash. It is registered for deletion before copying, so
					// a partial copy is removed too.
					File tempThemePackFile = File.createTempFile(filename, null, new File(defaultTempDirectory));
					TempFiles.add(tempThemePackFile.getPath());
					FileSystem.copyFile(themePackPathname, tempThemePackFile.getPath());
					// When the copy works the skin loads from the copy. When it fails, the
					// extracted file's path is returned instead.
					themePackPathname = tempThemePackFile.getPath();
				} catch (Exception x) {
					; // Forget it: we'll have to live with the theme pack file as is
				}
			} else {
				debug("unable to extract themePack: " + tpFilename);
			}
		} catch (Exception e) {
			debug("exception while trying to get themePackFile");
		}

		return themePackPathname;
	}

	private void configureInstaller(boolean silentInstall, String installDirectory, String propertiesPathname, String extraParameters) {

		// Text file extensions are set first, so that any file handling triggered later in
		// configuration already uses the line-ending filter.
		setTextFileExtensions();

		// Silent mode may be set on the command line or in the properties
		boolean isSilent = properties.getBooleanProperty("silentInstall", false);
		logToInstaller("installer set to silent via custom class: " + isSilent);
		// Either source turns silent mode on. Once on, the property is forced to true and the
		// target directory is checked.
		if (silentInstall || isSilent) {
			properties.setBooleanProperty("silentInstall", true);
			logToInstaller("installer set to silent via command line: " + silentInstall);
			configureSilentInstall(installDirectory, propertiesPathname);
		}

		if (extraParameters != null && extraParameters.length() > 0) {
			// Stored only when non-empty, so an existing extraParameters property is not cleared
			// by a blank argument.
			properties.setProperty("extraParameters", extraParameters);
		}

		// Called for its side effects: the creator label is cached in installedBy and written to
		// the log.
		installerCreatedBy();
	}

	private void configureSilentInstall(String installDirectory, String propertiesPathname) {
		boolean goodData = true;
		PropertyList silentProperties = null;
		// Precedence of the target: the command-line directory, then applicationDirectory from the
		// control file, and a valid config file overrides both.
		if (installDirectory == null || installDirectory.length() <= 0) {
			installDirectory = properties.getProperty("applicationDirectory", "");
			logToInstaller("silent install directory paramenter: " + installDirectory);
		}
		// The config file is used only if it exists and is not a directory. Any other path is
		// logged and ignored.
		if (propertiesPathname != null && propertiesPathname.length() > 0) {
			File f = new File(propertiesPathname);
			if (f.isDirectory() == false && f.exists()) {
				silentProperties = getSilentProperties(f);
				if (silentProperties != null) {
					String appldir = silentProperties.getProperty("applicationDirectory");
					if (appldir != null && appldir.length() > 0) {
						// Valid
						properties.setProperty("silentConfigFilename", propertiesPathname);
						logToInstaller("silentConfigFilename " + propertiesPathname);
						// Example: command line "/opt/a" with a config file setting
						// applicationDirectory=/opt/b installs to /opt/b.
						installDirectory = appldir; // override the specified installDir
						String installType = silentProperties.getProperty("installType", "");
						if (installType != null && installType.length() > 0) {
							properties.setProperty("installType", installType);
							logToInstaller("installType " + installType);
						}
					}
				}
			} else {
				logToInstaller("config file invalid: " + propertiesPathname);
			}
		}
		if (installDirectory != null && installDirectory.length() > 0) {
			File f = new File(installDirectory);
			// A path that exists but is a file is rejected. A path that doesn't exist yet is
			// accepted, so it can be created later.
			if (f.exists()) {
				if (f.isDirectory() == false) {
					logToInstaller(installDirectory + " is not a directory");
					installDirectory = "";
				}
			}
		}
		// An empty target at this point is fatal. The user is told, and the else branch below ends
		// the installer.
		if (installDirectory == null || installDirectory.length() <= 0) {
			goodData = false;
			UserNotices.noteError("Expected installation directory name", "OK");
			logToInstaller("no valid application directory");
		}
		// The config file's settings are merged and logged whenever it loaded and the target is
		// valid, even if the file lacked its own applicationDirectory.
		if (goodData && silentProperties != null) {
			properties.addProperties(silentProperties.getProperties());
			logToInstaller("added silent properties to installer");
			Enumeration names = silentProperties.propertyNames();
			while (names.hasMoreElements()) {
				String name = (String)names.nextElement();
				String value = silentProperties.getProperty(name);
				logToInstaller("  " + name + '=' + value);
			}
		}
		if (goodData) {
			// The chosen directory is written back before makeInstallerSilent, which reads it to
			// confirm silent mode.
			properties.setProperty("applicationDirectory", installDirectory);
			makeInstallerSilent();
		} else {
			// goodData is false if there was no valid installDirectory
			logToInstaller("silent install didn't contain correct parameters");
			exit();
		}
	}

	/** Load the properties from a file.
	 * @param f The file with the property values to use
	 * @return A PropertyList indicating the properties defined in the file
	 */
	private PropertyList getSilentProperties(File f) {
		PropertyList silentProperties = null;
		int b = 0;
		FileInputStream inStream = null;
		try {
			// If the stream opens, the list created before load is returned even when load then
			// throws. Null comes back only if the file can't be opened.
			inStream = new FileInputStream(f);
			if (inStream != null) {
				silentProperties = new PropertyList();
				silentProperties.load(inStream);
				inStream.close();
				b = 0;
			}
		} catch (Exception e) {
			b = 0;
			logException(this, "Unable to read silent config file " + f.getPath(), e);
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception x) {
					;
				}
			}
		}
		return silentProperties;
	}

	private void setTextFileExtensions() {
		String extensions = properties.getProperty("textFileExtensions");

		// line ending filter can be used to ensure that a file will be saved with unix line endings
		if (extensions != null) {
			// The raw property string is passed on unparsed. Without the property the filter keeps
			// its current extensions.
			LineEndingInputFilter.setTextExtensions(extensions);
		}
	}

	private void createPanel() {
		EmptyBorder mainPanelBorder = null;
		// The default margin goes on all four sides of an inset panel that wraps mainPanel.
		int mainBorder = UiLayoutUtilities.getDefaultMargin();
		mainPanelBorder = new EmptyBorder(mainBorder, mainBorder, mainBorder, mainBorder);

		logToInstaller("Creating panels");

		installerPanel = new JPanel();
		installerPanel.setLayout(new BorderLayout());

		mainPanel = new JPanel();
		GridBagControl g = new GridBagControl(mainPanel);
		GridBagConstraints c = g.getConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;

		// The comparisons are case-sensitive. A value other than exactly West, North, East or
		// South adds neither the logo nor the wizard to mainPanel.
		String logoPosition = properties.getProperty("installImagePosition", "West");

		// The local variable shadows the field of the same name. It holds the bevelled wrapper
		// returned by createLogoPanel, which is null when there is no image.
		JPanel logoPanel = createLogoPanel();
		Box rightSide = createWizardBox();

		// The blank cell or row spaces the logo from the wizard. Only the wizard box gets the
		// constraints that let it fill and stretch.
		if (logoPosition.equals("West")) {
			if (logoPanel != null) {
				g.add(logoPanel);
				g.addBlankCell();
			}
			g.add(c, rightSide);
		} else if (logoPosition.equals("North")) {
			if (logoPanel != null) {
				g.add(logoPanel);
				g.addBlankRow();
			}
			g.add(c, rightSide);
		} else if (logoPosition.equals("East")) {
			g.add(c, rightSide);
			if (logoPanel != null) {
				g.addBlankCell();
				g.add(logoPanel);
			}
		} else if (logoPosition.equals("South")) {
			g.add(c, rightSide);
			if (logoPanel != null) {
				g.addBlankRow();
				g.add(logoPanel);
			}
		}

		JPanel insetPanel = new JPanel();
		insetPanel.setLayout(new BorderLayout());

		insetPanel.setBorder(mainPanelBorder);
		insetPanel.add(mainPanel);
		installerPanel.add(insetPanel);
	}

	private Box createWizardBox() {
		wizardBox = Box.createVerticalBox();

		wizardPanel = new JPanel();
		wizardPanel.setLayout(new BorderLayout());

		logToInstaller("Instantiating wizard panels");
		// The wizard is created and built here, so installWizard is null until layoutFrame has run
		// createPanel.
		installWizard = new InstallWizard(this);
		// Only the command-line flag reaches the wizard here. A silent setting that comes only
		// from the properties is not passed.
		if (silentInstall) {
			installWizard.setSilent(silentInstall);
		}
		installWizard.buildWizard();
		logToInstaller("Done instantiating and building wizard panels");

		wizardPanel.add(installWizard, BorderLayout.CENTER);
		wizardBox.add(wizardPanel);
		return wizardBox;
	}

	private JPanel createLogoPanel() {
		// Init variables
		JPanel panel = null;

		// The field panel holds the marquee. The method returns a separate bevelled wrapper around
		// it.
		logoPanel = new JPanel();
		logoPanel.setLayout(new BorderLayout());

		// Create and assemble the components
		logToInstaller("Creating marquee");
		logoMarquee = new Marquee();
		logToInstaller("Finished creating marquee");

		String imageIconFilename = getImageFilename();

		// Without an image the marquee is created but never added, and null is returned so
		// createPanel lays out the wizard alone.
		if (imageIconFilename == null) {
			logToInstaller("logo panel and marquee unavailable because no image");
		} else {
			logToInstaller("imageIconFilename: " + imageIconFilename);

			logoMarquee.setBackgroundFilename(imageIconFilename);
			// The marquee panel is added first, so it is child 0, which updateMarquee relies on.
			logoPanel.add(logoMarquee.getPanel(), BorderLayout.CENTER);
			logToInstaller("Added marquee to logo panel");

			// Init variables
			Dimension size = new Dimension();
			ButtonsIcons buttonsIcons = new ButtonsIcons();
			ImageIcon image = buttonsIcons.getIcon(imageIconFilename);

			if (image != null) {
				// The struts and the fixed size below pin the logo area to the image's pixel size.
				logoPanel.add(Box.createHorizontalStrut(image.getIconWidth()), BorderLayout.NORTH);
				logoPanel.add(Box.createVerticalStrut(image.getIconHeight()), BorderLayout.WEST);
				size.height = image.getIconHeight();
				size.width  = image.getIconWidth();
				logToInstaller("Image width is "  + image.getIconWidth());
				logToInstaller("Image height is " + image.getIconHeight());
			}
			// If the image couldn't be loaded, size stays 0 by 0 and the logo area collapses.
			logoPanel.setPreferredSize(size);
			logoPanel.setMinimumSize(size);
			logoPanel.setMaximumSize(size);
			logToInstaller("Added struts to logo panel");

			// A one-pixel double bevel is put around the logo area before it goes into the
			// returned panel.
			JPanel insetPanel = UiLayoutUtilities.addDoubleBevel(logoPanel, 1);
			panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(insetPanel, BorderLayout.CENTER);
			logToInstaller("Added double bevel to logo panel");
		}
		return panel;
	}

	public String getImageFilename() {
		// Get filename
		String imageIconFilename = null;
		String filename = properties.getProperty("installImageFilename");
		if (filename != null && filename.length() > 0) {
			// Separators are normalised so that getName works on either OS. For example
			// "images\logo.gif" or "images/logo.gif" both yield "logo.gif".
			filename = filename.trim();
			filename = filename.replace('\\', File.separatorChar);
			filename = filename.replace('/', File.separatorChar);
			File f = new File(filename);
			// Only the bare file name is kept. The image is later looked up by name through
			// ButtonsIcons and the marquee.
			imageIconFilename = f.getName();

			logToInstaller("imageIconFilename: " + imageIconFilename);
		} else {
			logToInstaller("imageIconFilename undefined");
		}
		return imageIconFilename;
	}

	private boolean loadPropertyList(String controlUrl) {
		boolean success = true;
		String oldAppDirectory = null;
		logToInstaller("Loading properties");
		try {
			// The control file is fetched relative to the control URL, which may be local or on
			// the web.
			InputStream inStream = getFileStream("jex.control");
			if (inStream != null) {
				try {
					logToInstaller("got properties stream");
					properties.load(inStream);
					logToInstaller("loaded properties stream");
					inStream.close();
				} catch (Exception e) {
					logError("Error loading control url");
					logToInstaller(e);
					success = false;
					try {
						inStream.close();
					} catch (Exception x) {
						;
					}
				}
			} else {
				logError("Unable to load control url");
				success = false;
			}

			// The control URL is recorded even when loading failed.
			properties.setProperty("controlUrl", controlUrl);
			if (oldAppDirectory != null) {
				properties.setProperty("oldApplicationDirectory", oldAppDirectory);
			}
		} catch (Exception e) {
			logException(this, "Unable to load property list", e);
			success = false;
		}
		return success;
	}

	private String oppositeBorder(String border) {
		String rtn;
		if (border.equalsIgnoreCase("North")) {
			rtn = "South";
		} else if (border.equalsIgnoreCase("South")) {
			rtn = "North";
		} else if (border.equalsIgnoreCase("East")) {
			rtn = "West";
		} else {
			rtn = "East";
		}
		return rtn;
	}

	private void getNativeJvmSettings() {
		// The file's presence alone marks the run as launched by a native installer, even if
		// reading it then fails.
		if (new File("native.properties").exists()) {
			startedByNativeInstaller = true;
			try {
				PropertyList dict = new PropertyList();
				FileInputStream inStream = new FileInputStream("native.properties");
				if (inStream != null) {
					dict.load(inStream);
					inStream.close();
					String jvmHomeDir = dict.getProperty("nativeJvmHomeDir", "");
					// The JVM home is stored with the local file separator, for example "C:/jre"
					// becomes "C:\jre" on Windows.
					jvmHomeDir = jvmHomeDir.replace('/', File.separatorChar);
					properties.setProperty("nativeJvmHomeDir", jvmHomeDir);

					boolean nativeJvmInstalled = dict.getBooleanProperty("nativeJvmInstalled", false);
					boolean nativeJvmInstalledInTemp = dict.getBooleanProperty("nativeJvmInstalledInTemp", false);
					// Registry configuration defaults to true, while both JVM-installed flags
					// default to false when the file omits them.
					boolean configureWinRegistry = dict.getBooleanProperty("configureWinRegistry", true);

					properties.setBooleanProperty("nativeJvmInstalled", nativeJvmInstalled);
					properties.setBooleanProperty("nativeJvmInstalledInTemp", nativeJvmInstalledInTemp);
					properties.setBooleanProperty("configureWinRegistry", configureWinRegistry);

					String jvmInstallDir = properties.getProperty("predefinedJvmInstallDir", "");
					jvmInstallDir = jvmInstallDir.replace('/', File.separatorChar);
				}
			} catch (Exception e) {
				;
			}
		}
	}

	private void copyLogsToStartDir(String tempDir, String startDir) {
		// Nothing to copy when there is no separate temp directory
		if (tempDir != null && tempDir.length() > 0 && startDir.equals(tempDir) == false) {
			// Falls back to user.home only when that directory is writable. Otherwise the copy is
			// still attempted into the protected directory.
			if (isDirWriteProtected(startDir)) {
				String tempStartPathname = System.getProperty("user.home", "");
				if (tempStartPathname.length() > 0 && isDirWriteProtected(tempStartPathname) == false) {
					startDir = tempStartPathname;
				}
			}
			File to = new File(startDir);
			File from = new File(tempDir);
			// Lists the temp directory. list returns null for an unreadable or missing directory,
			// and then nothing is copied.
			String[] filenames = from.list();
			if (filenames != null && filenames.length > 0) {
				copyLogsToStartDir(from, to, filenames);
			}
		}
	}

	private void copyLogsToStartDir(File from, File to, String[] filenames) {
		for (int i=0; i<filenames.length; i++) {
			String filename = filenames[i];
			File fromFile = new File(from, filename);
			if (fromFile.isDirectory() == false) {
				// jinstall.log is never copied back. Only regular files ending in ".log" are
				// handled.
				if (filename.equals("jinstall.log") == false) {
					if (filename.endsWith(".log")) {
						File toFile = new File(to, filename);
						// Append to the log in the start directory
						try {
							// Each log is appended to the same-named file in the start directory
							// and deleted after a successful append. A failed one is left in
							// place.
							FileSystem.appendFile(fromFile, toFile);
							fromFile.delete();
						} catch (Exception e) {
							// Only a failure on errors.log is shown to the user. Other failures
							// are silently skipped.
							if (filename.equalsIgnoreCase("errors.log")) {
								List<String> errorMsg = new Vector<String>();
								errorMsg.add(getLocalizedString("UseWritableDrive"));
								errorMsg.add(getLocalizedString("UnableToSaveLogs"));
								InstallerPopups.noteError(errorMsg);
							}
						}
						// Yields between files so that other work can run during a long copy.
						TimeSharer.yield();
					}
				}
			}
		}
	}

	/** Creates empty files in the temp directory for the log files found in the start directory.
	 */
	private void createLogsInTempDir(String tempDir, String startDir) {
		// Nothing to create when there is no separate temp directory
		if (tempDir != null && tempDir.length() > 0 && startDir.equals(tempDir) == false) {
			// Reads the start directory, the reverse of copyLogsToStartDir. Logs written in the
			// temp directory during the run are appended back to these same names at exit.
			File from = new File(startDir);
			File to = new File(tempDir);
			String[] filenames = from.list();
			if (filenames != null && filenames.length > 0) {
				createLogsInTempDir(to, from, filenames);
			}
		}
	}

	/** Creates an empty file in the temp directory for each log file in the start directory.
	 */
	private void createLogsInTempDir(File to, File from, String[] filenames) {
		for (int i=0; i<filenames.length; i++) {
			String filename = filenames[i];
			File inFile = new File(from, filename);
			if (inFile.isDirectory() == false) {
				if (filename.equals("jinstall.log") == false) {
					// The same filter as the copy-back: regular ".log" files other than
					// jinstall.log.
					if (filename.endsWith(".log")) {
						File outFile = new File(to, filename);
						try {
							// Only empty files are made. The old contents stay in the start
							// directory and receive the appended new log at exit.
							FileSystem.createEmptyFile(outFile);
						} catch (Exception e) {
							logException(this, "Unable to copy log files", e);
						}
						TimeSharer.yield();
					}
				}
			}
		}
	}

	private boolean isDirWriteProtected(String dir) {
		boolean rtn = false;
		int b = 0;
		// Writing a real probe file tests whether files can actually be written there, which
		// permission flags alone may not show.
		File testFile = new File(dir, "__jextest.zos");
		try {
			FileOutputStream outStream = new FileOutputStream(testFile.getPath());
			PrintWriter dataOut = new PrintWriter(outStream);
			dataOut.println("ok");
			dataOut.close();
			outStream.close();
			// Treated as protected if the write seemed to work but left no file.
			rtn = (testFile.exists() == false);
			testFile.delete();
		} catch (Exception e) {
			// Any exception while writing or closing counts as write-protected.
			rtn = true;
			logException(this, dir + " is write protected?", e);
		}
		return rtn;
	}

	/**
	 * Creates a temporary subdirectory in which temporary files are saved.
	 */
	private String createTempDirectory(String startDir) {
		// Create a temp directory only if the JVM was started in the start directory
		String userHome = System.getProperty("user.home", ".");
		// A subdirectory is made only when the start directory is the JVM's working directory,
		// which happens when startdir.txt is absent or names user.dir.
		String userDir = System.getProperty("user.dir", ".");
		String tempDir;
		if (userDir.equals(startDir)) {
			tempDir = null;

			// The parents are tried in turn: the system temp location, user.home, java.home, and
			// finally user.dir itself if a test write there works.
			String defaultTempDir = getDefaultTempDirectory();
			if (defaultTempDir != null) {
				tempDir = createTempSubdirectory(defaultTempDir);
			}

			if (tempDir == null) {
				tempDir = createTempSubdirectory(System.getProperty("user.home"));
			}

			if (tempDir == null) {
				tempDir = createTempSubdirectory(System.getProperty("java.home"));
			}

			// Last resort: the working directory is used directly if a one-byte test file can be
			// written and deleted.
			if (tempDir == null) {
				File f = new File(userDir, "___testjex.txt");
				try {
					FileOutputStream fout = new FileOutputStream(f);
					fout.write(0);
					fout.close();
					tempDir = userDir;
					f.delete();
				} catch (Exception x) {
					;
				}
			}

			// If unable to create a temp dir, don't register it.
			if (tempDir == null || tempDir.equals(userDir)) {
				// The working directory is never registered with TempFiles, so exit won't try to
				// delete it.
				tempDir = userDir;
			} else {
				TempFiles.add(tempDir);
			}
		} else {
			// When launched from somewhere else, the working directory itself serves as the temp
			// directory.
			tempDir = userDir;
		}

		// Files that TempFiles places without an explicit directory go here.
		TempFiles.setDefaultDirectory(tempDir);
		return tempDir; 
	}

	private String getDefaultTempDirectory() {
		String defaultTempDir = null;
		// On Unix, /tmp, /temp, /usr/tmp and /usr/temp are tried in order, and the first existing
		// directory is used. On an OS that is neither Unix nor Windows, null is returned.
		if (OS.isUnix()) {
			defaultTempDir = "/tmp";
			if (directoryOk(defaultTempDir) == false) {
				defaultTempDir = "/temp";
			}
			if (directoryOk(defaultTempDir) == false) {
				defaultTempDir = "/usr/tmp";
			}
			if (directoryOk(defaultTempDir) == false) {
				defaultTempDir = "/usr/temp";
			}
			if (directoryOk(defaultTempDir) == false) {
				defaultTempDir = null;
			}
		} else if (OS.isWindows()) {
			// On Windows only user.home\temp and user.home\tmp are tried, and no system-wide
			// location.
			File dir = new File(System.getProperty("user.home"), "temp");
			if (directoryOk(dir)) {
				defaultTempDir = dir.getPath();
			} else {
				dir = new File(System.getProperty("user.home"), "tmp");
				if (directoryOk(dir)) {
					defaultTempDir = dir.getPath();
				} else {
					defaultTempDir = null;
				}
			}
		}
		return defaultTempDir;
	}

	private boolean directoryOk(String dirname) {
		boolean rtn = false;
		if (dirname != null && dirname.length() > 0) {
			File dir = new File(dirname);
			rtn = directoryOk(dir);
		}
		return rtn;
	}

	/**
	 * A path that doesn't exist, or that is a file, counts as not OK.
	 */
	private boolean directoryOk(File dir) {
		boolean rtn;
		if (dir.exists() && dir.isDirectory()) {
			rtn = true;
		} else {
			rtn = false;
		}
		return rtn;
	}

	private String createTempSubdirectory(String parentDir) {
		String tempDir = null;
		boolean success = false;
		int i = 1;
		if (parentDir != null) {
			// Tries tmpjex1 to tmpjex49 under the parent and stops at the first one it can create.
			// Returns null if all 49 fail, or if the parent is null.
			while (success == false && i < 50) {
				File f = new File(parentDir, "tmpjex" + String.valueOf(i));
				// A leftover tmpjex directory is removed first when it is empty, so a number from
				// an earlier run can be reused. A non-empty one survives and the next number is
				// tried.
				f.delete();
				// If the directory survives, a theme pack copy in the working directory is
				// deleted, and the directory is tried once more.
				if (f.exists()) {
					File themePackFile = new File(TempThemePackFilename);
					if (themePackFile.exists()) {
						themePackFile.delete();
						f.delete();
					}
				}
				if (f.exists() == false) {
					// Marks the directory as owned by this run, so deleteTemporaryFiles later
					// tries to remove it.
					if (f.mkdir()) { // will fail if parentdir doesn't exist
						createdTempDir = true;
						success = true;
						try {
							// The canonical path is preferred so that later equality checks
							// against other directories compare resolved paths.
							tempDir = f.getCanonicalPath();
						} catch (Exception e) {
							tempDir = f.getPath();
						}
					}
				}
				i++;
				Thread.yield();
			}
		}
		return tempDir;
	}

	/**
	 * Once the installer has completed it's work, get rid of all the temporary files
	 */
	private void deleteTemporaryFiles() {
		if (createdTempDir) {
			// Files unpacked into the installer's own temp directory are registered, so the bulk
			// delete below removes them too.
			JarFile.addUnarchiveToTempFiles(tempDirectory);
		}

		// All files registered during the run are deleted, including the extracted theme pack and
		// its copy.
		TempFiles.delete();

		// Remove the temp dir the installer created
		if (createdTempDir) {
			File f = new File(tempDirectory);
			if (f != null) {
				// File.delete removes a directory only when it is empty, so anything TempFiles did
				// not remove keeps the directory in place.
				f.delete(); // it must be empty or it won't get deleted
			}
		}
	}

	private boolean trialCopy() {
		// Matches on the class-name prefix, so subclasses or classes named with extra text after
		// it also count.
		return getProperty("customBeforeInstallWizardPanelClass", "").startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass");
	}

	private boolean theSameFile(File f1, File f2) {
		boolean rtn = false;
		try {
			rtn = (f1.exists() && f2.exists() && f1.getCanonicalPath().equals(f2.getCanonicalPath()));
		} catch (Exception x) {
			logToInstaller(x);
		}
		return rtn;
	}

	private void adjustBounds() {
		try {
			UiLayoutUtilities.adjustBounds(this);
		} catch (Exception e) {
			debug(e);
		}
	}

	protected void debug(String s) {
	}

	private void debug(Exception e) {
	}

	private void debug(Throwable t) {
	}

	private void debugShowStream(InputStream inStream) {
	}

	private String productName;
	@Override
	public String getTitle() {
		// "Installer" is the title when packageName never loaded. Otherwise the localized
		// InstallerTitle text is filled in with the product name.
		String title = "Installer";
		if (productName != null && productName.length() > 0) {
			title = locale.getString("InstallerTitle", productName);
		} else {
			Sort.list(new Vector());
		}
		return title;
	}

	private void initFields() {
		// Empty strings rather than nulls, so string checks like installingFromWeb and the
		// silent-install length tests run safely before saveCommandLineArgs.
		controlUrl = "";
		silentInstall = false;
		installDirectory = "";
		propertiesPathname = "";
		extraParameters = "";
		installedBy = null;
		statusEnabled = false;
		startedByNativeInstaller = false;
		log = null;
		tempDirectory = null;
		startDirectory = null;
		// Defaults to showing the install button until the wizard reports otherwise.
		showInstallNowButton = true;
		createdTempDir = false;
		productName = "";
	}
}
