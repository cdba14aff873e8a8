package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;

/**
 * Adds the installer's menus, as the menus panel does, for a custom panel that sets them up
 * itself.
 */
public class CustomMenuInstaller {

   private final MenusPanel menus;

   public CustomMenuInstaller(JExpressInstaller installer, Log log) {
      menus = new MenusPanel(Installer.getInstaller().getPropertyList());
   }

   public boolean addMenus() {
      menus.initMenus();
      boolean ok = menus.addMenus();
      if (ok) {
         menus.saveCreatedDirs();
      }
      return ok;
   }
}
