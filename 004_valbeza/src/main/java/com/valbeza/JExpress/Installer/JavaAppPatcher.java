/*
 * Writes a properties file name and an alternate properties directory into an existing executable
 * by overwriting fixed marker strings with StringOverwriter. All the work runs from the
 * constructor, so creating an instance patches the file immediately. Each overwriter is handed the
 * shared ErrorLog.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.StringOverwriter;

/**
 * Patches the properties file location into a Java app executable
 * by overwriting placeholder strings in the file.
 */

public class JavaAppPatcher implements JExpressConstants
{
  /****************************************************************
   * Application-specific properties.
   */

  void patchPropertiesLocation(String executable, String propFilename, String propAltDir)
  {
    // The two patches run one after the other, each opening the executable through its own
    // StringOverwriter.
    patchPropertiesFilename(executable, propFilename);
    patchPropertiesAltDir(executable, propAltDir);
  }

  private final void patchPropertiesFilename(String executable, String propFilename)
  {
    // Patch in the name of the properties file
    StringOverwriter repl = new StringOverwriter();
    repl.setFilename(executable);
    repl.setErrorLog(ErrorLog.getLog());
    // This marker text, trailing spaces included, is the string that gets replaced by
    // propFilename.
    repl.setFromString("QzjQzjJavaAppPropertiesFilename                                                                                                                                                                                                                                                                             ");
    repl.setToString(propFilename);
    repl.change();
  }

  private final void patchPropertiesAltDir(String executable, String propAltDir)
  {
    // Patch in the name of the alternate properties directory
    StringOverwriter repl = new StringOverwriter();
    repl.setFilename(executable);
    repl.setErrorLog(ErrorLog.getLog());
    // Follows the same steps as the filename patch, with a different marker replaced by
    // propAltDir.
    repl.setFromString("QzyQzyJavaAppPropertiesAltDir                                                                                                                                                                                                                                                                               ");
    repl.setToString(propAltDir);
    repl.change();
  }

  /**********************************************************************
   * Constructor
   */

  public JavaAppPatcher(String executable, String propFilename, String propAltDir)
  {
	// Application-specific properties
    patchPropertiesLocation(executable, propFilename, propAltDir);
  }
}
