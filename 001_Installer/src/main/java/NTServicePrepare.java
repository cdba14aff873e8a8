/*
 * A wizard step that, on Windows NT or 2000, turns the install.tpl and uninstall.tpl templates in
 * the application's NTService folder into install.bat and uninstall.bat. It does this by
 * substituting the application directory and the running JVM's java.home for placeholder tokens.
 * setActive calls the file-level replace, which streams each template line through the
 * string-level replace. It then appends delete commands for both batch files to the
 * JExpress/uninstall list. The panelActivated flag limits this work to the first showing.
 */
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class NTServicePrepare extends WizardPanel implements InstallPropertyNames
//**************************************************************************
{
   /**
    * Placeholder tokens are matched literally and case-sensitively anywhere in a line; [$AppDir]
    * is nine characters, so scanning resumes nine characters past each match.
    */
   private static final String APP_DIR_VAR = "[$AppDir]";
   private static final String JAVA_HOME_DIR_VAR = "[$JavaHomeDir]";

   public NTServicePrepare(PropertyList iProperties, Log iLog)
   //-----------------------------------------------------------
   {
      super(iProperties, iLog);

      setLayout(new BorderLayout());
	  	noticePanel = new JLabel("Prepare NTServices ...", SwingConstants.CENTER);
  		noticePanel.setFont(new Font("BoldFont", Font.BOLD, 14));

	  	add(noticePanel, BorderLayout.CENTER);
   }

   private File installBat = null;
   private File ntsDir = null;

   public void setActive(boolean iShow)
   //-----------------------------------
   {
      if (iShow) {
         // Any later showing neither regenerates the batch files nor appends the uninstall lines
         // again.
         if (!panelActivated) {
            if (isWindowsNT() || isWindows2000()) {
               CustomInstaller.logToInstaller("Prepare NTServices");
               PropertyList ps = getPropertyList();
               String appDir = ps.getProperty("applicationDirectory", "");
               String javaHomeDir = System.getProperty("java.home");

               ntsDir = new File(appDir, "NTService");

               File installTpl = new File(ntsDir, "install.tpl");
               File uninstallTpl = new File(ntsDir, "uninstall.tpl");
               installBat = new File(ntsDir, "install.bat");
               File uninstallBat = new File(ntsDir, "uninstall.bat");

               // Both templates share one try, so a failure on install.tpl also skips
               // uninstall.bat; the error is only logged and the uninstall entries below are still
               // written.
               try {
                  replace(installTpl, installBat);
                  replace(uninstallTpl, uninstallBat);
               } catch (Exception exc) {
                  CustomInstaller.logException("Unable to prepare NTServices", exc);
               }

               File jexDir = new File(appDir + File.separator + "JExpress");
               File uninstallFile = new File(jexDir, "uninstall");
               try {
                  // The argument true opens the file in append mode, keeping entries already in
                  // it; each line is a command, a tab and an absolute path.
                  FileOutputStream out = new FileOutputStream(uninstallFile.getPath(), true);
                  PrintWriter uninstallWriter = new PrintWriter(out);

                  uninstallWriter.println("delfile\t" + installBat.getAbsolutePath());
                  uninstallWriter.println("delfile\t" + uninstallBat.getAbsolutePath());

                  uninstallWriter.close();
                  out.close();
               } catch (Exception exc) {
                  CustomInstaller.logException("Unable to add command to the uninstaller.", exc);
               }

            }
         }
         // These run on every showing, also on systems other than NT or 2000 where nothing was
         // generated, so the panel always advances by itself.
         panelActivated = true;
         showNextPanel();
      }
   }

   /**
    * Overwrites iOutFile. Each line goes through both substitutions in turn, so text inserted for
    * the application directory is also searched for [$JavaHomeDir]. Read or write errors propagate
    * to the caller after the nested finally blocks close whatever streams were opened.
    */
   public void replace(File iInFile, File iOutFile) throws Exception
   //-------------------------------------------------------------
    {
      PropertyList ps = getPropertyList();
      String appDir = ps.getProperty("applicationDirectory", "");
      String javaHomeDir = System.getProperty("java.home");

        BufferedReader in = new BufferedReader(new FileReader(iInFile));
        try {
           PrintWriter out = new PrintWriter(new FileWriter(iOutFile));
           try {
              String s;
              while ((s = in.readLine()) != null) {
                 String t = replace(s, APP_DIR_VAR, appDir);
                 t = replace(t, JAVA_HOME_DIR_VAR, javaHomeDir);
                 out.println(t);
              }
           } finally {
              out.close();
           }
        } finally {
           in.close();
        }
    }

   /**
    * Replaces every non-overlapping occurrence from left to right and returns iString unchanged
    * when there is none. For example, "cd [$AppDir]\bin" with C:\App matches at index 3 and yields
    * "cd " + "C:\App" + "\bin".
    */
   public String replace(String iString, String iTarget, String iReplacement)
   //------------------------------------------------------------------------
   {
      String result = iString;
      int index = iString.indexOf(iTarget);
      if (index != -1) {
         int startIndex = 0;
         int len = iTarget.length();
         StringBuffer buffer = new StringBuffer();
         do {
            buffer.append(iString.substring(startIndex, index));
            buffer.append(iReplacement);
            // Searching resumes in the original string past the match, so inserted replacement
            // text is never rescanned.
            startIndex = index + len;
            index = iString.indexOf(iTarget, startIndex);
         } while (index != -1);
         buffer.append(iString.substring(startIndex));
         result = buffer.toString();
         // Only changed lines are logged.
         CustomInstaller.logToInstaller("change: " + iString);
         CustomInstaller.logToInstaller("    to: " + result);
      }
      return result;
   }

   /**
    * All three navigation buttons are disabled, so the user cannot leave or cancel; the panel
    * advances only through setActive.
    */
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

   /* ----------------------------------------------------------------- */

   JLabel noticePanel;

	boolean panelActivated = false;
}
