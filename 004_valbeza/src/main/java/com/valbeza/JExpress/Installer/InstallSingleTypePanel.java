/*
 * Lets the user pick exactly one file group from radio buttons and stores its name in InstallType.
 * The constructor builds one button per group in FileGroupsTypes inside a ButtonGroup, with the
 * first one selected. A shared listener writes InstallType whenever a button becomes selected, and
 * isOk writes it again from the current selection. In a silent install, enter fills in the first
 * group if InstallType is empty and moves on.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ListEditor;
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Panel for installers with multiple file groups. The user picks
 * which file group to install.
 *
 */
public class InstallSingleTypePanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

   /**
    * Radio buttons in FileGroupsTypes order; enter uses the first one as the silent-install
    * default.
    */
   private Vector choices;

   /**
    * Sets the right values for silent installs here.
    */
   @Override
   public void enter() {
      boolean isSilentInstall = getPropertyList().getBooleanProperty( SilentInstall, false );
      if ( isSilentInstall ) {
         String fileGroup = getPropertyList().getProperty( InstallType, "" );

         CustomInstaller.logToInstaller("installType " + fileGroup);

         // No choices defined, so must be single install type
         if ( choices == null ) {
            // Only MultipleFileGroups is cleared, and that is the flag isOk checks, so an empty
            // InstallType then passes.
            getPropertyList().setBooleanProperty( MultipleFileGroups, false );
         }
         // The default was empty, so we set the install type
         // to the first file group from choices, which is the
         // single file group for this installer
         else if ( fileGroup == null || fileGroup.length() <= 0 ) {

            // Choose the first group
            Iterator it = choices.iterator();
            // With an empty group list there is no button, and InstallType stays empty.
            if ( it.hasNext() ) {
               // The first button starts selected, so setInstallType writes its name; if it is no
               // longer selected, nothing is written.
               setInstallType( (JRadioButton) it.next() );
            }
         }
         showNextPanel();
      }
   }

   /**
    * Writes the selected button's name to InstallType, then passes when InstallType is non-empty
    * or MultipleFileGroups is false. InstallType is not cleared first, so a value already there
    * stays when no button is selected.
    */
   @Override
   public boolean isOk() {
      int installTypeCount = 0;
      boolean isSilentInstall = getPropertyList().getBooleanProperty( SilentInstall, false );
      if ( !isSilentInstall ) {
         // The buttons share one group, so at most one is selected.
         Iterator it = choices.iterator();
         if ( it != null ) {
            while ( it.hasNext() ) {
               JRadioButton jb = (JRadioButton) it.next();
               if ( jb.isSelected() ) {
                  setInstallType( jb );
               }
            }
         }
      }
      boolean multipleFileGroups = getPropertyList().getBooleanProperty( MultipleFileGroups, false );
      String fileGroup = getPropertyList().getProperty( InstallType, "" );
      // && binds tighter than ||. InstallType Docs passes, and an empty InstallType passes only
      // when MultipleFileGroups is false.
      return fileGroup != null && fileGroup.length() > 0 || !multipleFileGroups;
   }

   @Override
   public String getName() {
      return "InstallTypesPanel";
   }

   /**
    * The choices vector must exist before createTypesList adds buttons to it.
    */
   private final void addPanel() {
      Border margin = new EmptyBorder( 20, 20, 20, 20 );

      choices = new Vector();

      setLayout( new BorderLayout() );
      setBorder( margin );

      JPanel topPanel = new JPanel();
      GridBagControl f = new GridBagControl( topPanel );

      JLabel heading = new JLabel( getLocalizedString("SelectInstallType") );
      Fonts.setFont( heading, Fonts.Big );
      f.addCentered( heading );
      f.endRow();

      // add controls that can use extra space without messing with fixed size controls
      GridBagConstraints c = f.getConstraints();
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      c.weighty = 1;

      // The files list component
      JScrollPane scroll = new JScrollPane();
      scroll.getViewport().add( createTypesList() );
      Dimension d = new Dimension( 300, 100 );
      scroll.getViewport().setPreferredSize( d );
      f.endRow( c, scroll );

      add( topPanel );
   }

   private final JPanel createTypesList() {

      Border margin = new EmptyBorder( 20, 20, 20, 20 );

      GridBagConstraints leftAlign = GridBagControl.getDefaultConstraints();
      leftAlign.anchor = GridBagConstraints.WEST;
      GridBagConstraints c = GridBagControl.getDefaultConstraints();
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;

      JPanel files = new JPanel();
      files.setBorder( margin );
      GridBagControl f = new GridBagControl( files );

      // The ButtonGroup deselects the other buttons when one is selected, so the listener and isOk
      // can treat the selected button as the single choice.
      ButtonGroup group = new ButtonGroup();
      Item item = new Item();

      FileGroupsListEditor fgle = new FileGroupsListEditor( new ListEditor() );
      String fileGroups = getPropertyList().getProperty( FileGroupsTypes, "" );
      fgle.fromString( fileGroups );
      // Show the first file group as selected by default
      boolean selected = true;
      for ( Iterator it = fgle.getItems().iterator(); it.hasNext(); ) {

         FileGroup fileGroup = (FileGroup) it.next();

         // The button is created already selected before the listener is added, so the default
         // choice fires no event. InstallType gets it only from isOk, enter or a later change of
         // selection.
         JRadioButton button = new JRadioButton( fileGroup.getName(), selected );
         group.add( button );
         button.addItemListener( item );

         JLabel description = new JLabel( fileGroup.getDescription() );

         f.add( leftAlign, button );
         f.addBlankCell();
         f.endRow( c, description );

         selected = false; // subsequent buttons are not selected by default
         choices.add( button );
      }
      return files;
   }

   private class Item implements ItemListener {
      @Override
      public void itemStateChanged( ItemEvent e ) {
         // Deselection events also arrive here, but setInstallType ignores them, so switching from
         // A to B writes only B.
         setInstallType( e.getSource() );
      }
   }

   /**
    * Writes and logs the name only for a selected button. The cast expects the source to be one of
    * this panel's radio buttons.
    */
   private final void setInstallType( Object o ) {
      JRadioButton button = (JRadioButton) o;
      if ( button.isSelected() ) {

         getPropertyList().setProperty( InstallType, button.getText() );

         CustomInstaller.logToInstaller("installType selected " + button.getText());
      }
   }

   private final String getLocalizedString( String s ) {
      Installer installer = Installer.getInstaller();
      return installer.getLocalizedString( s );
   }

   /**
    * super must run first, because building the buttons reads FileGroupsTypes from the property
    * list.
    */
   public InstallSingleTypePanel( PropertyList props ) {
      super( props );
      addPanel();
   }

}
