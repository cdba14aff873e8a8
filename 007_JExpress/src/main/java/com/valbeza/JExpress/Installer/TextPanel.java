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

/**
*   This class displays a text file.
*/
public class TextPanel extends WizardPanel implements InstallPropertyNames, Runnable {

	final String Loading = "loading", Displaying = "displaying";
	final boolean debugging = false;
	JTextArea textArea;
	JViewport displayViewport;
	Log log;
	StringBuffer text;
	String filename;
	Thread thread;
	volatile boolean startedRun = false, gotFile = false, active = false, isHtml = false;
	volatile boolean loadFailed = false;

	/**
	*   Reads the text file.
	*/
	public void getFile() {
		setNextButtonEnabled(false);
		log("getting file");
		try {
			if (filename == null) {
				throw new FileNotFoundException("null");
			}
			if (filename.length() <= 0) {
				throw new FileNotFoundException(filename);
			}
			String defaultFilename = filename;
			// The language-suffixed resource is tried first, e.g. "license.txt" with language "en"
			// becomes "license.txt.en"; the bare name is the fallback.
			String extension = "." + JExpressInstaller.getInstaller().getLanguage();
			log("extension " + extension);
			log("filename is " + filename + extension);
			File defaultFile = new File(filename + extension);
			// Only the last name segment is used for the resource lookup.
			InputStream inStream = JExpressInstaller.getInstaller().getResourceAsStream(defaultFile.getName());
			if (inStream == null) {
				// Use the default file if the indexed file isn't present
				log("trying default filename " + filename);
				defaultFile = new File(filename);
				inStream = JExpressInstaller.getInstaller().getResourceAsStream(defaultFile.getName());
			}
			if (inStream == null) {
				throw new FileNotFoundException(filename);
			}
			// The filter is given the base filename, not the language-suffixed one.
			LineEndingInputFilter endingInput = new LineEndingInputFilter(defaultFilename, inStream);// filter new line characters
			BufferedReader reader = new BufferedReader(new InputStreamReader(endingInput));
			text = new StringBuffer();
			String line = reader.readLine();
			while (line != null) {
				log(line);
				// Every line, including the last, ends with the platform line separator.
				text.append(line + System.getProperty("line.separator"));
				line = reader.readLine();
				Thread.yield();
			}

			reader.close();
			endingInput.close();
			inStream.close();

			log(defaultFile.getPath() + " received");

			showText();
			// Set after showText, so a waiting setActive finds the text already loaded.
			gotFile = true;
			if (active) {
				log("Panel is already active");
				setNextButtonEnabled(true);
			}
		} catch (Exception e) {
			// Failures are logged and flagged; gotFile stays false and Next stays disabled.
			loadFailed = true;
			String msg = "Unable to load text file " + filename;
			JExpressInstaller.getInstaller().logException(this, msg, e);
		}
		return;
	}

	/**
	*   Sets panel active state.
	*   
	*   @param isActive
	*/
	public void setActive(boolean isActive) {
		log("Panel active: " + String.valueOf(isActive));

		// Set before the wait so the loader thread's button and text updates take effect once the
		// file arrives.
		active = isActive;

		// Returns once a load succeeds and sets gotFile, or a load fails.
		while (!gotFile && !loadFailed) {
			Thread.yield();
		}

		setNextButtonEnabled(gotFile);
		showText();
	}

	/**
	*   Runs the thread to read the file.
	*/
	public void run() {
		if (!gotFile) {
			getFile();
		}
		setNextButtonEnabled(gotFile);
	}

	/**
	*   Always returns false.
	*   
	*   @return false
	*/
	public boolean isNextButtonEnabled() {
		// The Next button is driven directly through setNextButtonEnabled instead.
		return false;
	}

