/*
 * Builds and shows a modal about box with a logo, product notices and an OK button. The
 * constructor places the logo (when the icon loads), a spacer and the notices panel in one grid
 * row, then packs, centers and wires its listeners. createNoticesPanel reads the package version
 * and serial number from a property file and also creates okButton, so it has to run before the
 * constructor attaches the button's listener. Pressing OK or closing the window both hide and
 * dispose the dialog.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends JDialog implements JExpressConstants
{
	Interaction interaction = null;

	JButton okButton = null;

	public AboutDialog( Container owner,
						Interaction interaction )
	{
		// Passing true makes the dialog modal, so showing it blocks the caller until it is hidden.
		super(UiLayoutUtilities.forceJFrameParent(owner), true);

		// create a margin
		final int Margin = 20;
		final Border margin = new EmptyBorder(Margin, Margin, Margin, Margin);

		this.interaction = interaction;

		Container contentPane = getContentPane();

		contentPane.setLayout(new BorderLayout());

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(margin);
		GridBagControl control = new GridBagControl(mainPanel);

		JPanel imagePanel = new JPanel();
		imagePanel.setLayout(new BorderLayout());
		ButtonsIcons buttonsIcons = new ButtonsIcons();
		// Icon display follows the shared interaction preference, and the same setting is applied
		// again to the OK button in createNoticesPanel.
		buttonsIcons.setShowIcons(this.interaction.showIcons());

		ImageIcon icon = buttonsIcons.getIcon("jexlogo-West.png");

		// When the logo cannot be loaded, the row simply starts with the spacer.
		if (icon != null) {
			control.add(UiLayoutUtilities.addDoubleBevel(new JLabel(icon), 1));
		}

		final int Gap = 20;
		control.add(Box.createHorizontalStrut(Gap));

		JPanel noticesPanel = createNoticesPanel();
		control.endRow(noticesPanel);

		contentPane.add(mainPanel, BorderLayout.CENTER);
		setTitle( "About JExpress");

		// Packing before centering lets the centering use the dialog's final size.
		pack();
		UiLayoutUtilities.centerComponent(this);
		setResizable(false);
		addWindowListener(new AboutDialogWindow());
		AboutDialogAction action = new AboutDialogAction();
		okButton.addActionListener(action);
	}

	void closeDialog()
	{
		setVisible(false);
		dispose();
	}
	void okButton_Clicked()
	{
		setVisible(false);
		dispose();
	}
	JPanel createNoticesPanel()
	{
		String pkgVersion = "";
		String serialNum = "";
		final String CopyrightMsg = "Copyright  \u00A9 1997-2013 vendor.example";
		final String RightsReservedMsg = "";

		// The relative path resolves against the process working directory to
		// JExpress/version.txt.
		File versionFile = new File("JExpress", "version.txt");
		// If the file cannot be read or parsed, the exception is dropped, both strings stay empty
		// and the dialog still opens.
		try {
			PropertyList serialNumberFile = new PropertyList();
			serialNumberFile.load(versionFile);
			pkgVersion = serialNumberFile.getProperty("packageVersion", "");
			serialNum = serialNumberFile.getProperty("serialNumber", "");
			// A value is labelled only when non-empty: for example, X becomes "Serial number X".
			if (serialNum != null && serialNum.length() > 0) {
				serialNum = "Serial number " + serialNum;
			}
		}
		catch (Exception e)
		{}

		JPanel noticesPanel = new JPanel();
		GridBagControl control = new GridBagControl(noticesPanel);

		control.addVerticalSpace();
		control.addCentered(new JLabel("JExpress"));
		control.addCentered(new JLabel(CopyrightMsg));
		control.addCentered(new JLabel(RightsReservedMsg));
		control.addVerticalSpace();
		// The version label is added even when it is empty, while the serial row below is skipped
		// when it is blank.
		control.addCentered(new JLabel(pkgVersion));
		if (serialNum != null && serialNum.length() > 0)
			control.addCentered(new JLabel(serialNum));
		control.addVerticalSpace();
		ButtonsIcons buttonsIcons = new ButtonsIcons();
		buttonsIcons.setShowIcons(interaction.showIcons());
		okButton = buttonsIcons.getIconTextButton("OK", "ok-valbeza.png");
		control.addCentered(okButton);
		control.addVerticalSpace();

		return noticesPanel;
	}
	class AboutDialogWindow extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			Object target = e.getSource();

			if (target instanceof AboutDialog)
				closeDialog();
		}
	}
	class AboutDialogAction implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object target = e.getSource();
			if (target == okButton )
				okButton_Clicked();
		}
	}
}
