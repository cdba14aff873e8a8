/*
 * Adjusts the installer's menu settings while a progress panel is shown. Entering the panel starts
 * a Swinger, whose hooks show the progress label, do the menu work in the background and then move
 * on to the next panel. Off Windows, the work removes the Manual and Order entries from the
 * "menus" property list. It also sets the submenu to "Development" when KDE, GNOME or Xfce menus
 * are found. On every platform it sets the menu author.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixMenu;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.util.List;

//--------------------------------------------------------------------
/**
 * Configures the JExpress menus for the target platform.
 */
//-------------------------------------------------------------------
public class ConfigJExpressMenus
        extends StatusPanel
        implements InstallPropertyNames {

    private final static Log log = new Log( "menus" );

    /**
     * Built once in the constructor and shown again by swingBefore when the background work
     * starts.
     */
    private String progressLabel = "";

    public ConfigJExpressMenus( PropertyList plist ) {
        super( plist );
        // Joins two localized strings with one space, giving the text for "Configuring" followed
        // by the text for "SettingUpMenus".
        this.progressLabel = CustomInstaller.getLocalizedString( "Configuring" ) + " " + CustomInstaller.getLocalizedString( "SettingUpMenus" );
        this.progressBarLabel.setText( progressLabel );
    }

    public synchronized void enter() {
        // enter returns without waiting for the work; the panel moves on only from swingAfter.
        new ConfigSwinger().execute();
    }

    public String getName() {
        return ( "ConfigJExpressMenus" );
    }

    public int getEstimatedTime() {
        return ( 1 );
    }

    //----------------------------------------------------------------
    // remove the Manual and Order menu items on non-Windows platforms
    //----------------------------------------------------------------
    @SuppressWarnings( { "unchecked" } )
    private void removeMenusFromUnix() {

        final PropertyList options = getPropertyList();
        final PropertyList menuList = options.getPropertyListProperty( "menus" );
        List<String> menuNames = menuList.propertyNamesList();

        // With a null or empty name list, the loop and the write-back are both skipped, so "menus"
        // is left as it was.
        if( menuNames != null && menuNames.size() > 0 ) {
            for( String name : menuNames ) {
                // Matching is exact and case-sensitive, so an entry named "manual" is kept.
                if( name.equals( "Manual" ) || name.equals( "Order" ) ) {
                    menuList.removeProperty( name );
                }
            }
            // save the killed menu changes
            options.setPropertyListProperty( "menus", menuList );
        }
    }

    /**
     * GUI update runs in the background without impeding the install
     */
    private class ConfigSwinger extends Swinger {
        public void swingBefore() {
            updateProgressBarLabel( progressLabel );
        }

        public void workInBackground() {
            // On Windows every menu entry is kept and no submenu is set; only the author is
            // changed.
            if( ! OS.isWindows() ) {
                // remove the JExpress menu items in UNIX
                removeMenusFromUnix();

                // place application in Development sub-menu
                if( UnixMenu.kdeMenusInstalled() || UnixMenu.gnomeMenusInstalled() || UnixMenu.xfceMenusInstalled() ) {
                    String submenu = "Development";
                    getPropertyList().setProperty( "submenu", submenu );
                }
            }

            // set the menu author on every platform
            getPropertyList().setProperty( "author", "Example Vendor" );
        }

        public void swingAfter() {
            showNextPanel();
        }
    }
}
