/*
 * Edits an ordered list of custom class file names for one program in a modal dialog and hands it
 * back as a single space-separated string. The caller passes the current string to
 * setCustomClassFiles, shows the dialog, then reads isOk, getCustomClassFiles and
 * getCustomClassDirname. The string is split into the classFiles list, which the Add, Delete, Up
 * and Down buttons edit and which is pushed back into the JList after each change. Add opens a
 * SelectCustomClassDialog and appends its picks through AddSwinger; if the string is empty when
 * the dialog is shown, Add opens at once.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UiLayoutUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class CustomClassesDialog
	extends JDialog
	implements JExpressConstants {

	/**
	 * Lowercased in the constructor; used in the list tooltip and passed on to the selection
	 * dialog.
	 */
	private final String customClassesType;
	private final String programName;
	/**
	 * May start empty, in which case the first successful Add takes the directory chosen in the
	 * selection dialog. It must not be null, since AddSwinger calls length on it.
	 */
	private String customClassesDir;

	/**
	 * Stays null until setCustomClassFiles; an empty string here makes setVisible(true) open Add
	 * automatically, while null does not.
	 */
	private String customClassFiles = null;

	private JList list = null;
	private JButton addButton = null;
	private JButton deleteButton = null;
	private JButton upButton = null;
	private JButton downButton = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JButton helpButton = null;

	/**
	 * Created only by showCustomClassFiles, so setCustomClassFiles must run before
	 * getCustomClassFiles or any button that edits the list.
	 */
	private List classFiles;
	private Interaction interaction;
	/**
	 * Starts true. Only Cancel, closing the window, or aborting the first Add, sets it false.
	 */
	private boolean userOk = true;
	private Log log = new Log("customclasses");

	public CustomClassesDialog(String customClassesType, String programName, String customClassDir, Interaction interaction) {
		super(UiLayoutUtilities.forceJFrameParent(interaction), true);
		this.customClassesType = customClassesType.toLowerCase();
		this.programName = programName;
		this.customClassesDir = customClassDir;
		this.interaction = interaction;
		log.write("customClassesType: " + this.customClassesType);
		log.write("programName: " + this.programName);
		log.write("customClassesDir: " + this.customClassesDir);
		// addPanel creates every button that addListeners attaches to, so this order is required.
		addPanel();
		addListeners();
		log.write("custom classes dialog ready");
	}

	public void setCustomClassFiles(String classfiles) {
		this.customClassFiles = classfiles;
		showCustomClassFiles();
	}

	public String getCustomClassFiles() {
		// Rebuilds the string from the list instead of returning the value set earlier; entries A,
		// B, C give "A B C", and an empty list gives "".
		this.customClassFiles = "";
		for (int i = 0; i < this.classFiles.size(); i++) {
			if (this.customClassFiles.length() > 0) {
				this.customClassFiles += " ";
			}
			this.customClassFiles += new String((String)this.classFiles.get(i));
		}
		log.write("custom class files: " + this.customClassFiles);
		return this.customClassFiles;
	}

	public String getCustomClassDirname() {
		return this.customClassesDir;
	}

	public boolean isOk() {
		return this.userOk;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// Runs Add before the dialog is on screen, so isVisible is still false inside
			// addButtonClicked, which is how it tells this automatic Add from a click. Only an
			// exactly empty string triggers it; null or a string of spaces does not.
			if ((this.customClassFiles != null) && (this.customClassFiles.length() <= 0)) {
				addButtonClicked();
			}
		}
		super.setVisible(visible);
	}

	private void setDialogEnabled(boolean enabled) {

		// Delete needs at least one entry and Up/Down at least two; a null list counts as empty.
		boolean hasFiles = ((this.classFiles != null) && (this.classFiles.size() > 0));
		boolean hasMultiple = hasFiles && (this.classFiles.size() > 1);

		this.list.setEnabled(enabled);
		this.addButton.setEnabled(enabled);
		this.deleteButton.setEnabled(enabled && hasFiles);
		this.upButton.setEnabled(enabled && hasMultiple);
		this.downButton.setEnabled(enabled && hasMultiple);
		this.okButton.setEnabled(enabled);
		this.cancelButton.setEnabled(enabled);
		this.helpButton.setEnabled(enabled);
	}

	private void addButtonClicked() {
		log.write("add button clicked");
		// Locks this dialog while the selection dialog is up; each branch below either re-enables
		// it or closes it.
		setDialogEnabled(false);

		SelectCustomClassDialog addDialog = new SelectCustomClassDialog(this.customClassesType, this.programName, this.customClassesDir, this);
		// Also locks the main window panels until the modal selection dialog returns.
		this.interaction.setEnabledPanels(false);
		addDialog.setVisible(true);
		log.write("SelectCustomClassDialog visible");
		this.interaction.setEnabledPanels(true);

		if (addDialog.isOk()) {
			log.write("added classes");
			// AddSwinger appends the picks and re-enables the dialog when done, so nothing is
			// re-enabled on this branch.
			new AddSwinger(addDialog).execute();
		} else if (isVisible()) {
			log.write("SelectCustomClassDialog canceled");
			setDialogEnabled(true);
		} else {
			log.write("aborted adding classes");
			// Not visible means this was the automatic Add from setVisible, and cancelling it
			// cancels the whole dialog.
			this.userOk = false;
			Runnable exitRunnable = new Runnable() {
				public void run() {
					exit();
				}
			};
			// Queued instead of called directly because setVisible has not yet shown the dialog;
			// the queued exit runs once the modal dialog starts handling events and closes it
			// again.
			SwingUtilities.invokeLater(exitRunnable);
		}

	} //addButtonClicked()

	private void deleteButtonClicked() {
		int[] selIndices = this.list.getSelectedIndices();
		if (selIndices != null) {
			// Removes from the highest index down so earlier removals do not shift positions still
			// to be removed; a selection of 1 and 3 removes index 3 first, then 1.
			for (int i = selIndices.length - 1; i >= 0; i--) {
				int index = selIndices[i];
				this.classFiles.remove(index);
			}
			UiLayoutUtilities.update(this.list, this.classFiles);
			setDialogEnabled(true);
		}

	} //deleteButtonClicked()

	private void upButtonClicked() {
		int index = this.list.getSelectedIndex();
		// Excludes both no selection (-1) and the top entry; index 2 moves to 1 and stays selected
		// and scrolled into view.
		if (index > 0) {
			String file = (String) this.classFiles.get(index);
			this.classFiles.remove(index);
			this.classFiles.add(index - 1, file);
			UiLayoutUtilities.update(this.list, this.classFiles);
			this.list.setSelectedIndex(index - 1);
			this.list.ensureIndexIsVisible(this.list.getSelectedIndex());
		}

	} //upButtonClicked()

	private void downButtonClicked() {
		int index = this.list.getSelectedIndex();
		// Excludes no selection and the last entry; with three entries index 2 is ignored, while
		// index 0 moves to 1.
		if ((index >= 0) && (index + 1 < this.classFiles.size())) {
			String file = (String) this.classFiles.get(index);
			this.classFiles.remove(index);
			this.classFiles.add(index + 1, file);
			UiLayoutUtilities.update(this.list, this.classFiles);
			this.list.setSelectedIndex(index + 1);
			this.list.ensureIndexIsVisible(this.list.getSelectedIndex());
		}

	} //downButtonClicked()

	private void showCustomClassFiles() {

		// Replaces any earlier list, so a second call discards the edits made so far.
		this.classFiles = new Vector();

		// Splits on StringTokenizer's default whitespace, so a file name containing a space
		// becomes two entries and runs of spaces give no empty entries.
		StringTokenizer st = new StringTokenizer(customClassFiles);
		while (st.hasMoreTokens()) {
			String classfile = st.nextToken();
			new File(classfile);
			classFiles.add(classfile);
		}

		UiLayoutUtilities.update(this.list, this.classFiles);
		setDialogEnabled(true);

	} //showCustomClassFiles()

	private void helpButtonClicked() {
		// Picks a manual section by exact, case-sensitive program name; any other name gets the
		// installer section.
		if (this.programName.equals("Updater")) {
			this.interaction.showLocalUrl("Manual/advanced/mandev5.html#CustomizeUpdater", this);
		} else if (this.programName.equals("Uninstaller")) {
			this.interaction.showLocalUrl("Manual/advanced/mandev5.html#CustomizeUninstaller", this);
		} else {
			this.interaction.showLocalUrl("Manual/advanced/mandev5.html#CustomizeInstaller", this);
		}
	}

	private void addClasses(String[] classes) {
		// Appends at the end in the order given, without checking for duplicates.
		for (String classfile : classes) {
			this.classFiles.add(classfile);
		}
	}

	private void addPanel() {
		this.getContentPane().setLayout(new BorderLayout());
		JPanel panel = getMainPanel();
		this.getContentPane().add(panel, BorderLayout.CENTER);
		JPanel buttons = getButtons();
		this.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Title, labels and tooltips are built from programName, so it must be set before addPanel
		// runs.
		this.setTitle(this.programName + "'s Custom Classes");
		this.pack();
		UiLayoutUtilities.centerComponent(this);
	}

	private JPanel getMainPanel() {

		JPanel topPanel = new JPanel();
		GridBagControl gridbag = new GridBagControl(topPanel);
		gridbag.addBlankRow();
		gridbag.addCentered(new JLabel("Custom Classes for the " + this.programName));
		gridbag.addBlankRow();

		//
		// List and its scroll pane
		//
		this.list = new JList();
		this.list.setToolTipText("List of custom class files to " + this.customClassesType);
		JScrollPane listScrollPane = new JScrollPane();
		listScrollPane.getViewport().add(this.list);
		// The viewport size and the 100-pixel strut beside it fix the list's height; the 250-pixel
		// strut on the next row sets a minimum width.
		Dimension scrollPaneSize = new Dimension(300, 100);
		listScrollPane.getViewport().setPreferredSize(scrollPaneSize);
		gridbag.add(Box.createVerticalStrut(100));
		gridbag.endRow(GridBagControl.getListConstraints(), listScrollPane);

		gridbag.endRow(Box.createHorizontalStrut(250));
		gridbag.addVerticalSpace();

		//
		// Buttons
		//
		ButtonsIcons buttonsInfo = new ButtonsIcons();
		buttonsInfo.setShowIcons(this.interaction.showIcons());

		JPanel buttons = new JPanel();
		// With rows fixed at one, GridLayout makes as many columns as there are components, so all
		// five buttons sit in one row.
		buttons.setLayout(new GridLayout(1, 4));

		this.addButton = buttonsInfo.getIconTextButton("Add", "add-valbeza.png");
		this.addButton.setToolTipText("Add a new custom class.");
		buttons.add(this.addButton);

		this.deleteButton = buttonsInfo.getIconTextButton("Delete", "del-valbeza.png");
		this.deleteButton.setToolTipText("Remove selected class from custom classFiles.");
		buttons.add(this.deleteButton);

		this.upButton = buttonsInfo.getIconTextButton("Up", "up-valbeza.png");
		this.upButton.setToolTipText("Move selected class so it runs earlier in the " + this.programName);
		buttons.add(this.upButton);

		this.downButton = buttonsInfo.getIconTextButton("Down", "down-valbeza.png");
		this.downButton.setToolTipText("Move selected class so it runs later in the " + this.programName);
		buttons.add(this.downButton);

		this.helpButton = buttonsInfo.getIconTextButton("Help", "help-valbeza.png");
		this.helpButton.setToolTipText("Learn more about customizing the " + this.programName);
		buttons.add(this.helpButton);

		gridbag.endRow(buttons);
		gridbag.addVerticalSpace();

		return UiLayoutUtilities.addMargin(topPanel);
	}

	private JPanel getButtons() {
		ButtonsIcons buttonsInfo = new ButtonsIcons();
		buttonsInfo.setShowIcons(this.interaction.showIcons());
		JPanel panel = buttonsInfo.getOkCancelPanel(
				"Ok",
				"Accept changes to custom classes",
				"Cancel",
				"Discard changes to custom classes");

		// Ok and Cancel come from the helper's own panel, so their fields are read back from it
		// for the listeners.
		this.okButton = buttonsInfo.getOkButton();
		this.cancelButton = buttonsInfo.getCancelButton();
		return UiLayoutUtilities.addMargin(panel);
	}

	private void addListeners() {

		addWindowListener(new AdvancedWindowAdapter());
		ClassesActionListener actionListener = new ClassesActionListener();

		this.addButton.addActionListener(actionListener);
		this.deleteButton.addActionListener(actionListener);
		this.upButton.addActionListener(actionListener);
		this.downButton.addActionListener(actionListener);
		this.okButton.addActionListener(actionListener);
		this.cancelButton.addActionListener(actionListener);
		this.helpButton.addActionListener(actionListener);

	} //addListeners()

	private void exit() {
		log.write("exiting");
		// Disabling first stops further clicks while the dialog closes.
		setDialogEnabled(false);
		setVisible(false);
		dispose();
	}

	private class ClassesActionListener
		implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == addButton) {
				addButtonClicked();
			} else if (source == deleteButton) {
				deleteButtonClicked();
			} else if (source == upButton) {
				upButtonClicked();
			} else if (source == downButton) {
				downButtonClicked();
			} else if (source == okButton) {
				// Ok and Cancel only set isOk; classFiles keeps the edits in both cases.
				userOk = true;
				exit();
			} else if (source == cancelButton) {
				userOk = false;
				exit();
			} else if (source == helpButton) {
				helpButtonClicked();
			}
		}
	}

	private class AddSwinger
		extends Swinger {

		private SelectCustomClassDialog dialog;
		private String[] classnames = null;

		public AddSwinger(SelectCustomClassDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void swingBefore() {
			// Captures the picks and, if no directory was set yet, adopts the selection dialog's
			// directory; later Adds keep that first directory.
			this.classnames = this.dialog.getSelections();
			if (customClassesDir.length() <= 0) {
				customClassesDir = this.dialog.getCustomClassDirname();
				log.write("custom classes dir: " + customClassesDir);
			}
		}

		@Override
		public void workInBackground() {
			// A null or empty selection leaves the list unchanged.
			if ((this.classnames != null) && (this.classnames.length > 0)) {
				log.write("selected " + this.classnames.length + " classes");
				log.write("selected classnames: " + this.classnames.toString());
				addClasses(this.classnames);
			}
		}

		@Override
		public void swingAfter() {
			// Refreshes the JList from classFiles and re-enables the buttons, which also sets
			// Delete, Up and Down for the new count.
			UiLayoutUtilities.update(list, classFiles);
			setDialogEnabled(true);
		}
	}

	private class AdvancedWindowAdapter extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			Object source = e.getSource();
			// Closing the window counts as Cancel.
			if (source == CustomClassesDialog.this) {
				userOk = false;
				exit();
			}
		}
	}

} //CustomClassesDialog.java
