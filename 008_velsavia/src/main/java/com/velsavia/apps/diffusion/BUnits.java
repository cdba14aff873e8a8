package com.velsavia.apps.diffusion;

import java.util.prefs.Preferences;

import javax.swing.JComboBox;

/**
 * The units of b-values; values are stored in s/mm^2, and getFactor() converts a value given in
 * these units to s/mm^2.
 */
enum BUnits
{
	S_PER_MM2("s/mm\u00b2", 1.0f),
	MS_PER_UM2("ms/\u00b5m\u00b2", 1000.0f),
	S_PER_M2("s/m\u00b2", 1.0e-6f);

	private static final String PREFS_KEY = "bUnits";

	private final String label;
	private final float factor;

	private BUnits(final String label, final float factor)
	{
		this.label = label;
		this.factor = factor;
	}

	/** Returns the factor that converts a value in these units to s/mm^2. */
	float getFactor()
	{
		return this.factor;
	}

	@Override
	public String toString()
	{
		return this.label;
	}

	/**
	 * A combo box to choose the units, starting at the units last chosen.
	 */
	static class BUnitsChooser extends JComboBox<BUnits>
	{
		BUnitsChooser(final Preferences prefs)
		{
			super(BUnits.values());
			try
			{
				this.setSelectedItem(BUnits.valueOf(prefs.get(PREFS_KEY, S_PER_MM2.name())));
			}
			catch (IllegalArgumentException e)
			{
				this.setSelectedItem(S_PER_MM2);
			}
		}

		/** Returns the chosen units and remembers them in the preferences. */
		BUnits getUnits(final Preferences prefs)
		{
			final BUnits units = (BUnits) this.getSelectedItem();
			prefs.put(PREFS_KEY, units.name());
			return units;
		}

		void setUnits(final BUnits units)
		{
			this.setSelectedItem(units);
		}
	} // BUnitsChooser class
} // BUnits enum
