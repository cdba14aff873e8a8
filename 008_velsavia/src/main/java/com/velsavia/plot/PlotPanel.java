package com.velsavia.plot;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A small line plot of PlotData, scaled to fill the panel, with the zero line drawn when it is in
 * range.
 */
public class PlotPanel extends JPanel
{
	private float[] values;
	private PlotData data;

	public PlotPanel(final int width, final int height)
	{
		this.setPreferredSize(new Dimension(width, height));
		this.setBackground(Color.WHITE);
	}

	/**
	 * Sets the data to plot. For a complex type, the samples are (real, imaginary) pairs and the
	 * mode picks the part plotted (magnitude if null).
	 */
	public void setData(final PlotData data, final PixelDataType type, final ComplexMode mode)
	{
		this.data = data;
		if (type == null || !type.isComplex())
		{
			this.values = data.y.clone();
			return;
		}
		this.values = new float[data.y.length / 2];
		for (int i = 0; i < this.values.length; i++)
		{
			final float re = data.y[2 * i];
			final float im = data.y[2 * i + 1];
			if (mode == ComplexMode.REAL)
				this.values[i] = re;
			else if (mode == ComplexMode.IMAGINARY)
				this.values[i] = im;
			else if (mode == ComplexMode.PHASE)
				this.values[i] = (float) Math.atan2(im, re);
			else
				this.values[i] = (float) Math.hypot(re, im);
		}
	}

	public void clear()
	{
		this.values = null;
		this.data = null;
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		if (this.values == null || this.values.length < 2)
			return;
		float min = 0.0f;
		float max = 0.0f;
		for (final float v : this.values)
		{
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		final float range = max > min ? max - min : 1.0f;
		final int width = this.getWidth() - 1;
		final int height = this.getHeight() - 1;
		final int zeroY = Math.round(height * max / range);
		g.setColor(Color.LIGHT_GRAY);
		g.drawLine(0, zeroY, width, zeroY);
		g.drawString(String.format("%.3g", this.data.xMin), 1, height - 1);
		final String xMaxLabel = String.format("%.3g", this.data.xMax);
		g.drawString(xMaxLabel, width - g.getFontMetrics().stringWidth(xMaxLabel), height - 1);
		g.setColor(Color.BLUE);
		for (int i = 1; i < this.values.length; i++)
			g.drawLine(width * (i - 1) / (this.values.length - 1), Math.round(height * (max - this.values[i - 1]) / range),
				width * i / (this.values.length - 1), Math.round(height * (max - this.values[i]) / range));
	}
} // PlotPanel class
