package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A panel that informs the user of the license error.
 */
final class BuyLicensePanel extends WizardPanel
      implements InstallPropertyNames, JExpressConstants {

   // Main components in the panel
   private JButton okButton;

   // Text displayed in the panel
   private JEditorPane status = null;

   /**
    * Set in getExtraButtons during construction and read in enter to decide whether OK becomes the
    * default button.
    */
   private boolean clickFreeInstaller = false;

   /**
    * The constructor just calls the base constructor and adds a panel
    * containing all the gui components.
    * @param list of properties from the calling installer
    */
   public BuyLicensePanel(PropertyList list) {
      super(list);
      addPanel();
   }

   /**
    * Called when the panel is entered.
    */
   @Override
   public synchronized void enter() {
      // A silent install has no one to show the license error to, so the installer exits at once.
      if (getPropertyList().getBooleanProperty("silentInstall", false)) {
         CustomInstaller.exit();
      }
      else {
         displayMessage();
         if (clickFreeInstaller) {
            try {
               // Make ok the default button so the user can just press
               // the enter/return key to quit.
               getRootPane().setDefaultButton(okButton);
            }
            catch (Exception e) {
               // ignore
            }
         }
      }
   }

   /**
    * Aborts the installer when the user leaves the panel.
    * @return always true
    */
   @Override
   public boolean isOk() {
      // The installer is aborted before true is returned, so leaving this panel never continues
      // the install.
      abortInstaller();
      return true;
   }

   /**
    * Override the base class to refuse backing up.
    * @return a boolean indicating if user can go back to the previous panel
    */
   @Override
   public boolean isPreviousButtonEnabled() {
      // Back is refused so the user cannot return to earlier panels after the license check has
      // failed.
      return false;
   }

   /**
    * Override the base class to disable the cancel button.
    * @return true if it enables the Cancel button, else false
    */
   @Override
   public boolean isCancelButtonEnabled() {
      // Cancel is disabled, leaving the Ok path as the only way out.
      return false;
   }

   @Override
   public String getNextButtonIconName() {
      return "exit-valbeza.png";
   }

   @Override
   public String getNextButtonLabel() {
      return CustomInstaller.getLocalizedString("Ok");
   }

   /**
    * @return the name of this panel.
    */
   @Override
   public String getName() {
      return "BuyLicensePanel";
   }

   /**
    * Called when the ok button is clicked or the user leaves the panel.
    */
   private void abortInstaller() {
      // Both the Next button and the OK button end up here.
      CustomInstaller.log("aborting installer because unable to validate license");
      abort();
   }

   /**
    * Constructs the visual components of the panel and adds them.
    */
   private void addPanel() {
      setLayout(new BorderLayout());
      setBorder(UiLayoutUtilities.getMarginBorder());

      TransparentJPanel panel = new TransparentJPanel();
      GridBagControl gc = new GridBagControl(panel);

      gc.addCentered(getDetailsPanel());
      gc.addCentered(getExtraButtons());

      // The listener is attached even when the OK button is not placed in the panel. It can then
      // never be clicked.
      ActionListener listener;
      listener = new ActionListener();
      okButton.addActionListener(listener);

      add(panel);
   }

   /**
    * @return a panel holding text components
    */
   private TransparentJPanel getDetailsPanel() {
      TransparentJPanel panel = new TransparentJPanel();
      GridBagControl gc = new GridBagControl(panel);
      GridBagConstraints fill = GridBagControl.fillConstraints(gc.getConstraints());

      status = new JEditorPane();
      status.setEditable(false);
      // Mac OS X versions starting with 10.0, 10.1 or 10.2 get the HTML content type. Later
      // versions get an HTMLEditorKit set directly.
      if (OS.isMacOsX()) {
         if (OS.getVersion().startsWith("10.0") ||
             OS.getVersion().startsWith("10.1") ||
             OS.getVersion().startsWith("10.2")) {
            status.setContentType("text/html");
         }
         else {
            status.setEditorKit(new javax.swing.text.html.HTMLEditorKit());
         }
      }
      else {
         status.setContentType("text/html");
      }
      JScrollPane statusPaneScroll = new JScrollPane(status);
      statusPaneScroll.setPreferredSize(new Dimension(100, 150));
      statusPaneScroll.getViewport().add(status);
      gc.endRow(fill, statusPaneScroll);

      return panel;
   }

   /**
    * Get additional buttons added to the panel.
    * @return the components consisting of the buttons.
    */
   private TransparentJPanel getExtraButtons() {
      ButtonsIcons buttons = new ButtonsIcons();

      GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
      GridBagConstraints hFill = GridBagControl.getDefaultConstraints();
      hFill.weightx = 1.0;
      hFill.fill = GridBagConstraints.HORIZONTAL;

      TransparentJPanel panel = new TransparentJPanel();
      GridBagControl gc = new GridBagControl(panel);

      clickFreeInstaller = getPropertyList().getBooleanProperty("clickFreeInstaller", false);

      String okText = CustomInstaller.getLocalizedString("Ok");
      String okIconFilename = "ok-valbeza.png";
      okButton = buttons.getIconTextButton(okText, okIconFilename);
      // The OK button is placed only in click-free installers. Otherwise the wizard's Next button,
      // labelled Ok, is the way out.
      if (clickFreeInstaller) {
         gc.addBlankRow();
         gc.addCentered(okButton);
         CustomInstaller.log("added ok button in click free Installer");
      }

      return panel;
   }

   /**
    * Display the license error and the URL to the customer.
    */
   private void displayMessage() {
      try {
         String message = "";
         String errorDetail = getPropertyList().getProperty("licenseError", "");
         // An expired trial is recognized only by this exact leading text. Every other error is
         // reported as too many users or computers.
         if (errorDetail.startsWith("Your trial license has expired.")) {
            message = Localize.strings().getString("LicenseExpired");
         }
         else {
            String reason = getDetail(errorDetail);
            message = Localize.strings().getString("TooManyUsingLicense", reason);
         }
         String url = getUrl(errorDetail);
         // The purchase sentence is added only when a URL was found in the error or the webSite
         // property supplies one.
         if (url != null && url.length() > 0) {
            String packageName = getPropertyList().getProperty("packageName", "");
            message += " " + Localize.strings().getString("PurchaseLicense", packageName);
         }

         // The page is written to "__status.html" in the temp directory so it can be loaded with
         // setPage.
         File statusFile = new File(System.getProperty("java.io.tmpdir", "user.dir"), "__status.html");
         // A file left over from an earlier run is removed before writing.
         statusFile.delete();

         String beforeUrl = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 3.2//EN\"><html><body><div>";
         FileOutputStream fileOutputStream = new FileOutputStream(statusFile);
         String fullText = "";
         // The wrapper markup is plain ASCII, so its character count equals its byte count.
         fileOutputStream.write(beforeUrl.getBytes(), 0, beforeUrl.length());
         fullText += beforeUrl;
         fullText += outputLine("<h1>" + Localize.strings().getString("LicenseError") + "</h1>", fileOutputStream);
         fullText += outputLine(message, fileOutputStream);
         fullText += outputLine("<p> </p>", fileOutputStream);
         if (OS.isWindows()) {
            // On Windows the URL is written as a centred link; elsewhere it appears as plain text.
            fullText += outputLine("<center><a href=\"" + url + "\">" + url + "</a></center>", fileOutputStream);
         }
         else {
            fullText += outputLine(url, fileOutputStream);
         }
         String afterUrl = "</div></body></html>";
         fullText += afterUrl;
         fileOutputStream.write(afterUrl.getBytes(), 0, afterUrl.length());
         fileOutputStream.close();

         URL openUrl = statusFile.toURL();
         if (openUrl != null) {
            status.setPage(openUrl);
            CustomInstaller.log("showing: " + openUrl.toString());
         }
         if (fullText != null) {
            CustomInstaller.log("full text: " + fullText);
            // On Windows the page loaded from the file is shown;
            // elsewhere the text is set in the panel directly.
            if (!OS.isWindows()) {
               // Outside Windows, a fresh HTML document replaces the page loaded from the file,
               // and the same markup is set directly.
               status.setDocument(new javax.swing.text.html.HTMLEditorKit().createDefaultDocument());
               status.setText(fullText);
            }
         }
         // The temp file is removed once the page has been set.
         statusFile.delete();
      }
      catch (RuntimeException e) {
         CustomInstaller.logException("Unexpected runtime error displaying message", e);
      }
      catch (Exception e) {
         CustomInstaller.logException("Unexpected error displaying message", e);
      }

      CustomInstaller.log("displayed message");
   }

   private String outputLine(String line, FileOutputStream fileOutputStream) throws Exception {
      byte[] bytes = line.getBytes();
      fileOutputStream.write(bytes, 0, bytes.length);
      return line;
   }

   /**
    * Get the URL from the error to buy a license for this product.
    */
   private String getUrl(String errorMessage) {
      CustomInstaller.log("getUrl: " + errorMessage);
      String url = "";
      // An empty error gives an empty URL, so no purchase sentence is added.
      if (errorMessage.length() > 0) {
         int index = errorMessage.indexOf("http");
         // The URL is everything from the first "http" to the end of the message. An "http" at the
         // very start is not taken; the webSite property is used instead.
         if (index > 0) {
            url = errorMessage.substring(index);
         }
         else {
            url = getPropertyList().getProperty("webSite", "");
         }
      }
      return url;
   }

   private String getDetail(String errorDetail) {
      // Users is the default reason. Only an error starting with the exact computers text switches
      // it to computers.
      String reason = Localize.strings().getString("Users");
      if (errorDetail.length() > 0 &&
          errorDetail.startsWith("Too many other computers using license.")) {
         reason = Localize.strings().getString("Computers");
      }
      return reason;
   }

   /**
    * Opens an activated link in the browser on Windows.
    */
   private class StatusHyperlink implements HyperlinkListener {

      public void hyperlinkUpdate(HyperlinkEvent event) {
         try {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && OS.isWindows()) {

               String cmd = "cmd.exe /c start " + event.getURL();
               CustomInstaller.log("showing new url command: " + cmd);
               Exec.startAppWithoutWaiting(cmd);
            }
         }
         catch (RuntimeException e) {
            CustomInstaller.logException("Runtime error while registering hylerlink", e);
         }
         catch (Exception e) {
            CustomInstaller.log("Unable to register hyperlink listener");
            CustomInstaller.logException("Unable to register hyperlink listener", e);
         }
      }
   }

   /**
    * Exits this GUI.
    */
   private class ActionListener implements java.awt.event.ActionListener {
      public void actionPerformed(ActionEvent event) {
         // Only the OK button triggers the abort; other sources are ignored.
         if (event.getSource() == okButton) {
            abortInstaller();
         }
      }
   }

}
