/*
 * Lets the user tick any number of file groups and turns the ticks into three installer
 * properties. InstallType gets the first ticked group's name, SelectedInstallTypes gets every
 * ticked name, and NextInstallTypes gets the ticked names after the first. The constructor builds
 * one checkbox per group read from FileGroupsTypes, with only the first one ticked, and isOk reads
 * the checkboxes when the user moves on. InstallNextComponent and InstallNextTypePanel later take
 * names off NextInstallTypes one at a time, so each extra group gets its own pass through the
 * install panels. In a silent install, enter fills in a default and moves straight to the next
 * panel.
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
import com.valbeza.util.StringConversions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Panel for installers with multiple file groups. The user picks
 * which file groups to install.
 *
 */
public class InstallMultipleTypesPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

   /**
    * Checkboxes in the order the groups appear in FileGroupsTypes. isOk walks them in this order,
    * so when several are ticked the one listed first becomes InstallType.
    */
   private List choices;
   /**
    * Names of the ticked groups. Each isOk call rebuilds this list, and every addition rewrites
    * SelectedInstallTypes in full.
    */
   private List selectedTypes;
   /**
    * Names of the ticked groups after the first, kept in NextInstallTypes the same way.
    */
   private List nextTypes;

   /**
    * Sets the right values for silent installs here.
    */
   @Override
   public void enter() {
      // In an interactive install nothing happens here, and the panel waits for the user and isOk.
      boolean isSilentInstall = getPropertyList().getBooleanProperty( SilentInstall, false );
      if ( isSilentInstall ) {
         String fileGroup = getPropertyList().getProperty( InstallType, "" );

         CustomInstaller.logToInstaller("installType " + fileGroup);

         // No choices defined, so must be a single file group install
         if ( choices == null || choices.isEmpty() ) {
            // With no group buttons there is nothing to pick, so both multiple flags are cleared,
            // which makes isOk accept an empty InstallType.
            getPropertyList().setBooleanProperty( MultipleFileGroups, false );
            getPropertyList().setBooleanProperty( MultipleComponents, false );
            CustomInstaller.logToInstaller("no choices defined; changing to a simple installer type");
         }
         // The default was empty, so we set the install type
         // to the first file group from choices, which is the
         // single file group for this installer
         else {
            if ( fileGroup == null || fileGroup.length() <= 0 ) {
               // setPrimaryInstallType writes only if the box is ticked, and the first box starts
               // ticked, so groups Core and Docs give InstallType Core. Only InstallType is set on
               // this path; SelectedInstallTypes and NextInstallTypes keep the values they already
               // hold.
               setPrimaryInstallType( (JCheckBox) choices.iterator().next() );
            }
         }
         // A silent install skips this panel's input step.
         showNextPanel();
      }
   }

   /**
    * Rebuilds the three properties from the checkboxes and reports whether a group is chosen. For
    * example, A ticked, B unticked and C ticked give InstallType A, SelectedInstallTypes built
    * from [A, C] and NextInstallTypes built from [C]. In a silent install the properties stay as
    * enter left them.
    */
   @Override
   public boolean isOk() {
      int installTypeCount = 0;
      boolean isSilentInstall = getPropertyList().getBooleanProperty( SilentInstall, false );
      if ( !isSilentInstall ) {

         // Add the remaining install types to next types.
         // Add all the install types to the list of
         // selected types.
         nextTypes.clear();
         // Lists and properties are cleared first, so a repeated call starts from the current
         // ticks instead of appending to names from an earlier call. With no box ticked,
         // InstallType ends up empty.
         getPropertyList().setProperty( NextInstallTypes, "" );
         selectedTypes.clear();
         getPropertyList().setProperty( SelectedInstallTypes, "" );
         getPropertyList().setProperty( InstallType, "" );

         // Only the first ticked box becomes the primary type. Later ticked boxes are queued as
         // next types, and every ticked box is recorded as selected.
         boolean primarySet = false;
         for ( Iterator it = choices.iterator(); it.hasNext(); ) {
            JCheckBox jb = (JCheckBox) it.next();
            if ( jb.isSelected() ) {
               if ( !primarySet ) {
                  setPrimaryInstallType( jb );
                  addSelectedInstallType( jb );
                  primarySet = true;
               }
               else {
                  addNextInstallType( jb );
                  addSelectedInstallType( jb );
               }
            }
         }
      }

      boolean multipleFileGroups = getPropertyList().getBooleanProperty( MultipleFileGroups, false );
      boolean multipleComponents = getPropertyList().getBooleanProperty( MultipleComponents, false );
      String fileGroup = getPropertyList().getProperty( InstallType, "" );
      // && binds tighter than ||, so the panel passes when InstallType is non-empty, or when
      // neither multiple flag is set. With nothing ticked in a multi-group installer it returns
      // false.
      return fileGroup != null && fileGroup.length() > 0 || !multipleFileGroups && !multipleComponents;
   }

   @Override
   public String getName() {
      return "InstallMultipleTypesPanel";
   }

   /**
    * The three lists must exist before createTypesList runs, because it adds each checkbox to
    * choices.
    */
   private final void addPanel() {
      Border margin = new EmptyBorder( 20, 20, 20, 20 );

      choices = new Vector();
      selectedTypes = new Vector();
      nextTypes = new Vector();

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
      // The viewport prefers 300 by 100; the scroll pane adds scrollbars when the rows need more
      // room.
      Dimension d = new Dimension( 300, 100 );
      scroll.getViewport().setPreferredSize( d );
      f.endRow( c, scroll );

      add( topPanel );
   }

   /**
    * Lays out one row per FileGroup parsed from FileGroupsTypes: a checkbox with the group name, a
    * blank cell, then the description label, which takes the spare space.
    */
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
      Item item = new Item();

      // Show the first file group as selected by default
      boolean selected = true;

      // Create buttons for file groups
      FileGroupsListEditor fgle = new FileGroupsListEditor( new ListEditor() );
      String fileGroups = getPropertyList().getProperty( FileGroupsTypes, "" );
      fgle.fromString( fileGroups );
      for ( Iterator it = fgle.getItems().iterator(); it.hasNext(); ) {

         FileGroup fileGroup = (FileGroup) it.next();

         // The checkbox text is the group name, and that text is what isOk writes into the
         // install-type properties.
         JCheckBox button = new JCheckBox( fileGroup.getName(), selected );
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

   /**
    * Registered on every checkbox but reacts to no change; the ticks are read later in isOk.
    */
   private class Item implements ItemListener {
      @Override
      public void itemStateChanged( ItemEvent e ) {
      }
   }

   /**
    * Writes the box's text to InstallType only when the box is ticked; otherwise the property
    * keeps its current value.
    */
   private final void setPrimaryInstallType( Object o ) {
      JCheckBox button = (JCheckBox) o;
      if ( button.isSelected() ) {
         getPropertyList().setProperty( InstallType, button.getText() );
      }
   }

   /**
    * Appends the name and rewrites NextInstallTypes from the whole list, so after each call the
    * property matches nextTypes. Unticked boxes are ignored.
    */
   private final void addNextInstallType( Object o ) {
      JCheckBox button = (JCheckBox) o;
      if ( button.isSelected() ) {
         // Add to next types list
         nextTypes.add( button.getText() );
         String s2 = StringConversions.fromList( nextTypes );
         getPropertyList().setProperty( NextInstallTypes, s2 );
      }
   }

   /**
    * Works like addNextInstallType for SelectedInstallTypes, and also logs each name it adds.
    */
   private final void addSelectedInstallType( Object o ) {
      JCheckBox button = (JCheckBox) o;
      if ( button.isSelected() ) {
         // Add to selected types list
         selectedTypes.add( button.getText() );
         String s2 = StringConversions.fromList( selectedTypes );
         getPropertyList().setProperty( SelectedInstallTypes, s2 );

         CustomInstaller.logToInstaller("installType selected " + button.getText());
      }
   }

   private final String getLocalizedString( String s ) {
      Installer installer = Installer.getInstaller();
      return installer.getLocalizedString( s );
   }

   /**
    * super must run before addPanel, because building the rows reads FileGroupsTypes through
    * getPropertyList.
    */
   public InstallMultipleTypesPanel( PropertyList props ) {
      super( props );
      addPanel();
   }

}
