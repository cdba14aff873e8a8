package com.valbeza.JExpress.Installer;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel that displays a text or HTML file, such as a readme file.
 * The file is loaded in a background thread and shown once the
 * panel has been entered.
 */
public class TextPanel extends WizardPanel implements InstallPropertyNames
{
    private static final String Loading = "loading";
    private static final String Displaying = "displaying";
    
    private static final boolean debugging = false;
    
    private static final long MaxSilentLoadingTime = 1;
    
    /**
     * Evaluated when the class loads, so the installer must already exist before TextPanel is
     * first used.
     */
    private static final String LoadingString = TextPanel.getLocalizedString("LoadingFile");
    
    private static Log log = new Log("textpanel");
    
    protected String filename; // the filename of the text file this panel displays
    protected StringBuffer text; // the text read from the file
    protected boolean waitingForFile; // true while the file is being loaded
    protected boolean gotFile; // true if the file has been read
    protected boolean textShown; // true if the text from the file has been displayed
    protected boolean stoppedWaiting; // true if we stop waiting for the file
    protected boolean isHtml; // true if the file is written in HTML
    
    protected boolean active; // true if the panel has been entered but not yet left
    protected JEditorPane textPane; // the viewer component
    protected JScrollPane textScrollPane; // pane for the viewer component
    protected Color backgroundColor; // color used for the text viewer background
    private Color foregroundColor;
    
    private Thread waitThread;
    private boolean startedRun;
    
    //
    // WizardPanel
    //
    
    public static String getLocalizedString(String s)
    {
        return com.valbeza.JExpress.Installer.Installer.getInstaller().getLocalizedString(s);
    }
    
    /**
     * Starts waiting for the text file (if it has not already been read)
     * and handles the silent install mode.
     */
    public void enter()
    {
        PropertyList properties = getPropertyList();
        // Silent installs show nothing. gotFile is forced true so isOk() passes and the panel
        // moves straight on.
        boolean silent = properties.getBooleanProperty("silentInstall", false);
        if (silent) {
            // don't do anything for silent installs
            gotFile = true;
            log("silent install; skipping "+getName());
            showNextPanel();
        } else {
            synchronized (this) {
                active = true;
                // While loading is still running, LoadFile calls stopWaiting() itself once it sees
                // active set.
                if (waitingForFile) {
                    log("waiting for file to be loaded");
                } else {
                    log("already stopped waiting");
                    // Loading has already ended, successfully or not, so the result is handled now.
                    stopWaiting();
                }
            }
        }
    }
    
    /**
     * Sets active to false.
     */
    public void leave()
    {
        active = false;
    }
    
    /**
     * @return True if we got the text from the file, false if not.
     */
    public boolean isOk()
    {
        log("isOk: "+gotFile);
        return gotFile;
    }
    
    /**
     * @return textShown, true if the viewer component shows a text file.
     */
    public boolean isNextButtonEnabled()
    {
        return textShown;
    }
    
    /**
     * If the panel is active, sets the state of the Next button and makes it
     * the default button.
     * @param b Desired state of the Next button.
     */
    public void setNextButtonEnabled(boolean b)
    {
        // Ignored while another panel is showing, so a late load cannot change that panel's
        // buttons.
        if (active) {
            super.setNextButtonEnabled(b);
            setDefaultButton(WizardPanel.NextButton);
        }
    }
    
    //
    // TextPanel
    //
    
    /**
     * Set the name of the text file this panel will display.
     */
    protected void setTextFilename(String s)
    {
        log("Setting filename to "+s);
        if (filename == null) {
            // Records a stack trace when a filename is set on a panel that had none before.
            log.write(new Throwable());
        }
        filename = trimFilename(s);
    }
    
    /**
     * Sets the background color, and updates the background if the text pane
     * has already been created.
     */
    protected void setBackgroundColor(Color c)
    {
        backgroundColor = c;
        if (textPane != null) {
            textPane.setBackground(backgroundColor);
            log("set background color");
        }
    }
    
    /**
     * Sets the foreground color, and updates the foreground if the text pane
     * has already been created.
     */
    protected void setForegroundColor(Color c)
    {
        foregroundColor = c;
        if (textPane != null) {
            textPane.setForeground(foregroundColor);
        }
    }
    
    /**
     * If we were unable to get the text, report the failure
     * to the log and to the user.
     */
    protected void reportLoadFileFailed()
    {
        String s = "Unable to load file "+filename;
        log(s);
        com.valbeza.ui.UserNotices.noteError(s, "OK");
    }
    
    /**
     * Go to the next panel if there is a load failure.
     */
    protected void quitAfterFailure()
    {
        log("skipping to next panel");
        showNextPanel();
    }
    
