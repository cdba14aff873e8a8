/*
 * Asks the user to pick one or several files or directories through a JFileChooser. The static ask
 * methods build an instance, set its prompt and call getSelection or getSelections. Each of these
 * hands a SelectFile or SelectFiles runnable to SwingRunner.invokeAndWait and returns what the
 * runnable stored. The runnable calls setupFileChooser, which builds a fresh chooser from the
 * instance's settings and shows it. The static defaultDirectory is shared by every instance, and
 * an approved choice moves it, so the next dialog opens there.
 */
package com.valbeza.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class FileSelectionDialog {

   static final boolean debug = false;

   public static File getDefaultDirectory() {
      return defaultDirectory;
   }

   public static void setDefaultDirectory(String dir) {
      // A null path is ignored, so the previous default directory stays in place.
      if (dir != null)
         setDefaultDirectory( new File(dir) );
   }

   public static void setDefaultDirectory(File dir) {
      defaultDirectory = dir;
   }

   public static File askForFileOrDirectory() {
      FileSelectionDialog fs = new FileSelectionDialog();
      fs.setPrompt( "Select file or directory");
      return fixDoubledDirBug( fs.getSelection() );
   }

   public static File[] askForFilesOrDirectories() {
      FileSelectionDialog fs = new FileSelectionDialog();
      fs.setPrompt( "Select files or directories");
      fs.setMultiSelection( true );
      // Multi-selection must be on before getSelections runs, because setupFileChooser copies the
      // flag into the chooser as it builds it.
      return fixDoubledDirBug( fs.getSelections() );
   }

   /** Returns null if the file or directory does not exist. */
   public static File askForExistingFileOrDirectory() {
      File file = askForFileOrDirectory();
      // A nonexistent path is reported to the user and turned into null, the same value a
      // cancelled dialog gives.
      if (file != null && ! file.exists()) {
         UserNotices.note(file.getPath()+" does not exist");
         file = null;
      }

      return file;
   }

   /** Replaces a nonexistent path whose last name is doubled, like c:/foo/b/b,
    *  with its parent, c:/foo/b.
    */
   protected static File[] fixDoubledDirBug(File[] files) {
      if (files != null) {
         int numFiles = files.length;
         // Entries are replaced in place, so the caller's own array is returned; a null array is
         // passed straight through.
         for(int i=0; i < numFiles; i++)
            files[i] = fixDoubledDirBug(files[i]);
      }
      return files;
   }

   protected static File fixDoubledDirBug(File file) {
      // Only a missing path is changed. For c:/foo/b/b the parent is c:/foo/b, whose name b
      // matches the file's name b, so the parent is returned without checking that it exists. A
      // path like c:/foo/b/c, or any existing path, comes back unchanged.
      if (file != null && ! file.exists()) {
         String parentPath = file.getParent();
         if (parentPath != null && parentPath.length() > 0) {
            File parent = new File(parentPath);
            if (file.getName().equals( parent.getName() ))
               file = parent;
         }
      }

      return file;
   }

   /** Return true if you want to select only directories.
    */
   public boolean getDirectoriesOnly() {
      return dirsOnly;
   }

   /** Use setDirectoriesOnly(true) to select only directories.
    */
   public void setDirectoriesOnly(boolean flag) {
      dirsOnly = flag;
   }

   /** Return true if you want to select only files.
    */
   public boolean getFilesOnly() {
      return filesOnly;
   }

   /** Use setFilesOnly(true) to select only files.
    */
   public void setFilesOnly(boolean flag) {
      filesOnly = flag;
   }

   public boolean getMultiSelection() {
      return allowMultiSelection;
   }

   public void setMultiSelection(boolean flag) {
      allowMultiSelection = flag;
   }

   public String getPrompt() {
      return prompt;
   }

   public void setPrompt(String text) {
      prompt = text;
   }

   public String getApproveButtonText() {
      return approveText;
   }

   public void setApproveButtonText(String text) {
      approveText = text;
   }

   public void setFileFilter(FileFilter filter) {
      this.filter = filter;
   }

   public FileFilter getFileFilter() {
      return filter;
   }

   public File[] getSelections() {
      File[] result = null;
      SelectFiles chooseFiles = new SelectFiles();
      // The chooser is built and shown inside the runnable, and the result is read after
      // invokeAndWait returns; it stays null unless the user approved.
      SwingRunner.invokeAndWait( chooseFiles);
      result = chooseFiles.getSelections();
      return result;
   }

   public File getSelection() {
      File result = null;
      SelectFile chooseFiles = new SelectFile();
      SwingRunner.invokeAndWait( chooseFiles);
      result = chooseFiles.getSelection();
      return result;
   }

   //----------------------------------------------------------------
   // private stuff
   //----------------------------------------------------------------

   private final boolean setupFileChooser() {
      // Builds a new JFileChooser on every call, so settings changed between calls apply to the
      // next dialog, then reports whether the user approved. The runnables read filechooser right
      // after this returns.
      boolean success = false;

      // if no default directory is set, use the current working directory
      if (defaultDirectory == null) {
         // The working directory becomes the shared default, so later dialogs start there until a
         // selection moves it.
         String s = System.getProperty("user.dir");
         if (s != null)
            setDefaultDirectory(s);
      }

      if (defaultDirectory != null)
         filechooser = new JFileChooser( defaultDirectory.getPath() );
      else
         filechooser = new JFileChooser();

      if (prompt != null)
         filechooser.setDialogTitle( prompt );

      if (approveText != null)
         filechooser.setApproveButtonText( approveText );

      if (filter != null)
         filechooser.setFileFilter( filter );

      // dirsOnly wins when both flags are set; with neither set, both files and directories can be
      // chosen.
      if (dirsOnly)
         filechooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
      else if (filesOnly)
         filechooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
      else
         filechooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );

      filechooser.setMultiSelectionEnabled( allowMultiSelection );

      success = (getSelectionResult() == JFileChooser.APPROVE_OPTION);

      return success;
   }

   protected int getSelectionResult() {
      // Subclasses can override this to change how the dialog is shown or what result is reported.
      return getFilechooser().showOpenDialog( getParent() );
   }

   protected JFrame getParent() {
      return parent;
   }

   protected JFileChooser getFilechooser() {
      return filechooser;
   }

   //----------------------------------------------------------------
   // inner classes
   //----------------------------------------------------------------

   private class SelectFile implements Runnable {
      File selection;

      SelectFile() { init(); }
      private final void init() {
         selection = null;
      }

      public void run() {
		   // A chosen directory becomes the new default itself, and a chosen file makes its parent
		   // the default. If the chooser approves without a selected file, the directory it was
		   // showing serves as both default and selection.
		   if (setupFileChooser()) {
			   File file = FileSelectionDialog.this.filechooser.getSelectedFile();
			   if (file != null) {
				   String path = file.getPath();
				   selection = new File(path);
            }
			   if (selection != null) {
				   if (selection.isDirectory())
					   defaultDirectory = selection;
				   else
                  defaultDirectory = new File( selection.getParent() );
            } else {
               defaultDirectory = FileSelectionDialog.this.filechooser.getCurrentDirectory();
               selection = defaultDirectory;
         }
         }
      }

      public File getSelection() { return selection; }
   }

   private class SelectFiles implements Runnable {
      File[] selectedFiles;

      SelectFiles() { init(); }
      private final void init() {
         selectedFiles = null;
      }

      public void run() {
		   if (setupFileChooser()) {
            // The selected files and current directory are read only after approval; otherwise
            // selectedFiles stays null.
            selectedFiles = FileSelectionDialog.this.filechooser.getSelectedFiles();
            defaultDirectory = FileSelectionDialog.this.filechooser.getCurrentDirectory();
         }
      }

      public File[] getSelections() { return selectedFiles; }
   }

   //----------------------------------------------------------------
   // class definitions
   //----------------------------------------------------------------

   static File defaultDirectory;

   JFrame parent;
   boolean dirsOnly;
   boolean filesOnly;
   boolean allowMultiSelection;
   FileFilter filter;
   String prompt;
   String approveText;
   JFileChooser filechooser;

   private final void init() {
      // Multi-selection starts off, so the chooser allows a single choice unless
      // setMultiSelection(true) is called.
      allowMultiSelection = false;
   }

   public FileSelectionDialog() {
      this(null);
   }

   public FileSelectionDialog(JFrame parent) {
      init();
      this.parent = UiLayoutUtilities.forceJFrameParent(parent);
   }
}
