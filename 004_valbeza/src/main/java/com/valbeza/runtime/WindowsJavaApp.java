package com.valbeza.runtime;

import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.File;

/**
 * The Windows launcher programs copied for Java apps: one that runs as the user and one that asks
 * for administrator rights. Each is taken from the temp dir, or extracted there from the
 * classpath resource of the same name; null when neither has it.
 */
public class WindowsJavaApp {

    public static final String RegularFilename = "JavaApp.exe";
    public static final String AdminFilename = "JavaAppAdmin.exe";

    public static File getRegularFile() {
        return getFile(RegularFilename);
    }

    public static File getAdminFile() {
        return getFile(AdminFilename);
    }

    private static File getFile(String name) {
        File file = TempFiles.getFile(name);
        if (!file.exists() && !LangUtilities.getResourceAsFile(file.getPath())) {
            WindowsUtils.log("unable to get " + name);
            file = null;
        }
        return file;
    }
}
