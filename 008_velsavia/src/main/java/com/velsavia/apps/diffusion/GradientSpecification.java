/*
 * Holds up to three optional parts (gradient rows, b-matrix rows and a nominal b-value) and
 * converts them to and from XML with the standard DOM parser and transformer. The reading
 * constructor fills each part from matching elements anywhere below the root and leaves absent
 * parts null. write emits only the parts that are non-null, so writing and reading back keeps the
 * same parts null. The getters return the stored arrays themselves, so a caller's changes to them
 * show in this object.
 */
package com.velsavia.apps.diffusion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A table of diffusion gradient vectors and/or b-matrices, with the nominal b-value, and its XML
 * form:
 * <pre>
 * &lt;GradientSpecification&gt;
 *   &lt;NominalBValue&gt;1000.0&lt;/NominalBValue&gt;
 *   &lt;Gradients&gt;&lt;Gradient&gt;gx gy gz&lt;/Gradient&gt;...&lt;/Gradients&gt;
 *   &lt;BMatrices&gt;&lt;BMatrix&gt;bxx bxy bxz byy byz bzz&lt;/BMatrix&gt;...&lt;/BMatrices&gt;
 * &lt;/GradientSpecification&gt;
 * </pre>
 * Each part is optional.
 */
class GradientSpecification
{
	private static final String ROOT = "GradientSpecification";

	private final float[][] gradients;
	private final float[][] bMatrices;
	private final Float nominalBValue;

	/**
	 * @param gradients     the gradient vectors (3 per row), or null.
	 * @param bMatrices     the b-matrices (6 per row), or null.
	 * @param nominalBValue the nominal b-value, or null.
	 */
	GradientSpecification(final float[][] gradients, final float[][] bMatrices, final Float nominalBValue)
	{
		this.gradients = gradients;
		this.bMatrices = bMatrices;
		this.nominalBValue = nominalBValue;
	}

	/**
	 * Reads a specification from its XML form.
	 *
	 * @throws IOException if the stream cannot be read or is not a gradient specification.
	 */
	GradientSpecification(final InputStream in) throws IOException
	{
		// try-with-resources closes the caller's stream whether parsing succeeds or fails.
		try (InputStream stream = in)
		{
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature set, any document that has a DOCTYPE fails to parse and is
			// reported as an IOException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			final Element root = factory.newDocumentBuilder().parse(stream).getDocumentElement();
			if (!ROOT.equals(root.getTagName()))
				throw new IOException("not a gradient specification: root element is " + root.getTagName());
			// getElementsByTagName searches every descendant, so Gradient elements are found
			// whether or not they are inside Gradients.
			this.gradients = readRows(root, "Gradient", 3);
			this.bMatrices = readRows(root, "BMatrix", 6);
			final NodeList nominal = root.getElementsByTagName("NominalBValue");
			// Only the first NominalBValue counts; text that is not a number throws
			// NumberFormatException, which is wrapped below.
			this.nominalBValue = nominal.getLength() == 0 ? null : Float.valueOf(nominal.item(0).getTextContent().trim());
		}
		catch (IOException e)
		{
			// Rethrown unchanged so that IOExceptions from readRows or the root check are not
			// wrapped a second time.
			throw e;
		}
		catch (Exception e)
		{
			// Parser setup, parse and number errors all become IOExceptions that keep the original
			// as their cause.
			throw new IOException("bad gradient specification: " + e.getMessage(), e);
		}
	}

	private static float[][] readRows(final Element root, final String tag, final int nColumns) throws IOException
	{
		final NodeList nodes = root.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return null;
		final float[][] rows = new float[nodes.getLength()][nColumns];
		for (int i = 0; i < rows.length; i++)
		{
			// Splits on runs of whitespace; an empty element gives one empty field, so for 3
			// columns it fails the count check below.
			final String[] fields = nodes.item(i).getTextContent().trim().split("\\s+");
			if (fields.length != nColumns)
				throw new IOException(tag + " " + (i + 1) + " has " + fields.length + " values where " + nColumns + " are needed");
			for (int j = 0; j < nColumns; j++)
				rows[i][j] = Float.parseFloat(fields[j]);
		}
		return rows;
	}

	float[][] getGradients()
	{
		return this.gradients;
	}

	float[][] getBMatrices()
	{
		return this.bMatrices;
	}

	Float getNominalBValue()
	{
		return this.nominalBValue;
	}

	/**
	 * Writes the specification as XML.
	 */
	void write(final OutputStream out) throws IOException
	{
		try
		{
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final Element root = doc.createElement(ROOT);
			doc.appendChild(root);
			if (this.nominalBValue != null)
				root.appendChild(doc.createElement("NominalBValue")).setTextContent(this.nominalBValue.toString());
			writeRows(doc, root, "Gradients", "Gradient", this.gradients);
			writeRows(doc, root, "BMatrices", "BMatrix", this.bMatrices);
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The output stream is left open, unlike the input stream when reading; the caller
			// closes it.
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		}
		catch (Exception e)
		{
			throw new IOException("cannot write the gradient specification: " + e.getMessage(), e);
		}
	}

	private static void writeRows(final Document doc, final Element root, final String listTag, final String tag,
								  final float[][] rows)
	{
		// A null part is left out entirely, so reading the result back gives null again.
		if (rows == null)
			return;
		final Element list = doc.createElement(listTag);
		root.appendChild(list);
		for (final float[] row : rows)
		{
			final StringBuilder text = new StringBuilder();
			for (final float value : row)
				text.append(text.length() == 0 ? "" : " ").append(value);
			list.appendChild(doc.createElement(tag)).setTextContent(text.toString());
		}
	}
} // GradientSpecification class
