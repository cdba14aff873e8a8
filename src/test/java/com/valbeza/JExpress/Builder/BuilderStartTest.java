/*
 * Tests start the builder's entry points in separate JVMs whose working directory is a fresh
 * temporary data folder, then check the child's output and the preference and project files left
 * there. Each test first writes the files it needs through project and preferences. runChild or
 * start then launches Java with the test class path, and finish waits and reads the merged output.
 * The nested Child class is the child's main. It picks a scenario by its first argument, drives
 * Swing windows by polling for components and clicking buttons, and reaches Interaction's private
 * members by reflection. It prints marker lines that the parent searches for, and exits with 0
 * only through the System.exit(0) calls inside run.
 */
package com.valbeza.JExpress.Builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbeza.util.DefaultOptions;
import com.valbeza.util.PropertyList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The builder's start: the launch dialog, the first-run preferences, a new project, the unattended
 * build and the licence check, and, behind the check, the main window in both interfaces. Each
 * start runs in a child JVM in its own data folder, since the builder ends with System.exit; the
 * child drives the windows (Child below).
 */
class BuilderStartTest {

    /**
     * Printed by the child once a showing dialog titled License is found; tests search the output
     * for it to know the start got that far.
     */
    private static final String ReachedCheck = "reached the licence check";

    /**
     * The working directory of every child; the child builds its paths from user.dir, and the
     * tests read the results back from here.
     */
    @TempDir
    Path data;

    @Test
    void firstRunPreferencesAreSavedWhenAProjectStarts() throws Exception {
        // No preferences file exists before this run, so the child answers the first-run choices
        // (Wizard, Don't show, Ok) and then clicks Open; the assertions expect those choices and
        // this project's path to be saved.
        File project = project("projects/Hello World", "Hello");

        String out = runChild("first-run");

        assertTrue(out.contains(ReachedCheck), out);
        // jex.developer is written during the child run; load fails the test if it is missing or
        // unreadable.
        PropertyList prefs = load(new File(data.toFile(), "config/jex.developer"));
        assertEquals("Wizard", prefs.getProperty("userInterface"));
        assertEquals("false", prefs.getProperty("useTooltips"));
        assertEquals(project.getPath(), prefs.getProperty("currentProjectDirectory"));
    }

    @Test
    void newProjectIsCreatedAndStarted() throws Exception {
        // Here the preferences already name an interface and the projects folder is empty; the
        // child types My App into the new-project field, and the assertions expect options.jex
        // under projects/My App with that packageName and its folder as the current project.
        preferences("userInterface=Advanced");
        Files.createDirectories(data.resolve("projects"));

        String out = runChild("new");

        assertTrue(out.contains(ReachedCheck), out);
        File options = new File(data.toFile(), "projects/My App/options.jex");
        assertEquals("My App", load(options).getProperty("packageName"));
        assertEquals(options.getParentFile().getPath(),
                     load(new File(data.toFile(), "config/jex.developer")).getProperty("currentProjectDirectory"));
    }

    @Test
    void browseTakesAProjectAndRefusesAFolderWithoutOptions() throws Exception {
        // Other lies outside projects and empty has no options.jex; the child picks each through
        // the file chooser and prints a marker after the project combo shows Other and after the
        // refusal note appears.
        preferences("userInterface=Advanced");
        project("elsewhere/Other", "Other");
        Files.createDirectories(data.resolve("empty"));

        String out = runChild("browse");

        assertTrue(out.contains("selected Other"), out);
        assertTrue(out.contains("refused empty"), out);
    }

    @Test
    void unattendedBuildStopsAtTheLicenceCheckWithAnError() throws Exception {
        File project = project("projects/Demo", "Demo");

        // Runs the advanced main itself with a project path rather than Child, because the
        // expected exit status is 255, which runChild's check for 0 would reject.
        Process child = start(List.of("com.valbeza.JExpress.Builder.JExpressAdvanced", project.getPath()));
        String out = finish(child);

        assertEquals(255, child.exitValue(), out);
        assertTrue(out.contains("Unable to verify license."), out);
    }

