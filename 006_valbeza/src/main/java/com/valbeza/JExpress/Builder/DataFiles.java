package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.util.PropertyList;

import java.io.File;

public class DataFiles
	implements JExpressConstants {

	private static File dataDir = null;

	/**
	 * Lookup order: the cached directory if it still exists, then the jexDataDir entry from
	 * config/jex.data, then user.dir. The result is cached for the life of the process.
	 */
	public static File getDataDir() {

		String cwd = System.getProperty("user.dir", ".");

		if ((dataDir != null) && !dataDir.exists()) {
			dataDir = null;
		}

		if (dataDir == null) {

			// Look for an optional config file in the current directory
			File dataConfigFile = new File("config", "jex.data");
			if (dataConfigFile.exists()) {

				// The config file should tell us where the data directory is
				PropertyList config = new PropertyList();
				config.load(dataConfigFile);
				String dataDirName = config.getProperty("jexDataDir", cwd);
				dataDir = new File(dataDirName);
				if (!dataDir.exists()) {
					dataDir = null;
				}
			}
		}

		if (dataDir == null) {
			dataDir = new File(cwd);
		}

		return dataDir;
	}

} //class DataFiles
