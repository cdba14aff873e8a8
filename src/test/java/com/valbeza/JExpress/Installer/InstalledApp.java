package com.valbeza.JExpress.Installer;

import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: the installed app; writes its arguments and working folder to the file named first. */
public class InstalledApp {
    public static void main(String[] args) throws Exception {
        Files.writeString(Path.of(args[0]), String.join(" ", args) + " in " + System.getProperty("user.dir"));
    }
}