    @Test
    void windowOpensBehindTheCheckInBothInterfaces() throws Exception {
        project("projects/Demo", "Demo");

        // The window scenario opens Demo as interface type 2 and then type 3, printing each shown
        // panel's name and the window's package name.
        String out = runChild("window");

        assertTrue(out.contains("wizard shows Welcome for Demo"), out);
        assertTrue(out.contains("advanced shows Welcome for Demo"), out);
    }

    @Test
    void switchInterfaceStartsTheOtherMain() throws Exception {
        File project = project("projects/Demo", "Demo");
        // The child switches the wizard window to the other interface, which is expected to start
        // a separate JExpressAdvanced process in this data folder.
        String out = runChild("switch");

        List<ProcessHandle> others = ProcessHandle.allProcesses()
            .filter(p -> p.info().commandLine().orElse("").contains("com.valbeza.JExpress.Builder.JExpressAdvanced")
                      && startedIn(p, data))
            .collect(Collectors.toList());
        // The found processes are killed before asserting, so a failing assertion does not leave
        // them running.
        others.forEach(ProcessHandle::destroyForcibly);
        assertFalse(others.isEmpty(), out);
        // the wizard saved the project, which the other interface opens from the preferences
        assertEquals(project.getPath(), load(new File(data.toFile(), "config/jex.developer")).getProperty("currentProjectDirectory"));
        assertEquals("Demo", load(new File(project, "options.jex")).getProperty("packageName"));
    }

