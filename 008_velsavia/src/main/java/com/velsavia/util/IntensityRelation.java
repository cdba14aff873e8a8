package com.velsavia.util;

import com.velsavia.image.ImageSelectionGroupPanel;
import com.velsavia.platform.ExitStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * An enumeration for labelling the intensity relationship between a feature
 * and its surrounding background.  The relationships can be one of
 * hyperintense (bright intensity relative to background), hypointense
 * (dark intensity relative to background), or unknown.
 * <p>
 * The IntensityRelation class implements Icon so that it can be used as an icon in a JButton.
 * <p>
 * In the getInstance(String) method, any one of the following case-insensitive strings passed to the function
 * will cause the following IntensityRelation to be returned:
 * <ul>
 *     <li><code><b>"u"</b></code> or  <code><b>"unknown"</b></code> &rarr; <code><b>UNKNOWN</b></code>
 *     <li><code><b>"b"</b></code> or <code><b>"brighter"</b></code> &rarr; <code><b>HYPERINTENSE</b></code>
 *     <li><code><b>"d"</b></code> or <code><b>"darker"</b></code> &rarr; <code><b>HYPOINTENSE</b></code>
 * </ul>
 */
public enum IntensityRelation implements Icon
{
	/**
	 * Intensity is either hypo- or hyperintense.
	 */
	UNKNOWN("unknown", "either hyper- or hypo-intense to"),

	/**
	 * Intensity is hyperintense, i.e. is lighter compared to surrounding background.
	 */
	HYPERINTENSE("brighter", "hyperintense to"),

	/**
	 * Intensity is hypointense, i.e. is darker compared to surrounding background.
	 */
	HYPOINTENSE("darker", "hypointense to"),

	 /**
	  * Declaration order is the order of values(): it sets the cycling order of
	  * IntensityRelationButton and the top-to-bottom order of the radio buttons in
	  * PanelGenerator.Panel.
	  */
	 ;

	/**
	 * Default intensity relation.
	 */
	public static final IntensityRelation DEFAULT_INTENSITY_RELATION = UNKNOWN;

	/**
	 * Option for the list of intensity relations.
	 */
	public static final Option OPTION;
	/**
	 * The icon is a 12 by 12 pixel square. The circle is inset 2 pixels on each side, so it is 8
	 * pixels across.
	 */
	private final static int ICON_SIZE = 12;
	private final static int ICON_EXTENT = ICON_SIZE;

	private final String label;

	private final String description;

