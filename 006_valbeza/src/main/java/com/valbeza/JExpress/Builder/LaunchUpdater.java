package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.JRE;

import java.io.File;

/**
 * The command that starts the updater installed with the builder, from the builder's folder.
 */
public class LaunchUpdater implements JExpressConstants
{
  /**
   * The updater runs from JExpress/JExpressUpdater.jar, as the installer's update menu runs it.
   */
  public static String getCommand()
  {
    String classpath = "." + File.separator + "JExpress" + File.separator + "JExpressUpdater.jar";
    String command = JRE.getCommandPrefix("java", classpath) + JExpressUpdaterClassName;
    Interaction.log("updater command: " + command);
    return command;
  }
}
