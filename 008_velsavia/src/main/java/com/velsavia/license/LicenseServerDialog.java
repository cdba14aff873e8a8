package com.velsavia.license;

import com.velsavia.dicom.network.IPAddressField;
import com.velsavia.util.Beep;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog to get parameters needed for a connection to a {@link com.velsavia.license.LicenseServer}.
 */
public class LicenseServerDialog extends JDialog
{
	/**
	 * Radio-button to indicate that the server is specified by name.
	 */
	private final JRadioButton nameRadio = new JRadioButton("By Name");

	/**
	 * Radio-button to indicate that the server is specified by I/P address.
	 */
	private final JRadioButton addressRadio = new JRadioButton("By I/P address");

	/**
	 * Text field to permit the user to enter the server name.
	 */
	private final JTextField nameField = new JTextField(8);

	/**
	 * Field to permit the user to enter the server address.
	 */
	private final IPAddressField addressPicker = new IPAddressField();

	/**
	 * Spinner to select the server port.
	 */
	private final SpinnerNumberModel portModel = new SpinnerNumberModel(7969, 7500, 7999, 1);

	/**
	 * Spinner to permit the user to choose a port.
	 */
	private final JSpinner portSpinner = new JSpinner(portModel);

	/**
	 * Button that can be used to test whether the server is alive on the given port.
	 */
	private final JButton verifyButton = new JButton("Verify");

	/**
	 * Button that can be used to confirm the choices.
	 */
	private final JButton confirmButton = new JButton("Confirm");

	/**
	 * Cancel button, used to reject the choices.
	 */
	private final JButton cancelButton = new JButton("Cancel");

	/**
	 * Flags whether or not the user has confirmed, or cancelled, their choices.
	 */
	private boolean confirmed = true;

	/**
	 * Stores a reference to the parent dialog, if any.
	 */
	private final JDialog owner;

	/**
	 * The key used to save and retrieve the server address in the Java Preferences.
	 */
	private final static String hostKey = "aa";

	/**
	 * The key used to save and restore the port using the Java Preferences.
	 */
	private final static String portKey = "ab";



