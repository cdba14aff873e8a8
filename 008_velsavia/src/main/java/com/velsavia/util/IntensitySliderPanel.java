package com.velsavia.util;

import com.velsavia.image.PixelDataType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is a panel which contains a slider, by which a user
 * can adjust an image intensity, or any other similarly-scalar quantity
 * which has a minimum and maximum value.
 * <p>
 * It can be embedded inside a dialog to allow intensity adjustment, for
 * example the image intensity of a ROI in an image.
 * <p>
 * The current value shown on the slider (or, indeed, any currently-visible label) is determined by the extent of the
 * slider. The scaling increments are computed from the total range of the slider.
 * <p>
 * If the class is constructed as a JSlider.HORIZONTAL slider, a text field showing the current value
 * is placed to the right of the slider, otherwise a text field is placed below the slider for the
 * current value.
 */

public class IntensitySliderPanel extends JPanel
{
	/**
	 * The maximum slider position value.
	 */
	private static final int MAX_SLIDER_VALUE = 0x7fff;

	/**
	 * The number of decimal digits in MAX_SLIDER_VALUE, used as the rounding precision.
	 */
	private static int precisionDigits = 0;
	/**
	 * This counts the decimal digits of MAX_SLIDER_VALUE: 32767 has 5, so precisionDigits is 5.
	 */
	static
	{
		for (int n = MAX_SLIDER_VALUE; n > 0; n /= 10)
		{
			precisionDigits++;
		}
	}

	/**
	 * The JSlider for adjusting the intensity.
	 */
	public final JSlider slider;

	/**
	 * The JTextField for showing the current adjusted value.
	 */
	public final JTextField currentText = new JTextField(Double.toString(0.0), 6);

	/**
	 * The step size for each step in the slider.
	 * This is the difference between the scaled slider values.
	 */
	private double step;

	/**
	 * Offset added to the scaled slider values.
	 */
	private double offset;

	/**
	 * The data type of the pixel data.
	 */
	private PixelDataType pixelType = null;

	/**
	 * The button to enable when values change in this panel.
	 */
	private final JButton button;

	/**
	 * The title of the panel, shown in the border when not minimised.
	 */
	private final String title;

	/**
	 * True if the panel is currently minimised.
	 */
	private boolean minimised = false;

	/**
	 * Constructs an IntensitySliderPanel with a vertical layout.
	 *
	 * @param title  a title for the panel
	 * @param button the JButton which will be enabled when the slider values change.
	 */
	public IntensitySliderPanel(final String title,
								final JButton button)
	{
		this(title,
			button,
			JSlider.VERTICAL);
	}

	/**
	 * Constructs an IntensitySliderPanel with the given orientation.
	 *
	 * @param title       a title for the panel
	 * @param button      the JButton which will be enabled when the slider values change.
	 * @param orientation either JSlider.VERTICAL or JSlider.HORIZONTAL
	 */
	public IntensitySliderPanel(final String title,
								final JButton button,
								final int orientation)
	{
		// The range is 0 to 1 with no pixel type, so step is 1 and offset is 0, and the slider has
		// only the positions 0 and 1 until reset is called again.
		this(0.0, 1.0,
			0.0, null,
			title,
			button, orientation);
	}

	/**
	 * Private constructor.
	 *
	 * @param minValue    minimum possible slider value.
	 * @param maxValue    maximum possible slider value.
	 * @param currentValue current slider value.
	 * @param pixelType   the pixel data type for the image data.
	 * @param button      the JButton which will be enabled when the slider values change.
	 * @param orientation either JSlider.VERTICAL or JSlider.HORIZONTAL
	 * @param title       a title for the panel
	 */
	private IntensitySliderPanel(final double minValue,
								 final double maxValue,
								 final double currentValue,
								 final PixelDataType pixelType,
								 final String title,
								 final JButton button,
								 final int orientation)
	{
		super();

		this.button = button;

		// These are placeholder bounds, which reset replaces straight away.
		this.slider = new JSlider(orientation, 0, 1, 1);
		this.slider.setAlignmentY(0.5f); // centre justified
		this.slider.setMinorTickSpacing(0);
		this.slider.setPaintTicks(false);

		this.reset(minValue, maxValue,
			currentValue, pixelType);

		this.title = title;
		this.setBorder(new TitledBorder(this.title));
		this.setLayout(new GridBagLayout());
		com.velsavia.util.GridBagConstrainer.constrain(this,
			slider,
			0, 0,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.NORTHWEST,
			1.0, 1.0, 0, 0, 0, 0);
		if (orientation == JSlider.HORIZONTAL)
		{
			com.velsavia.util.GridBagConstrainer.constrain(this,
				this.currentText,
				-1, 0, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHEAST,
				1.0, 0.0, 0, 0, 0, 0);
		}
		else
		{
			com.velsavia.util.GridBagConstrainer.constrain(this,
				this.currentText,
				0, -1, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.SOUTHWEST,
				1.0, 0.0, 0, 0, 0, 0);
		}

		this.slider.addChangeListener(new IntensitySliderChangeListener());
		this.currentText.addActionListener(new IntensityTextChangeListener());
		setEnabled(false);
	}

