/*
 * Gives custom install code a static facade over the installer: each method makes exactly one call
 * to the object returned by JExpressInstaller.getInstaller() and passes its result back unchanged.
 * That lookup happens on every call, so callers never hold an installer reference. Panels such as
 * CopyThemePack use it to find the temporary directory and to write log entries.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.LocaleTranslator;

import java.awt.Color;
import java.io.InputStream;

import javax.swing.JPanel;

//------------------------------------------------------------------

public class CustomInstaller implements JExpressConstants,
                                        InstallPropertyNames {

    //----------------------------------------------------------------

    public static boolean multipleDirInstall() {
        // Returns the installer's isServlet() result.
        return JExpressInstaller.getInstaller().isServlet();
    }

    //----------------------------------------------------------------

    public static boolean multipleFileGroups() {
        return JExpressInstaller.getInstaller().multipleFileGroups();
    }

    //----------------------------------------------------------------

    public static boolean multipleComponents() {
        return JExpressInstaller.getInstaller().multipleComponents();
    }

    //----------------------------------------------------------------

    public static boolean isAppletVersion() {
        // Forwards to the installer's applet-version flag.
        return JExpressInstaller.getInstaller().isAppletVersion();
    }

    //----------------------------------------------------------------

    public static String getUserClasspath() {
        return JExpressInstaller.getInstaller().getUserClasspath();
    }

    //----------------------------------------------------------------

    public static JPanel getLogoPanel() {
        // Returns the installer's own panel object, not a new one.
        return JExpressInstaller.getInstaller().getLogoPanel();
    }

    //----------------------------------------------------------------

    public static void setPanelsBackground( Color color ) {
        // Forwards to setBackgroundColor, so the color applies through whatever the installer does
        // with it.
        JExpressInstaller.getInstaller().setBackgroundColor( color );
    }

    //----------------------------------------------------------------

    public static boolean getResourceAsFile( String resourceName ) {
        // This overload leaves the destination to the installer; the next one names it explicitly.
        return JExpressInstaller.getInstaller().getResourceAsFile( resourceName );
    }

    //----------------------------------------------------------------

    public static boolean getResourceAsFile( String resourceName, String destFilename ) {
        return JExpressInstaller.getInstaller().getResourceAsFile( resourceName, destFilename );
    }

    //----------------------------------------------------------------

    public static InputStream getResourceAsStream( String resourceName ) {
        // Passes the installer's stream back directly; closing it is up to the caller.
        return JExpressInstaller.getInstaller().getResourceAsStream( resourceName );
    }

    //----------------------------------------------------------------

    public static boolean extractFile( String filename ) {
        // The boolean result is the installer's own report of whether the extraction worked.
        return JExpressInstaller.getInstaller().extractFile( filename );
    }

    //----------------------------------------------------------------

    public static void logToInstaller( String str ) {
        // Entries go to the installer's log, the same one CopyThemePack writes its status to.
        JExpressInstaller.getInstaller().logToInstaller( str );
    }

    //----------------------------------------------------------------

    public static void logException( String msg, Throwable e ) {
        // Passes null as the source object, since a static caller has no panel to name.
        JExpressInstaller.getInstaller().logException( null, msg, e );
    }

    //----------------------------------------------------------------

    public static String getStartDirectory() {
        return JExpressInstaller.getInstaller().getStartDirectory();
    }

    //----------------------------------------------------------------

    public static String getTempDirectory() {
        // CopyThemePack resolves the theme pack source file against this directory.
        return JExpressInstaller.getInstaller().getTempDirectory();
    }

    //----------------------------------------------------------------

    public static LocaleTranslator getCurrentLocale() {
        // Returns the installer's LocaleTranslator for the active locale.
        return JExpressInstaller.getInstaller().getCurrentLocale();
    }

    //----------------------------------------------------------------

    public static String getLanguage() {
        return JExpressInstaller.getInstaller().getLanguage();
    }

    //----------------------------------------------------------------

    public static String getLocalizedString( String key ) {
        // Both this and the private helpers in the panels look up strings through the installer.
        return JExpressInstaller.getInstaller().getLocalizedString(key);
    }

    //----------------------------------------------------------------


}
