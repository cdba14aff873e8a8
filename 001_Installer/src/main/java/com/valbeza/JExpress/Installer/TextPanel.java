/*
 * Loads a text resource and shows it in a read-only, word-wrapped text area. setTextFilename
 * starts a background thread that reads the resource into text, trying a language-suffixed name
 * first. The volatile flags gotFile and active coordinate that thread with the wizard's setActive
 * calls. Next is enabled only once the file is loaded and the panel is active, by whichever of the
 * two happens last. While inactive the area shows a single space; until loading succeeds, text
 * holds the localized LoadingFile placeholder.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;

public class TextPanel extends WizardPanel implements InstallPropertyNames, Runnable {
    final boolean debugging = false;

    final String Loading = "loading";
    final String Displaying = "displaying";

    JTextArea textArea;
    JViewport displayViewport;
    Log log;

    /**
     * Holds the placeholder until getFile replaces it with a fresh buffer; getText exposes it to
     * subclasses.
     */
    StringBuffer text;
    String filename;
    Thread thread;
    boolean startedRun = false;
    /**
     * Both flags are written and read across the loader thread and the wizard's thread, hence
     * volatile.
     */
    volatile boolean gotFile = false;
    volatile boolean active = false;
    boolean isHtml = false;

    public boolean isNextButtonEnabled() {
        return false;
    }
    
    /**
     * Each call made before a successful load starts a new loader thread. After the load, a new
     * name is stored but never read.
     */
    protected void setTextFilename(String filename) {
        log("Setting filename to " + filename);
        this.filename = trimFilename(filename);

        // The extension check ignores case, so "README.HTM" counts.
        isHtml = this.filename.toLowerCase().endsWith(".html") || this.filename.toLowerCase().endsWith(".htm");

        if (!gotFile)
            new Thread(this).start();
    }

    protected StringBuffer getText() {
        return text;
    }

    /**
     * Does nothing while the panel is inactive, so a loader finishing in the background leaves the
     * Next button alone.
     */
    private void setNextButtonEnabled(boolean enabled) {
        if (active)
            getNextButton().setEnabled(enabled);
    }

    public void getFile() {
        setNextButtonEnabled(false);

        log("getting file");
        try {
            if (filename == null)
                throw new FileNotFoundException("null");
            if (filename.length() <= 0)
                throw new FileNotFoundException(filename);

            File input;
            InputStream inputStream;

            // Example: language "fr" and filename "license.txt" try resource "license.txt.fr"
            // first, then "license.txt".
            String extension = "." + JExpressInstaller.getInstaller().getLanguage();
            log("extension " + extension);

            log("filename is " + filename + extension);
            input = new File(filename + extension);

            // try the language specific file first, then the default file
            String name = input.getName();
            inputStream = JExpressInstaller.getInstaller().getResourceAsStream(name);
            if (inputStream == null) {
                log("trying default filename " + filename);
                input = new File(filename);
                inputStream = JExpressInstaller.getInstaller().getResourceAsStream(input.getName());
            }
            if (inputStream == null)
                throw new FileNotFoundException(filename);

            LineEndingInputFilter converter = new LineEndingInputFilter(filename, inputStream);
            BufferedReader reader = new BufferedReader(new InputStreamReader(converter));

            text = new StringBuffer();
            // Each line is re-ended with the platform line separator, whatever ending the source
            // used.
            String nextLine = reader.readLine();
            while (nextLine != null) {
                log(nextLine);
                text.append(nextLine + System.getProperty("line.separator"));
                nextLine = reader.readLine();
                // Yields after every line so a long file does not hog the processor while the
                // wizard runs.
                Thread.yield();
            }

            reader.close();

            converter.close();
            inputStream.close();

            log(input.getPath() + " received");
            // showText runs before gotFile is set. If the panel is active the text appears at
            // once; otherwise setActive shows it later.
            showText();

            gotFile = true;
            if (active) {
                log("Panel is already active");
                setNextButtonEnabled(true);
            }
        } catch (Exception e) {
            String note = "Unable to load text file " + filename;
            JExpressInstaller.getInstaller().logException(this, note, e);
        }
    }

    /**
     * Runs on every activation change. Leaving the panel blanks the text, and returning shows the
     * loaded text or the placeholder.
     */
    public void setActive(boolean active) {
        log("Panel active: " + String.valueOf(active));
        this.active = active;

        // Next is enabled here only if the loader has already set gotFile; otherwise the loader
        // enables it when it finishes while the panel is active.
        setNextButtonEnabled(gotFile);
        showText();
    }

    public void run() {
        if (!gotFile)
            getFile();
        // Repeats the final enable after getFile, covering a panel activated while loading
        // finished.
        setNextButtonEnabled(gotFile);
    }

    void debug(String s) {
        if (debugging)
            System.out.println(getClass().getName() + ": " + s);
    }

    class Action implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Object object = e.getSource();
        }
    }

    /**
     * An inactive panel shows a single space instead of the text.
     */
    private void showText() {
        if (active) {
            log("Showing text: " + text.toString());
            if (isHtml) {
            }
            updateText(text.toString());
        } else {
            updateText(" ");
        }
    }

    private void updateText(String text) {
        UiUtilities.update(textArea, text);
        // Reads the view position before the update and hands the same point back afterwards, so
        // the scroll position is meant to stay put.
        Point position = displayViewport.getViewPosition();
        UiUtilities.update(displayViewport, position);
    }

    /**
     * Backslashes take priority: "a/b\c/d.txt" cuts at the backslash and gives "c/d.txt"; a slash
     * is used only when there is no backslash.
     */
    private String trimFilename(String name) {
        int x = name.lastIndexOf('\\');

        if (x < 0)
            x = name.lastIndexOf('/');

        if (x >= 0)
            name = name.substring(x+1);

        return name;
    }

    private String getLocalizedString(String name) {
        JExpressInstaller ji = JExpressInstaller.getInstaller();

        String localized = ji.getLocalizedString(name);

        return localized;
    }

    private void log(String s) {
        log.write(s);
    }

    private void log(Exception e) {
        log.write(e);
        e.printStackTrace();
    }

    public TextPanel(PropertyList pl, Log el) {
        super(pl, el);

        // Trace output goes to this separate "textpanel" log; exceptions during loading go through
        // the installer's logException.
        log = new Log("textpanel");
        text = new StringBuffer(getLocalizedString("LoadingFile"));

        int margin = 12;
        EmptyBorder emptyBorder = new EmptyBorder(margin, margin, margin, margin);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);

        JPanel panel = new JPanel();

        GridBagControl gbc = new GridBagControl(panel);
        GridBagConstraints globalConstraints = gbc.getConstraints();
        globalConstraints.fill = GridBagConstraints.BOTH;
        globalConstraints.weightx = 1;
        globalConstraints.weighty = 1;

        textArea = new JTextArea(text.toString());
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        // Horizontal scrolling is never shown because the area wraps words to its width.
        JScrollPane scroller = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        displayViewport = scroller.getViewport();
        displayViewport.add(textArea);
        gbc.endRow(globalConstraints, scroller);

        add(panel);

        new Action();
    }
}
