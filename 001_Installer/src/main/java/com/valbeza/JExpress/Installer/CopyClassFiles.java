/*
 * A wizard step that relocates compiled classes, extends the uninstall list and then hands on to
 * the next panel. The constructor only builds a centered notice. All work runs in setActive each
 * time the panel is shown, inside one outer try, so a failure opening the uninstall list is logged
 * and the panel still advances. The uninstall list is the same tab-separated command-and-path file
 * that NTServicePrepare appends to. All three navigation buttons are disabled, so the user cannot
 * move on or cancel during the copy.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

//**************************************************************************
public class CopyClassFiles extends WizardPanel implements
   JExpressConstants, InstallPropertyNames, InstallerConstants
//**************************************************************************
{

	/**
	 * Moves the .class files from the application directory into com/valbeza/JExpress/Build and
	 * appends uninstall entries for them and for the installer's own files.
	 */
	public void setActive(boolean iShow)
		//----------------------------------
	{
		if (iShow) {

			int barCount = 0;
			PropertyList ps = getPropertyList();
			// No default is given, so a missing applicationDirectory makes new File(String) throw
			// NullPointerException outside the try.
			File jexpressDir = new File(ps.getProperty("applicationDirectory"));
			// The dotted name becomes a path relative to the application directory, such as
			// com/valbeza/JExpress/Build on Unix or com\valbeza\JExpress\Build on Windows.
			File copyToDir = new File(jexpressDir,
			"com.valbeza.JExpress.Build".replace('.', File.separatorChar));
			String installDir = jexpressDir + File.separator + "JExpress";
			File uninstallFile = new File(installDir, "uninstall");

			try {
				FileOutputStream out = new FileOutputStream(uninstallFile.getPath(), true);
				PrintWriter uninstallWriter = new PrintWriter(out);

				String files[] = jexpressDir.list();
				for (int i = 0; i < files.length; i++) {
					String name = files[i];

					// Only names ending in lowercase .class are moved; folders, jars and other
					// files stay where they are.
					if (!name.endsWith("." + "class")) {
						Thread.yield();
						continue;
					}

					File copyFile = new File(jexpressDir, name);
					File toFile = new File(copyToDir, name);

					// The source is deleted only after its copy succeeded and its uninstall entry
					// was written. A failed copy is logged, keeps the original, records nothing,
					// and the loop continues.
					try {
						FileSystem.copyFile(copyFile, toFile);
						uninstallWriter.println("delfile" + "\t" + toFile.getPath());

						//remove old class file
						copyFile.delete();
					} catch (Exception exc) {
						JExpressInstaller.getInstaller().logException(this, "Unable to copy class files", exc);
					}

					// Yielding after each entry lets other threads, such as Swing painting the
					// notice, run during a long loop.
					Thread.yield();
				}

				// These fixed entries are written only if no exception escaped the loop. They name
				// the installer's jars, logs and control files in the application directory.
				uninstallWriter.println("delfile" + "\t" + jexpressDir + File.separator + "JExpressInstaller.jar");
				uninstallWriter.println("delfile" + "\t" + jexpressDir + File.separator + "JExpressUpdater.jar");
				uninstallWriter.println("delfile" + "\t" + jexpressDir + File.separator + "JExpressUninstaller.jar");
				uninstallWriter.println("delfile" + "\t" + jexpressDir + File.separator + "jex.log");
				uninstallWriter.println("delfile" + "\t" + jexpressDir + File.separator + "errors.log");
				uninstallWriter.println("delfile" + "\t" + jexpressDir + File.separator + "files.properties");
				uninstallWriter.println("delfile" + "\t" + jexpressDir + File.separator + "jex.control");
				// The last entry names the whole com tree, which contains the Build folder the
				// classes were copied into.
				uninstallWriter.println("deltree" + "\t" + jexpressDir + File.separator + "com");

				uninstallWriter.close();
				out.close();
			} catch (Exception exc) {
				JExpressInstaller.getInstaller().logException(this, "Unable to copy class files", exc);
			}

			showNextPanel();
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

   public boolean isCancelButtonEnabled()
   //------------------------------------
   {
      return false;
   }

	private String getLocalizedString(String iString)
		//-----------------------------------------------
	{
		return JExpressInstaller.getInstaller().getLocalizedString(iString);
	}

	/* -----------------------------------------------------------------------------------
		 UI code
		----------------------------------------------------------------------------------- */

	public CopyClassFiles(PropertyList iProperties, Log iLog)
		//-----------------------------------------------------------------------
	{
		super(iProperties, iLog);

		final int vb = 20;
		final int hb = 20;
		EmptyBorder eb = new EmptyBorder(vb, hb, vb, hb);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(eb);

		// This local JPanel shadows the noticePanel field: this.noticePanel is the label, while
		// the bare name passed to add is the JPanel wrapping it.
		JPanel noticePanel = new JPanel();
		GridBagControl noticeArea = new GridBagControl(noticePanel);
		noticeArea.addVerticalSpace();
		this.noticePanel = new JLabel(getLocalizedString("CopyingPlatformFiles"), SwingConstants.CENTER);
		this.noticePanel.setFont(new Font("BoldFont", Font.BOLD, 12));

		noticeArea.addCentered(this.noticePanel);
		noticeArea.endRow();
		noticeArea.addVerticalSpace();
		add(noticePanel);

		installer = JExpressInstaller.getInstaller();
	}

	/**
	 * Builds no UI and leaves noticePanel and installer null.
	 */
	public CopyClassFiles()
		//-----------------------------------------------------------------------
	{}

	/* ----------------------------------------------------------------- */

	JLabel noticePanel;
	JExpressInstaller installer;
}
