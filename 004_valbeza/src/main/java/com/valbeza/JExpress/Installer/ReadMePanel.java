package com.valbeza.JExpress.Installer;

import com.valbeza.util.PropertyList;

/**
 *	ReadMe panel shows the installation's readme text.
 */
public class ReadMePanel extends TextPanel {

    @Override
	public String getName() {
		return "ReadMePanel";
	}

    /**
     * The file named by installReadmeFilename is handed to TextPanel for display.
     */
    public ReadMePanel(PropertyList pl) {
        super(pl, pl.getProperty("installReadmeFilename"));
    }

}
