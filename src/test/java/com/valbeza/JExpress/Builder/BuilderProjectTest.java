/*
 * These tests drive the builder's project window, behind the licence check, in a separate JVM for
 * each scenario. Each test first writes a Demo project's options.jex into a temporary data folder.
 * run then starts Child with a scenario name, using that folder as the working directory, and
 * asserts on the child's merged output and on the options files it saved. Child opens an
 * Interaction on projects/Demo, clicks buttons and fills dialogs on the Swing event thread, and
 * prints marker lines that the tests look for. A test must call project before run, and the child
 * must exit with 0.
 */
package com.valbeza.JExpress.Builder;

import static com.valbeza.JExpress.Builder.BuilderStartTest.Child.afterCheck;
import static com.valbeza.JExpress.Builder.BuilderStartTest.Child.click;
import static com.valbeza.JExpress.Builder.BuilderStartTest.Child.defaults;
import static com.valbeza.JExpress.Builder.BuilderStartTest.Child.find;
import static com.valbeza.JExpress.Builder.BuilderStartTest.Child.get;
import static com.valbeza.JExpress.Builder.BuilderStartTest.Child.note;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbeza.ui.Wizard;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.awt.Color;
import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project in the builder's window, behind the licence check: the wizard's steps, the advanced
 * cards, saving and copying the project, and the advanced dialogs. Each scenario runs in a child
 * JVM whose working folder is the data folder (Child below).
 */
class BuilderProjectTest {

    /**
     * A fresh folder for each test, which becomes the child's working directory, so the child's
     * relative paths (projects/Demo, config, custom, Manual, JExpress) resolve inside it.
     */
    @TempDir
    Path data;

    @Test
    void wizardStepsThroughThePagesShowingTheProject() throws Exception {
        // The file list is stored in the string form that StringConversions makes of a vector; the
        // child prints the list it reads back, expected here as [lib/demo.jar].
        project("packageName=Demo", "packageVersion=2.5", "filesList=" + StringConversions.fromVector(new Vector<>(List.of("lib/demo.jar"))));

        // The scenario name must match a case in Child.run, or the child throws and exits with 1.
        String out = run("wizard");

        // Each step name is the current panel's name after one Next click, from Welcome until the
        // child reaches Run.
        assertTrue(out.contains("steps Welcome>Install>Layout>Select>Launchers>Auto Update>Run"), out);
        assertTrue(out.contains("version 2.5, files [lib/demo.jar]"), out);
    }

    @Test
    void wizardKeepsWelcomeWithoutAnApplicationName() throws Exception {
        // An empty application name should make Next show a warning instead of advancing past
        // Welcome.
        project("packageName=");

        String out = run("no-name");

        assertTrue(out.contains("still on Welcome"), out);
    }

    @Test
    void advancedShowsEachCardFromTheSelectionList() throws Exception {
        project("packageName=Demo");

        String out = run("advanced");

        // Each card name is the text of its selection button, since the child waits until the
        // shown card's name equals that text.
        assertTrue(out.contains("cards Welcome Install Layout Select Organize Launchers Auto Update JVM Customize Upload Copy Protection Run Test"), out);
    }

    @Test
    void editsAreSavedReopenedAndSaveAsCopiesTheProject() throws Exception {
        // The child changes the version to 3.0, clicks the silent installer option, saves, reopens
        // the project and then saves it as projects/Copy.
        File project = project("packageName=Demo", "packageVersion=1.0");

        String out = run("save");

        PropertyList saved = load(new File(project, "options.jex"));
        assertEquals("3.0", saved.getProperty("packageVersion"));
        assertEquals("true", saved.getProperty("silentInstaller"));
        // Clicking the silent option is expected to leave wizardInstaller false in the saved file.
        assertEquals("false", saved.getProperty("wizardInstaller"));
        assertTrue(out.contains("reopened 3.0 silent true"), out);
        // Save As must write a full options file into the new folder, not just move the window's
        // file name.
        assertEquals("3.0", load(data.resolve("projects/Copy/options.jex").toFile()).getProperty("packageVersion"));
        assertTrue(out.contains("now " + data.resolve("projects/Copy/options.jex")), out);
    }

