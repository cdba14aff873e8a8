package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 *
 * RepackWindow repacks the current window, so that
 * new components and larger font sizes can be handled.
 *
 */
public class RepackWindow implements Runnable {

   /**
    * Shared by all instances, so only one window repacks at a time. A request that arrives while
    * another repack runs is dropped, not queued.
    */
   private static boolean repacking = false;  // avoid overlapping repacks

   private static final String LogFilename = "repack";

   private Window window;
   private Log log;  
   private boolean debugging;


   /**
    * Implement the Runnable interface, which allows the repackNow
    * method to be called from the Swing event thread.
    */
   public void run() {
      // Reached on the event thread when scheduleRepack queues this runnable with invokeLater.
      repackNow();
   }


   /**
    * Repack the window, given that the screen has been updated.
    */
   public void repack() {
      scheduleRepack();
   }


   /**
    * Repack the window, given that the screen has been updated.
    * If called from outside a Swing event thread, schedule an
    * instance of this runnable to be run by a Swing event thread.
    */
   private final void scheduleRepack() {

      try {
         // On the event thread the repack starts at once. On any other thread this runnable is
         // queued and runs later through run().
         if (SwingUtilities.isEventDispatchThread()) {
            repackNow();
         } else {
            SwingUtilities.invokeLater(this);
            log("repacking window later");
         }
      } catch (Exception e) {
         log(e);
      }
   }  // scheduleRepack


   /**
    * Repack the window in a preferred size, given
    * that some bean or panel was changed after the window
    * was visible.  This is called to allow new components
    * to be visible.
    */
   private final void repackNow() {

      // Call window.pack on the current (event) thread.
      new RepackWindowNow().run();
   }  // repackNow


   /**
    * Write a log message.
    *
    * @param msg  the log message to be written.
    */
   private final void log(final String msg) {
      startLogging();
      log.write(msg);
   }


   /**
    * Write an exception and stack trace to the error log.
    *
    * @param e  the exception and stack trace to be written.
    */
   private final void log(final Exception e) {
      startLogging();
      log.write(e);
   }


   /**
    * Create the log if it doesn't exist yet.
    */
   private final void startLogging() {
      if (log == null) {
         // Created on first use. debugging is read only here, so changing it later has no effect
         // on an existing log.
         log = new Log(LogFilename);
         if (debugging) {
            log.setLogging(true);
         }
      }
   }


   private final void initFields() {
      window = null;
      log = null;
      debugging = false;
   }


   /**
    * Instantiate a RepackWindow.
    */
   public RepackWindow(Window window) {
      initFields();
      this.window = window;
   }




   /**
    * RepackWindowNow repacks the current window,
    * on the thread that calls run.
    */
   private class RepackWindowNow extends Thread {

      public void run() {
       synchronized (RepackWindow.class) {

         // Checks and sets the shared flag before packing. The flag is cleared again after pack
         // returns.
         if (repacking == false) {
            repacking = true;
            log("repacking window");
            window.pack();
            log("window repacked");
            repacking = false;
         }
       }
      }  // run

   }  // class RepackWindowNow


}  // class RepackWindow
