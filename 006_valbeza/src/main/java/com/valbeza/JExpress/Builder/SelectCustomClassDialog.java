/*
 * Modal dialog that embeds a multi-select JFileChooser, filtered to Java class files, and turns
 * the chosen files into class names for a program's custom classes. The constructor settles the
 * starting directory, builds the chooser and then attaches the listeners. The chooser's own OK and
 * Cancel buttons fire action events that set the isOk flag and close the dialog. After it closes,
 * callers read getSelections for the class names and getCustomClassDirname for the directory. The
 * static defaultDir carries the last used directory from one dialog to the next.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.io.ExtensionFileFilter;
import com.valbeza.io.Log;
import com.valbeza.lang.LoadClass;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Show a dialog to select Java class files to add as custom classes
 * to a program.
 */
public class SelectCustomClassDialog extends JDialog
{
  private JFileChooser chooser = null;

  private Container parent = null;
  private String customClassesType = null;
  private String programName = null;
  private String customClassesDir = null;
  /**
   * Static, so every instance shares it; getSelections stores the folder of the first chosen file
   * here for the next dialog.
   */
  private static String defaultDir = null;

  private boolean userOk = true;
  private Log log = new Log("customclasses");

  /**
   * customClassesType must not be null, since it is lower-cased here.
   */
  public SelectCustomClassDialog(String customClassesType, String programName, String customClassesDir, Container parent)
  {
    super(UiLayoutUtilities.forceJFrameParent(parent), true);

    this.parent = parent;
    this.customClassesType = customClassesType.toLowerCase();
    this.programName = programName;
    this.customClassesDir = customClassesDir;

    log.write("customClassesType: " + this.customClassesType);
    log.write("programName: " + programName);
    log.write("customClassesDir: " + this.customClassesDir);

    // setDefaultDir must come before addPanel, which opens the chooser in defaultDir, and addPanel
    // must come before addListeners, which attaches to the chooser that addPanel creates.
    setDefaultDir();
    addPanel();
    addListeners();

    log.write("select custom classes dialog ready");
  }


  /**
   * Returns null when nothing is selected or when no selected file yields a class name. Files that
   * yield no name are skipped and the rest are packed to the front; for example, three files where
   * the second fails give classNames {a, c, null}, ix = 2, and the two-element result {a, c}.
   */
  public String[] getSelections()
  {
    int ix = 0;
    String[] selections = null;
    File[] file = chooser.getSelectedFiles();

    if (file != null && file.length > 0) {

      // Remember this selection as the default, for next time
      defaultDir = file[0].getParent();

      // get the class names
      String[] classNames = new String[file.length];
      for (int i = 0; i < file.length; ++i) {

        String className = getClassname(file[i]);
        if (className != null) {
          classNames[ix++] = className;
        }
      }

      if (ix > 0) {
        selections = new String[ix];
        for (int i = 0; i < ix; ++i) {
          selections[i] = classNames[i];
        }
      }
    }

    log.write("total selected classes: " + ix);

    return selections;
  }


  /**
   * Fills in the directory only when the one passed in was empty, taking the folder of the first
   * selected file. The value is then kept in customClassesDir, so later calls return it unchanged;
   * customClassesDir must not be null here.
   */
  public String getCustomClassDirname()
  {
    if (customClassesDir.length() <= 0) {
      File[] file = chooser.getSelectedFiles();
      if (file != null && file.length > 0) {
        try {
          customClassesDir = file[0].getParent();
        } catch (Exception e) {
          log.write(e);
        }
      }
    }

    log.write("custom classes dir: " + customClassesDir);

    return customClassesDir;
  }


  public boolean isOk()
  {
    return userOk;
  }


  private void addPanel()
  {
    getContentPane().setLayout(new BorderLayout());

    getContentPane().add(getMainPanel(), BorderLayout.CENTER);

    setTitle("Custom Classes for the " + programName);

    pack();

    UiLayoutUtilities.centerComponent(this);
  }


  private JPanel getMainPanel()
  {
    JPanel panel = new JPanel();
    GridBagControl g = new GridBagControl(panel);

      g.addBlankRow();
      g.addCentered(new JLabel("Add Custom Classes to the " + programName));
      g.addBlankRow();
      g.addCentered(getChooserPanel());

     return UiLayoutUtilities.addMargin(panel);
  }