    /**
     * Creates the text viewer component that this panel will use.
     */
    protected JPanel getPanel()
    {
        setLayout(new BorderLayout()); // enable swing to resize our panel
        setBorder(com.valbeza.ui.UiLayoutUtilities.getMarginBorder(12));
        
        JPanel panel = new JPanel();
        GridBagControl gb = new GridBagControl(panel);
        
        // we need a default background color
        // before we have adjusted to the text background color
        backgroundColor = panel.getBackground();
        
        textPane = new JEditorPane();
        textPane.setEditable(false);
        textPane.setBorder(com.valbeza.ui.UiLayoutUtilities.getMarginBorder(5));
        // Only on Mac is a loading message shown while the file is read.
        if (OS.isMac()) {
            textPane.setText(LoadingString);
        }
        
        textScrollPane = new JScrollPane(textPane);
        textScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        textScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
        GridBagConstraints constraints = gb.getConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        gb.endRow(constraints, textScrollPane);
        
        return panel;
    }
    
    /**
     * @return The loaded text
     */
    protected StringBuffer getText()
    {
        return text;
    }
    
    /**
     * @return The current background color of the panel
     */
    protected Color getBackgroundColor()
    {
        return backgroundColor;
    }
    
    /**
     * @return The current foreground color of the panel
     */
    protected Color getForegroundColor()
    {
        return foregroundColor;
    }
    
    /**
     * Update the viewer component with the loaded text.
     */
    protected void showText()
    {
        showText(text.toString(), isHtml);
    }
    
    /**
     * Update the viewer component with the text.
     */
    protected void showText(String s)
    {
        showText(s, false);
    }
    
    /**
     * Update the viewer component with the text.
     */
    protected synchronized void showText(String s, boolean isHtml)
    {
        if (s != null) {
            log("Showing text: " + s);
            
            try {
                String contentType = null;
                if (isHtml) {
                    contentType = "text/html";
                } else {
                    contentType = "text/plain";
                }
                log("content type: " + contentType);
                
                // The content type must be set before the text, because changing it replaces the
                // document and its editor kit.
                textPane.setContentType(contentType);
                log("updating text");
                textPane.setText(s.toString());
                
                // scroll to the top
                textPane.setCaretPosition(0);
                
                // Only set once display succeeded. If it throws, Next stays disabled.
                textShown = true;
                log("text shown");
            } catch (Exception e) {
                // Display errors are logged, not rethrown, so the wizard keeps running.
                com.valbeza.JExpress.Installer.Installer.getInstaller().logException(this, "Unexpected exception displaying text", e);
            }
        } else {
            log("Attempted to show null text");
            log.write(new Throwable());
        }
    }
    
    //
    // logging
    //
    
    protected void log(String s) {
        log.write(s);
        debug(s);
    }
    
    protected void log(Throwable t) {
        log.write(t);
        t.printStackTrace();
        debug(t.getMessage());
    }
    
    private final void debug(String s) {
    }
    
    //
    // private work methods
    //
    
    /**
     * Stop waiting for file to be loaded and update the panel after loading is done.
     */
    private final synchronized void stopWaiting() {
        (new TextSwingWorker()).execute();
    }
    
    private class TextSwingWorker extends com.valbeza.ui.SwingWorker {
        public Object doInBackground()
        {
            // Guards against handling the result twice, so a failure is reported and the panel
            // skipped only once.
            if (!stoppedWaiting) {
                stoppedWaiting = true;
                if (!gotFile) {
                    reportLoadFileFailed();
                    quitAfterFailure();
                }
            }
            return new Object();
        }
        public void done()
        {
            // done() runs on the Swing event thread, where updating the text pane and buttons
            // belongs.
            if (gotFile) {
                showText();
                setNextButtonEnabled(gotFile);
            }
        }
    }
    
    /**
     * Gets the filename with the installer's language appended.
     * If that fails, gets the default filename.
     * @return Filename.
     */
    private final String getLocalizedName() {
        String s = filename;
        try {
            if (filename == null) {
                log("filename not defined");
                throw new FileNotFoundException("null");
            } else if (filename.length() <= 0) {
                log("file not found: filename");
                throw new FileNotFoundException(filename);
            } else {
                // The language is appended after the full name, for example "readme.txt" with "fr"
                // gives "readme.txt.fr".
                s = filename + '.' + Installer.getInstaller().getLanguage();
            }
        } catch (Exception e) {
            // Any failure, including a null or empty filename, falls back to the name as given,
            // which may itself be null.
            s = filename;
            String msg = "Unable to get localized file for " + filename;
            log(msg);
            Installer.getInstaller().logException(this, msg, e);
        }
        return s;
    }
    