    @Test
    void launcherMenuItemsAreAddedEditedAndDeleted() throws Exception {
        File project = project("packageName=Demo");

        String out = run("menus");

        // Two items were added: Demo was renamed to Hello App and Other was deleted, so only one
        // name is left.
        assertTrue(out.contains("list [Hello App]"), out);
        // Menus are saved as a nested property list whose values are themselves serialized
        // property lists, one per item, keyed by the long name.
        PropertyList menus = load(new File(project, "options.jex")).getPropertyListProperty("menus");
        assertEquals(List.of("Hello App"), menus.propertyNamesList());
        PropertyList item = new PropertyList();
        item.fromString(menus.getProperty("Hello App"));
        assertEquals("Hello", item.getProperty("shortName"));
        assertEquals("demo.Main", item.getProperty("executableFile"));
    }

    @Test
    void dialogSettingsAreSavedWithTheProject() throws Exception {
        File project = project("packageName=Demo");

        run("dialogs");

        PropertyList saved = load(new File(project, "options.jex"));
        assertEquals("sign.exe", saved.getProperty("signWindowsCommand"));
        assertEquals("Install", saved.getProperty("licenseInstallRight"));
        // The colour is saved as an int RGB value, so it is compared with Color.red.getRGB().
        assertEquals(Color.red.getRGB(), saved.getIntProperty("backgroundColor"));
        assertEquals("demo.Main", saved.getProperty("mainClassname"));
        assertEquals("demo.skip", saved.getProperty("packagesToSkip"));
        assertEquals("/opt/apps", saved.getProperty("defaultWindowsParentAppDir"));
    }

    @Test
    void customInstallerClassesArePickedFromAClassFile() throws Exception {
        File project = project("packageName=Demo");

        String out = run("custom");

        assertTrue(out.contains("custom Hello, button Edit"), out);
        PropertyList saved = load(new File(project, "options.jex"));
        assertEquals("Hello", saved.getProperty("customBeforeInstallWizardPanelClass"));
        // The folder the class file was picked from (data/custom, where addHello copied it) is
        // saved along with the class name.
        assertEquals(data.resolve("custom").toString(), saved.getProperty("customInstallClassesDir"));
    }

    @Test
    void customClassesKeepTheirListWhenAnAddIsCanceledOrClosedAndAClosedWindowSavesNothing() throws Exception {
        project("packageName=Demo");

        String out = run("custom-close");

        // After a cancelled Add the dialog still shows [Hello]; a chooser closed by its window
        // adds nothing; closing the custom dialog by its window leaves the project's field empty.
        assertTrue(out.contains("after cancel showing [Hello], after closed add [Hello], field ''"), out);
    }

    @Test
    void saveAsClosedByTheWindowKeepsTheProject() throws Exception {
        project("packageName=Demo");
        // A real second project is put at the Save As target, so the test can tell whether closing
        // the dialog switched to it.
        Files.createDirectories(data.resolve("projects/Other"));
        Files.write(data.resolve("projects/Other/options.jex"), List.of("packageName=Other"));

        String out = run("save-as-close");

        assertTrue(out.contains("options unchanged"), out);
    }

    @Test
    void saveAsWithoutAFolderIsRefused() throws Exception {
        project("packageName=Demo");

        String out = run("save-as-empty");

        assertTrue(out.contains("refused"), out);
    }

    @Test
    void helpShowsTheLocalManual() throws Exception {
        project("packageName=Demo");
        // The help page is read from Manual/index.html under the data folder, which is the child's
        // working directory.
        Files.createDirectories(data.resolve("Manual"));
        Files.write(data.resolve("Manual/index.html"), List.of("<html><body>Demo manual</body></html>"));

        String out = run("help");

        assertTrue(out.contains("manual shows Demo manual"), out);
    }

    @Test
    void aboutShowsTheVersion() throws Exception {
        project("packageName=Demo");
        Files.createDirectories(data.resolve("JExpress"));
        // version.txt is written as a property line; the About box should show its value.
        Files.write(data.resolve("JExpress/version.txt"), List.of("packageVersion=9.1.2"));

        String out = run("about");

        assertTrue(out.contains("about shows 9.1.2"), out);
    }