  /**
   * The chooser panel lets the user select the class files.
   */
  private JPanel getChooserPanel()
  {
    JPanel chooserPanel = new JPanel();
    GridBagControl g = new GridBagControl(chooserPanel);

      // When defaultDir no longer exists, the working directory ("user.dir") is used instead.
      // setCurrentDirectory below applies this choice over the directory given to the constructor.
      File currentDir = new File(defaultDir);
      if (! currentDir.exists()) {
        currentDir = new File(System.getProperty("user.dir"));
      }
      log.write("chooser current dir: " + currentDir.getPath());
      chooser = new JFileChooser(defaultDir);

        String[] fileTypes = new String[1];
        fileTypes[0] = "class";
        ExtensionFileFilter f = new ExtensionFileFilter(fileTypes, "Java class files");
        chooser.setFileFilter(f);

        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // Multi-selection is what lets getSelections return several class names at once.
        chooser.setMultiSelectionEnabled(true);

        chooser.setDialogType(JFileChooser.OPEN_DIALOG);

        chooser.setApproveButtonText("OK");
        chooser.setApproveButtonToolTipText("Add the selected files to the " + programName.toLowerCase());

        chooser.setCurrentDirectory(currentDir);

        chooser.setEnabled(false);

      g.addCentered(chooser);

    return chooserPanel;
  }


  private void addListeners()
  {
    addWindowListener(new AdvancedWindowAdapter());
    ClassesActionListener buttonListener = new ClassesActionListener();
    chooser.addActionListener(buttonListener);
  }


  /**
   * A directory from the project options wins only if it exists. Otherwise the static value from
   * an earlier dialog is kept, and if that is still blank the working directory is used.
   */
  private void setDefaultDir()
  {
    // If we've got a default from the project options, use that
    if (customClassesDir != null && customClassesDir.trim().length() > 0) {
      if (new File(customClassesDir).exists()) {
        // We'll take this default if it's valid
        defaultDir = customClassesDir;
      }
    }

    // If we couldn't get a default from the project options, use the current dir
    if (defaultDir == null || defaultDir.trim().length() <= 0) {
      defaultDir = System.getProperty("user.dir");
    }

    log.write("set default dir: " + defaultDir);
  }


  /**
   * The embedded chooser reports its own buttons as the APPROVE_SELECTION and CANCEL_SELECTION
   * commands; any other command is logged and leaves the dialog open.
   */
  void chooserButtonClicked(String command)
  {
    if (command.equals(JFileChooser.APPROVE_SELECTION)) {
      okButtonClicked();
    } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
      cancelButtonClicked();
    } else {
      log.write("unknown command: " + command);
    }
  }


  void okButtonClicked()
  {
    log.write("user clicked ok");
    userOk = true;
    exit();
  }


  void cancelButtonClicked()
  {
    log.write("user canceled");
    userOk = false;
    exit();
  }


  /**
   * The name comes from LoadClass for this file's path. Any exception is logged and null is
   * returned, so getSelections drops that file.
   */
  private String getClassname(File classFile)
  {
    String classname = null;

    try {
      String path = classFile.getPath();
      classname = new LoadClass(path).getClassname();
    } catch (Exception e) {
      log.write("unable to find class file");
      log.write(e);
    }

    return classname;
  }


  /**
   * Enable or disable the entire dialog. Sometimes - when bringing up a
   * new dialog, like the file selection dialog:
   */
  private void setDialogEnabled(boolean enabled)
  {
    chooser.setEnabled(enabled);
  }


  private void exit()
  {
    setDialogEnabled(false);
    setVisible(false);
    dispose();
  }


 /**
  * This listener is for the file chooser in this dialog.
  */
  private class ClassesActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Object source = event.getSource();

      // Only events from the chooser are handled.
      if (source == (Object)chooser) {
        chooserButtonClicked(event.getActionCommand());
      }
    }
  }


  private class AdvancedWindowAdapter extends WindowAdapter
  {
    @Override
    public void windowClosing(WindowEvent e)
    {
      Object source = e.getSource();
      // Closing the window sets userOk false as Cancel does, but without the cancel log line.
      if (source == SelectCustomClassDialog.this) {
        userOk = false;
        exit();
      }
    }
  }

}
