/*
 * Modal dialog that asks for a new project directory and, when OK is pressed, copies the old
 * project directory into it before closing. The text field starts as the default directory plus
 * "New[$AppName]", and getProject replaces that placeholder with a safe form of the application
 * name. panelOk does both the validation and the copy, so by the time isOk returns true the new
 * directory already holds the project. Callers then read the location through getProject or
 * getProjectOptions. One listener routes all four buttons, and closing the window counts as
 * Cancel.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.DirectorySelectionDialog;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ShowUrlDialog;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Show a dialog to prompt for a new project directory and copy the
 * current project into it.
 */
public class SaveAsDialog extends JDialog implements JExpressConstants
{
  /**
   * Placeholder in the directory field, replaced in getProject by the application name.
   */
  private static final String AppNameVariable = "[$AppName]";

  private JTextField projectDirField = null;
  private JButton browseButton = null;
  private JButton okButton = null;
  private JButton cancelButton = null;
  private JButton helpButton = null;

  /**
   * Starts true. Cancel and closing the window set it false, and OK sets it true only after
   * panelOk succeeds.
   */
  private boolean userOk = true;
  private boolean showIcons = false;
  /**
   * Browsing also updates this, so the next browse starts from the last choice.
   */
  private File defaultProjectDir = null;
  private String applicationName = null;
  private String oldProject = null;
  private Log log = new Log("saveas");

  /**
   * appName must not be null, since it is trimmed here. defaultProjectDir must not be null either,
   * because getMainPanel builds the initial field text from it.
   */
  public SaveAsDialog(Container parent, boolean showIcons, File defaultProjectDir, String appName, String oldProject)
  {
    super(UiLayoutUtilities.forceJFrameParent(parent), true);

    this.showIcons = showIcons;
    this.defaultProjectDir = defaultProjectDir;
    this.applicationName = appName.trim();
    this.oldProject = oldProject;

    // addPanel must run before addListeners, since it creates the four buttons that addListeners
    // attaches to; in the reverse order the attach calls would hit null fields.
    addPanel();
    addListeners();

    log.write("save as dialog ready");
  }


  public boolean isOk()
  {
    return userOk;
  }


  /**
   * Replaces the placeholder and everything after it with
   * BuildUtilities.getSafeName(applicationName), so "/home/u/New[$AppName]" becomes "/home/u/New"
   * followed by the safe name. The ix > 0 test keeps a placeholder at the very start literally.
   * The result is recomputed from the field on every call.
   */
  public File getProject()
  {
    String name = projectDirField.getText().trim();

    int ix = name.indexOf(AppNameVariable);
    if (ix > 0) {
      name = name.substring(0, ix) + BuildUtilities.getSafeName(applicationName);
    }

    File project = new File(name);
    log.write("project: " + project.getPath());

    return project;
  }


  /**
   * The options file is "options.jex" directly inside the directory that getProject returns.
   */
  public File getProjectOptions()
  {
    File optionsFile = new File(getProject(), "options.jex");
    log.write("project options: " + optionsFile.getPath());
    return optionsFile;
  }


 /**
  * Enable or disable the entire dialog. Sometimes - when bringing up a
  * new dialog, like the file selection dialog:
  */
  private void setDialogEnabled(boolean enabled)
  {
    browseButton.setEnabled(enabled);
    okButton.setEnabled(enabled);
    cancelButton.setEnabled(enabled);
    helpButton.setEnabled(enabled);
  }


 /**
  *  Let the user browse for the directory to save the project in.
  */
  private void browseButtonClicked()
  {
    log.write("browse button clicked");
    // The buttons are disabled while the directory chooser is open and enabled again afterwards,
    // whether or not a directory was picked.
    setDialogEnabled(false);

    DirectorySelectionDialog f = new DirectorySelectionDialog(this);
    f.setDirectoriesOnly(true);
    f.setPrompt("Select the directory to save your project");
    // setDefaultDirectory is static, so the chooser opens at the last remembered directory.
    DirectorySelectionDialog.setDefaultDirectory(defaultProjectDir);

    File selection = f.getSelection();
    if (selection != null) {
      // The chosen path replaces the whole field text, placeholder included.
      UiLayoutUtilities.update(projectDirField, selection.getPath());
      defaultProjectDir = selection;   // remember the last used directory
    }

    setDialogEnabled(true);
  }


  private void helpButtonClicked()
  {
    ShowUrlDialog showUrlDialog = new ShowUrlDialog(this);
    showUrlDialog.showFileUrl("Manual/saveasproject.html");
    showUrlDialog.setVisible(true);
  }


  private void okButtonClicked()
  {
    // On failure the dialog stays open so the user can correct the directory.
    if (panelOk()) {
      userOk = true;
      exit();
    }
  }


  private void cancelButtonClicked()
  {
    userOk = false;
    exit();
  }


