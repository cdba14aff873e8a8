/*
 * Loads the developer's default options from config/jex.developer under the directory DataFiles
 * reports, then fills in values for three options the file lacks.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.util.DefaultOptions;

import java.io.File;

class Defaults
	implements JExpressConstants {

	public DefaultOptions load() {

		File dataDir = DataFiles.getDataDir();
		File configDir = new File(dataDir, "config");
		File defaultOptionsFile = new File(configDir, "jex.developer");
		DefaultOptions options = new DefaultOptions();
		options.setDefaultOptionsFilename(defaultOptionsFile.getPath());
		options.load();

		// Add any missing default options
		{
			// Only missing keys are set and any value already in the file is kept; the fallbacks
			// are icons off, tooltips on and the launch dialog on.
			if (options.getProperty("showIcons") == null) {
				options.setBooleanProperty("showIcons", false);
			}
			if (options.getProperty("useTooltips") == null) {
				options.setBooleanProperty("useTooltips", true);
			}
			if (options.getProperty("showLaunchDialog") == null) {
				options.setBooleanProperty("showLaunchDialog", true);
			}
		}

		return options;
	}

} //class Defaults