	/**
	 * Construct a LicenseServerDialog with the given owner.
	 *
	 * @param owner the parent dialog.
	 */
	public LicenseServerDialog(JDialog owner)
	{
		super(owner, "Connect to license server", true);

		this.owner = owner;

		// the server name radio button
		nameRadio.setSelected(true);
		addressPicker.setEnabled(false);

		RadioListener listener = new RadioListener();
		nameRadio.addActionListener(listener);
		addressRadio.addActionListener(listener);

		// group the radio buttons
		ButtonGroup nameButtonGroup = new ButtonGroup();
		nameButtonGroup.add(nameRadio);
		nameButtonGroup.add(addressRadio);

		// load any saved address
		try
		{
			InetAddress savedAddress = loadSavedAddress();
			if (savedAddress != null)
			{
				String hostName = savedAddress.getHostName();
				String[] ipba = hostName.split("\\.");
				if (ipba.length == 4) // it is probably an I/P address (not ideal if it was called "a.b.c.d" but
				{
					// will have to accept that risk
					try
					{
						this.addressPicker.setAddress(savedAddress);
						addressRadio.doClick();
					}
					catch (InvalidArgumentException e)
					{
						nameField.setText(hostName);
					}
				}
				else
					nameField.setText(hostName);
			}
		}
		catch (UnknownHostException e)
		{
			// do nothing
		}

		// load any saved port
		int savedPort = loadPort();
		this.portModel.setValue(savedPort);

		// tool tips
		nameField.setToolTipText("The name of the license server");
		portSpinner.setToolTipText("The license server port number (min=7500, max=7999.");

		// create a Panel to hold the buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());

		verifyButton.setToolTipText("Click to verify the license server");
		verifyButton.addActionListener(new VerifyListener());
		confirmButton.setToolTipText("Click to connect to this license server");
		confirmButton.addActionListener(new ConfirmListener());
		cancelButton.setToolTipText("Click to cancel");
		cancelButton.addActionListener(new CancelListener());

		GridBagConstrainer.constrain(buttonPanel,
			new JPanel(),
			0,
			0,
			1,
			1,
			1,
			GridBagConstraints.WEST,
			1.0,
			1.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(buttonPanel,
			verifyButton,
			GridBagConstraints.RELATIVE,
			0,
			1,
			1,
			0,
			GridBagConstraints.CENTER,
			0.0,
			0.0,
			5,
			0,
			5,
			0);
		GridBagConstrainer.constrain(buttonPanel,
			new JPanel(),
			GridBagConstraints.RELATIVE,
			0,
			1,
			1,
			1,
			GridBagConstraints.CENTER,
			0.2,
			0.2,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(buttonPanel,
			confirmButton,
			GridBagConstraints.RELATIVE,
			0,
			1,
			1,
			0,
			GridBagConstraints.CENTER,
			0.0,
			0.0,
			5,
			0,
			5,
			0);
		GridBagConstrainer.constrain(buttonPanel,
			new JPanel(),
			GridBagConstraints.RELATIVE,
			0,
			1,
			1,
			1,
			GridBagConstraints.CENTER,
			0.2,
			0.2,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(buttonPanel,
			cancelButton,
			GridBagConstraints.RELATIVE,
			0,
			1,
			1,
			0,
			GridBagConstraints.CENTER,
			0.0,
			0.0,
			5,
			0,
			5,
			0);
		GridBagConstrainer.constrain(buttonPanel,
			new JPanel(),
			GridBagConstraints.RELATIVE,
			0,
			1,
			1,
			1,
			GridBagConstraints.EAST,
			1.0,
			1.0,
			0,
			0,
			0,
			0);

		Container c = this.getContentPane();
		c.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(c,
			new JLabel("License server:"),
			0,
			0,
			1,
			1,
			0,
			GridBagConstraints.WEST,
			0.0,
			0.0,
			0,
			10,
			0,
			5);

		GridBagConstrainer.constrain(c,
			nameRadio,
			1,
			0,
			1,
			1,
			0,
			GridBagConstraints.WEST,
			0.0,
			0.0,
			0,
			5,
			0,
			5);
		GridBagConstrainer.constrain(c,
			nameField,
			2,
			0,
			1,
			1,
			2,
			GridBagConstraints.CENTER,
			1.0,
			0.0,
			5,
			0,
			5,
			0);

		GridBagConstrainer.constrain(c,
			addressRadio,
			1,
			1,
			1,
			1,
			0,
			GridBagConstraints.WEST,
			0.0,
			0.0,
			0,
			5,
			0,
			5);
		GridBagConstrainer.constrain(c,
			addressPicker,
			2,
			1,
			1,
			1,
			2,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			5,
			0,
			5,
			5);

		GridBagConstrainer.constrain(c,
			new JLabel("Port"),
			1,
			2,
			1,
			1,
			0,
			GridBagConstraints.WEST,
			0.0,
			0.0,
			0,
			10,
			0,
			5);
		GridBagConstrainer.constrain(c,
			portSpinner,
			2,
			2,
			1,
			1,
			0,
			GridBagConstraints.WEST,
			0.0,
			0.0,
			5,
			0,
			5,
			0);
		GridBagConstrainer.constrain(c,
			buttonPanel,
			0,
			3,
			0,
			1,
			2,
			GridBagConstraints.CENTER,
			1.0,
			0.0,
			5,
			0,
			5,
			0);

		this.pack();
		com.velsavia.util.FrameUtils.centreComponent(this, this.owner);
	} // LicenseServerDialog() - constructor



	/**
	 * Listens for actions on the name/address radio buttons.
	 */
	class RadioListener implements ActionListener
	{
		/**
		 * Called when a radio button is acted upon.
		 *
		 * @param e the ActionEvent to respond to.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (nameRadio.isSelected())
			{
				nameField.setEnabled(true);
				addressPicker.setEnabled(false);
			}
			else
			{
				nameField.setEnabled(false);
				addressPicker.setEnabled(true);
			}
		} // actionPerformed()

	} // class RadioListener



	/**
	 * Class that implements the response of the Confirm button in the dialog.
	 */
	class ConfirmListener implements ActionListener
	{
		/**
		 * Close the dialog, recording that the user wishes to confirm their selection.
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				InetAddress serverAddress = getServerAddress();
				int serverPort = getPort();
				saveAddress(serverAddress);
				savePort(serverPort);
				confirmed = false;
				setVisible(false);
			}
			catch (InvalidArgumentException ex)
			{
				Beep.boop();
				JOptionPane.showMessageDialog(LicenseServerDialog.this, "Error: " + ex.getMessage() + ".", "Connection Failed!", JOptionPane.ERROR_MESSAGE);
			}
		} // actionPerformed()

	} // class ConfirmListener



	/**
	 * Class that implements the response of the Verify button in the dialog.
	 */
	class VerifyListener implements ActionListener
	{
		/**
		 * Check that a LicenseServer is live on the specified port.
		 * Show a pop-up indicating the results.
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				InetAddress serverAddress = getServerAddress();
				int serverPort = getPort();
				ServerProbe serverProbe = new ServerProbe(LicenseServerDialog.this, serverAddress, serverPort);
				serverProbe.setPriority(Thread.MIN_PRIORITY);
				serverProbe.start();
			}
			catch (InvalidArgumentException e2)
			{
				Beep.boop();
				JOptionPane.showMessageDialog(LicenseServerDialog.this, "Error: " + e2.getMessage() + ".", "Verify Failed!", JOptionPane.ERROR_MESSAGE);
			}
		} // actionPerformed()

	} // class VerifyListener




	/**
	 * Class that implements the response of the Cancel button in the dialog.
	 */
	class CancelListener implements ActionListener
	{
		/**
		 * Close the dialog, recording that the user wishes to cancel their choice.
		 */
		public void actionPerformed(ActionEvent e)
		{
			confirmed = true;
			setVisible(false);
		} // actionPerformed()

	} // class CancelListener


	/**
	 * Determine whether the user has confirmed or cancelled their choice.
	 *
	 * @return true if the user has cancelled the dialog.
	 */
	boolean isConfirmed()
	{
		return this.confirmed;
	} // isConfirmed()


	/**
	 * Get the server address.
	 *
	 * @return the InetAddress selected by the user.
	 * @throws InvalidArgumentException if a valid InetAddress could not be determined.
	 */
	InetAddress getServerAddress()
		throws InvalidArgumentException
	{
		if (this.nameRadio.isSelected())
		{
			String nameString = this.nameField.getText().trim();
			if (nameString == null || nameString.length() == 0)
				throw new InvalidArgumentException("please enter the name of the license server");

			try
			{
				return InetAddress.getByName(nameString);
			}
			catch (UnknownHostException e)
			{
				throw new InvalidArgumentException(nameString + ": unknown host");
			}
		}
		else // ip address
		{
			try
			{
				return this.addressPicker.getAddress();
			}
			catch (UnknownHostException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			}
		}
	} // getServerAddress()


	/**
	 * Get the selected server port.
	 * @return the selected port.
	 */
	int getPort()
	{
		return portModel.getNumber().intValue();
	} // getPort()


	/**
	 * Mutate the enabled state of the dialog.
	 *
	 * @param b true if the dialog is to be enabled, false otherwise.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		this.nameField.setEnabled(b);
		this.addressPicker.setEnabled(b);
		if (b)
		{
			if (this.nameRadio.isSelected())
			{
				this.nameField.setEnabled(true);
				this.addressPicker.setEnabled(false);
			}
			else
			{
				this.nameField.setEnabled(false);
				this.addressPicker.setEnabled(true);
			}
		}

		this.nameRadio.setEnabled(b);
		this.addressRadio.setEnabled(b);
		this.portSpinner.setEnabled(b);
		this.verifyButton.setEnabled(b);
		this.confirmButton.setEnabled(b);
		this.cancelButton.setEnabled(b);
	} // setEnabled()



	/**
	 * Load the saved LicenseServer's address from the Java Preferences.
	 * @return the loaded address - may be null if no address has been saved, or it could not be parsed.
	 * @throws UnknownHostException if the saved address has an illegal length.
	 */
	static InetAddress loadSavedAddress()
			throws UnknownHostException
	{
		final Preferences root = Preferences.userRoot();
		final Preferences prefsNode = root.node("/com/velsavia/apps/jim");
		String addressString = prefsNode.get(hostKey, "");
		if (addressString != null && addressString.length() > 0)
		{
			int lb = addressString.indexOf('[');
			int rb = addressString.indexOf(']');
			if (lb >= 0 && rb >= lb)
			{
				String[] ipba = addressString.substring(lb+1, rb).split(",");
				if (ipba != null && ipba.length > 0)
				{
					int i = 0;
					byte[] address = new byte[ipba.length];
					for (String ipsb : ipba)
					{
						try
						{
							address[i++] = Byte.valueOf(ipsb.trim());
						}
						catch (NumberFormatException e)
						{
							return null;
						}
					}

					return InetAddress.getByAddress(address);
				}
			}
		}

		return null;
	} // loadSavedAddress()



	/**
	 * Save an address for the license server.
	 * @param address the address to save, or null to delete any that has been saved.
	 */
	static void saveAddress(InetAddress address)
	{
		final Preferences root = Preferences.userRoot();
		final Preferences prefsNode = root.node("/com/velsavia/apps/jim");
		if (address == null)
			prefsNode.put(hostKey, "");
		else
			prefsNode.put(hostKey, Arrays.toString(address.getAddress()));
	} // saveAddress()



	/**
	 * Load a saved port for the LicenseServer.
	 * @return the port or 7969 if no port has been saved.
	 */
	static int loadPort()
	{
		final Preferences root = Preferences.userRoot();
		final Preferences prefsNode = root.node("/com/velsavia/apps/jim");

		return prefsNode.getInt(portKey, 7969);
	} // loadPort()


	/**
	 * Save a port for the LicenseServer.
	 * @param port the port to save.
	 */
	static void savePort(int port)
	{
		final Preferences root = Preferences.userRoot();
		final Preferences prefsNode = root.node("/com/velsavia/apps/jim");
		prefsNode.putInt(portKey, port);
	} // savePort()


} // LicenseServerDialog class
