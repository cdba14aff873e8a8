package wyvern.client;

import java.awt.Color;
import java.awt.Graphics;

import wyvern.common.util.Strings;

/** A CapsuleGauge with additional marks for the "encumbered" thresholds (
 * Encumbered, Burdened and Strained)
 *
 */
public class LoadMeter extends CapsuleGauge {
	/**
	 * Every factor derives from 2.21 lb per kg; LB_PER_GM is that over 1000.
	 */
	public static final double LB_PER_KG = 2.21;
	public static final double KG_PER_LB = 0.45248868778280543;
	public static final double OZ_PER_LB = 16.00;
	public static final double LB_PER_OZ = 0.0625;
	public static final double GM_PER_LB = 452.4886877828054;
	public static final double GM_PER_OZ = 28.28054298642534;
	public static final double OZ_PER_GM = 0.03536;
	public static final double OZ_PER_KG = 35.36;
	public static final double KG_PER_OZ = 0.02828054298642534;
	public static final double LB_PER_GM = 0.00221;

	/** Lower bound of the load scale */
	static final int UNENCUMBERED = 0;

	/** Value at which unencumbered player becomes encumbered */
	static final int ENCUMBERED = 100;

	/** Value at which encumbered player becomes burdened */
	static final int BURDENED = 200;

	/** Value at which burdened player becomes strained */
	static final int STRAINED = 300;

	/** Value at which strained player becomes immobilized.
	 * First value at which player cannot move.
	 */
	static final int IMMOBILIZED = 400;

	/** Value at which unencumbered player becomes encumbered */
	int encumbered_;

	/** Value at which encumbered player becomes burdened */
	int burdened_;

	/** Value at which burdened player becomes strained */
	int strained_;

	String name_;

	public void setValues(int current, int encumbered, int burdened,
	  int strained, int immobilized, String name) {
		value_ = current;
		// The immobilized amount becomes the gauge maximum, so the marks scale against it.
		maximum_ = immobilized;
		encumbered_ = encumbered;
		burdened_ = burdened;
		strained_ = strained;
		name_ = name;
		setText();
		repaint();
	}

	public void reset() {
		minimum_ = 0;
		encumbered_ = UNENCUMBERED + 100;
		burdened_ = UNENCUMBERED + 200;
		strained_ = UNENCUMBERED + 300;
		maximum_ = UNENCUMBERED + 400;
		value_ = UNENCUMBERED;
		name_ = "Unencumbered";
		// Sets the name-only tooltip directly, without the weights setText adds.
		setToolTipText(new StringBuffer("Load: ").append(name_).toString());
		repaint();
	}

	protected void setText() {
		// value_ and maximum_ are grams: 100000 shows as 221 lb.
		double curlb = LB_PER_GM * (double) value_;
		double maxlb = LB_PER_GM * (double) maximum_;
		String current = Strings.formatDouble(curlb);
		String max = Strings.formatDouble(maxlb);
		setToolTipText(
		  new StringBuffer()
			.append(current).append(" lb / ")
			.append(max).append(" lb (")
			.append(name_).append(')')
			.toString()
	   );
	}

	public void paint(Graphics g) {
		super.paint(g);
		drawLoadLines(g);
	}

	public void drawLoadLines(Graphics g) {
		g.setColor(Color.black);

		// Multiplies before dividing to keep integer precision: width 100, mark 100, maximum 400
		// gives x = 25. maximum_ must be nonzero or this throws.
		int x = (width_ * encumbered_ / maximum_);
		g.drawLine(x, 0, x, height_ - 1);

		x = (width_ * burdened_ / maximum_);
		g.drawLine(x, 0, x, height_ - 1);

		x = (width_ * strained_ / maximum_);
		g.drawLine(x, 0, x, height_ - 1);
	}

	private final void initThresholds() {
		encumbered_ = ENCUMBERED;
		burdened_ = BURDENED;
		strained_ = STRAINED;
	}

	public LoadMeter(Color color, String name, int width, int height) {
		// Starts at 50 on a 0 to 400 scale, with marks at a quarter, half and three quarters of
		// the width.
		super(UNENCUMBERED, IMMOBILIZED, UNENCUMBERED + 50, color, name,	
			  width, height);
		initThresholds();
	}
}