	/**
	 * Resets the slider.
	 * This resets the slider bounds and the current value as well as the tick spacing and labels
	 * on the slider.
	 *
	 * @param minValue    minimum possible slider value.
	 * @param maxValue    maximum possible slider value.
	 * @param currentValue starting slider value.
	 * @param pixelType   the pixel data type for the image data.
	 */
	public synchronized void reset(final double minValue,
								   final double maxValue,
								   final double currentValue,
								   final PixelDataType pixelType)
	{
		// stop painting labels while the slider is reconfigured:
		this.slider.setPaintLabels(false);

		// The field must be set before setValueText runs, because it chooses the text format from
		// it.
		this.pixelType = pixelType;
		this.computeScale(minValue, maxValue, pixelType);

		// work out the slider ticks
		final int minIntensity = (int) Math.floor((minValue - this.offset) / this.step);
		final int maxIntensity = (int) Math.ceil((maxValue - this.offset) / this.step);
		this.slider.setMinimum(minIntensity);
		this.slider.setMaximum(maxIntensity);
		this.slider.setValue((int) Math.round((currentValue - this.offset) / this.step));

		int i;
		long l;
		final int tickSpacing = IntensitySliderPanel.computeTickSpacing(minIntensity, maxIntensity, this.slider);
		final Hashtable<Integer, JLabel> sliderLabels = new Hashtable<>();
		// l runs in step with i as a long so that the end test cannot wrap. Near
		// Integer.MAX_VALUE, i += tickSpacing overflows to a negative int, which would keep the
		// loop running.
		for (i = minIntensity, l = minIntensity;
			 l <= maxIntensity;
			 i += tickSpacing, l += tickSpacing)
		{
			// Floating and complex types get exponent labels with two decimals. All other types
			// are truncated to a whole number.
			if (pixelType != null && (pixelType == PixelDataType.FLOAT ||
				pixelType == PixelDataType.DOUBLE ||
				pixelType == PixelDataType.COMPLEX ||
				pixelType == PixelDataType.DOUBLECOMPLEX))
			{
				sliderLabels.put(i, new JLabel(LocaleIndependentFormats.TWO_DP_EXP_FORMAT.format(i * this.step +
					this.offset)));
			}
			else
			{
				sliderLabels.put(i, new JLabel(Long.toString((long) (i * this.step + this.offset))));
			}
		}
		this.slider.setLabelTable(sliderLabels);
		this.slider.setMajorTickSpacing(tickSpacing);
		this.setValueText();
		// reset the JSlider painting
		this.slider.setPaintLabels(!this.minimised);
	}

	/**
	 * Sets the text of the slider value on screen.
	 */
	void setValueText()
	{
		if (this.pixelType != null && (this.pixelType == PixelDataType.FLOAT ||
			this.pixelType == PixelDataType.DOUBLE ||
			this.pixelType == PixelDataType.COMPLEX ||
			this.pixelType == PixelDataType.DOUBLECOMPLEX))
		{
			// This shows position * step + offset, not the text the user typed. For integer types
			// the long cast truncates toward zero.
			this.currentText.setText(LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.format((this.slider.getValue() * this.step + this.offset)));
		}
		else
		{
			this.currentText.setText(Long.toString((long) ((this.slider.getValue() * this.step + this.offset))));
		}
	}

	/**
	 * The tip goes on the slider and the text field; the panel itself keeps none.
	 */
	@Override
	public void setToolTipText(String toolTipText)
	{
		this.currentText.setToolTipText(toolTipText);
		this.slider.setToolTipText(toolTipText);
	}

	/**
	 * Gets the current adjusted value from the slider.
	 *
	 * @return the current adjusted value, scaled appropriately from the slider position.
	 */
	public double getValue()
	{
		// With a range of 0 to 1 on a FLOAT image, step is 1/32767 and offset is 0, so position
		// 16384 reads back as about 0.5.
		return this.slider.getValue() * this.step + this.offset;
	}

