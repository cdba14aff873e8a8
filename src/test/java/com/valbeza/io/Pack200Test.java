/*
 * Packs test jars with Pack200 and unpacks them with UnpackJarFile, as the installer does,
 * checking the contents that come back. The Pack200 constructor packs at once, writing the jar's
 * name plus ".jex.gz" beside it, with null or a config folder whose pack200.properties sets
 * packing options. Each test deletes the jar before unpacking, so the jar it then opens can only
 * be the unpacked one. Missing inputs give false or no output instead of an exception.
 */
package com.valbeza.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A jar packed by Pack200 comes back whole through UnpackJarFile, as the installer unpacks it. */
class Pack200Test {
    @TempDir Path tmp;

    /**
     * A real class from the library under test, read from the test classpath, so the packer has
     * genuine class bytes to work on.
     */
    private static final String ClassEntry = "com/valbeza/io/Pack200Constants.class";

    @Test
    void packsAJarAndUnpacksItBack() throws Exception {
        byte[] classBytes;
        try (InputStream in = Pack200Test.class.getClassLoader().getResourceAsStream(ClassEntry)) {
            classBytes = in.readAllBytes();
        }
        Path jar = tmp.resolve("app.jar");
        // The jar holds the class and a text entry.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(ClassEntry));
            out.write(classBytes);
            out.putNextEntry(new JarEntry("data/notes.txt"));
            out.write("packed notes\n".getBytes());
        }

        // Null means no config folder, so default settings apply.
        new Pack200(jar.toString(), null);
        Path packed = tmp.resolve("app.jar.jex.gz");
        assertTrue(Files.size(packed) > 0);
        // Deleting the jar makes sure the file opened below is the one UnpackJarFile wrote.
        Files.delete(jar);

        // unpack takes the packed file, writes the jar under the name without ".jex.gz" and
        // returns true on success.
        assertTrue(new UnpackJarFile().unpack(packed.toString()));
        try (JarFile unpacked = new JarFile(jar.toFile())) {
            // Pack200 rewrites a class's constant pool, so the class is checked by loading it
            byte[] unpackedClass = unpacked.getInputStream(unpacked.getEntry(ClassEntry)).readAllBytes();
            // A loader with a null parent defines the class from the unpacked bytes instead of
            // finding the classpath copy; defining the class and reading its field shows the bytes
            // are still a valid class.
            Class<?> loaded = new ClassLoader(null) {
                Class<?> load() {
                    return defineClass("com.valbeza.io.Pack200Constants", unpackedClass, 0, unpackedClass.length);
                }
            }.load();
            assertEquals(".jex.gz", loaded.getField("JexGzipFileExtension").get(null));
            assertEquals("packed notes\n", new String(unpacked.getInputStream(unpacked.getEntry("data/notes.txt")).readAllBytes()));
        }
    }

    @Test
    void takesTheSettingsOfThePropertyFileInTheConfigFolder() throws Exception {
        // The two entries' times are 300,000,000,000 ms apart, so equal times afterwards can only
        // come from the packer.
        Path jar = tmp.resolve("times.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            JarEntry old = new JarEntry("old.txt");
            old.setTime(1000000000000L);
            out.putNextEntry(old);
            out.write("old\n".getBytes());
            JarEntry recent = new JarEntry("recent.txt");
            recent.setTime(1300000000000L);
            out.putNextEntry(recent);
            out.write("recent\n".getBytes());
        }
        Path config = Files.createDirectories(tmp.resolve("config"));
        // pack.modification.time=latest tells the packer to give every entry the latest time found
        // in the jar.
        Files.writeString(config.resolve("pack200.properties"), "pack.modification.time=latest\n");

        new Pack200(jar.toString(), config.toFile());
        Files.delete(jar);
        assertTrue(new UnpackJarFile().unpack(tmp.resolve("times.jar.jex.gz").toString()));
        try (JarFile unpacked = new JarFile(jar.toFile())) {
            assertEquals(unpacked.getEntry("recent.txt").getTime(), unpacked.getEntry("old.txt").getTime());
        }
    }

    @Test
    void aMissingPackedFileGivesNoJar() {
        // A missing packed file gives false and no jar.
        assertFalse(new UnpackJarFile().unpack(tmp.resolve("gone.jar.jex.gz").toString()));
        assertFalse(Files.exists(tmp.resolve("gone.jar")));
        // Packing a jar that doesn't exist throws nothing here and writes no packed file.
        new Pack200(tmp.resolve("gone.jar").toString(), null);
        assertFalse(Files.exists(tmp.resolve("gone.jar.jex.gz")));
    }
}
