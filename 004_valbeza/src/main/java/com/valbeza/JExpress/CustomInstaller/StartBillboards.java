/*
 * Shows a timed sequence of text billboards on the installer's marquee while the install runs.
 * When the inherited isOk check passes, a new thread starts a java.util.Timer that shows the first
 * billboard at once and then the next one every 20 seconds. The timer, the sequence index and the
 * active and finished flags are static, so every instance shares one billboard sequence. Each
 * billboard is a numbered text file drawn over one fixed background image, and the sequence wraps
 * to the logo and back to the first file when a number is missing. finish() makes the next tick
 * stop the timer and restore the logo, and cancelling stops the timer straight away.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.DirectoryPanel;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.Marquee;
import com.valbeza.util.DataFinder;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.Icon;

/** Optional panel for displaying messages, such
 *  as advertisements, while the install is running.
 */

public class StartBillboards extends DirectoryPanel {

   /**
    * Multiplied by OneSecond this gives 20000 ms, used both as the timer's first delay and as its
    * period.
    */
   private static final int SecsBtwBillboards = 20;

   private static final String ImageFilename = "billboard-jexpress.jpg";
   /**
    * Text file names are this prefix, the index and the suffix, e.g. index 2 gives
    * "billboard2.txt".
    */
   private static final String FilenamePrefix = "billboard";
   private static final String FilenameSuffixHtml = ".html";
   private static final String FilenameSuffixText = ".txt";

   private static final int TopMargin = 50;
   private static final int BottomMargin = 10;
   private static final int LeftMargin = 10;
   private static final int RightMargin = 10;
   private static final int FontSize = 15;
   private static final Color BackgroundColor = Color.black;
   private static final Color TextColor = Color.black;

   /**
    * Starting at 1 makes "billboard1.txt" the first file read, both at launch and after each wrap.
    */
   private static final int InitialBillboard = 1;
   private static final int OneSecond = 1000;

   private static Log log = null;

   private static int billboardIndex = InitialBillboard;
   /**
    * Set only after the timer is scheduled and cleared when the background image is missing; Next
    * ticks do nothing while it is false.
    */
   private static boolean billboardActive = false;
   /**
    * Set by finish() and checked on each tick rather than stopping the timer directly.
    */
   private static boolean installerFinished = false;

   /**
    * Non-null while a timer runs; launchBillboards creates one only when this is null, so a second
    * isOk does not start a second timer.
    */
   private static Timer billboardTimer = null;

   /* InstallerPanel Methods */


   public void enter() {
      this.setEnabledNamedPanel("DirectoryPanel", false);
      super.enter();
   }

   public boolean isOk() {
      boolean ok = super.isOk();
      // Billboards start on their own thread, so isOk returns without waiting for the first file
      // read and marquee update.
      if (ok) {
         Launch launch = new Launch();
         new Thread(launch).start();
      }
      return ok;
   }

   public void userCanceled() {
      // Cancelling leaves the index and flags as they are.
      stopBillboards();
   }

   public boolean isCancelButtonEnabled() {
      return false;
   }

   public boolean isPreviousButtonEnabled() {
      return false;
   }

   public boolean isNextButtonEnabled() {
      return false;
   }

   public String getName() {
      return "StartBillboards";
   }


   /* Methods */


   public static void finish() {
      // The timer keeps running until its next tick sees this flag, so the logo may take up to one
      // period to appear.
      installerFinished = true;
      logMessage("billboards finished");
   }

   private final void launchBillboards() {
      logMessage("launching billboards");
      if (billboardTimer == null) {
         try {
            int delay = (SecsBtwBillboards * OneSecond);
            billboardTimer = new Timer();
            billboardTimer.schedule(new Next(), delay, delay);
            logMessage("started billboard timer");
            billboardActive = true;
            // The first billboard is shown right away on the launching thread instead of after the
            // first 20-second delay.
            changeBillboard();
         }
         catch (Exception x) {
         }
      }
   }