	/**
	 * OptionBuilder keeps its settings in static fields until create() builds the Option and
	 * clears them. These calls must therefore stay together, ending with create().
	 */
	static
	{
		// -i, --intensity:
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the relationship between the intensity of the feature " +
			" and the background");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("rel-list");
		OptionBuilder.withLongOpt("intensity");
		OPTION = OptionBuilder.create("i");
	}

	IntensityRelation(String label,
					  String description)
	{
		this.label = label;
		this.description = description;
	}

	public final String getDescription()
	{
		return this.description;
	}

	/**
	 * Returns a String representation of the Intensity Relation.
	 *
	 * @see #getInstance(String)
	 */
	@Override
	public String toString()
	{
		// The label is the long keyword that getInstance accepts, so toString and getInstance
		// round-trip. Preferences strings and radio-button texts depend on this.
		return this.label;
	}

	/**
	 * Returns an Intensity Relation corresponding to the String passed to the method.
	 *
	 * @param label The String for which an Intensity Relation instance is required.
	 * @return An Intensity Relation object, one of:
	 * {@link #UNKNOWN UNKNOWN}, {@link #HYPERINTENSE HYPERINTENSE}, or {@link #HYPOINTENSE HYPOINTENSE}.
	 * @throws java.text.ParseException if the String passed to the method cannot be
	 *                                  interpreted.
	 * @see #toString
	 */
	public static IntensityRelation getInstance(String label)
		throws ParseException
	{
		// Null or empty means UNKNOWN. This test comes before trimming, so a whitespace-only
		// string trims to empty, matches nothing and throws.
		if ((label == null) || (label.length() == 0))
		{
			return UNKNOWN;
		}
		label = label.trim();
		if (label.equalsIgnoreCase("b") || label.equalsIgnoreCase("brighter"))
		{
			return HYPERINTENSE;
		}
		else if (label.equalsIgnoreCase("d") || label.equalsIgnoreCase("darker"))
		{
			return HYPOINTENSE;
		}
		else if (label.equalsIgnoreCase("u") || label.equalsIgnoreCase("unknown"))
		{
			return UNKNOWN;
		}
		else
		{
			// The offset here is always 0. parseRelations replaces it with the position of the
			// failing entry.
			throw new ParseException("unknown Intensity Relation: " + label, 0);
		}
	}

	/**
	 * Parses a comma-delimited list of strings, returning an array of corresponding IntensityRelation
	 *
	 * @param labels A string whose contents are keywords separated by commas, e.g.:
	 *               "u,b,b,d".
	 *               Case is not significant.  Blank entries are substituted with UNKNOWN.
	 * @return A corresponding array of IntensityRelation.
	 * @throws ParseException if the string is unparseable.
	 */
	public static IntensityRelation[] parseRelations(String labels)
		throws ParseException
	{
		// Each comma ends one entry, and an empty entry becomes UNKNOWN. For example
		// ",b,brighter,d,u,," gives seven entries: UNKNOWN, HYPERINTENSE, HYPERINTENSE,
		// HYPOINTENSE, UNKNOWN, UNKNOWN, UNKNOWN. The empty string gives a one-element array
		// holding UNKNOWN, never an empty array. A null string throws NullPointerException.
		List result = new LinkedList();
		int index = labels.indexOf(',');
		// errorPos is the offset, in the original string, of the entry being parsed. For "b,x" the
		// failure is reported at 2.
		int errorPos = 0;
		try
		{
			while (labels.length() > 0 && index >= 0)
			{
				if (index == 0)
				{
					result.add(IntensityRelation.getInstance((String) null));
				}
				else
				{
					result.add(IntensityRelation.getInstance(labels.substring(0, index)));
				}
				labels = labels.substring(index + 1, labels.length());
				errorPos += index + 1; // keep track of the position that we've read up to.
				index = labels.indexOf(',');
			}

			// The text after the last comma, or the whole string when there is no comma, is always
			// parsed, even when it is empty.
			result.add(IntensityRelation.getInstance(labels));
		}
		catch (ParseException e)
		{
			// rethrow with the position reached in the comma-separated list
			throw new ParseException(e.getMessage(), errorPos);
		}

		return (IntensityRelation[]) result.toArray(new IntensityRelation[result.size()]);
	}

	/**
	 * Gets a String representing a list of features, separated by commas, suitable
	 * for saving in the Preferences
	 */
	public static String toPreferencesString(IntensityRelation[] relations)
	{
		// This is the inverse of parseRelations: {UNKNOWN, HYPOINTENSE} gives "unknown,darker". An
		// empty array gives "", which parses back as one UNKNOWN rather than as an empty array.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < relations.length; i++)
		{
			sb.append(relations[i].toString());
			if (i < relations.length - 1)
			{
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * A main method for testing purposes.
	 */
	public static void main(String[] argv)
	{
		System.out.println("Testing " + IntensityRelation.class);
		System.out.print("Known relationships are:");
		for (IntensityRelation rel : IntensityRelation.values())
		{
			System.out.print(" " + rel.toString());
		}
		System.out.println(".");

		try
		{
			String instanceStr = ",b,brighter,d,u,,";
			System.out.print("Testing parsing of \"" + instanceStr + "\" ->");
			IntensityRelation[] relations = IntensityRelation.parseRelations(instanceStr);
			for (IntensityRelation f : relations)
			{
				System.out.print(" " + f);
			}
			System.out.println(".");
			System.out.print("Testing saving as preferences String: ");
			String relationsStr = IntensityRelation.toPreferencesString(relations);
			System.out.print(relationsStr + " -> ");
			for (IntensityRelation f : IntensityRelation.parseRelations(relationsStr))
			{
				System.out.print(" " + f);
			}

			System.out.println(".");
			System.out.print("Testing parsing of empty String -> ");
			// The empty string yields an array of length 1 holding UNKNOWN.
			relations = IntensityRelation.parseRelations("");
			System.out.println("IntensityRelation[] of length " + relations.length + ".");
		}
		catch (ParseException e)
		{
			System.err.println("FAILED: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.out.println(IntensityRelation.class + ": PASSED");
	}

	@Override
	public int getIconHeight()
	{
		return ICON_EXTENT;
	}

	@Override
	public int getIconWidth()
	{
		return ICON_EXTENT;
	}

	@Override
	public void paintIcon(Component component, Graphics g, int x, int y)
	{
		final Graphics2D g2 = (Graphics2D) g;
		final Color backgroundColour;
		// A disabled component gets light grey in place of white, so every relation's icon looks
		// greyed.
		if (component.isEnabled())
		{
			backgroundColour = Color.WHITE;
		}
		else
		{
			backgroundColour = Color.LIGHT_GRAY;
		}
		// Paint mode makes the fills overwrite what is already drawn rather than XOR with it.
		g2.setPaintMode();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		Ellipse2D.Float circle = new Ellipse2D.Float(x + 2, y + 2, ICON_EXTENT - 4, ICON_EXTENT - 4);
		switch (this)
		{
			case HYPERINTENSE:
				// a light ellipse on a black background
				g2.setColor(Color.BLACK); // black background
				g2.fillRect(x, y, ICON_EXTENT, ICON_EXTENT); // a square
				g2.setColor(backgroundColour);
				g2.fill(circle);
				break;
			case HYPOINTENSE:
				// a black ellipse on a light background
				g2.setColor(backgroundColour); // light background
				g2.fillRect(x, y, ICON_EXTENT, ICON_EXTENT); // a square
				g2.setColor(Color.BLACK);
				g2.fill(circle);
				break;
			case UNKNOWN:
				// an ellipse divided into two halves, one on black and one on white
				Polygon triangleA = new Polygon(new int[]{x, x + ICON_EXTENT, x},
					new int[]{y, y, y + ICON_EXTENT},
					3);
				// triangleA is the upper-left half of the square. triangleB is the lower-right
				// half, shifted up and left by one pixel so that the two halves meet along the
				// diagonal.
				Polygon triangleB = new Polygon(new int[]{x + ICON_EXTENT - 1, x + ICON_EXTENT - 1, x - 1},
					new int[]{y - 1, y + ICON_EXTENT - 1, y + ICON_EXTENT - 1},
					3);
				g2.setColor(backgroundColour);
				g2.fillRect(x, y, ICON_EXTENT, ICON_EXTENT); // a square to put a coloured background in
				g2.setColor(Color.BLACK);
				g2.fillPolygon(triangleA);
				// Clipping to each half in turn gives a light half-disc on black in the upper left
				// and a black half-disc on light in the lower right.
				Shape previousClip = g2.getClip();
				g2.setClip(triangleA);
				g2.setColor(backgroundColour);
				g2.fill(circle);
				g2.setClip(triangleB);
				g2.setColor(Color.BLACK);
				g2.fill(circle);
				g2.setClip(previousClip);
				break;
			default:
		}
	}

	/**
	 * This nested class implements a NStateButton with colors and states of IntensityRelation.
	 */
	public static class IntensityRelationButton extends NStateButton
	{
		/**
		 * Default relationship.
		 */
		public static final IntensityRelation DEFAULT_INTENSITY_RELATION = IntensityRelation.UNKNOWN;

		private static final String PREFERENCE_KEY = "intensityRelation";
		private final Preferences preferences;

		/**
		 * Constructs an IntensityRelationButton.
		 *
		 * @param preferences the Java Preferences object for this invocation of this program.
		 */
		public IntensityRelationButton(final Preferences preferences)
		{
			// The button's states are the enum values, so getState() can always be cast back to
			// IntensityRelation.
			super(IntensityRelation.values());
			this.preferences = preferences;

			this.setMargin(ComponentUtils.NULL_INSETS);
			// The stored label is compared case-insensitively with each toString(). A stored
			// string that matches none leaves the state as NStateButton set it.
			String irString = preferences.get(PREFERENCE_KEY, DEFAULT_INTENSITY_RELATION.toString());
			for (IntensityRelation relation : IntensityRelation.values())
			{
				if (irString.equalsIgnoreCase(relation.toString()))
				{
					this.setState(relation);
					break;
				}
			}
			// This is added after the stored state is applied, so restoring never writes back to
			// the preferences. Every later change stores the new label.
			this.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					IntensityRelation ir = getIntensityRelation();
					preferences.put(PREFERENCE_KEY, ir.toString());
				}
			});
		}

		/**
		 * Gets the current IntensityRelation for this button.
		 *
		 * @return the current IntensityRelation for this button.
		 */
		public IntensityRelation getIntensityRelation()
		{
			return (IntensityRelation) this.getState();
		}
	}

	/**
	 * This nested class is used to create JPanels containing a series of JRadioButton
	 * allowing an IntensityRelation to be chosen.
	 */
	public static class PanelGenerator
		implements ImageSelectionGroupPanel.ComponentGenerator
	{
		public Component getComponent(int index)
		{
			// The index is ignored, and every call builds a new, independent panel.
			return new Panel();
		}

		/**
		 * This nested class is used to create JPanels containing a series of JRadioButton
		 * allowing an IntensityRelation to be chosen.
		 */
		public static class Panel extends JPanel
		{
			private final JRadioButton[] radioButtons;

			Panel()
			{
				// There is one radio button per enum value, placed in row i in declaration order.
				// The ButtonGroup makes the choice exclusive.
				this.radioButtons = new JRadioButton[IntensityRelation.values().length];
				this.setLayout(new GridBagLayout());
				ButtonGroup bg = new ButtonGroup();
				Insets insets = new Insets(0, 0, 0, 0);
				{
					int i = 0;
					for (IntensityRelation intensityRelation : IntensityRelation.values())
					{
						this.radioButtons[i] = new JRadioButton(intensityRelation.toString());
						bg.add(radioButtons[i]);
						this.radioButtons[i].setMargin(insets);
						this.radioButtons[i].setToolTipText("Select if the feature in this image is " +
							intensityRelation.getDescription() +
							" the surrounding background.");
						com.velsavia.util.GridBagConstrainer.constrain(this,
							this.radioButtons[i],
							0, i, 1, 1,
							GridBagConstraints.NONE,
							GridBagConstraints.WEST,
							0.0, 0.0, 0, 0, 0, 0);
						// UNKNOWN starts selected, so one button is selected from the start.
						if (intensityRelation == IntensityRelation.UNKNOWN)
						{
							this.radioButtons[i].setSelected(true);
						}
						i++;
					}
					// put an extra panel at the end to mop up extra vertical space:
					com.velsavia.util.GridBagConstrainer.constrain(this,
						new JPanel(),
						0, i, 1, 1,
						GridBagConstraints.BOTH,
						GridBagConstraints.CENTER,
						1.0, 1.0, 0, 0, 0, 0);
				}
			}

			/**
			 * Gets the currently-selected IntensityRelation.
			 */
			public IntensityRelation getIntensityRelation()
			{
				// The selected button's text is mapped back through getInstance, which relies on
				// the text being a toString() label. If nothing is selected, UNKNOWN is returned.
				for (JRadioButton radioButton : this.radioButtons)
				{
					try
					{
						if (radioButton.isSelected())
						{
							return IntensityRelation.getInstance(radioButton.getText());
						}
					}
					catch (ParseException e)
					{
						assert false : "Unknown intensity relation: " + radioButton.getText();
					}
				}
				// shouldn't really get here
				assert false : "Unknown intensity relation";
				return IntensityRelation.UNKNOWN;
			}

			/**
			 * Sets the currently-set Intensity Relation selection.
			 *
			 * @param relation the Intensity Relation to set.
			 */
			public void setIntensityRelation(IntensityRelation relation)
			{
				// Buttons are matched by label text. A relation with no matching button leaves the
				// selection unchanged, and a null relation throws NullPointerException.
				for (JRadioButton radioButton : this.radioButtons)
				{
					if (radioButton.getText().equalsIgnoreCase(relation.toString()))
					{
						radioButton.setSelected(true);
						break;
					}
				}
			}
		}
	}
}