    /**
     * Always writes into projects/Demo, the folder Child.open points the window at; mkdirs leaves
     * an existing folder as it is, and the lines replace any earlier file.
     */
    private File project(String... lines) throws Exception {
        File project = data.resolve("projects/Demo").toFile();
        project.mkdirs();
        Files.write(new File(project, "options.jex").toPath(), List.of(lines));
        return project;
    }

    /**
     * Fails the test, with the file's path as the message, when load returns false, so later
     * assertions never see an empty list.
     */
    private static PropertyList load(File file) {
        PropertyList list = new PropertyList();
        assertTrue(list.load(file), file.getPath());
        return list;
    }

    /**
     * Starts the same JDK's java with the test classpath and runs Child.main with the scenario
     * name as its only argument.
     */
    private String run(String scenario) throws Exception {
        // The config folder is made under the data folder before the child starts.
        Files.createDirectories(data.resolve("config"));
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Child.class.getName(), scenario)
            .directory(data.toFile()).redirectErrorStream(true).redirectOutput(data.resolve("child.out").toFile()).start();
        // After 60 seconds the child is killed and waited for; a killed process has a nonzero exit
        // value, so the assertion below fails and shows the output.
        if (!child.waitFor(60, TimeUnit.SECONDS)) {
            child.destroyForcibly().waitFor();
        }
        // stdout and stderr were merged into child.out, so a stack trace from the child appears in
        // every failure message.
        String out = new String(Files.readAllBytes(data.resolve("child.out")));
        assertEquals(0, child.exitValue(), out);
        return out;
    }

    /**
     * Opens the Demo project behind the check and works the window as a user would.
     */
    public static class Child {

        /**
         * Exits with 0 only when the scenario returns normally; any Throwable, including a
         * timed-out waitFor, prints its trace and exits with 1. The explicit exit is needed
         * because open Swing windows keep the JVM running.
         */
        public static void main(String[] args) {
            try {
                run(args[0]);
                System.exit(0);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            System.exit(1);
        }

        private static void run(String scenario) throws Exception {
            String cwd = System.getProperty("user.dir");
            // The wizard and no-name scenarios open with type 2, which gives them the wizard;
            // every other scenario uses 3 and reaches the advanced interface.
            Interaction interaction = open(scenario.equals("wizard") || scenario.equals("no-name") ? 2 : 3, cwd);
            switch (scenario) {
                case "wizard": {
                    // Components are fetched from the Interaction by name through get.
                    Wizard wizard = (Wizard) get(interaction, "wizard");
                    StringBuilder steps = new StringBuilder("steps " + wizard.getCurrentPanel().getName());
                    // The length cap stops the loop at roughly 200 characters of step names if Run
                    // is never reached, rather than looping for ever.
                    while (!"Run".equals(wizard.getCurrentPanel().getName()) && steps.length() < 200) {
                        String before = wizard.getCurrentPanel().getName();
                        // Next may be disabled while a page loads; after the click, the page name
                        // can change later, so both conditions are waited for.
                        waitFor(wizard.getNextButton()::isEnabled);
                        SwingUtilities.invokeAndWait(wizard.getNextButton()::doClick);
                        waitFor(() -> !before.equals(wizard.getCurrentPanel().getName()));
                        steps.append(">").append(wizard.getCurrentPanel().getName());
                    }
                    System.out.println(steps);
                    System.out.println("version " + interaction.packageVersion.getText() + ", files " + interaction.filesList.getItems());
                    break;
                }
                case "no-name": {
                    Wizard wizard = (Wizard) get(interaction, "wizard");
                    waitFor(wizard.getNextButton()::isEnabled);
                    // invokeLater, because the click opens a modal message: invokeAndWait would
                    // block this thread until someone closed it. Every other click that opens a
                    // dialog is queued the same way.
                    SwingUtilities.invokeLater(wizard.getNextButton()::doClick);
                    // The warning label must show before OK is pressed; the panel name is read
                    // after the message has closed.
                    find(JLabel.class, l -> l.isShowing() && "You must enter an application name.".equals(l.getText()));
                    click("OK");
                    System.out.println("still on " + wizard.getCurrentPanel().getName());
                    break;
                }
                case "advanced": {
                    AdvancedInterface advanced = (AdvancedInterface) get(interaction, "advancedInterface");
                    StringBuilder cards = new StringBuilder("cards");
                    JRadioButton[] buttons = {
                        interaction.welcomePanelButton, interaction.installPanelButton, interaction.layoutPanelButton,
                        interaction.filesPanelButton, interaction.organizePanelButton, interaction.menusPanelButton,
                        interaction.updatesPanelButton, interaction.jvmPanelButton, interaction.customPanelButton,
                        interaction.uploadPanelButton, interaction.licensePanelButton, interaction.buildPanelButton,
                        interaction.statusPanelButton
                    };
                    for (JRadioButton button : buttons) {
                        SwingUtilities.invokeAndWait(button::doClick);
                        // The card counts as reached only when it is showing and its name equals
                        // the button's text, for example "Auto Update".
                        waitFor(() -> advanced.getCurrentPanel().isShowing() && button.getText().equals(advanced.getCurrentPanel().getName()));
                        cards.append(" ").append(advanced.getCurrentPanel().getName());
                    }
                    System.out.println(cards);
                    break;
                }
                case "save": {
                    // Both edits run in one event-thread task, so they are in place before the
                    // save below runs.
                    SwingUtilities.invokeAndWait(() -> {
                        interaction.packageVersion.setText("3.0");
                        interaction.silentInstaller.doClick();
                    });
                    MenuBar menuBar = (MenuBar) get(interaction, "menuBar");
                    SwingUtilities.invokeAndWait(menuBar.saveMenuItem::doClick);
                    // The window is disposed before a second one is opened, so the values printed
                    // next come from the saved file.
                    SwingUtilities.invokeAndWait(interaction::dispose);
                    Interaction reopened = open(3, cwd);
                    System.out.println("reopened " + reopened.packageVersion.getText() + " silent " + reopened.silentInstaller.isSelected());
                    MenuBar reopenedMenus = (MenuBar) get(reopened, "menuBar");
                    SwingUtilities.invokeLater(reopenedMenus.saveAsMenuItem::doClick);
                    JDialog saveAs = find(JDialog.class, d -> d.isShowing() && "Save Project As".equals(d.getTitle()));
                    JTextField dir = first(saveAs, JTextField.class);
                    // An absolute path to projects/Copy under the working directory, matching the
                    // path the parent checks.
                    SwingUtilities.invokeAndWait(() -> dir.setText(new File(cwd, "projects/Copy").getPath()));
                    click("Ok");
                    // The options file name is read only after the dialog has closed, so Save As
                    // has finished first.
                    waitFor(() -> !saveAs.isShowing());
                    System.out.println("now " + reopened.getBuild().getOptionsFilename());
                    break;
                }
                case "menus": {
                    addMenuItem(interaction, "Demo", "Hello", "demo.Main");
                    // The second item has an empty short name; it is deleted later, so only Demo's
                    // data is checked in the saved file.
                    addMenuItem(interaction, "Other", "", "demo.Other");
                    // Selecting by value without scrolling picks the item for Edit; that Edit
                    // opens the same Menu Item dialog as Add.
                    SwingUtilities.invokeAndWait(() -> interaction.installMenuItemNames.setSelectedValue("Demo", false));
                    SwingUtilities.invokeLater(interaction.editMenuItemButton::doClick);
                    List<JTextField> fields = menuItemFields();
                    SwingUtilities.invokeAndWait(() -> fields.get(0).setText("Hello App"));
                    click("Ok");
                    // Waits for both the new name and a re-enabled Add button, so the next action
                    // starts once the edit has been applied.
                    waitFor(() -> interaction.installMenuNamesList.contains("Hello App") && interaction.addMenuItemButton.isEnabled());
                    SwingUtilities.invokeAndWait(() -> interaction.installMenuItemNames.setSelectedValue("Other", false));
                    SwingUtilities.invokeAndWait(interaction.deleteMenuItemButton::doClick);
                    System.out.println("list " + interaction.installMenuNamesList);
                    save(interaction);
                    break;
                }
                case "dialogs": {
                    SwingUtilities.invokeLater(interaction.signInstallersButton::doClick);
                    fillDialog("Sign Installers", 0, "sign.exe");
                    // License Rights is opened only after this check box has been clicked.
                    SwingUtilities.invokeAndWait(interaction.checkLicenseDuringInstall::doClick);
                    SwingUtilities.invokeLater(interaction.advLicenseRightsButton::doClick);
                    fillDialog("License Rights", 0, "Install");
                    SwingUtilities.invokeLater(interaction.configureFindClassesButton::doClick);
                    JDialog find = find(JDialog.class, d -> d.isShowing() && "Find Classes".equals(d.getTitle()));
                    // Fields are in component-tree order; the first and third are filled, and the
                    // second is left as it is.
                    List<JTextField> fields = fields(find);
                    SwingUtilities.invokeAndWait(() -> {
                        fields.get(0).setText("demo.Main");
                        fields.get(2).setText("demo.skip");
                    });
                    click("Ok");
                    // The window's packages field mirrors the dialog once Ok has been handled,
                    // which marks that the dialog has closed.
                    waitFor(() -> "demo.skip".equals(interaction.packagesToSkip.getText()));
                    SwingUtilities.invokeLater(interaction.changeColorsButton::doClick);
                    JDialog colors = find(JDialog.class, d -> d.isShowing() && "Installer Colors".equals(d.getTitle()));
                    // The first button in the colours dialog is treated as the background swatch;
                    // its background colour is what Ok carries into backgroundColor.
                    JButton background = first(colors, JButton.class);
                    SwingUtilities.invokeAndWait(() -> background.setBackground(Color.red));
                    click("Ok");
                    waitFor(() -> Color.red.equals(interaction.backgroundColor));
                    SwingUtilities.invokeLater(interaction.advancedDefaultDirButton::doClick);
                    fillDialog("Parent of the Default Install Subdirectory", 0, "/opt/apps");
                    save(interaction);
                    break;
                }
                case "custom": {
                    addHello(interaction, cwd);
                    find(JDialog.class, d -> d.isShowing() && "Installer's Custom Classes".equals(d.getTitle()));
                    Thread.sleep(500);
                    click("Ok");
                    // The class name field is filled in only once the Ok of the custom classes
                    // dialog has been handled.
                    waitFor(() -> interaction.customBeforeInstallWizardPanelClass.getText().length() > 0);
                    System.out.println("custom " + interaction.customBeforeInstallWizardPanelClass.getText() + ", button " + interaction.customBeforeInstallButton.getText());
                    save(interaction);
                    break;
                }
                case "save-as-empty": {
                    SwingUtilities.invokeLater(((MenuBar) get(interaction, "menuBar")).saveAsMenuItem::doClick);
                    JDialog saveAs = find(JDialog.class, d -> d.isShowing() && "Save Project As".equals(d.getTitle()));
                    JTextField dir = first(saveAs, JTextField.class);
                    // A single space stands for an empty directory; the dialog should refuse it.
                    SwingUtilities.invokeAndWait(() -> dir.setText(" "));
                    click("Ok");
                    // "refused" is printed only if note returns normally; if it throws, the child
                    // exits with 1 and the test fails.
                    note("You must select or enter a directory to save your project.");
                    System.out.println("refused");
                    break;
                }
                case "custom-close": {
                    File hello = addHello(interaction, cwd);
                    JDialog custom = find(JDialog.class, d -> d.isShowing() && "Installer's Custom Classes".equals(d.getTitle()));
                    // The dialog's first list holds the chosen classes; it is read back with
                    // items.
                    javax.swing.JList list = first(custom, javax.swing.JList.class);
                    // Restricted to buttons whose window is this dialog, so an Add elsewhere in
                    // the window cannot match.
                    JButton add = find(JButton.class, b -> b.isShowing() && "Add".equals(b.getText()) && SwingUtilities.getWindowAncestor(b) == custom);
                    waitFor(add::isEnabled);
                    SwingUtilities.invokeLater(add::doClick);
                    javax.swing.JFileChooser canceled = find(javax.swing.JFileChooser.class, c -> c.isShowing());
                    SwingUtilities.invokeAndWait(canceled::cancelSelection);
                    Thread.sleep(500);
                    // An empty invokeAndWait returns only after every event queued before it has
                    // run, so the dialog's state is read after the cancel has been handled.
                    SwingUtilities.invokeAndWait(() -> { });
                    String kept = "after cancel " + (custom.isShowing() ? "showing " : "closed ") + items(list);
                    waitFor(add::isEnabled);
                    SwingUtilities.invokeLater(add::doClick);
                    javax.swing.JFileChooser closed = find(javax.swing.JFileChooser.class, c -> c.isShowing());
                    // Files are selected but the chooser's window is closed instead of approved,
                    // which should add nothing to the list.
                    SwingUtilities.invokeAndWait(() -> closed.setSelectedFiles(new File[] { hello }));
                    close(SwingUtilities.getWindowAncestor(closed));
                    waitFor(add::isEnabled);
                    String afterAdd = items(list);
                    // Closing the custom dialog by its window, not Ok, should leave the project's
                    // class field empty.
                    close(custom);
                    waitFor(() -> !custom.isShowing());
                    SwingUtilities.invokeAndWait(() -> { });
                    System.out.println(kept + ", after closed add " + afterAdd + ", field '" + interaction.customBeforeInstallWizardPanelClass.getText() + "'");
                    break;
                }
                case "save-as-close": {
                    // The file name before Save As; the parent expects it to stay the same when
                    // the dialog is closed by its window.
                    String before = interaction.getBuild().getOptionsFilename();
                    SwingUtilities.invokeLater(((MenuBar) get(interaction, "menuBar")).saveAsMenuItem::doClick);
                    JDialog saveAs = find(JDialog.class, d -> d.isShowing() && "Save Project As".equals(d.getTitle()));
                    JTextField dir = first(saveAs, JTextField.class);
                    SwingUtilities.invokeAndWait(() -> dir.setText(new File(cwd, "projects/Other").getPath()));
                    // The directory is filled in but the dialog is closed as a window instead of
                    // confirmed with Ok.
                    close(saveAs);
                    waitFor(() -> !saveAs.isShowing());
                    SwingUtilities.invokeAndWait(() -> { });
                    String after = interaction.getBuild().getOptionsFilename();
                    System.out.println((before.equals(after) ? "options unchanged " : "options now ") + after);
                    break;
                }
                case "help": {
                    SwingUtilities.invokeLater(((MenuBar) get(interaction, "menuBar")).helpContentsMenuItem::doClick);
                    // The help is found by a visible editor pane whose text contains the manual's
                    // body.
                    javax.swing.JEditorPane page = find(javax.swing.JEditorPane.class, p -> p.isShowing() && p.getText().contains("Demo manual"));
                    System.out.println("manual shows Demo manual");
                    break;
                }
                case "about": {
                    SwingUtilities.invokeLater(((MenuBar) get(interaction, "menuBar")).aboutMenuItem::doClick);
                    // The About box is found by a visible label whose text is exactly the version
                    // from version.txt.
                    find(JLabel.class, l -> l.isShowing() && "9.1.2".equals(l.getText()));
                    System.out.println("about shows 9.1.2");
                    break;
                }
                default:
                    throw new IllegalArgumentException(scenario);
            }
        }

        /**
         * Builds the window with the defaults made for the working directory and points its build
         * at projects/Demo before afterCheck. The lookup predicate ignores the component and only
         * tests whether the window is showing, so open returns once the window is on screen.
         */
        private static Interaction open(int type, String cwd) throws Exception {
            Interaction interaction = new Interaction(type, null, defaults(cwd));
            interaction.getBuild().setOptionsFilename(new File(cwd, "projects/Demo").getPath());
            afterCheck(interaction);
            find(java.awt.Component.class, c -> interaction.isShowing());
            return interaction;
        }

        /**
         * invokeAndWait, so the save has run before this returns; the tests then read options.jex
         * from disk.
         */
        private static void save(Interaction interaction) throws Exception {
            SwingUtilities.invokeAndWait(((MenuBar) get(interaction, "menuBar")).saveMenuItem::doClick);
        }

        /**
         * The list size before the Add lets the wait below tell when the new item has arrived. If
         * the dialog does not accept the item, the size stays the same and waitFor times out after
         * 20 seconds.
         */
        private static void addMenuItem(Interaction interaction, String longName, String shortName, String program) throws Exception {
            int count = interaction.installMenuNamesList.size();
            SwingUtilities.invokeLater(interaction.addMenuItemButton::doClick);
            List<JTextField> fields = menuItemFields();
            SwingUtilities.invokeAndWait(() -> {
                // The dialog's first three text fields, in tree order, take the long name, the
                // short name and the program.
                fields.get(0).setText(longName);
                fields.get(1).setText(shortName);
                fields.get(2).setText(program);
            });
            click("Ok");
            waitFor(() -> interaction.installMenuNamesList.size() > count && interaction.addMenuItemButton.isEnabled());
        }

        /**
         * Returns the text fields of the showing "Menu Item" dialog in component-tree order, which
         * is the order addMenuItem fills them.
         */
        private static List<JTextField> menuItemFields() {
            return fields(find(JDialog.class, d -> d.isShowing() && "Menu Item".equals(d.getTitle())));
        }

        /**
         * Fills one text field of the dialog with this title, presses Ok and waits until the
         * dialog closes. An index past the last field throws, which fails the scenario.
         */
        private static void fillDialog(String title, int index, String text) throws Exception {
            JDialog dialog = find(JDialog.class, d -> d.isShowing() && title.equals(d.getTitle()));
            JTextField field = fields(dialog).get(index);
            SwingUtilities.invokeAndWait(() -> field.setText(text));
            click("Ok");
            waitFor(() -> !dialog.isShowing());
        }

        /** Copies Hello.class into the custom folder and picks it in the first Add of the installer's custom classes. */
        private static File addHello(Interaction interaction, String cwd) throws Exception {
            File dir = new File(cwd, "custom");
            dir.mkdirs();
            File hello = new File(dir, "Hello.class");
            // Copies Hello.class from the classpath folder that Hello was loaded from, which
            // requires it to come from a directory. Files.copy fails if the target exists, so
            // addHello can run only once for each data folder.
            Files.copy(new File(new File(Class.forName("Hello").getProtectionDomain().getCodeSource().getLocation().toURI()), "Hello.class").toPath(), hello.toPath());
            SwingUtilities.invokeLater(interaction.customBeforeInstallButton::doClick);
            javax.swing.JFileChooser chooser = find(javax.swing.JFileChooser.class, c -> c.isShowing());
            // Selection and approval run in one event-thread task, so the chooser closes with
            // Hello.class chosen.
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFiles(new File[] { hello });
                chooser.approveSelection();
            });
            return hello;
        }

        /**
         * Sends WINDOW_CLOSING, the event a title-bar close sends, so the window's closing
         * listeners and close operation run just as they would for a user.
         */
        private static void close(java.awt.Window window) throws Exception {
            SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new java.awt.event.WindowEvent(window, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        }

        /**
         * Copies the list's model into a List so its toString can be compared, for example
         * "[Hello]".
         */
        private static String items(javax.swing.JList list) {
            List<Object> items = new Vector<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                items.add(list.getModel().getElementAt(i));
            }
            return items.toString();
        }

        /**
         * Gathers the dialog's text fields depth-first, a parent before its children, so indexes
         * follow the component tree.
         */
        private static List<JTextField> fields(Dialog dialog) {
            List<JTextField> fields = new Vector<>();
            collect(dialog, JTextField.class, fields);
            return fields;
        }

        /**
         * Returns the first match in the same depth-first order; it throws if the dialog has none.
         */
        private static <T> T first(Dialog dialog, Class<T> type) {
            List<T> found = new Vector<>();
            collect(dialog, type, found);
            return found.get(0);
        }

        /**
         * Visits the component itself before recursing into the children of any Container, so
         * nested panels are searched too.
         */
        private static <T> void collect(java.awt.Component c, Class<T> type, List<T> found) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof java.awt.Container) {
                for (java.awt.Component child : ((java.awt.Container) c).getComponents()) {
                    collect(child, type, found);
                }
            }
        }

        /**
         * Polls every 100 ms for up to 20 seconds, well under the parent's 60-second limit. On
         * timeout it throws an AssertionError, which main turns into exit code 1.
         */
        private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(100);
            }
        }
    }
}