	/**
	 * Sets the current slider value.
	 *
	 * @param value the value to set the slider to
	 */
	public void setValue(double value)
	{
		// The value is rounded to the nearest position, and JSlider clamps values outside its
		// range. If the position does not change, no change event fires, so the text field keeps
		// what was typed.
		this.slider.setValue((int) Math.round((value - this.offset) / this.step));
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Only the two controls are toggled; the JPanel's own enabled flag is never changed.
		this.slider.setEnabled(enabled);
		this.currentText.setEnabled(enabled);
	}

	/**
	 * Computes the scale factor from the slider value to the current image intensity value.
	 *
	 * @param minValue    lowest possible unscaled slider value.
	 * @param maxValue    highest possible unscaled slider value.
	 * @param pixelType   the data type of the pixels in the image.
	 */
	private void computeScale(final double minValue,
							  final double maxValue,
							  final PixelDataType pixelType)
	{
		// For floating and complex types, both ends are rounded outward to 6 significant digits,
		// then the range is split into 32767 steps. For example, min 0 and max 1 give offset 0 and
		// step 1/32767.
		if (pixelType != null && (pixelType == PixelDataType.FLOAT ||
			pixelType == PixelDataType.DOUBLE ||
			pixelType == PixelDataType.COMPLEX ||
			pixelType == PixelDataType.DOUBLECOMPLEX))
		{
			/* The slider takes integer values between the rounded minimum and maximum,
			 * spread over MAX_SLIDER_VALUE steps.
			 */
			this.offset = roundDown(minValue, precisionDigits);
			this.step = (roundUp(maxValue, precisionDigits) - this.offset) / MAX_SLIDER_VALUE;
			if (this.step == 0.0)
			{
				// This is reached only when both rounded ends are equal. A non-zero step keeps
				// reset and setValue from dividing by zero.
				this.step = Double.MIN_VALUE; // shouldn't really get here
			}
		}
		else if (pixelType != null && (pixelType == PixelDataType.UINT ||
			pixelType == PixelDataType.LONG))
		{
			// unsigned int and long values may not fit into the int slider values,
			// so we set a power of 10 to scale them by, so that they will fit into the slider values.
			this.offset = 0.0;
			this.step = 1.0;
			// step grows by powers of 10 until both ends, divided by step, fit in an int. For
			// example, a maximum of 5e9 gives step 10, so the slider moves in tens.
			while (minValue / this.step < Integer.MIN_VALUE || maxValue / this.step > Integer.MAX_VALUE)
			{
				this.step *= 10;
			}
		}
		else
		{ // other data types
			// Other types, and a null pixel type, use one slider position per unit.
			this.step = 1.0;
			this.offset = 0.0;
		}
	}

	/**
	 * Rounds a number up to nearest (rounded up) integer at a particular order of precision.
	 * <p>
	 * Used in computing slider scales.
	 *
	 * @param value     a double to round up.
	 * @param precision the order of precision.
	 * @return the rounded-up value
	 */
	static double roundUp(double value, int precision)
	{
		// value is scaled by powers of 10 until its magnitude lies between 10^precision and
		// 10^(precision+1), then the ceiling is taken and the value scaled back, keeping precision
		// + 1 significant digits. With precision 5, 3.14159265 becomes 314159.265, the ceiling
		// gives 314160, and the result is 3.1416. Zero returns at once, because scaling it would
		// never leave the first loop.
		if (value == 0.0)
		{
			return value; // this comparison is safe, because 0.0 is represented exactly
		}
		int limit = (int) Math.pow(10.0, precision);
		int n = 0;
		while (Math.abs(value) < limit)
		{
			value *= 10.0;
			n++;
		}
		while (Math.abs(value) > 10 * limit)
		{
			value /= 10.0;
			n--;
		}
		value = Math.ceil(value);
		for (int i = n; i > 0; i--)
		{
			value /= 10.0;
		}
		for (int i = n; i < 0; i++)
		{
			value *= 10.0;
		}
		return value;
	}

	/**
	 * Rounds a number down to nearest (rounded down) integer at a particular order of precision.
	 * <p>
	 * Used in computing slider scales.
	 *
	 * @param value     a double to round down
	 * @param precision the order of precision.
	 * @return the rounded-down value
	 */
	static double roundDown(double value, int precision)
	{
		// This uses the same scaling as roundUp, but floor rounds toward negative infinity. With
		// precision 5, 3.14159265 gives 3.14159 and -3.14159265 gives -3.1416.
		if (value == 0.0)
		{
			return value; // this comparison is safe, because 0.0 is represented exactly
		}
		int limit = (int) Math.pow(10.0, precision);
		int n = 0;
		while (Math.abs(value) < limit)
		{
			value *= 10.0;
			n++;
		}
		while (Math.abs(value) > 10 * limit)
		{
			value /= 10.0;
			n--;
		}
		value = Math.floor(value);
		for (int i = n; i > 0; i--)
		{
			value /= 10.0;
		}
		for (int i = n; i < 0; i++)
		{
			value *= 10.0;
		}
		return value;
	}

