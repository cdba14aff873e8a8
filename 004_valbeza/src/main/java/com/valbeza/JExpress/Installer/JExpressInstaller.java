package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.WindowsServices;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.StringConversions;

/**
 * Command-line entry point. It parses options into static fields, then creates the Installer on
 * the Swing thread and runs it on a thread of its own.
 */
public class JExpressInstaller implements Runnable, JExpressConstants
{
  private static final String Quote = "\"";
  private static final String Dot = ".";
  private static final String WizardStartedFilename = "__jexwizard.sem";

  private static boolean silentInstall = false;
  private static String controlUrl = "";
  private static String installDirectory = "";
  private static String propertiesPathname = "";
  private static String extraParameters = "";

  private static Log log = null;
  private static final JExpressInstaller installer = new JExpressInstaller();

  /************************************************************************
   * public
   */

 /**
   * Entry point for the installer; parses the command-line options
   * and starts the installer.
   */
  public static void main(String[] cmdlineArgs)
  {
    try {
      // Turn on antialiased text.
      System.getProperties().setProperty("swing.aatext", "true");
      
      if ( cmdlineArgs == null ) {
        logMessage("no args passed on command line");
      }
      else {
        String cmdLine = StringConversions.fromStrings(cmdlineArgs);
        logMessage("parsing args: " + cmdLine);
        parseArgs(cmdlineArgs);
      }

      // invokeAndWait runs run() on the event thread and blocks until it returns; the installer
      // then continues on the thread that run() starts.
      SwingRunner.invokeAndWait(new JExpressInstaller());
    } catch (RuntimeException handleTheError) {
      UserNotices.awtNoteError("Unable to start installer (" + handleTheError.getMessage() + ')');
      System.exit(-1);
    }
  }

  public void run()
  {
    try {
      logMessage("about to instantiate installer");

      // Start the actual installer.
      Installer installer = new Installer();
      if ( installer == null ) {
        logMessage("unable to instantiate installer");
        UserNotices.awtNoteError("Unable to start installer");
        System.exit(-1);
      }
      else {
        // The parsed options are handed over before the installer thread starts.
        installer.saveCommandLineArgs(silentInstall,
          installDirectory,
          propertiesPathname,
          extraParameters,
          controlUrl
        );

        logMessage("about to start installer thread");
        new Thread(installer).start();
        logMessage("installer thread launched");
      }
    } catch (RuntimeException handleTheError) {
      UserNotices.awtNoteError("Unable to start installer (" + handleTheError.getMessage() + ')');
      System.exit(-1);
    }
  }

  /**
   * The installer as the older custom panels reach it; each call goes to the running Installer.
   */
  public static JExpressInstaller getInstaller()
  {
    return installer;
  }

  public String getLocalizedString(String key)
  {
    return Installer.getInstaller().getLocalizedString(key);
  }

  public void logToInstaller(String msg)
  {
    Installer.getInstaller().logToInstaller(msg);
  }

  public void logException(Object obj, String msg, Exception e)
  {
    Installer.getInstaller().logException(obj, msg, e);
  }

  public void exit()
  {
    Installer.getInstaller().exit();
  }

  /************************************************************************
  * private
  */

  /**
  * Main parsing method for parsing the command-line arguments.
  */
  private static final void parseArgs(String[] cmdlineArgs)
  {
    for ( int i = 0; i < cmdlineArgs.length; i++ ) {
      String arg = cmdlineArgs[i];
      // A lone "-" becomes an empty option and matches nothing; unrecognized options are ignored.
      if ( arg.startsWith("-") && arg.length() > 0 ) {
        String option = arg.substring(1);
        if ( option.equals("q") ) {
          // Install to the location specified.  If the
          // directory contains spaces, allow it to be specified
          // with or without quotes.
          i++; //skip over the cur arg
          silentInstall = true;
          // Joins following non-option arguments with single spaces, so "-q C:\My Apps" gives
          // "C:\My Apps". A repeated -q appends to the earlier value instead of replacing it.
          while ( i < cmdlineArgs.length && ! cmdlineArgs[i].startsWith("-") ) {
            installDirectory += cmdlineArgs[i];
            installDirectory += ' ';
            i++;
          }
          i--; //readjust since we went too far
          installDirectory = installDirectory.trim();
          logMessage("silent install to " + installDirectory);
        }
        else if ( option.equals("s") ) {
          // Silent install using the properties file specified.

          // Since the control file might have spaces in it,
          // we'll only stop parsing the control filename if
          // the user specifies another command-line arg or
          // the end of the command-line is encountered.
          i++; //skip over the cur arg
          silentInstall = true;
          while ( i < cmdlineArgs.length && ! cmdlineArgs[i].startsWith("-") ) {
            propertiesPathname += cmdlineArgs[i];
            propertiesPathname += ' ';
            i++;
          }
          i--; //readjust since we went too far
          propertiesPathname = propertiesPathname.trim();
          logMessage("silent install using properties: " + propertiesPathname);
        }
        else if ( option.equals("p") ) {
          // Collect everything up to the next -q or -s option
          // as extra parameters for the installer.

          i++; //skip over the cur arg
          // -p stops only at -q or -s in any case, so other dash arguments after it, including
          // another -p, become extra parameters.
          if ( i < cmdlineArgs.length ) {
            while(   i < cmdlineArgs.length
                    && ! cmdlineArgs[i].equalsIgnoreCase("-q")
                    && ! cmdlineArgs[i].equalsIgnoreCase("-s") ) {
              extraParameters += cmdlineArgs[i];
              extraParameters += ' ';
              i++;
            }
            i--; //readjust since we went too far
            extraParameters = extraParameters.trim();
            logMessage("extra parameters: " + extraParameters);
          }
        }
      }
      else {
        // Any argument that doesn't start with "-" is the control URL; a later one replaces an
        // earlier one.
        controlUrl = arg;
        if (controlUrl == null) {
          logMessage("control url undefined");
        }
        else {
          logMessage("controlUrl: " + controlUrl);
        }
      }
    }
  }

  private static final void logMessage(String msg)
  {
    // The log is created lazily on the first message, so parsing can log before anything else is
    // set up.
    if ( log == null ) {
      log = new Log("jinstaller");
    }
    if ( log != null ) {
      log.write(msg);
    }
  }

  private final void stub()
  {
    new WindowsServices();
  }
}
