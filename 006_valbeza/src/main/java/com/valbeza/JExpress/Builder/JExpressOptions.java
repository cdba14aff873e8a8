package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ExtensionFileFilter;
import com.valbeza.ui.FileSelectionDialog;

import java.io.File;

/**
 * Asks the user for a project to open: a project directory or its options.jex.
 */
public class JExpressOptions implements JExpressConstants
{
  private String directory = null;
  private String filename = null;

  /**
   * The folder the chooser starts in; null keeps the chooser's last folder.
   */
  public void setDirectory(String directory)
  {
    this.directory = directory;
  }

  /**
   * Shows the chooser and returns false when the user cancels it.
   */
  public boolean load()
  {
    FileSelectionDialog dialog = new FileSelectionDialog();
    dialog.setFileFilter(new ExtensionFileFilter(new String[] {ProjectFileSuffix}, "JExpress projects"));
    dialog.setPrompt("Select a JExpress project");
    if (directory != null) {
      FileSelectionDialog.setDefaultDirectory(directory);
    }

    File selection = dialog.getSelection();
    filename = (selection == null) ? null : selection.getPath();
    Interaction.log("selected project: " + filename);

    return filename != null;
  }

  public String getFilename()
  {
    return filename;
  }
}
