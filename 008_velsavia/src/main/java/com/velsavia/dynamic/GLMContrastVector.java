package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named contrast: one weight per correlate, whose weighted sum of betas is tested.
 */
class GLMContrastVector
{
	private final String name;
	private final float[] weights;

	/**
	 * @throws InvalidArgumentException if the name is empty or there are no weights.
	 */
	GLMContrastVector(final String name, final float[] weights)
		throws InvalidArgumentException
	{
		if (name == null || name.trim().isEmpty())
			throw new InvalidArgumentException("contrast vector name must be specified");
		if (weights == null || weights.length == 0)
			throw new InvalidArgumentException("no weights have been specified for contrast vector " + name);
		this.name = name.trim();
		this.weights = weights;
	}

	String getName() { return this.name; }

	float[] getWeights() { return this.weights; }

	/**
	 * Returns a ContrastVectors element holding one ContrastVector element per vector.
	 */
	static Element getContrastsElement(final GLMContrastVector[] vectors, final Document doc)
	{
		final Element contrasts = doc.createElement(GLMSpec.CONTRAST_VECTORS_ELEMENT_NAME);
		for (final GLMContrastVector vector : vectors)
		{
			final Element element = doc.createElement(GLMSpec.CONTRAST_VECTOR_ELEMENT_NAME);
			element.setAttribute(GLMSpec.CONTRAST_WEIGHTS_ATTRIBUTE_NAME, vector.getWeightsText());
			final Element name = doc.createElement(GLMSpec.NAME_NAME);
			name.setTextContent(vector.name);
			element.appendChild(name);
			contrasts.appendChild(element);
		}
		return contrasts;
	}

	/** Returns the weights as text that FloatListParser reads back, e.g. "1.0, 0.0, -1.0". */
	String getWeightsText()
	{
		final StringBuilder text = new StringBuilder();
		for (final float weight : this.weights)
			text.append(text.length() == 0 ? "" : ", ").append(weight);
		return text.toString();
	}
} // GLMContrastVector class
