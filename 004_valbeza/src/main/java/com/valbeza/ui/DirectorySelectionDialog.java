package com.valbeza.ui;

import com.valbeza.io.DirectoriesFileFilter;

import java.awt.Container;
import java.io.File;

/**
 * Use this to prompt for a directory selection.
 *
 * See FileSelectionDialog for more details on file selection dialogs.
 */
public class DirectorySelectionDialog extends FileSelectionDialog {

    /**
     * Return the selected directory, corrected for a doubled directory name.
     */
    public File getSelection() {
        return fixDoubledDirBug( super.getSelection() );
    }

    /**
     * Make sure the file selection dialog is only showing directories and allowing them to be selected.
     */
    void acceptOnlyDirectories() {
        // Both constructors apply these settings after the superclass is built, so they override
        // its defaults. Callers can replace the prompt afterwards.
        setApproveButtonText("Ok");
        setFileFilter( new DirectoriesFileFilter() );
        setDirectoriesOnly(true);
        setPrompt("Select a directory"); // a default prompt
    }

    public DirectorySelectionDialog() {
        acceptOnlyDirectories();
    }

    /**
     * The top level container for this dialog.
     */
    public DirectorySelectionDialog(Container parent) {
        super( UiLayoutUtilities.forceJFrameParent(parent) );
        acceptOnlyDirectories();
    }

}