	/**
	*   Sets the text filename.
	*   
	*   @param filenameStr
	*/
	protected void setTextFilename(String filenameStr) {
		log("Setting filename to " + filenameStr);
		filename = trimFilename(filenameStr);
		boolean html = false;
		if (filename.toLowerCase().endsWith(".html") || filename.toLowerCase().endsWith(".htm")) {
			html = true;
		}
		isHtml = html;
		// Each call starts a new loader thread until a file has loaded; run checks gotFile again
		// before reading.
		if (!gotFile) {
			new Thread(this).start();
		}
	}

	/**
	*   Gets the text.
	*   
	*   @return the text
	*/
	protected StringBuffer getText() {
		return text;
	}

	/**
	*   Sets the "Next" button enabled state if this panel is active.
	*   
	*   @param isEnabled
	*/
	private final void setNextButtonEnabled(boolean isEnabled) {
		// Ignored while inactive; setActive applies the state again when the panel becomes active.
		if (active) {
			getNextButton().setEnabled(isEnabled);
		}
	}

	/**
	*   Displays the text.
	*/
	private final void showText() {
		if (active) {
			log("Showing text: " + text.toString());
			if (isHtml) {
				updateText(text.toString());
			} else {
				updateText(text.toString());
			}
		} else {
			// While inactive, the area holds a single space instead of the text.
			updateText(" ");
		}
	}

	/**
	*   Updates the displayed text.
	*/
	private final void updateText(String str) {
		UiUtilities.update(textArea, str);
		Point point = displayViewport.getViewPosition();
		// Restores the earlier scroll position after the text is replaced.
		UiUtilities.update(displayViewport, point);
	}

	/**
	*   Strips off the filename's path.
	*/
	private final String trimFilename(String filenameStr) {
		// A backslash takes precedence over a slash: "a/b\c" gives "c", but "a\b/c" gives "b/c".
		int len = filenameStr.lastIndexOf('\\');
		if (len < 0) {
			len = filenameStr.lastIndexOf('/');
		}
		if (len >= 0) {
			filenameStr = filenameStr.substring(len + 1);
		}
		return filenameStr;
	}

	/**
	*   Gets a localized string.
	*/
	private final String getLocalizedString(String key) {
		return JExpressInstaller.getInstaller().getLocalizedString(key);
	}

	/**
	*   Logs a message.
	*
	*   @param msg the log message
	*/
	private final void log(String msg) {
		log.write(msg);
	}

	/**
	*   Logs an exception.
	*
	*   @param e the exception
	*/
	private final void log(Exception e) {
		log.write(e);
		e.printStackTrace();
	}

	/**
	*   Logs a debugging message.  Not logged unless debugging is enabled.
	*
	*   @param msg the debug message
	*/
	void debug(String msg) {
		if (debugging) {
			log.write(msg);
		}
	}

	/**
	*   Constructor
	*
	*   @param propsList
	*   @param logger
	*/
	public TextPanel(PropertyList propsList, Log logger) {
		super(propsList, logger);
		// Writes to its own "textpanel" log, not the logger passed in.
		log = new Log("textpanel");
		String str = getLocalizedString("LoadingFile");                   // Loading
		// Shows the localized loading message until the file text replaces it.
		text = new StringBuffer(str);
		EmptyBorder border = new EmptyBorder(12, 12, 12, 12);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(border);
		JPanel controlsPanel = new JPanel();
		GridBagControl gb = new GridBagControl(controlsPanel);
		GridBagConstraints c = gb.getConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		textArea = new JTextArea(text.toString());
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		displayViewport = scrollPane.getViewport();
		displayViewport.add(textArea);

		gb.endRow(c, scrollPane);
		add(controlsPanel);

		Action action = new Action();
	}

	/**
	*   A class for action notification
	*/
	class Action implements ActionListener {

		/**
		*   Is called whenever an action takes place within the component.
		*   Handles Listener actions.
		*
		*   @param evt the action event
		*/
		public void actionPerformed(ActionEvent evt) {
			Object obj = evt.getSource();
		}
	}
}
