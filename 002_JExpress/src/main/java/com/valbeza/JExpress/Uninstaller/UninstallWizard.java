package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.runtime.OS;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.lang.reflect.Constructor;
import java.util.StringTokenizer;

/**

 Wizard that shows the uninstaller's panels.

 */
public class UninstallWizard extends Wizard implements UninstallPropertyNames,
                                                        JExpressConstants {

   private final Uninstaller uninstaller;

   /** Only constructor. */
   UninstallWizard(Uninstaller uninstaller) {
      this.uninstaller = uninstaller;
   }

   /** Builds the wizard's panels. */
   public void buildWizard() {

      // Do this before creating the panel, so that the button bar will be hidden
      if (getPropertyList().getBooleanProperty("clickFreeUninstaller", false)) {
          setIncludeButtons(false);
      }

      createPanel();

      setDefaultPreviousButtonLabel(Localize.strings().getString("BackButton"));
      setDefaultNextButtonLabel(Localize.strings().getString("NextButton"));
      setDefaultCancelButtonLabel(Localize.strings().getString("CancelButton"));
      setDefaultFinishedButtonLabel(Localize.strings().getString("FinishedButton"));

      // user ready uninstall panel
      if (getPropertyList().getBooleanProperty("promptUserBeforeUninstalling", true) &&
          !getPropertyList().getBooleanProperty("silentUninstall", false)) {
         addPanel(new UserReadyPanel(getPropertyList()));
      }

      // add custom uninstall wizard panels
      String customClassList = getPropertyList().getProperty("customclasses", "");
      // A blank or whitespace-only list adds no panels.
      if (customClassList != null && customClassList.trim().length() > 0)
          addCustomClasses(customClassList.trim());

      // The uninstall and final panels are always added, after the optional ready panel and any
      // custom panels, so custom panels come before the uninstall step.
      addPanel(new UninstallPanel(getPropertyList()));
      addPanel(new FinalPanel(getPropertyList()));
   }

   /**
    Starts the wizard. A silent uninstall shows no window and nobody presses Next, so, as the
    installer's silent driver does, a thread moves on from each panel once it enables Next or has
    moved on by itself, up to the final panel, which ends the uninstaller.
    */
   @Override
   public void startWizard() {
      super.startWizard();
      if (getPropertyList().getBooleanProperty(SilentUninstall, false)) {
         new Thread(new Runnable() {
            public void run() {
               while (getPanelIndex() < getPanels().size() - 1) {
                  int index = getPanelIndex();
                  // let the panel be entered and set the buttons first
                  OS.sleep(1000);
                  while (index == getPanelIndex() && !getNextButton().isEnabled()) {
                     OS.sleep(100);
                  }
                  synchronized (UninstallWizard.this) {
                     if (index == getPanelIndex()) {
                        showNext();
                     }
                  }
               }
            }
         }).start();
      }
   }

   /** Cancels the wizard panels. Called when user presses the Cancel button. */
   @Override
   public void cancel() {
      // exit(-1) ends the process, so logging and the base cancel must run first.
      uninstaller.log("uninstaller canceled");
      super.cancel();
      uninstaller.exit(-1);
   }

   /** Finishes the wizard panels. Called after the user presses the Finish button */
   @Override
   public void finish() {
      // Exits with code 0 without calling the base finish.
      uninstaller.log("uninstaller finished");
      uninstaller.exit();
   }

   /**
    Adds custom classes to the wizard panels.

    @param classNames whitespace separated list of class names.
    */
   void addCustomClasses(String classNames) {
      // Splits on spaces, tabs, newlines, carriage returns and form feeds, e.g. "a.B.class  c.D"
      // gives "a.B" and then "c.D".
      StringTokenizer tokenizer = new StringTokenizer(classNames);
      while (tokenizer.hasMoreTokens()) {
         String className = tokenizer.nextToken();
         if (className.length() > 0) {

            // strip a trailing .class extension
            if (className.endsWith(".class"))
               className = className.substring(0, className.length() - ".class".length());

            addCustomClass(className);
         }
      }
   }

   /** Adds a custom class. */
   void addCustomClass(String className) {

      try {

         try {

            // Needs a fully qualified name reachable from this class's class loader.
            Class customClass = Class.forName(className);

            Object arguments[] = null;

            // try to find a constructor with known arguments ... property list, and
            // property list and error log
            Constructor customConstructor = getConstructorWithProps(customClass,
                                                                    className);
            // A class with both constructors gets the PropertyList-only one; the two-argument form
            // is tried only when that one isn't found.
            if (customConstructor == null) {

               customConstructor = getConstructorWithPropsAndLog(customClass,
                                                                 className);

               if (customConstructor != null) {
                  // list the arguments
                  arguments = new Object [] {
                     getPropertyList(),
                     ErrorLog.getLog()
                  };
               }

            } else {
               // list the arguments
               arguments = new Object [] {
                  getPropertyList()
               };
            }

            // With neither constructor, this class is skipped but the remaining names in the list
            // are still processed.
            if (customConstructor == null) {
               uninstaller.log("Invalid constructors for " + className);
               return;
            }

            // A failing constructor, or a class that isn't a WizardPanel (ClassCastException), is
            // logged and skipped; buildWizard carries on.
            try {
               // Represents the constructor, and allows us to instantiate a new
               // instance with the arguments.
               // Add the new WizardPanel to the list.
               addPanel((WizardPanel)customConstructor.newInstance(arguments));

            } catch (Exception e) {
                uninstaller.log("Error while adding panel for " + className);
                uninstaller.logError(e);
            }

         } catch (ClassNotFoundException e) {
            // just log a message
            uninstaller.log("Class not found for " + className + " " + e.getMessage());
         }

      } catch (Exception e) {
         uninstaller.logError(e);
      }
   }

   /** Returns a constructor for the specified custom class, or null if we can't find such a one. */
   Constructor getConstructorWithProps(Class customClass, String className) {
      Constructor customConstructor = null;

      // try to find a constructor with just properties
      try {
         // getConstructor finds only public constructors whose parameter types match exactly, so a
         // constructor taking a supertype of PropertyList isn't found.
         Class typeFormals[] = new Class [] {
            Class.forName("com.valbeza.util.PropertyList")
         };

         // Represents the constructor, and allows us to instantiate a new
         // instance with the arguments.
         customConstructor = customClass.getConstructor(typeFormals);

      } catch (NoSuchMethodException e) {
         uninstaller.log("No matching constructor with only properites for " + className);

      } catch (Exception e) {
         uninstaller.log("Unexpected error getting constructor with properties for " + " " + "\"" + className + "\"");
         uninstaller.logError(e.getMessage());
      }

      // Null whenever lookup fails for any reason.
      return customConstructor;
   }

   /** Returns a constructor for the specified custom class, or null if we can't find such a one. */
   Constructor getConstructorWithPropsAndLog(Class customClass, String className) {
      Constructor customConstructor = null;

      // try to find a constructor with properties and log
      try {
         Class typeFormals[] = new Class [] {
            Class.forName("com.valbeza.util.PropertyList"),
            Class.forName("com.valbeza.io.Log")
         };

         // Represents the constructor, and allows us to instantiate a new
         // instance with the arguments.
         customConstructor = customClass.getConstructor(typeFormals);

      } catch (NoSuchMethodException e) {
         uninstaller.log("No matching constructor with only properites and error log for " + className);

      } catch (Exception e) {
         uninstaller.log("Unexpected error getting constructor with properties for " + " " + "\"" + className + "\"" + " " + e.getMessage());
      }

      return customConstructor;
   }

   PropertyList getPropertyList() {
      return uninstaller.getPropertyList();
   }
}
