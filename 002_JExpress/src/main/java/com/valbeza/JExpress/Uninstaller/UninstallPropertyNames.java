package com.valbeza.JExpress.Uninstaller;

/**
 * Keys of the uninstaller's property list: the uninstaller's options (uninstall.control), the
 * header of the uninstall spec, and the results the panels hand on.
 */
public interface UninstallPropertyNames {

   /** The folder the application was installed in. */
   public static final String ApplicationDirectory = "applicationDirectory";
   /** The application's name, from the spec's title line. */
   public static final String Title = "title";
   public static final String SilentUninstall = "silentUninstall";
   public static final String ClickFreeUninstaller = "clickFreeUninstaller";
   /** Set by the uninstall panel: true when every step of the spec succeeded. */
   public static final String UninstallOk = "uninstallOk";
}
