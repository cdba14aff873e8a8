/*
 * A combo box listing "none" followed by every SliceOrder, which restores the last choice from the
 * user preferences node passed to the constructor and writes each new choice back to it. Other
 * code hooks in through addActionListener and reads the choice with getSliceOrder, which maps
 * "none" to null. OPTION lets a command line name an order instead.
 */
package com.velsavia.dynamic;

import com.velsavia.multisliceimage.Analyze.SliceOrder;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Panel to choose the slice acquisition order for slice-timing correction, or none.
 */
class SliceOrderPanel extends JPanel
{
	/** Command-line option to set the slice order. */
	static final Option OPTION;
	static
	{
		// OptionBuilder keeps its settings in static state until create() consumes and resets
		// them, so these calls must stay together, ending in create, with no other option built in
		// between.
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Correct for the slice acquisition <order>: ascending, descending, "
			+ "interleaved-ascending or interleaved-descending.");
		OptionBuilder.withLongOpt("slice-order");
		OptionBuilder.withArgName("order");
		OPTION = OptionBuilder.create("O");
	}

	private static final String SLICE_ORDER_KEY = "sliceOrder";
	private static final String NONE = "none";

	private final JComboBox<Object> orderBox = new JComboBox<Object>();

	SliceOrderPanel(final String prefsNode)
	{
		final Preferences prefs = Preferences.userRoot().node(prefsNode);
		this.orderBox.addItem(NONE);
		for (final SliceOrder order : SliceOrder.values())
			this.orderBox.addItem(order);
		// The saved text is matched against each item's toString; if nothing matches, such as an
		// order no longer in SliceOrder, the first item, "none", stays selected.
		final String saved = prefs.get(SLICE_ORDER_KEY, NONE);
		for (int i = 0; i < this.orderBox.getItemCount(); i++)
			if (this.orderBox.getItemAt(i).toString().equals(saved))
				this.orderBox.setSelectedIndex(i);
		this.orderBox.setToolTipText("The order the slices were acquired in, for slice-timing correction");
		// Added only after the saved choice is restored, so restoring it does not write the
		// preference again.
		this.orderBox.addActionListener(e -> prefs.put(SLICE_ORDER_KEY, this.orderBox.getSelectedItem().toString()));
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, new JLabel("Slice order:"), 0, 0, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.orderBox, 1, 0, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
	}

	void addActionListener(final ActionListener listener)
	{
		this.orderBox.addActionListener(listener);
	}

	/**
	 * @return the slice order, or null for no slice-timing correction.
	 */
	SliceOrder getSliceOrder()
	{
		final Object selected = this.orderBox.getSelectedItem();
		// "none" is a String rather than a SliceOrder, so choosing it yields null.
		return selected instanceof SliceOrder ? (SliceOrder) selected : null;
	}
} // SliceOrderPanel class
