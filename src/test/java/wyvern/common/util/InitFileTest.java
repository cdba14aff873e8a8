/*
 * Runs InitFile's main in a separate JVM whose working directory is a fresh temporary folder.
 * Given an ini file, it must print the [movement] macro in spaced "key = value" form and write a
 * copy named with ".new" appended, where only that macro's value changes. Comment lines starting
 * with "#" or ";" and other sections must survive unchanged. A missing file must end with a
 * non-zero exit, a FileNotFoundException in the output and no ".new" file.
 */
package wyvern.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wyvern.JavaMain;

/** InitFile's self test: reads a macro from [movement], rewrites it and saves &lt;file&gt;.new. */
class InitFileTest {
    @TempDir Path tmp;

    @Test
    void mainRewritesMacroKeepingTheRest() throws Exception {
        Path ini = tmp.resolve("keys.ini");
        // The macro is written without spaces around "=", so the expected output also shows that
        // the line is rewritten in spaced form.
        Files.writeString(ini, "# top\n[general]\nname=x\n[movement]\nmacro.Shift.H=west\n; note\n");
        JavaMain run = JavaMain.run(tmp.toFile(), "wyvern.common.util.InitFile", ini.toString());
        assertEquals(0, run.exit, run.output);
        assertTrue(run.output.contains("macro.Shift.H = west"), run.output);
        assertEquals("# top\n[general]\nname=x\n[movement]\nmacro.Shift.H = yawn\n; note\n",
                Files.readString(tmp.resolve("keys.ini.new")));
    }

    @Test
    void missingFileFailsWithoutWriting() throws Exception {
        JavaMain run = JavaMain.run(tmp.toFile(), "wyvern.common.util.InitFile", "absent.ini");
        assertNotEquals(0, run.exit);
        assertTrue(run.output.contains("FileNotFoundException"), run.output);
        assertFalse(Files.exists(tmp.resolve("absent.ini.new")));
    }
}
