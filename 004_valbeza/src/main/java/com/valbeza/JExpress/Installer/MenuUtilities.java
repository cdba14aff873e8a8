package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.OS;
import com.valbeza.util.PropertyList;

import java.io.File;

/** Class MenuUtilities has utilities for installing menu items.
 */
public class MenuUtilities implements JExpressConstants, InstallerConstants, InstallPropertyNames {

	public static final char BackSlash='\\';
	public static final char ForwardSlash='/';

	private static Installer installer = Installer.getInstaller();

	private static Log log;

	public static void setLog( Log newLog ) {
		log = newLog;
	}

	/**
	 *  Validate the menu, including its names and associated install type.
	 */
	public static boolean menuOk( PropertyList menu, PropertyList properties ) {
		boolean ok = true;
		String nameToDisplay = "";

		String longName = menu.getProperty( "longName", "" ).trim();
		String shortName = menu.getProperty( "shortName", "" ).trim();

		if ( OS.isWindows() || OS.isMac() ) {
			if ( longName.length() > 0 ) {
				nameToDisplay = longName;
				// A generated short name swaps spaces for periods, e.g. "My App" becomes "My.App".
				if ( OS.isMac() && shortName.length() <= 0 ) {
					// Generate a short name for Mac OS X
					String name = longName.replace( ' ', '.' );
					menu.setProperty( "shortName", name );
					logMessage( "Added a short name for menu named: " + name );
				}
			} else {
				ok = false;
				logMessage( shortName + " does not include a long name so it won't be installed on " + System.getProperty("os.name") );
			}
		} else {
			// Other systems need a short name
			if ( shortName.length() > 0 ) {
				nameToDisplay = shortName;
			} else {
				ok = false;
				logMessage( longName + " does not include a short name so it won't be installed on this OS." );
			}
		}

		// This block runs only when ok and there are multiple groups, components or
		// install directories.
		if ( ok && (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents() || CustomInstaller.multipleDirInstall()) ) {
			String installType = properties.getProperty( "installType", "" ).trim();
			String menuAssocInstallType = menu.getProperty( "associatedInstallType", "" ).trim();

			if ( installType.length() > 0 && menuAssocInstallType.length() > 0 ) {
				// If the types are set for both the installation and the menu,
				// the menu is OK if the types are the same; otherwise, it isn't.
				ok = installType.equals( menuAssocInstallType );
				if ( ok ) {
					if ( Installer.getInstaller().isServlet() ) {
						// Use a servlet specific root directory
						String s = properties.getProperty( "applicationDirectory" + nameToDisplay );
						properties.setProperty( "applicationDirectory", s );
					}
				} else {
					logMessage( nameToDisplay + " is not associated with the install type: "
						+ installType + ". It is associated with: " + menuAssocInstallType );
				}
			} else if ( Installer.getInstaller().isServlet() ) {
				// need to know associated install type
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Only builds the path and never extracts the file: "icons/app.ico" with applicationDirectory
	 * "/opt/app" gives "/opt/app/JExpress/app.ico". Returns "" for null or empty input.
	 */
	public static String getIconFilename( String baseIconFilename ) {
		String fullIconFilename = null;

		String appDir = installer.getProperty( "applicationDirectory", "" );

		if ( baseIconFilename != null && baseIconFilename.length() > 0 ) {

			// Convert both kinds of slashes to the platform separator
			String fn = baseIconFilename.replace( '/', File.separatorChar );
			fn = fn.replace( '\\', File.separatorChar );

			// Build the local icon file path
			File siloIconFile = new File( fn );
			File localIconDir = new File( appDir, "JExpress" );
			File localIconFile = new File( localIconDir, siloIconFile.getName() );
			fullIconFilename = localIconFile.getPath();
			logMessage( "Path to local icon basename: " + fullIconFilename );

		} else {
			fullIconFilename = "";
			logMessage( "No icon file specified for menu" );
		}
		return fullIconFilename;
	}

	/**
	 * Appends ".suffix" unless the name already ends with it, which is a case-sensitive check.
	 * Extracts the icon when it is absent or zero length. Returns "" when the file still isn't
	 * there.
	 */
	public static String getIconFilename( String baseIconFilename, String suffix ) {
		String fullIconFilename = null;

		String appDir = installer.getProperty( "applicationDirectory", "" );

		if ( baseIconFilename != null && baseIconFilename.length() > 0 ) {

			// Add suffix if it's missing
			String s = "." + suffix;
			if ( ! baseIconFilename.endsWith( s ) ) {
				// Add suffix
				baseIconFilename = baseIconFilename + s;
			}

			// Get the nuke icon file
			File nukeIconFile = new File( "JExpress", baseIconFilename );

			// The local icon file goes in the JExpress subdirectory
			// of the installation directory.
			File iconDir = new File( appDir, "JExpress" );
			File localIconFile = new File( iconDir, nukeIconFile.getName() );

			// Now locate & extract the icon file
			if ( ! localIconFile.exists() || (localIconFile.length() == 0L) ) {
				// File isn't there, so unarchive it.
				extractIconFile( nukeIconFile, iconDir );
			}

			// Return the path
			if ( localIconFile.exists() ) {
				// Successfully extracted the icon
				fullIconFilename = localIconFile.getPath();
			} else {
				// Still not there?
				fullIconFilename = "";
				logMessage( "Unable to extract icon file: " + nukeIconFile.getName() );
			}
		} else {
			fullIconFilename = "";
		}
		logMessage( "full icon filename: " + fullIconFilename );

		return fullIconFilename;
	}

	/**
	 * Prefers a PNG icon and falls back to XPM; returns "" if neither can be found.
	 */
	public static String getKdeIconFilename( String baseIconFilename ) {
		String s = getIconFilename( baseIconFilename, "png" );
		if ( s == null || s.length() <= 0 ) {
			s = getIconFilename( baseIconFilename, "xpm" );
		}
		return s;
	}

	/**
	 * Returns null when the template is neither in temp nor extractable from resources. The catch
	 * writes to log directly, so setLog must have been called first.
	 */
	public static File getJavaAppTemplate() {
		File javaappTemplate = null;
		try {
			// Installed in temp directory
			javaappTemplate = TempFiles.getFile( "JavaApp.exe" );
			boolean ok = javaappTemplate.exists();
			if ( ! ok ) {
				// Attempt to install it from the resources & note if successful
				ok = LangUtilities.getResourceAsFile( javaappTemplate.getPath() );
			}
			if ( ! ok ) {
				javaappTemplate = null;
			}

		} catch ( Exception e ) {
			log.write( e );
			javaappTemplate = null;
		}
		return javaappTemplate;
	}

	/**
	 * Removes only space characters, not tabs: "a b c" becomes "abc".
	 */
	public static String removeBlanks( String s ) {
		String s2 = s;
		int indx = s2.indexOf( " " );
		while ( indx > -1 ) {
			// eliminate the blank character
			s2 = s2.substring( 0, indx ) + s2.substring( indx+1 );

			// get the next blank element
			indx = s2.indexOf( " " );
		}
		return s2;
	}

	/**
	 * "My App 2" becomes "My.App.2".
	 */
	public static String changeBlanks2Periods( String s ) {
		String s2 = s;
		int indx = s2.indexOf( " " );
		while ( indx > -1 ) {
			// change the blank character
			s2 = s2.substring( 0, indx ) + "." + s2.substring( indx+1 );

			// get the next blank element
			indx = s2.indexOf( " " );
		}
		return s2;
	}

	/**
	 * Looks for safePackageName + "Jex.jar" in toDir's parent, then tries the installer resources.
	 * Returns false when both fail.
	 */
	private static final boolean extractIconFile( File icon, File toDir ) {
		boolean ok = true;
		try {
			JarFile jar = null;

			// get the Jex.jar file
			final String jarFilename = installer.getProperty( "safePackageName" ) + "Jex.jar";
			File fromDir = new File( toDir.getParent() );

			try {
				jar = new JarFile( fromDir, jarFilename );

				// unarchive the icon file
				jar.unarchiveFileToDirectory( icon.getName(), toDir );
				jar.close();
				// Cleared after a successful close so the cleanup below doesn't close it again. If
				// unarchiving throws, jar stays set and is closed there.
				jar = null;

				// log the success
				logMessage( icon.getName()+ " extracted from " + jarFilename + " to " + toDir );

			} catch ( Exception e ) {
				log.write( e );

				// failed to unarchive from the jar, try the resources
				if ( installer.getResourceAsFile( icon.getName(), toDir.getPath() ) ) {

					// log the success
					logMessage( icon.getName()+ " extracted from resources to " + toDir );
				} else {
					// failed to get the icon file
					logMessage( "Unable to extract " + icon.getName() +
						" from " + jarFilename );
					ok = false;
				}
			}

			if ( jar != null ) {
				try{
					jar.close();
				} catch ( Exception e ) {
					log.write( e );
				}
			}

		} catch ( Exception e ) {
			log.write( e );
		}
		return ok;
	}

	/**
	 * Messages are dropped until setLog supplies a log.
	 */
	private static final void logMessage( String msg ) {
		if ( log != null ) {
			log.write( msg );
		}
	}

}