   private final void changeBillboard() {
      try {
         ButtonsIcons bb = new ButtonsIcons();
         Icon icon = bb.getIcon(ImageFilename);
         // The background image gates everything: if it is not found, billboards are marked
         // inactive and the timer is cancelled, so no later tick runs.
         if (icon == null) {
            logMessage("unable to find " + ImageFilename);
            billboardActive = false;
            stopBillboards();
            logMessage("stopped updating billboard");
         }
         else {
            String textFilename = ((FilenamePrefix + billboardIndex) + FilenameSuffixText);
            InputStream in = DataFinder.getStream(textFilename);
            // A missing text file ends the cycle: with only billboard1.txt and billboard2.txt
            // present, ticks show 1, 2, then the logo when billboard3.txt is not found, then 1
            // again.
            if (in == null) {
               /* No more billboards, restart the sequence */
               displayLogo();
               billboardIndex = InitialBillboard;
               logMessage("ready to restart billboards");
            }
            else {
               List text = getText(textFilename, in);
               in.close();
               updateBillboard(ImageFilename, text);
               // The index is advanced only after a successful display; an exception before this
               // point leaves it unchanged, so the next tick retries the same file.
               billboardIndex++;
            }
         }
      }
      catch (Exception x) {
         logException(x);
      }
   }

   /**
    * Rewrites the shared marquee's background, text, colour, margins and font size, then hands it
    * back to the installer to redraw.
    */
   private final void updateBillboard(String filename, List text) {
      Marquee marquee = CustomInstaller.getMarquee();
      marquee.setBackgroundFilename(filename);
      marquee.setText(text);
      marquee.setTextColor(TextColor);
      marquee.setTopMargin(TopMargin);
      marquee.setBottomMargin(BottomMargin);
      marquee.setLeftMargin(LeftMargin);
      marquee.setRightMargin(RightMargin);
      marquee.setFontSize(FontSize);
      CustomInstaller.updateMarquee(marquee);
      logMessage("displayed billboard " + billboardIndex);
   }

   /**
    * Static so the Next task can restore the installer's own image and clear the text once
    * billboards end.
    */
   private static final void displayLogo() {
      Marquee marquee = CustomInstaller.getMarquee();
      marquee.setBackgroundFilename(CustomInstaller.getImageFilename());
      marquee.setText(null);
      marquee.setFontSize(0);
      CustomInstaller.updateMarquee(marquee);
      logMessage("displayed logo");
   }

   private static final void stopBillboards() {
      if (billboardTimer != null) {
         billboardTimer.cancel();
         // Nulling the field lets a later launchBillboards create a fresh timer, and the null
         // check makes repeated calls do nothing.
         billboardTimer = null;
         logMessage("stopped billboards");
      }
   }

   /**
    * Reads the stream line by line through LineEndingInputFilter, trims each line and yields
    * between lines; on an error it returns the lines read so far, which may be none.
    */
   private final List getText(String filename, InputStream in) {
      List text = new Vector();
      try {
         LineEndingInputFilter lif = new LineEndingInputFilter(filename, in);
         BufferedReader reader = new BufferedReader(new InputStreamReader(lif));
         String line = reader.readLine();
         while (line != null) {
            text.add(line.trim());
            line = reader.readLine();
            TimeSharer.yield();
         }
         reader.close();
         lif.close();
         in.close();
         logMessage("got text from: " + filename);
      }
      catch (Exception x) {
         logMessage("unable to get text");
         logException(x);
      }
      return text;
   }

   private static final void logMessage(String message) {
      startLogging();
      log.write(message);
   }

   private static final void logException(Exception x) {
      startLogging();
      log.write(x);
   }

   /**
    * The "billboards" log is created on first use, so every log call passes through here first.
    */
   private static final void startLogging() {
      if (log == null) {
         log = new Log("billboards");
      }
   }


   /* Inner Classes */

 
   private class Launch extends TimerTask implements Runnable {

      final StartBillboards owner = StartBillboards.this;

      /**
       * Any exception while launching is caught and logged, so the thread ends quietly; although
       * this extends TimerTask, isOk runs it on a plain Thread.
       */
      public synchronized void run() {
         try {
            owner.launchBillboards();
         }
         catch (Exception x) {
            logMessage("unable to start billboards");
         }
      }
   }

   private class Next extends TimerTask {

      final StartBillboards owner = StartBillboards.this;

      public synchronized void run() {
         // Ticks do nothing while inactive; once finish() has been called, one tick cancels the
         // timer and shows the logo, and no further ticks follow.
         if (billboardActive) {
            if (installerFinished) {
               stopBillboards();
               displayLogo();
            }
            else {
               owner.changeBillboard();
            }
         }
      }
   }


   /** Constructor */

   public StartBillboards(PropertyList properties) {
      super(properties);
   }
}
