package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The parameters of a two-gamma haemodynamic response function: a response gamma minus an
 * undershoot gamma scaled by 1/responseUndershootRatio (see HRFPanel.getHRF). Times are in
 * seconds.
 */
class HRFParams
{
	/** The usual response: peak near 5 s, undershoot near 15 s, one sixth of the response. */
	static final HRFParams DEFAULT;
	static
	{
		try
		{
			DEFAULT = new HRFParams(6.0, 1.0, 16.0, 1.0, 6.0, 0.0, 32.0);
		}
		catch (InvalidArgumentException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	// names of the attributes of the HRF element (see the GLMSpec DTD)
	private static final String[] ATTRIBUTE_NAMES = {"ResponseDelay", "ResponseDispersion", "UndershootDelay",
		"UndershootDispersion", "ResponseUndershootRatio", "onsetSeconds", "kernelLengthSeconds"};

	final double responseDelay;
	final double responseDispersion;
	final double undershootDelay;
	final double undershootDispersion;
	final double responseUndershootRatio;
	final double onset;
	final double kernelLength;

	/**
	 * @throws InvalidArgumentException if a delay, dispersion, the ratio or the kernel length is
	 *                                  not positive, or the onset is negative.
	 */
	HRFParams(final double responseDelay, final double responseDispersion, final double undershootDelay,
			  final double undershootDispersion, final double responseUndershootRatio, final double onset,
			  final double kernelLength)
		throws InvalidArgumentException
	{
		final double[] values = {responseDelay, responseDispersion, undershootDelay, undershootDispersion,
			responseUndershootRatio, onset, kernelLength};
		for (int i = 0; i < values.length; i++)
			if (!(values[i] > 0.0 || (i == 5 && values[i] == 0.0)))
				throw new InvalidArgumentException("invalid HRF " + ATTRIBUTE_NAMES[i] + " (" + values[i] + "): must be "
					+ (i == 5 ? "zero or more" : "positive"));
		this.responseDelay = responseDelay;
		this.responseDispersion = responseDispersion;
		this.undershootDelay = undershootDelay;
		this.undershootDispersion = undershootDispersion;
		this.responseUndershootRatio = responseUndershootRatio;
		this.onset = onset;
		this.kernelLength = kernelLength;
	}

	/**
	 * Reads the parameters from an HRF element.
	 *
	 * @throws InvalidArgumentException if an attribute is missing, not a number or out of range.
	 */
	HRFParams(final Element element)
		throws InvalidArgumentException
	{
		this(attribute(element, 0), attribute(element, 1), attribute(element, 2), attribute(element, 3),
			attribute(element, 4), attribute(element, 5), attribute(element, 6));
	}

	private static double attribute(final Element element, final int index)
		throws InvalidArgumentException
	{
		final String text = element.getAttribute(ATTRIBUTE_NAMES[index]);
		try
		{
			return Double.parseDouble(text);
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid HRF " + ATTRIBUTE_NAMES[index] + ": \"" + text + "\"");
		}
	}

	Element getHRFElement(final Document doc)
	{
		final Element element = doc.createElement(GLMSpec.HRF_ELEMENT_NAME);
		final double[] values = {this.responseDelay, this.responseDispersion, this.undershootDelay,
			this.undershootDispersion, this.responseUndershootRatio, this.onset, this.kernelLength};
		for (int i = 0; i < values.length; i++)
			element.setAttribute(ATTRIBUTE_NAMES[i], Double.toString(values[i]));
		return element;
	}
} // HRFParams class