    /**
     * Whether the process runs in the folder, so that builders started by other runs are left alone.
     */
    private static boolean startedIn(ProcessHandle process, Path folder) {
        try {
            // Compares the /proc/<pid>/cwd link with the folder; when the link cannot be resolved,
            // the IOException makes the answer false.
            return Files.isSameFile(Path.of("/proc", String.valueOf(process.pid()), "cwd"), folder);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private File project(String dir, String name) throws Exception {
        // Creates the folder with an options.jex holding only packageName and returns it; its path
        // is what currentProjectDirectory is compared with.
        File project = data.resolve(dir).toFile();
        project.mkdirs();
        try (FileWriter w = new FileWriter(new File(project, "options.jex"))) {
            w.write("packageName=" + name + "\n");
        }
        return project;
    }

    private void preferences(String line) throws Exception {
        // FileWriter replaces any earlier preferences file, so the file holds exactly this one
        // line.
        File config = data.resolve("config").toFile();
        config.mkdirs();
        try (FileWriter w = new FileWriter(new File(config, "jex.developer"))) {
            w.write(line + "\n");
        }
    }

    private static PropertyList load(File file) {
        PropertyList list = new PropertyList();
        // The file's path is the failure message when PropertyList.load returns false.
        assertTrue(list.load(file), file.getPath());
        return list;
    }

    private String runChild(String scenario) throws Exception {
        Process child = start(List.of(Child.class.getName(), scenario));
        String out = finish(child);
        // Child.main exits with 1 after an exception or a scenario that returns, so status 0 means
        // a System.exit(0) inside run was reached.
        assertEquals(0, child.exitValue(), out);
        return out;
    }

    private Process start(List<String> mainAndArgs) throws Exception {
        // Uses this JVM's own Java and class path so the child sees the builder and test classes;
        // stdout and stderr both go to child.out in the data folder, which finish reads.
        List<String> command = new java.util.ArrayList<>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path")));
        command.addAll(mainAndArgs);
        return new ProcessBuilder(command).directory(data.toFile()).redirectErrorStream(true)
            .redirectOutput(data.resolve("child.out").toFile()).start();
    }

    private String finish(Process child) throws Exception {
        // After 60 seconds the child and its descendants are killed; the output is read either
        // way, and the killed status then fails the caller's exit-status assertion.
        if (!child.waitFor(60, TimeUnit.SECONDS)) {
            child.descendants().forEach(ProcessHandle::destroyForcibly);
            child.destroyForcibly().waitFor();
        }
        return new String(Files.readAllBytes(data.resolve("child.out")));
    }

    /**
     * Starts the builder the way each scenario needs and works its windows as a user would.
     */
    public static class Child {

        /**
         * System.exit ends the JVM even while windows are open; status 1 marks both a thrown error
         * and a scenario that returned.
         */
        public static void main(String[] args) {
            try {
                run(args);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            System.exit(1);
        }

        private static void run(String[] args) throws Exception {
            // The parent set this to the data folder, so every path below resolves there.
            String cwd = System.getProperty("user.dir");
            switch (args[0]) {
                case "first-run":
                    // Each clicked button must be showing and enabled with this exact text; the
                    // case then falls to the wait for the License dialog.
                    startJExpress();
                    click("<html>Wizard</html>");
                    click("<html>Don't show</html>");
                    click("Ok");
                    click("Open");
                    break;
                case "new":
                    startJExpress();
                    click("New");
                    // The name field is picked only by having 20 columns; its text is set on the
                    // event thread.
                    JTextField name = find(JTextField.class, f -> f.getColumns() == 20);
                    SwingUtilities.invokeAndWait(() -> name.setText("My App"));
                    click("Ok");
                    break;
                case "browse":
                    startJExpress();
                    click("Browse");
                    // Approving Other's options.jex should make the project combo show Other; find
                    // polls until it does.
                    choose(new File(cwd, "elsewhere/Other/options.jex"));
                    find(Component.class, c -> "Other".equals(selectedProject()));
                    System.out.println("selected Other");
                    click("Browse");
                    // A folder without options.jex must bring up this note; the scenario exits
                    // here instead of waiting for the License dialog.
                    choose(new File(cwd, "empty"));
                    note("You must select a JExpress project directory which contains options.jex");
                    System.out.println("refused empty");
                    System.exit(0);
                    break;
                case "window":
                    // Each interface window is opened, read and disposed in turn.
                    System.out.println("wizard shows " + openBehindCheck(2, cwd));
                    System.out.println("advanced shows " + openBehindCheck(3, cwd));
                    System.exit(0);
                    break;
                case "switch":
                    // Builds the wizard window directly on Demo, completes the steps after the
                    // check, then queues the switch; the 60-second sleep keeps this JVM alive
                    // while the other main starts.
                    Interaction wizard = new Interaction(2, null, defaults(cwd));
                    wizard.getBuild().setOptionsFilename(new File(cwd, "projects/Demo").getPath());
                    afterCheck(wizard);
                    SwingUtilities.invokeLater(wizard::switchUserInterface);
                    Thread.sleep(60000);
                    break;
                default:
                    throw new IllegalArgumentException(args[0]);
            }
            // Scenarios that break reach this line and succeed only if a showing License dialog
            // appears within find's 30 seconds.
            find(Dialog.class, d -> d.isShowing() && "License".equals(d.getTitle()));
            System.out.println(ReachedCheck);
            System.exit(0);
        }

        private static void startJExpress() {
            // JExpress.main runs on its own thread so this thread can keep polling windows and
            // clicking while main runs.
            new Thread(() -> JExpress.main(new String[0])).start();
        }

        static DefaultOptions defaults(String cwd) {
            // Points the defaults at config/jex.developer under the working directory, the same
            // file the parent test reads.
            DefaultOptions defaults = new DefaultOptions();
            defaults.setDefaultOptionsFilename(new File(cwd, "config/jex.developer").getPath());
            return defaults;
        }

        /**
         * Opens the window for the Demo project and runs what follows a passed check: the steps
         * of the start, then finishCheck(true). Returns the shown panel and the window's project.
         */
        private static String openBehindCheck(int type, String cwd) throws Exception {
            Interaction interaction = new Interaction(type, null, defaults(cwd));
            interaction.getBuild().setOptionsFilename(new File(cwd, "projects/Demo").getPath());
            afterCheck(interaction);
            // The component argument is ignored; find simply polls until the window itself is
            // showing.
            find(Component.class, c -> interaction.isShowing());
            // Type 2 reads the current panel from the wizard field, any other type from
            // advancedInterface.
            String panel = type == 2
                ? ((com.valbeza.ui.Wizard) get(interaction, "wizard")).getCurrentPanel().getName()
                : ((AdvancedInterface) get(interaction, "advancedInterface")).getCurrentPanel().getName();
            String shown = panel + " for " + interaction.packageName.getText();
            // Disposed on the event thread so the second call's window is the only one left.
            SwingUtilities.invokeAndWait(interaction::dispose);
            return shown;
        }

        static void afterCheck(Interaction interaction) throws Exception {
            // Replays the start in a fixed order: panels are set before createFrame builds the
            // frame, layout and wizard defaults precede startLoadingOptions, finishLoadingOptions
            // runs on this thread between the two event-thread blocks, and finishCheck(true) comes
            // last, after the loaded options are shown.
            SwingUtilities.invokeAndWait(() -> {
                set(interaction, "panels", new Panels(interaction));
                call(interaction, "createFrame");
                com.valbeza.ui.UiLayoutUtilities.pack(interaction);
                com.valbeza.ui.UiLayoutUtilities.centerOnScreen(interaction);
                if (interaction.isWizardVersion()) {
                    ((WizardInterface) get(interaction, "wizard")).restoreWizardDefaults();
                }
                interaction.startLoadingOptions();
            });
            interaction.finishLoadingOptions();
            SwingUtilities.invokeAndWait(() -> {
                if (interaction.isWizardVersion()) {
                    ((com.valbeza.ui.Wizard) get(interaction, "wizard")).startWizard();
                } else {
                    call(interaction, "preSelectedAdvancedPanel");
                    ((AdvancedInterface) get(interaction, "advancedInterface")).startWizard((String) get(interaction, "panelName"));
                }
                interaction.showLoadedOptions();
                call(interaction, "finishCheck", true);
            });
        }

        private static String selectedProject() {
            // The project list is the combo box named ProjectName; its selection is compared in
            // string form.
            javax.swing.JComboBox combo = find(javax.swing.JComboBox.class, c -> "ProjectName".equals(c.getName()));
            return String.valueOf(combo.getSelectedItem());
        }

        private static void choose(File file) throws Exception {
            // Waits for a showing file chooser, then selects and approves the file on the event
            // thread.
            JFileChooser chooser = find(JFileChooser.class, c -> c.isShowing());
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            });
        }

        static void note(String text) {
            // Only waits for a showing label with exactly this text; find throws AssertionError
            // after 30 seconds otherwise.
            find(com.valbeza.ui.JWordWrapLabel.class, c -> c.isShowing() && text.equals(c.getText()));
        }

        static void click(String text) throws Exception {
            AbstractButton button = find(AbstractButton.class, b -> b.isShowing() && b.isEnabled() && text.equals(b.getText()));
            // The click is queued on the event thread, and the 300 ms pause separates it from the
            // next lookup.
            SwingUtilities.invokeLater(button::doClick);
            Thread.sleep(300);
        }

        /**
         * Waits up to 30 seconds for a component of the type in any window that passes the test.
         */
        static <T extends Component> T find(Class<T> type, Predicate<T> test) {
            // Rescans every window's tree every 100 ms; an interrupt ends the wait early and leads
            // to the same AssertionError.
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                for (Window window : Window.getWindows()) {
                    T found = find(window, type, test);
                    if (found != null) {
                        return found;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            throw new AssertionError("no " + type.getSimpleName() + " found");
        }

        private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
            // Depth-first: a component is tested before its children, so the first match in window
            // and child order wins.
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    T found = find(child, type, test);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        static Object get(Object target, String name) {
            try {
                // get, set and call look members up on Interaction itself whatever the target, so
                // only fields and methods declared there are reachable, not inherited ones.
                Field field = Interaction.class.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void set(Object target, String name, Object value) {
            try {
                Field field = Interaction.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void call(Object target, String name, Object... args) {
            try {
                for (Method method : Interaction.class.getDeclaredMethods()) {
                    // Matching uses name and argument count only, so the first declared method
                    // with that count is invoked; an exception it throws arrives wrapped in
                    // IllegalStateException.
                    if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                        method.setAccessible(true);
                        method.invoke(target, args);
                        return;
                    }
                }
                throw new NoSuchMethodException(name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
