/*
 * Final installer panel that launches the installed application named by the startAppName property
 * and then moves on. enter() hands the work to an inner swinger. The swinger rereads startAppName
 * into the shared launchMenu field, relabels the panel, and launches the app through
 * CustomInstaller.launchApp. It then either advances to the next panel or, unless silentInstall is
 * set, shows an unable-to-start label and enables the Next button.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.awt.Container;

public class LaunchAppPanel extends FinalPanel implements InstallPropertyNames, JExpressConstants {

   static Log log = new Log("launchapp");

   private String launchMenu = "";

   public LaunchAppPanel(PropertyList params) {
      super(params);
      // The name read here only labels the panel at construction; swingBefore reads it again, so a
      // value set later is the one launched.
      launchMenu = params.getProperty("startAppName", "");
      setLabels(Localize.strings().getString("ReadyToStart", ""), launchMenu);
   }

   @Override
   public synchronized void enter() {
      maximize();
      // Get the parent container
      Container parent = getParent();
      new ConfigSwinger(parent).execute();
   }

   @Override
   public String getName() {
      return "LaunchMenuPanel";
   }

   private class ConfigSwinger extends Swinger {

      boolean ok = true;

      Container parent;

      public ConfigSwinger(Container parent) {
         this.parent = parent;
      }

      @Override
      public void swingBefore() {
         // Change the name of the menu to launch
         launchMenu = getPropertyList().getProperty("startAppName", "");
         setLabels(Localize.strings().getString("ReadyToStart", ""), launchMenu);
      }

      @Override
      public void workInBackground() {
         // Try launching the app
         ok = CustomInstaller.launchApp(launchMenu, parent);
         if (ok) {
            log.write("launched: " + launchMenu);
            // After a successful launch on Windows or macOS the background work sleeps 3 seconds;
            // other platforms go on at once.
            if (OS.isWindows() || OS.isMac()) {
               // Brief pause after launching
               ThreadManager.sleepSeconds(3);
            }
         }
      }

      @Override
      public void swingAfter() {
         if (ok) {
            // All done, move on
            showNextPanel();
         } else {
            boolean silent = getPropertyList().getBooleanProperty("silentInstall", false);
            // In a silent install a failed launch shows no message and leaves the Next button as
            // it was.
            if (!silent) {
               // Show the error to the user
               log.write("unable to launch: " + launchMenu);
               setLabels(Localize.strings().getString("UnableToStartApp", ""), launchMenu);
               nextButtonEnabled = true;
               setNextButtonEnabled(nextButtonEnabled);
            }
         }
      }
   }
}
