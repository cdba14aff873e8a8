package com.valbeza.JExpress.Installer;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.awt.BorderLayout;
import java.util.List;

/**
 * Panel for installers with multiple components. After one
 * install, the installer turns around and installs
 * a different component.
 *
 */
public class InstallNextComponent extends WizardPanel implements InstallPropertyNames {

   /**
    * Takes the first queued component, makes it the install type, stores the rest, and restarts at
    * the directory panel. E.g. a queue of [B, C] sets InstallType to B and leaves [C]. An empty
    * queue ends the loop.
    */
   @Override
   public void enter() {

      String list = getPropertyList().getProperty( NextInstallTypes, "" );
      if ( list.equals( "" ) ) {
         DirectoryPanel.logDirMessage( "finished installing multiple install types" );
         showNextPanel();
      }
      else {
         // Install next type
         List types = StringConversions.toVector( list );
         String nextType = (String) types.iterator().next();
         getPropertyList().setProperty( InstallType, nextType );
         DirectoryPanel.logDirMessage( "ready to install: " + nextType );

         // Remove the file group we're setting up from the
         // list of those to install
         types.remove( nextType );
         String types2 = "";
         if ( types.iterator().hasNext() ) {
            // An empty remainder is stored as "", the value tested above to stop.
            types2 = StringConversions.fromList( types );
         }
         getPropertyList().setProperty( NextInstallTypes, types2 );
         DirectoryPanel.logDirMessage( "remaining install types: " + types2 );

         // Reset a few panel states
         resetPanel( "DirectoryPanel" );
         resetPanel( "InstallFilesPanel" );
         resetPanel( "MenusPanel" );
         resetPanel( "UninstallPanel" );
         DirectoryPanel.logDirMessage( "reset panels" );
         // Start with directory panel when installing the next types
         showPanel( "DirectoryPanel" );
      }
   }

   /**
    * enter always moves on to another panel, so this panel's buttons are never needed.
    */
   @Override
   public boolean isPreviousButtonEnabled() {
      return false;
   }

   @Override
   public boolean isNextButtonEnabled() {
      return false;
   }

   @Override
   public String getName() {
      return "InstallNextComponent";
   }

   public InstallNextComponent( PropertyList props ) {
      super( props );
      setLayout( new BorderLayout() );
   }

}
