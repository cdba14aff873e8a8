/*
 * Base panel for one step of a wizard. It keeps its own default-button choice and
 * Previous/Next/Cancel enabled flags, and forwards navigation, button lookup and icon-name queries
 * to the Wizard given to setWizard. A panel counts as current when the wizard's current panel has
 * the same getName, which is the class name; only then may it change which panel is shown or make
 * the wizard refresh its buttons. Most wizard-facing methods dereference the wizard field, so
 * setWizard must come first. The label and icon getters return null here, and the popups are
 * delegated to UiPopups or JOptionPane.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class WizardPanel extends JPanel implements MessageListener {

	/**
	 * Button identifiers are compared by reference, so callers must pass these exact objects, not
	 * equal Integers.
	 */
	public static final Integer NoDefault = new Integer(0);

	public static final Integer PreviousButton = new Integer(1);

	public static final Integer NextButton = new Integer(2);

	public static final Integer CancelButton = new Integer(3);

	private static final Log log = new Log("wizardpanel");

	private PropertyList properties;

	private Wizard wizard;

	/**
	 * This is the panel's own enabled flag; it is set to true by the no-argument constructor,
	 * which every other constructor reaches.
	 */
	private boolean enabled;

	private Integer defaultWizardButton;

	protected boolean nextButtonEnabled;

	private boolean previousButtonEnabled;

	private boolean cancelButtonEnabled;

	{
		// The instance initializer runs before any constructor body, so these defaults are in
		// place before the constructors set enabled and properties.
		initFields();
	}

	/**
	 * This is an empty hook that enter and leave call with true and false; overriding it is how a
	 * subclass sees those two events.
	 */
	public synchronized void setActive(boolean active) {
	}

	public synchronized void enter() {
		setActive(true);
	}

	public synchronized void leave() {
		setActive(false);
	}

	public void setPropertyList(PropertyList properties) {
		this.properties = properties;
	}

	/**
	 * This only stores the flag read by isEnabled and does not call the JPanel version.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setEnabledNamedPanel(String name, boolean enabled) {
		wizard.setEnabledNamedPanel(name, enabled);
	}

	/**
	 * Registers this panel as a listener of the wizard, so the wizard's messages reach gotMessage.
	 */
	public void setWizard(Wizard wizard) {
		this.wizard = wizard;
		this.wizard.addListener(this);
	}

	public PropertyList getPropertyList() {
		return properties;
	}

	/**
	 * Maps the stored identifier to the wizard's actual button; NoDefault, or any other value,
	 * gives null.
	 */
	public JButton wizardGetDefaultButton() {
		JButton defaultButton;
		if (PreviousButton == defaultWizardButton) {
			defaultButton = wizard.getPreviousButton();
		} else if (NextButton == defaultWizardButton) {
			defaultButton = wizard.getNextButton();
		} else if (CancelButton == defaultWizardButton) {
			defaultButton = wizard.getCancelButton();
		} else {
			defaultButton = null;
		}
		return defaultButton;
	}

	public Integer getDefaultButton() {
		return defaultWizardButton;
	}

	/**
	 * Any value other than the three constants, including null or an equal Integer made elsewhere,
	 * is stored as NoDefault. The wizard then refreshes its buttons only if this panel is current.
	 */
	public void setDefaultButton(Integer defaultButton) {
		if (defaultButton == PreviousButton ||
				defaultButton == NextButton ||
				defaultButton == CancelButton) {
			this.defaultWizardButton = defaultButton;
		} else {
			this.defaultWizardButton = NoDefault;
		}
		updateWizardButtons();
	}

	public boolean getPreviousButtonExists() {
		return true;
	}

	public boolean getNextButtonExists() {
		return true;
	}

	public String getPreviousButtonLabel() {
		return null;
	}

	public String getNextButtonLabel() {
		return null;
	}

	public String getCancelButtonLabel() {
		return null;
	}

	public String getPreviousButtonIconName() {
		return null;
	}

	public String getNextButtonIconName() {
		return null;
	}

	public String getCancelButtonIconName() {
		return null;
	}

	public String getDefaultPreviousButtonIconName() {
		return wizard.getDefaultPreviousButtonIconName();
	}

	public String getDefaultNextButtonIconName() {
		return wizard.getDefaultNextButtonIconName();
	}

	public String getDefaultCancelButtonIconName() {
		return wizard.getDefaultCancelButtonIconName();
	}

	public String getDefaultFinishedButtonIconName() {
		return wizard.getDefaultFinishedButtonIconName();
	}

	public void setDefaultFinishedButtonIconName(String name) {
		wizard.setDefaultFinishedButtonIconName(name);
	}

	public String getDefaultInstallButtonIconName() {
		return wizard.getDefaultInstallButtonIconName();
	}

	public boolean isOk() {
		return true;
	}

	/**
	 * The class name serves as the panel's identity for isCurrentPanel, so two panels of the same
	 * class are both treated as current whenever either one is shown.
	 */
	public String getName() {
		return getClass().getName();
	}

	public final JButton getNextButton() {
		return wizard.getNextButton();
	}

	public final JButton getPreviousButton() {
		return wizard.getPreviousButton();
	}

	/**
	 * This defaults to true from initFields. The field is protected, so a subclass can write it
	 * directly, but then no updateWizardButtons call follows.
	 */
	public boolean isNextButtonEnabled() {
		return nextButtonEnabled;
	}

	public void setNextButtonEnabled(boolean nextButtonEnabled) {
		this.nextButtonEnabled = nextButtonEnabled;
		updateWizardButtons();

	}

	public boolean isPreviousButtonEnabled() {
		return previousButtonEnabled;
	}

	public void setPreviousButtonEnabled(boolean previousButtonEnabled) {
		this.previousButtonEnabled = previousButtonEnabled;
		updateWizardButtons();
	}

	public boolean isCancelButtonEnabled() {
		return cancelButtonEnabled;
	}

	public void setCancelButtonEnabled(boolean cancelButtonEnabled) {
		this.cancelButtonEnabled = cancelButtonEnabled;
		updateWizardButtons();
	}

	public final boolean isCurrentPanel() {
		String currentName = wizard.getCurrentPanel().getName();
		boolean current = false;
		// A null name on the wizard's current panel counts as not current.
		if (currentName != null && currentName.equals(getName())) {
			current = true;
		}
		return current;
	}

	public final int getMostRecentPanelIndex() {
		return wizard.getMostRecentPanelIndex();
	}

	public final String getMostRecentPanelName() {
		return wizard.getMostRecentPanelName();
	}

	public final int getPanelIndex() {
		return wizard.getPanelIndex();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isWindows() {
		return OS.isWindows();
	}

	public boolean isWindows2000() {
		return OS.isWindows2000();
	}

	public boolean isWindowsNT() {
		return OS.isWindowsNT();
	}

	public boolean isWindows98() {
		return OS.isWindows98();
	}

	public boolean isWindows95() {
		return OS.isWindows95();
	}

	public boolean isWindowsXP() {
		return OS.isWindowsXP();
	}

	public boolean isUnix() {
		return OS.isUnix();
	}

	public boolean isLinux() {
		return OS.isLinux();
	}

	public boolean isAix() {
		return OS.isAix();
	}

	public boolean isHpUnix() {
		return OS.isHpUnix();
	}

	public boolean isSolaris() {
		return OS.isSolaris();
	}

	public boolean isMac() {
		return OS.isMac();
	}

	public boolean isMacOsX() {
		return OS.isMacOsX();
	}

	public boolean isOs2() {
		return OS.isOs2();
	}

	public boolean isNetware() {
		return OS.isNetware();
	}

	public boolean isMpeUnix() {
		return OS.isMpeUnix();
	}

	public void reset() {
	}

	public void userCanceled() {
	}

	public void cancel() {
		wizard.cancel();
	}

	public void abort() {
		wizard.abort();
	}

	/**
	 * Requests from a panel that is not current are refused; the name mismatch and a stack trace
	 * are logged instead.
	 */
	public void showPanel(int panelIndex) {
		if (isCurrentPanel()) {
			wizard.showPanel(panelIndex);
		} else {
			// Only let the current panel change what panels are displayed
			log.write(getName() + " called showPanel, but the current panel is " +
					wizard.getCurrentPanel().getName());
			log.write(new Throwable());
		}
	}

	public void showPanel(String name) {
		if (isCurrentPanel()) {
			wizard.showPanel(name);
		} else {
			// Only let the current panel change what panels are displayed
			log.write(getName() + " called showPanel, but the current panel is " +
					wizard.getCurrentPanel().getName());
			log.write(new Throwable());
		}
	}

	/**
	 * Shows the last enabled panel, so that a panel can end the wizard early.
	 */
	public void showLastActivePanel() {
		// Walks down from the last index past disabled panels and stops at index 0 whether or not
		// that panel is enabled. For example, with five panels where 3 and 4 are disabled, panel 2
		// is shown.
		int last = wizard.getPanels().size() - 1;
		while (last > 0 && !wizard.isPanelIndexEnabled(last)) {
			last--;
		}
		// This goes through showPanel, so nothing is shown unless this panel is current.
		showPanel(last);
	}

	public Log getErrorLog() {
		return com.valbeza.io.ErrorLog.getLog();
	}

	public boolean resetPanel(String name) {
		return wizard.resetPanel(name);
	}

	public void showPreviousPanel() {
		if (isCurrentPanel()) {
			wizard.showPrevious();
		} else {
			// Only let the current panel change what panels are displayed
			log.write(getName() + " called showPreviousPanel, but the current panel is " +
					wizard.getCurrentPanel().getName());
			log.write(new Throwable());
		}
	}

	public void showNextPanel() {
		if (isCurrentPanel()) {
			wizard.showNext();
		} else {
			// Only let the current panel change what panels are displayed
			log.write(getName() + " called showNextPanel, but the current panel is " +
					wizard.getCurrentPanel().getName());
			log.write(new Throwable());
		}
	}

	public boolean ask(String prompt) {
		return UiPopups.ask(prompt);
	}

	public boolean ask(String header, String note, String yes, String no) {
		return UiPopups.ask(header, note, yes, no);
	}

	public void note(String message) {
		UiPopups.note(message);
	}

	public void note(String message, String title) {
		UiPopups.note(message, title);
	}

	/**
	 * The wizard is the parent, and each array element is shown on its own line, because
	 * JOptionPane stacks the elements of an Object[] message.
	 */
	public void note(String[] message) {
		JOptionPane.showMessageDialog(wizard, message);
	}

	public void gotMessage(Object source, Object message) {
		// Override if you want to handle messages
	}

	/**
	 * Every button setter calls this; on a panel that is not current, the new value is only
	 * stored.
	 */
	private final void updateWizardButtons() {
		// Only the current panel's state is reflected in the wizard buttons
		if (isCurrentPanel()) {
			wizard.updateButtons();
		}
	}

	/**
	 * All three button flags start enabled, and no default button is chosen.
	 */
	private final void initFields() {
		defaultWizardButton = NoDefault;
		nextButtonEnabled = true;
		previousButtonEnabled = true;
		cancelButtonEnabled = true;
	}

	public WizardPanel(PropertyList properties) {
		this();
		this.properties = properties;
	}

	public WizardPanel(PropertyList properties, Log log) {
		this(properties);
	}

	/**
	 * The given panel becomes the only child and fills the centre of the BorderLayout, since add
	 * without a constraint places it there.
	 */
	public WizardPanel(JPanel panel, PropertyList properties) {
		this(properties);
		setLayout(new BorderLayout());
		add(panel);
	}

	public WizardPanel(JPanel panel, PropertyList properties, Log log) {
		this(panel, properties);
	}

	public WizardPanel() {
		enabled = true;
	}

}