	/**
	 * Computes the tick spacing for a JSlider so that the ticks will be readable.
	 *
	 * @param minValue minimum slider value
	 * @param maxValue maximum slider value
	 * @param slider   the JSlider for which to perform the computation
	 */
	private static int computeTickSpacing(final int minValue,
										  final int maxValue,
										  final JSlider slider)
	{
		// Vertical sliders get about ten labels over the range. Horizontal ones get the whole
		// range as spacing, so labels appear only near the two ends. Spacings above 10 are cut to
		// a multiple of 10: a range of 0 to 32767 gives 3276, then 3270, when vertical, and 32760
		// when horizontal.
		long tickSpacing;
		if (slider.getOrientation() == JSlider.VERTICAL)
		{
			tickSpacing = ((long) maxValue - minValue) / 10;
		}
		else
		{
			tickSpacing = ((long) maxValue - minValue);
		}

		if (tickSpacing > 10)
		{
			tickSpacing = tickSpacing / 10 * 10;
		}

		if (tickSpacing < 0)
		{
			tickSpacing *= -1;
		}

		// A zero spacing, from a vertical range under 10 or an empty range, becomes 1 so that the
		// label loop in reset always advances.
		if (tickSpacing == 0)
		{
			tickSpacing = 1;
		}

		return (int) Math.min(tickSpacing, Integer.MAX_VALUE);
	}

	/**
	 * Class for the ChangeListener for the JSlider in this panel.
	 */
	private final class IntensitySliderChangeListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			// The text is refreshed before listeners run, so they see the new value in the field.
			// Each listener gets a fresh event whose source is the slider, not this panel.
			IntensitySliderPanel.this.setValueText();
			// forward the change event to any ChangeListeners registered with this panel
			for (Object listener : listeners)
			{
				ChangeListener changeListener = (ChangeListener) listener;
				changeListener.stateChanged(new ChangeEvent(IntensitySliderPanel.this.slider));
			}
			// The button is enabled on every slider change, including changes made by reset and
			// setValue, not only by the user.
			if (IntensitySliderPanel.this.button != null)
			{
				IntensitySliderPanel.this.button.setEnabled(true);
			}
		}
	}

	/**
	 * Class for the action listener for the JTextField in this panel.
	 */
	private final class IntensityTextChangeListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			double newValue;
			try
			{
				// For unparseable text the code beeps and shows an error, and the slider and the
				// button are left unchanged.
				newValue = Double.parseDouble(IntensitySliderPanel.this.currentText.getText());
				if (IntensitySliderPanel.this.button != null)
				{
					IntensitySliderPanel.this.button.setEnabled(true);
				}
				IntensitySliderPanel.this.setValue(newValue);
			}
			catch (NumberFormatException ne)
			{
				Beep.boop();
				JOptionPane.showMessageDialog(IntensitySliderPanel.this,
					"Error:  please enter an number: " +
						IntensitySliderPanel.this.currentText.getText() +
						" is an invalid intensity setting",
					"Error!",
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private List listeners = new LinkedList();

	/**
	 * Adds a ChangeListener.
	 *
	 * @param listener the ChangeListener to add
	 */
	public void addChangeListener(ChangeListener listener)
	{
		this.listeners.add(listener);
	}

	/**
	 * Removes a ChangeListener.
	 *
	 * @param listener the ChangeListener to remove
	 */
	public void removeChangeListener(ChangeListener listener)
	{
		this.listeners.remove(listener);
	}

	/**
	 * Minimises or un-minimises the panel.
	 *
	 * @param minimise true if this IntensitySliderPanel is to be minimised.
	 */
	public synchronized void setMinimised(final boolean minimise)
	{
		if (minimise)
		{
			this.setBorder(null);
		}
		else
		{
			this.setBorder(new TitledBorder(this.title));
		}
		this.slider.setPaintLabels(!minimise);
		this.currentText.setVisible(!minimise);
		// The flag is kept so that reset turns label painting back on only while the panel is not
		// minimised.
		this.minimised = minimise;
	}
}
