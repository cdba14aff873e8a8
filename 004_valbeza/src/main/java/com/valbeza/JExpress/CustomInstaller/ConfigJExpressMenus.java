/*
 * Adjusts the installer's menu settings on systems other than Windows. On Windows, entering the
 * panel shows the next panel at once. Elsewhere a Swinger edits the shared property list in the
 * background and then advances. On Linux with KDE menus present it sets the submenu property to
 * Development, and on any non-Windows system it removes the Manual and Order entries from the
 * menus property list and writes that list back.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixMenu;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.util.Iterator;
import java.util.List;

/**
 * Configures the JExpress menus on non-Windows systems.
 */
public class ConfigJExpressMenus extends StatusPanel implements InstallPropertyNames {

    private final Log log = new Log("menus");

    @Override
    public void enter() {
        // On Windows no background work starts, so no menu properties change.
        if (OS.isWindows()) {
            showNextPanel();
        } else {
            new ConfigSwinger().execute();
        }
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
        return "ConfigJExpressMenus";
    }

    // Private methods ///////////////////////////////////////////////////////////////////////////

    private final void removeMenusFromUnix() {
        PropertyList menus = getPropertyList().getPropertyListProperty("menus");
        List menuNames = menus.propertyNamesList();
        // An empty or null list of names ends the method and leaves the menus property as it was.
        if (menuNames == null || menuNames.size() <= 0) {
            return;
        }

        // Drop the "Manual" and "Order" menu entries
        for (Iterator i=menuNames.iterator(); i.hasNext(); ) {
            String menuName = (String) i.next();
            // Names are compared exactly, so an entry spelled manual or ORDER is kept.
            if (menuName.equals("Manual") || menuName.equals("Order")) {
                menus.removeProperty(menuName);
            }
        }

        // The edited list is written back under the same menus key.
        getPropertyList().setPropertyListProperty("menus", menus);
    }

    public ConfigJExpressMenus(PropertyList properties) {
        super(properties);
        String configuring = getLocalizedString("Configuring");
        String jexMenus = getLocalizedString("SettingUpMenus");
        // The third label is the two localized strings joined by a single space character.
        setLabels(configuring, jexMenus, configuring + ' ' + jexMenus);
    }

    private class ConfigSwinger extends Swinger {

        @Override
        public void swingBefore() {
            incrementProgressBar();
        }

        @Override
        public void workInBackground() {
            // Both checks must pass; otherwise any existing submenu value is left unchanged.
            if (OS.isLinux() && UnixMenu.kdeMenusInstalled()) {
                getPropertyList().setProperty("submenu", "Development");
            }

            if (!OS.isWindows()) {
                removeMenusFromUnix();
            }
        }

        @Override
        public void swingAfter() {
            pauseProgressBar();
            showNextPanel();
        }
    }
}
