/*
 * Launches a built cross-platform installer on this machine. workInBackground picks a .jar from
 * the build directory's installers folder and starts it with java -jar without waiting for it to
 * finish. swingAfter then reads the installer and error fields it set, to report a missing
 * installer or a failed launch.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.ui.Swinger;

import java.io.File;

/**
 * Starts the cross-platform installer built in the project's build directory, so the user can try
 * it on this machine.
 */
public class TestInstaller extends Swinger
{
  private final Interaction interaction;
  private File installer = null;
  private Exception error = null;

  public TestInstaller(Interaction interaction)
  {
    this.interaction = interaction;
  }

  public void workInBackground()
  {
    // listFiles returns null when the folder does not exist or is not a directory; the loop guard
    // covers that case, and it stops at the first jar found.
    File[] files = new File(interaction.localBuildDirectory.getText(), "installers").listFiles();
    for (int i = 0; files != null && i < files.length && installer == null; i++) {
      if (files[i].getName().endsWith(".jar")) {
        installer = files[i];
      }
    }

    if (installer != null) {
      // Both paths are quoted so that spaces in them survive as single arguments.
      String command = Exec.quoteArg(JRE.getNativeExecutable("java")) + " -jar " + Exec.quoteArg(installer.getPath());
      Interaction.log("testing installer: " + command);
      try {
        Exec.startAppWithoutWaiting(command);
      } catch (Exception e) {
        // The exception is kept for swingAfter rather than reported here.
        error = e;
      }
    }
  }

  public void swingAfter()
  {
    // A null installer covers both a missing installers folder and one with no .jar in it.
    if (installer == null) {
      Popup.note("Click the Build button before you test your project.");
    } else if (error != null) {
      Interaction.logException("Unable to test " + installer.getPath(), error);
      Popup.noteError("Unable to test " + installer.getPath());
    }
  }
}
