package com.valbeza.JExpress.Installer;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.List;

/**
 * Panel for installers with multiple file groups.
 * After one install, the installer turns around and installs
 * a different file group.
 */
public class InstallNextTypePanel extends WizardPanel implements InstallPropertyNames {

   static final String InstallFilesPanel = "InstallFilesPanel";

   /**
    * Works like InstallNextComponent, but goes straight to the file install without resetting or
    * revisiting the directory panel. A missing or empty queue moves on.
    */
   @Override
   public void enter() {

      String types = getPropertyList().getProperty( NextInstallTypes );
      if ( types == null || types.equals( "" ) ) {
         showNextPanel();
      }
      else {
         List list = StringConversions.toVector( types );
         if ( list == null ) {
            showNextPanel();
         }
         else {
            // Install next type
            Iterator it = list.iterator();
            if ( it.hasNext() ) {
               String nextType = (String) it.next();
               getPropertyList().setProperty( InstallType, nextType );
               // Remove the file group we're setting up from the
               // list of those to install
               list.remove( nextType );
            }
            it = list.iterator();
            if ( it.hasNext() ) {
               String types2 = StringConversions.fromList( list );
               getPropertyList().setProperty( NextInstallTypes, types2 );
            }
            else {
               // "" marks the queue as empty, which the check at the top of this method treats as
               // done.
               getPropertyList().setProperty( NextInstallTypes, "" );
            }

            // Reset these panel states
            resetPanel( InstallFilesPanel );

            // Jump to the install page
            showPanel( InstallFilesPanel );
         }
      }
   }

   @Override
   public String getName() {
      return "InstallNextTypePanel";
   }

   public InstallNextTypePanel( PropertyList props ) {
      super( props );
      setLayout( new BorderLayout() );
   }

}
