package com.velsavia.dicom.network;

import com.velsavia.util.InvalidArgumentException;

import java.awt.FlowLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A field in which an IPv4 address is typed as its four numbers.
 */
public class IPAddressField extends JPanel
{
    private final JTextField[] fields = new JTextField[4];

    public IPAddressField()
    {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        for (int i = 0; i < this.fields.length; i++)
        {
            if (i > 0)
                add(new JLabel("."));
            this.fields[i] = new JTextField(3);
            add(this.fields[i]);
        }
    }

    /**
     * Gets the address typed.
     *
     * @return the address.
     * @throws UnknownHostException if a field does not hold a number from 0 to 255.
     */
    public InetAddress getAddress() throws UnknownHostException
    {
        final byte[] address = new byte[this.fields.length];
        for (int i = 0; i < this.fields.length; i++)
        {
            final String text = this.fields[i].getText().trim();
            int value = -1;
            try
            {
                value = Integer.parseInt(text);
            }
            catch (NumberFormatException e)
            {
                // refused below
            }
            if (value < 0 || value > 255)
                throw new UnknownHostException("\"" + text + "\" is not a number from 0 to 255 in the I/P address");
            address[i] = (byte) value;
        }
        return InetAddress.getByAddress(address);
    }

    /**
     * Shows an address in the field.
     *
     * @param address the address.
     * @throws InvalidArgumentException if it is not an IPv4 address.
     */
    public void setAddress(InetAddress address) throws InvalidArgumentException
    {
        final byte[] bytes = address.getAddress();
        if (bytes.length != this.fields.length)
            throw new InvalidArgumentException(address.getHostAddress() + " is not an IPv4 address");
        for (int i = 0; i < bytes.length; i++)
            this.fields[i].setText(Integer.toString(bytes[i] & 0xff));
    }

    /**
     * Enables or disables the field with its four numbers.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        for (JTextField field : this.fields)
            field.setEnabled(enabled);
    }
}
