package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.GradientBackgroundPainter;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.ProgressBarPainter;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**

 Implements the uninstaller's GUI, which is just a frame that contains the UninstallWizard,
 which displays as many panels as we need for as many steps as we need to finish the uninstallation.

 */
public class UninstallerGUI implements UninstallPropertyNames, JExpressConstants {

   private static final boolean debugging = false;
   private Uninstaller uninstaller = null;
   private JFrame jframe = null;
   private boolean silentUninstall = false;
   private UninstallWizard uninstallWizard = null;

   /** Creates a new UninstallerGUI, which initializes its GUI on the Swing event dispatch thread
    later. See initFrame. */
   public UninstallerGUI(Uninstaller uninstaller) {
      this.uninstaller = uninstaller;
   }

   /** Initializes the frame that will contain the wizard. */
   public void initFrame(boolean showFrame) {
      // setUndecorated must run before the frame becomes displayable, so it precedes init's pack
      // and setVisible.
      jframe = new JFrame();
      if (!showFrame) {
         jframe.setUndecorated(true);
      }
      init();
   }

   /** Makes the uninstaller's frame visible or invisible. */
   protected void setVisible(boolean visible) {
      if (visible) {
         makeVisible();
      } else {
         makeInvisible();
      }
   }

   /** Frees all resources associated with the frame. */
   protected void freeResources() {
      jframe.dispose();
   }

   /** Builds and displays the GUI. */
   private boolean init() {

      makeInvisible();
      boolean setup = setup();

      if (setup) {

         try {

            // layoutFrame creates uninstallWizard in getWizard, so it must run before startWizard
            // uses it.
            layoutFrame();
            setupListeners();
            startWizard();
            makeVisible();

         } catch (Exception e) {
            setup = false;
            Uninstaller.logError(e);
         }

      }

      // exit(-1) ends the process, so the log line below is reached only after a successful setup.
      if (!setup) {
         Uninstaller.log("exiting after error setting up");
         uninstaller.exit(-1);
      }

      Uninstaller.log("set up ok: " + setup);

      return setup;
   }

   /** Completes the uninstaller object's initialization before we start the wizard. */
   private boolean setup() {

      boolean success = false;

      // Read before anything is shown; in silent mode makeVisible never shows the frame.
      silentUninstall = uninstaller.getBooleanProperty("silentUninstall", false);

      try {
         // Runs before layoutFrame creates any components.
         setLookAndFeel();
         Uninstaller.log("set up the look and feel");
         success = true;
      } catch (Throwable t) {

         // NoClassDefFoundError is an Error, so it is caught only through Throwable. Silent mode
         // prints to standard output instead of showing a dialog.
         if (t instanceof java.lang.NoClassDefFoundError) {
            if (silentUninstall)
               System.out.println("Missing class. See errors.log for more details");
            else
               new UserNotices().awtNoteError("Missing class. See errors.log for more details");
            Uninstaller.logError(t);
         } else {
            if (!silentUninstall)
               new UserNotices().awtNoteError("Unable to start uninstaller. See errors.log for more details");
            Uninstaller.logError(t);
         }
      }

      return success;
   }

   /** Creates our GUI. */
   private void layoutFrame() {
      Uninstaller.log("creating frame");

      final Container content = jframe.getContentPane();
      content.setLayout(new BorderLayout());

      content.add(getWizard(), BorderLayout.CENTER);

      setColors();

      jframe.setTitle("Uninstaller");
      // Pack to preferred size, then adjust bounds, fix the size and center last, so centering
      // uses the final size.
      jframe.pack();
      UiLayoutUtilities.adjustBounds(jframe);
      jframe.setResizable(false);
      UiLayoutUtilities.centerOnScreen(jframe);

      // initialize the wizard's buttons after the frame has been created
      uninstallWizard.restoreWizardDefaults();

      Uninstaller.log("Layout finished");
   }

   /** Adds a handler for window events. */
   private void setupListeners() {
      UninstallerWindow sec = new UninstallerWindow();
      jframe.addWindowListener(sec);

   }