    /**
     * Reads text from a text file and stores it in text.
     * @return True if no error, false if error.
     */
    private final boolean readFile(InputStream in, String filename) {
        boolean ok = false;
        int lines = 0;
        
        try {
            InputStream stream = null;
            
            // HTML is chosen by the extension of the original name, not the localized one.
            if ((filename.endsWith(".html")) || (filename.endsWith(".htm"))) {
                isHtml = true;
            } else {
                isHtml = false;
            }
            
            if (isHtml) {
                log("reading html file");
                stream = in;
            } else {
                log("reading text file");
                // Only plain text is passed through the line-ending filter. HTML is read as is.
                stream = new LineEndingInputFilter(filename, in);
            }
            
            // Decodes with the platform's default charset.
            BufferedReader buff = new BufferedReader(new InputStreamReader(stream));
            text = new StringBuffer();
            log("instantiated text");
            
            String line = buff.readLine();
            
            while (line != null) {
                // periodically give other threads a chance to run
                if (lines > 1000 && !OS.isMac()) {
                    lines = 0;
                    TimeSharer.yield();
                }
                lines++;
                
                // Blank plain-text lines become a single space so they still show as empty rows.
                // HTML ignores such whitespace.
                if ((line.trim().length() <= 0) && (!isHtml)) { // except for html, add a blank line to the text pane
                    line = " ";
                    log("added blank space to line");
                }
                
                // readLine strips line terminators, so the platform separator is added back.
                text.append(line + System.getProperty("line.separator"));
                log(line);
                
                line = buff.readLine();
            } // finished all of the lines
            
            // Set before closing, so a failing close is still caught below and turns the result
            // back to false.
            ok = true;
            buff.close();
            // The filter wraps the caller's stream, which the caller closes itself.
            if (stream != in) {
                stream.close();
            }
            log("finished reading file");
        } catch (Exception e) {
            ok = false;
            String msg = "Unable to load file: " + this.filename;
            log(msg);
            Installer.getInstaller().logException(this, msg, e);
        }
        return ok;
    }
    
    /**
     * Removes leading directory path from a filename.
     * @param s Filename.
     * @return Filename without path.
     */
    private final String trimFilename(String s) {
        String filename = s;
        // A backslash takes precedence. Slashes are only searched when there is none, so
        // "a\\b/c.txt" gives "b/c.txt" and "docs/readme.txt" gives "readme.txt". A null name
        // throws.
        int backSlash = s.lastIndexOf('\\');
        if (backSlash < 0) {
            backSlash = s.lastIndexOf('/');
        }
        if (backSlash >= 0) {
            filename = s.substring(backSlash + 1);
        }
        return filename;
    }
    
    /**
     * Loads text from the file in the background, trying the localized
     * filename first and then the default filename.
     */
    private class LoadFile extends Thread {
        private TextPanel textPanel;
        
        // @param textPanel The panel that wants the file loaded.
        private LoadFile(TextPanel textPanel) {
            this.textPanel = textPanel;
        }
        
        public void run() {
            log("getting file");
            
            waitingForFile = true;
            
            try {
                String originalFileName = filename;
                String translatedFileName = getLocalizedName();
                
                InputStream stream = null;
                
                // first, try translated filename
                {
                    File file = new File(translatedFileName);
                    
                    try {
                        log("trying localized filename " + translatedFileName);
                        // Resources are looked up by their last path component only.
                        stream = Installer.getInstaller().getResourceAsStream(file.getName());
                    } catch (Exception e) {
                        log(e);
                    }
                    
                    // Falls back to the unlocalized name when no translated resource exists.
                    if (stream == null) {
                        // try original filename
                        log("trying default filename " + filename);
                        file = new File(filename);
                        stream = Installer.getInstaller().getResourceAsStream(file.getName());
                    }
                }
                
                if (stream == null) {
                    // bail if we can't find the file
                    throw new FileNotFoundException(filename);
                }
                
                // read the file
                gotFile = readFile(stream, originalFileName);
                log("gotFile after readFile() " + gotFile);
                stream.close();
            } catch (Exception e) {
                String msg = "Unable to load file: " + filename;
                log(msg);
                Installer.getInstaller().logException(this, msg, e);
            }
            // Cleared even after a failure, so a later enter() still calls stopWaiting(), which
            // reports the failure and skips the panel.
            synchronized (TextPanel.this) {
                waitingForFile = false;
                // If the panel has not been entered yet, enter() handles the result later because
                // waitingForFile turns false.
                if (active) {
                    log("finished waiting for file");
                    stopWaiting();
                }
            }
        }
    }
    
    private final void initState()
    {
        // Starts true so a panel entered before the loader thread runs still waits for it.
        waitingForFile = true; // true while the file is being loaded
        gotFile = false; // true if the file has been read
        textShown = false; // true if the text from the file has been displayed
        stoppedWaiting = false; // true if we stop waiting for the file
        isHtml = false; // true if the file is written in HTML
        
        active = false; // true if the panel has been entered but not yet left
        textPane = null; // the viewer component
        textScrollPane = null; // pane for the viewer component
        
        startedRun = false;
    }
    
    public TextPanel(PropertyList properties, String s)
    {
        super(properties);
        
        initState();
        
        filename = trimFilename(s);
        
        // The text pane must exist before loading starts, because the loader may finish and
        // display text at any time.
        add(getPanel());
        
        (new LoadFile(this)).start();
    }
}
