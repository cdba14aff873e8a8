/*
 * Modal dialog that asks for a new project's application name and directory, and creates the
 * project when Ok is pressed. The constructor builds the panels, which assign the button and field
 * members, then attaches one listener that dispatches on the event source. Ok runs panelOk, which
 * checks the input, makes the directory and writes the options file. Only when that succeeds is
 * userOk set and the dialog closed, so isOk tells the caller whether the project now exists.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.DirectorySelectionDialog;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ShowUrlDialog;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Prompts for a new project's application name and directory, then creates the directory with
 * an options.jex that holds the application name.
 */
public class NewProjectDialog extends JDialog implements JExpressConstants
{
  private JTextField applicationNameField;
  private JTextField projectDirField;
  private JButton browseButton;
  private JButton okButton;
  private JButton cancelButton;
  private JButton helpButton;

  private boolean userOk = false;
  private final boolean showIcons;
  /**
   * The folder Browse starts in, and the parent shown in the initial directory field; it changes
   * to each folder the user picks.
   */
  private File defaultProjectDir;
  private final Log log = new Log("newproject");

  public NewProjectDialog(Container parent, boolean showIcons, File defaultProjectDir)
  {
    super(UiLayoutUtilities.forceJFrameParent(parent), true);
    this.showIcons = showIcons;
    this.defaultProjectDir = defaultProjectDir;

    getContentPane().setLayout(new BorderLayout());
    // getMainPanel and getButtons must run before setDefaultButton and the listener setup below,
    // because they create the buttons those lines use.
    getContentPane().add(getMainPanel(), BorderLayout.CENTER);
    getContentPane().add(getButtons(), BorderLayout.SOUTH);
    setTitle("New Project");
    getRootPane().setDefaultButton(okButton);
    pack();
    UiLayoutUtilities.centerComponent(this);

    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == browseButton) {
          browseButtonClicked();
        } else if (source == okButton) {
          // When the check fails, the dialog stays open with userOk unchanged, after panelOk has
          // shown the error.
          if (panelOk()) {
            userOk = true;
            exit();
          }
        } else if (source == cancelButton) {
          userOk = false;
          exit();
        } else if (source == helpButton) {
          ShowUrlDialog showUrlDialog = new ShowUrlDialog(NewProjectDialog.this);
          showUrlDialog.showFileUrl("Manual/newproject.html");
          showUrlDialog.setVisible(true);
        }
      }
    };
    browseButton.addActionListener(listener);
    okButton.addActionListener(listener);
    cancelButton.addActionListener(listener);
    helpButton.addActionListener(listener);
  }

  public boolean isOk()
  {
    return userOk;
  }

  public String getApplicationName()
  {
    return applicationNameField.getText().trim();
  }

  /**
   * The new project's directory. "[$AppName]" in the field stands for a file-safe form of the
   * application name.
   */
  public File getProject()
  {
    String name = projectDirField.getText().trim();
    // Only the first marker is replaced. For example, "projects/[$AppName]" with the application
    // name "A/B: C" gives "projects/AB C", because getSafeName drops the characters a file name
    // can't hold.
    int ix = name.indexOf(AppNameVariable);
    if (ix >= 0) {
      name = name.substring(0, ix) + BuildUtilities.getSafeName(getApplicationName())
           + name.substring(ix + AppNameVariable.length());
    }
    return new File(name);
  }

  public File getNewProjectOptions()
  {
    return new File(getProject(), JexOptionsFilename);
  }

  /**
   * An application name and a directory that does not exist yet are required. The directory is
   * then made and given its options.jex.
   */
  private boolean panelOk()
  {
    String error = null;
    // Resolved before the checks, so the existence test sees the directory with the name already
    // substituted.
    File dir = getProject();
    if (getApplicationName().length() <= 0) {
      error = "You must enter the application's name.";
    } else if (projectDirField.getText().trim().length() <= 0) {
      error = "You must select or enter a directory for your project.";
    } else if (dir.exists()) {
      error = "The project directory " + dir.getPath() + " already exists. Each project must have a unique directory.";
    } else {
      PropertyList options = new PropertyList();
      options.setProperty("packageName", getApplicationName());
      // The options file is written only when mkdirs succeeds. The check below catches both a
      // failed mkdirs and a failed save, since either leaves no options file.
      if (dir.mkdirs()) {
        options.save(getNewProjectOptions().getPath());
      }
      if (!getNewProjectOptions().isFile()) {
        error = "Unable to create the project in " + dir.getPath();
      }
    }

    if (error != null) {
      log.write(error);
      // The icon setting goes to UserNotices through a static call before the error notice is
      // shown.
      UserNotices.setShowIcons(showIcons);
      UserNotices.noteError(error);
    } else {
      log.write("new project: " + dir.getPath());
    }
    return error == null;
  }

  private void browseButtonClicked()
  {
    DirectorySelectionDialog f = new DirectorySelectionDialog(this);
    f.setDirectoriesOnly(true);
    f.setPrompt("Select the directory to hold your new project");
    DirectorySelectionDialog.setDefaultDirectory(defaultProjectDir);

    File selection = f.getSelection();
    if (selection != null) {
      // The field gets the chosen folder followed by the marker, so the application name still
      // fills in the last part; choosing "work" gives "work" plus the separator and the marker.
      UiLayoutUtilities.update(projectDirField, new File(selection, AppNameVariable).getPath());
      // Kept so the next Browse starts in the same folder.
      defaultProjectDir = selection;
    }
  }

  private JPanel getMainPanel()
  {
    JPanel panel = new JPanel();
    GridBagControl g = new GridBagControl(panel);

    // These constraints span two columns and stretch horizontally. The name field fills its row
    // with them, and the directory field shares them while the Browse button ends its row.
    GridBagConstraints c = g.getConstraints();
    c.gridwidth = 2;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;

    GridBagConstraints labelConstraints = GridBagControl.getDefaultConstraints();
    labelConstraints.anchor = GridBagConstraints.EAST;

    g.addBlankRow();
    g.addCentered(new JLabel("Start a New Project"));
    g.addBlankRow();

    g.add(labelConstraints, new JLabel("Application name: "));
    applicationNameField = new JTextField(20);
    applicationNameField.setToolTipText("The name of the application the installers will install.");
    g.endRow(c, applicationNameField);

    g.add(labelConstraints, new JLabel("Project directory: "));
    projectDirField = new JTextField(new File(defaultProjectDir, AppNameVariable).getPath());
    projectDirField.setToolTipText("A new directory for the project. " + AppNameVariable + " stands for the application name.");
    g.add(c, projectDirField);
    ButtonsIcons buttons = new ButtonsIcons();
    buttons.setShowIcons(showIcons);
    browseButton = buttons.getIconTextButton("Browse", "browse-valbeza.png");
    browseButton.setToolTipText("Browse for the directory to hold the project.");
    g.endRow(browseButton);

    UiLayoutUtilities.setFocus(applicationNameField);

    return UiLayoutUtilities.addMargin(panel);
  }

  private JPanel getButtons()
  {
    ButtonsIcons bb = new ButtonsIcons();
    bb.setShowIcons(showIcons);

    JPanel buttonsPanel = bb.getOkCancelHelpPanel("Ok", "Create the new project", "Cancel", "Don't start a new project", "Help", "View the manual page about starting a new project.");

    okButton = bb.getOkButton();
    cancelButton = bb.getCancelButton();
    helpButton = bb.getHelpButton();

    return buttonsPanel;
  }

  private void exit()
  {
    setVisible(false);
    dispose();
  }
}