   /** Starts the wizard, which pops up the starting panels. */
   private void startWizard() {
      Uninstaller.log("starting wizard");

      boolean isDefined;

      isDefined = uninstallWizard != null;
      Uninstaller.log("wizard defined: " + isDefined);

      uninstallWizard.startWizard();
   }

   /** Makes the frame visible to the user. */
   private void makeVisible() {
      if (!silentUninstall) {
         Uninstaller.log("making uninstaller visible");
         jframe.setVisible(true);
         Uninstaller.log("made uninstaller visible");
      }
   }

   /** Makes the frame invisible, e.g. hides it. */
   private void makeInvisible() {
      jframe.setVisible(false);
   }

   /**

    Whether the uninstaller panel is opaque. It's transparent if no frame is shown or the
    uninstaller is click free.

    @return true if the installer panel will be opaque; false if it will be transparent.
    */
   protected boolean isOpaque() {
      // True with default properties; false if showFrame is false or the uninstaller is click
      // free.
      return uninstaller.getBooleanProperty("showFrame", true) &&
         !uninstaller.getBooleanProperty("clickFreeUninstaller", false);
   }

   /** Returns a panel containing the wizard. */
   private JPanel getWizard() {

      Uninstaller.log("creating wizard");

      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());

      GridBagControl igc = new GridBagControl(panel);

      GridBagConstraints c = igc.getConstraints();
      // Fill and weights of 1.0 let the wizard take all the space in the panel.
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      c.weighty = 1.0;

      Box verticalPanels = Box.createVerticalBox();

      JPanel wizardPanel = new JPanel();
      wizardPanel.setLayout(new BorderLayout());
      wizardPanel.setBorder(BorderFactory.createLoweredBevelBorder());

      Uninstaller.log("Instantiating wizard");

      boolean isDefined = uninstaller != null;
      Uninstaller.log("uninstaller defined: " + isDefined);
      uninstallWizard = new UninstallWizard(uninstaller);
      Uninstaller.log("uninstaller wizard instantiated");
      // buildWizard reads clickFreeUninstaller before it creates panels, so the button bar is
      // decided here.
      uninstallWizard.buildWizard();
      Uninstaller.log("done building wizard");

      wizardPanel.add(uninstallWizard, BorderLayout.CENTER);
      verticalPanels.add(wizardPanel);

      igc.add(c, verticalPanels);

      Uninstaller.log("wizard created");

      return panel;
   }

   /** Sets the default foreground and background colors for the GUI. */
   private void setColors() {
      Color textColor = uninstaller.getTextColor();
      Color backgroundColor = uninstaller.getBackgroundColor();

      UiLayoutUtilities.setColors(jframe, textColor, backgroundColor);

      // make the frame's components transparent when the panel isn't opaque
      if (!isOpaque()) {
         UiLayoutUtilities.setOpaque(jframe, false);
         Uninstaller.log("set uninstaller panel transparent");
      }
   }

   /** Sets the uninstaller's look and feel appearance. */
   private void setLookAndFeel() {

      String lookFeel = uninstaller.getProperty("lookAndFeelInterface");
      try {
         Uninstaller.log("look and feel: " + lookFeel);
         LookAndFeel.set(lookFeel, "Native");
      } catch (Exception e) {
         Uninstaller.logError(e);
      }
   }

   private void addPainters() {
      new GradientBackgroundPainter();
      new ProgressBarPainter();
   }

   /** Handles window events. */
   private class UninstallerWindow extends WindowAdapter {

      @Override
      public void windowClosing(WindowEvent e) {
         // Reacts only to events from this uninstaller's own frame.
         if (e.getSource() == jframe) {
            Uninstaller.log("window closing");

            // Cancel unless the user has clicked the done button
            if (uninstallWizard.isLastPanel()) {
               Uninstaller.log("exiting uninstaller");
               uninstaller.closeUninstaller();
            } else {
               Uninstaller.log("canceling uninstaller");
               uninstallWizard.cancel();
            }

         }
      }

   }
}
