/*
 * A wizard step that shows one radio button per file group parsed from the fileGroupsTypes
 * property and records the chosen button's text as the installType property. The buttons share a
 * ButtonGroup and one item listener, so each user selection writes installType at once. isOk reads
 * the buttons again and accepts when installType is non-empty or multipleFileGroups is false. On
 * silent installs enter fills in the first choice when no installType was given, then moves on.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Panel which allows the installation type to be selected.
 */
public class InstallSingleTypePanel extends WizardPanel
                                    implements JExpressConstants,
                                               InstallPropertyNames,
                                               InstallerConstants {

  /**
   * Holds the radio buttons in fileGroupsTypes order; createTypesList fills it during
   * construction.
   */
  private Vector choices;

  public InstallSingleTypePanel(PropertyList properties) {
    super(properties);
    this.addPanel();
  }

  @Override
  public synchronized void enter() {
    if (this.getPropertyList().getBooleanProperty("silentInstall", false)) {
      String installType = this.getPropertyList().getProperty("installType", "");
      CustomInstaller.log("installType " + installType);
      // With no choices list, multipleFileGroups is cleared so that isOk accepts an empty
      // installType.
      if (this.choices == null) {
        this.getPropertyList().setBooleanProperty("multipleFileGroups", false);
      } else if (installType == null || installType.length() <= 0) {
        Iterator i = this.choices.iterator();
        if (i.hasNext()) {
          this.setInstallType(i.next());
        }
      }
      this.showNextPanel();
    }

  } // enter

  @Override
  public boolean isOk() {
    boolean ok = false;

    // For silent installs the buttons are not read; the result depends only on the two properties
    // below.
    if (this.getPropertyList().getBooleanProperty("silentInstall", false)) {
      ; // do nothing
    } else {
      // Because of the ButtonGroup, at most one button is selected, so at most one setInstallType
      // call writes here.
      Iterator i = this.choices.iterator();
      if (i != null) {
        while (i.hasNext()) {
          JRadioButton radioButton = (JRadioButton)i.next();
          if (radioButton.isSelected()) {
            this.setInstallType(radioButton);
          }
        }
      }
    }
    boolean multipleFileGroups = this.getPropertyList().getBooleanProperty("multipleFileGroups", false);
    String installType = this.getPropertyList().getProperty("installType", "");
    // For example, an empty installType with multipleFileGroups true gives false. With
    // multipleFileGroups false, any installType passes.
    ok = ((installType != null && installType.length() > 0) || !multipleFileGroups);
    return ok;
  }

  @Override
  public String getName() {
    return "InstallTypesPanel";
  }

  private void addPanel() {

    this.choices = new Vector();
    this.setLayout(new BorderLayout());

    // margin
    if (CustomInstaller.isOpaque()) {
      this.setBorder(new EmptyBorder(20, 20, 20, 20));
    }
    TransparentJPanel northPanel = new TransparentJPanel();
    GridBagControl gbc = new GridBagControl(northPanel);
    JLabel prompt = new JLabel(Localize.strings().getString("SelectInstallType"));
    Fonts.setFont(prompt, Fonts.Big);
    gbc.addCentered(prompt);
    gbc.endRow();

    GridBagConstraints constraints = gbc.getConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    // table
    JScrollPane sp = new JScrollPane();
    sp.getViewport().add(this.createTypesList());
    // The viewport asks for 300x100; longer lists scroll.
    Dimension preferredSize = new Dimension(300, 100);
    sp.getViewport().setPreferredSize(preferredSize);

    // add the scroll pane
    gbc.endRow(constraints, sp);

    this.add(northPanel);
  } // addPanel()

  private TransparentJPanel createTypesList() {


    GridBagConstraints constraints1 = GridBagControl.getDefaultConstraints();
    constraints1.anchor = GridBagConstraints.WEST;

    GridBagConstraints constraints2 = GridBagControl.getDefaultConstraints();
    constraints2.weightx = 1.0;
    constraints2.weighty = 1.0;
    constraints2.fill = GridBagConstraints.BOTH;

    // edit panels
    TransparentJPanel pane = new TransparentJPanel();
    if (CustomInstaller.isOpaque()) {
      pane.setBorder(new EmptyBorder(20, 20, 20, 20));
    }

    GridBagControl gbc = new GridBagControl(pane);


    ButtonGroup choicesGroup = new ButtonGroup();
    InstallSingleTypePanel.Item listener = new InstallSingleTypePanel.Item();

    // create a FileGroupsListEditor for parsing the file types property
    FileGroupsListEditor fgle = new FileGroupsListEditor(new ListEditor());
    // An empty or missing property yields no items, so no buttons are made.
    fgle.fromString(this.getPropertyList().getProperty("fileGroupsTypes", ""));

    // Only the first item starts selected. That happens before its listener is added, so no event
    // fires and installType stays unset until the user changes the choice or isOk runs.
    boolean selected = true;
    Iterator it = fgle.getItems().iterator();
    while (it.hasNext()) {
      FileGroup item = (FileGroup)it.next();
      // The HTML wrapper becomes part of getText, so a group named Full is stored as
      // "<html>Full</html>".
      JRadioButton button = new JRadioButton("<html>" + item.getName() + "</html>", selected); // default is the first type
      choicesGroup.add(button);
      button.addItemListener(listener);

      JLabel label = new JLabel(item.getDescription());
      gbc.add(constraints1, button);
      gbc.addBlankCell();
      // Each row holds the button, a blank cell, and the description label, which fills the
      // remaining width.
      gbc.endRow(constraints2, label);

      this.choices.add(button);
      selected = false;
    }
    return pane;
  } // createTypesList()

  private void setInstallType(Object source) {
    JRadioButton button = (JRadioButton)source;
    // Item events also fire for the button being deselected; this check drops them so only the new
    // selection is written.
    if (button.isSelected()) {
      this.getPropertyList().setProperty("installType", button.getText());
      CustomInstaller.log("installType selected " + button.getText());
    }
  }

  private class Item implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      Object source = e.getSource();
      InstallSingleTypePanel.this.setInstallType(source);
    } // itemStateChanged()

  } // Item
} // InstallSingleTypePanel
