/*
 * A wizard step that, when shown, backs up each platform's platform.properties under the
 * application's platforms folder as platform.properties.bak and then moves on. setActive locates
 * the folder and calls backupAllPlatforms, which visits every entry. If any copy fails, it calls
 * eraseBackups, so that either all backups from this pass are kept or none are. Previous and Next
 * are disabled, so the panel advances only from setActive.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

//**************************************************************************
public class BackupProperties extends WizardPanel implements
   JExpressConstants, InstallPropertyNames, InstallerConstants
//**************************************************************************
{
	public void setActive(boolean iShow)
	//----------------------------------
	{
		if (iShow) {
			String appDir = getPropertyList().getProperty("applicationDirectory", "");

			if (appDir != null && appDir.length() > 0) {
				File dir = new File(appDir, "platforms");
				if (dir.exists() && dir.isDirectory()) {
					backupAllPlatforms(dir);
				}
			}
			showNextPanel();
		}
	}

	void backupAllPlatforms(File iDir)
	//--------------------------------
	{
		// list returns null when the folder cannot be read, and the guard then skips the backup
		// entirely.
		String files[] = iDir.list();
		boolean backupSuccessful = true;

		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				String platformName = files[ i ];
				File platformDir = new File(iDir, platformName);
				File propFile = new File(platformDir, "platform.properties");
				File bakFile = new File(platformDir, "platform.properties" + ".bak");

				try {
					// A present, non-empty file is copied. A missing or empty one instead has any
					// old .bak removed, so no stale backup survives. Entries that are not
					// directories find neither file and are passed over.
					if (propFile.exists() && propFile.length() > 0) {
						FileSystem.copyFile(propFile, bakFile);
					}

					else {
						if (bakFile.exists()) {
							bakFile.delete();
						}
					}

				} catch (Exception exc) {
					backupSuccessful = false;
					// Answering yes exits the installer. Answering no continues with the remaining
					// entries, and the cleared flag then causes every backup to be erased
					// afterwards.
					if (UiUtilities.ask("Unable to backup all of the platform files. Stop installation?")) {
						JExpressInstaller.getInstaller().exit();
					}
				}
			}
		}

		if (!backupSuccessful) {
			eraseBackups(iDir);
		}
	}

	/**
	 * Removes platform.properties.bak from every entry, including backups that were copied
	 * successfully in this pass.
	 */
	void eraseBackups(File iDir)
	//--------------------------------
	{
		String files[] = iDir.list();
		boolean backupSuccessful = true;

		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				String platformName = files[ i ];
				File platformDir = new File(iDir, platformName);
				File bakFile = new File(platformDir, "platform.properties" + ".bak");

				if (bakFile.exists()) {
					bakFile.delete();
				}
			}
		}
	}

/* -----------------------------------------------------------------------------------
			Installation Wizard code
   ----------------------------------------------------------------------------------- */

   public boolean isNextButtonEnabled()
   //----------------------------------
   {
      return false;
   }

   public boolean isPreviousButtonEnabled()
   //--------------------------------------
   {
      return false;
   }


  	private String getLocalizedString(String iString)
  	//-----------------------------------------------
  	{
    	return JExpressInstaller.getInstaller().getLocalizedString(iString);
  	}

  /**
   * Fixed identifier returned for this panel.
   */
  public String getName()
  //---------------------
  {
    return "BackupProperties";
  }



/* -----------------------------------------------------------------------------------
			UI code
   ----------------------------------------------------------------------------------- */


    public BackupProperties(PropertyList iProperties, Log iLog)
    //-----------------------------------------------------------------------
    {
      super(iProperties, iLog);

      setLayout(new BorderLayout());
      JLabel panel = new JLabel(getLocalizedString("CopyingPlatformFiles"), SwingConstants.CENTER);
      panel.setFont(new Font("BoldFont", Font.BOLD, 12));

      add(panel, BorderLayout.CENTER);
    }



}