  /**
   * Returns true only after the new directory has been created and the old project copied into it.
   * An empty field or an existing directory shows an error and returns false, so each project gets
   * its own new directory.
   */
  private boolean panelOk()
  {
    boolean ok = false;

    if ((projectDirField.getText().trim().length() > 0)) {
      File dir = getProject();
      if (dir.exists()) {
        ok = false;

        List<String> msg = new Vector<String>();
        msg.add(dir.getPath());
        msg.add("Each project must have a unique directory name.");

        UserNotices errorMessage = new UserNotices();
        UserNotices.setShowIcons(showIcons);
        errorMessage.noteError("Directory Already Exists", "The following project directory already exists:", msg, "OK");

        log.write("project already exists: " + dir.getPath());
      } else {
        try {
          log.write("copying from: " + oldProject);
          log.write("          to: " + dir.getPath());
          // mkdirs creates any missing parent directories, and copyDirectory then fills the new
          // directory from oldProject.
          dir.mkdirs();
          FileSystem.copyDirectory(oldProject, dir);
          ok = true;

        } catch (Exception e) {
          log.write(e);
          ok = false;
          // Removing the partly written directory matters for a retry, since otherwise the next OK
          // would find the directory existing and refuse it.
          FileSystem.removeDirectory(dir);
          log.write("removed: " + dir.getPath());
        }

        log.write("saved project ok: " + ok);
      }

    } else {
      ok = false;

      UserNotices errorMessage = new UserNotices();
      UserNotices.setShowIcons(showIcons);
      errorMessage.noteError("You must select or enter a directory to save your project.");
      log.write("no project directory defined");
    }

    return ok;
  }


  private void addPanel()
  {
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(getMainPanel(), BorderLayout.CENTER);
    getContentPane().add(getButtons(), BorderLayout.SOUTH);

    setTitle("Save Project As");

    // This needs projectDirField, which getMainPanel created just above. Likewise,
    // setDefaultButton needs okButton from getButtons, and it makes Enter in the dialog trigger
    // OK.
    UiLayoutUtilities.setFocus(projectDirField);

    getRootPane().setDefaultButton(okButton);

    // pack sizes the dialog first, so centering uses its real size.
    pack();

    UiLayoutUtilities.centerComponent(this);
  }


  private JPanel getMainPanel()
  {
    JPanel panel = new JPanel();

    GridBagControl g = new GridBagControl(panel);

      GridBagConstraints c = g.getConstraints();
      // c spans two columns and stretches horizontally, and only the text field uses it; the label
      // is anchored right through labelConstraints.
      c.gridwidth = 2;
      c.weightx = 1.0;
      c.fill = c.HORIZONTAL;

      g.addBlankRow();
      g.addCentered(new JLabel("Save Project As"));

      g.addBlankRow();

      GridBagConstraints labelConstraints = GridBagControl.getDefaultConstraints();
      labelConstraints.anchor = labelConstraints.EAST;
      ButtonsIcons buttons = new ButtonsIcons();
      buttons.setShowIcons(showIcons);

      // For example, a default directory "/home/u/projects" gives "/home/u/projects/New[$AppName]"
      // where the separator is "/".
      String directory = defaultProjectDir.getPath() + File.separator + "New" + AppNameVariable;

      g.add(labelConstraints, new JLabel("Project directory: "));
      projectDirField = new JTextField(directory);
      projectDirField.setToolTipText("A new directory to save the project. If " + AppNameVariable + " is not changed, then the Applicaiton name will be used.");
      g.add(c, projectDirField);
      browseButton = buttons.getIconTextButton("Browse", "browse-valbeza.png");
      browseButton.setToolTipText("Browse for the directory to save the project.");
      g.endRow(browseButton);

    return UiLayoutUtilities.addMargin(panel);
  }


  private JPanel getButtons()
  {
    JPanel buttonsPanel = null;

    ButtonsIcons bb = new ButtonsIcons();
    bb.setShowIcons(showIcons);

    // The three buttons exist only after this call, so they are fetched from bb afterwards.
    buttonsPanel = bb.getOkCancelHelpPanel("Ok", "Set the new project's name", "Cancel", "Don't start a new project", "Help", "View the manual page about starting a new project.");

    okButton = bb.getOkButton();
    cancelButton = bb.getCancelButton();
    helpButton = bb.getHelpButton();

    return buttonsPanel;
  }


  private void addListeners()
  {
    // new ActionListener() here creates the inner class below, which shadows the java.awt.event
    // interface of the same name.
    addWindowListener(new AdvancedWindowAdapter());
    ActionListener actionListener = new ActionListener();
    browseButton.addActionListener(actionListener);
    okButton.addActionListener(actionListener);
    cancelButton.addActionListener(actionListener);
    helpButton.addActionListener(actionListener);
  }


  private void exit()
  {
    setDialogEnabled(false);
    setVisible(false);
    dispose();
  }


 /**
  * This listener is for all the buttons in this dialog.
  */
  private class ActionListener implements java.awt.event.ActionListener
  {
    /**
     * Dispatches by comparing the event source with each button field; events from any other
     * source are only logged.
     */
    public void actionPerformed(ActionEvent event)
    {
      Object source = event.getSource();

      log.write("action command: " + event.getActionCommand());

      if (source == browseButton) {
        browseButtonClicked();
      } else if (source == okButton) {
        okButtonClicked();
      } else if (source == cancelButton) {
        cancelButtonClicked();
      } else if (source == helpButton) {
        helpButtonClicked();
      }
    }
  }


  private class AdvancedWindowAdapter extends WindowAdapter
  {
    @Override
    public void windowClosing(WindowEvent e)
    {
      Object source = e.getSource();
      // Closing the window is treated exactly like Cancel, so isOk then returns false.
      if (source == SaveAsDialog.this) {
        cancelButtonClicked();
      }
    }
  }

}
