/*
 * Builds a fixed 96-pixel square icon for an image. The reading constructor takes the middle
 * slice, finds the range of its finite values, shrinks it to fit by nearest-neighbour sampling and
 * maps each value linearly to a grey level. If that read throws InvalidImageException, or the
 * constructor given only sizes is used, paintIcon draws a white frame with the format name and
 * dimensions instead.
 */
package com.velsavia.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * A small picture of an image for a file chooser: the middle slice in grey, scaled to fit, or
 * (when the pixels are not read) a frame naming the format and giving the dimensions.
 */
public class PreviewIcon implements Icon
{
    /**
     * Serves as both the icon's width and height and as the longest side a thumbnail may have.
     */
    private static final int SIZE = 96;

    private final String name;
    private final String dimensions;
    private final BufferedImage picture;

    /**
     * Creates an icon showing the middle slice of an image.
     *
     * @param name the name of the image format.
     * @param image the image.
     */
    public PreviewIcon(String name, ReadableImage image)
    {
        this.name = name;
        final int[] dims = image.getDims();
        this.dimensions = describe(dims);
        BufferedImage thumb = null;
        try
        {
            final int w = image.getNCols();
            final int h = image.getNRows();
            final PixelDataType type = image.getPixelDataType();
            // Integer division picks the middle plane: 5 slices give index 2, and 4 slices also
            // give index 2.
            final Object slice = image.getSlice(image.getTotalNSlices() / 2);
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            final double[] values = new double[w * h];
            for (int k = 0; k < values.length; k++)
            {
                values[k] = type.getDoubleValue(slice, k);
                // NaN and infinite values are left out of the range so that a single such pixel
                // cannot stretch it or make it meaningless.
                if (!Double.isNaN(values[k]) && !Double.isInfinite(values[k]))
                {
                    min = Math.min(min, values[k]);
                    max = Math.max(max, values[k]);
                }
            }
            // The scale is capped at 1 so small images are never enlarged; a 512x256 slice gives
            // 96/512 = 0.1875 and a 96x48 thumbnail.
            final double scale = Math.min(1.0, (double) SIZE / Math.max(w, h));
            final int tw = Math.max(1, (int) (w * scale));
            final int th = Math.max(1, (int) (h * scale));
            thumb = new BufferedImage(tw, th, BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < th; y++)
                for (int x = 0; x < tw; x++)
                {
                    // Each thumbnail pixel takes the source pixel found by dividing by the scale;
                    // at scale 0.1875, x = 95 maps to column 506.
                    final double v = values[(int) (y / scale) * w + (int) (x / scale)];
                    // Values are clamped into [min, max]. When every value is equal or none is
                    // finite, max > min fails and every pixel is black.
                    final int grey = max > min && !Double.isNaN(v) ? (int) Math.round(255 * (Math.min(max, Math.max(min, v)) - min) / (max - min)) : 0;
                    thumb.getRaster().setSample(x, y, 0, grey);
                }
        }
        catch (InvalidImageException e)
        {
            thumb = null;
        }
        this.picture = thumb;
    }

    /**
     * Creates an icon naming an image format and giving the image's dimensions.
     */
    public PreviewIcon(String name, int nCols, int nRows, int nSlices, int nFrames)
    {
        this.name = name;
        this.dimensions = describe(new int[]{nFrames, nSlices, nRows, nCols});
        this.picture = null;
    }

    /**
     * Lists sizes from columns outward; rows and columns always appear, outer dimensions only when
     * larger than 1, so {1, 20, 256, 512} gives "512x256x20".
     */
    private static String describe(int[] dims)
    {
        final StringBuilder sb = new StringBuilder();
        for (int d = dims.length - 1; d >= 0; d--)
            if (d >= dims.length - 2 || dims[d] > 1)
                sb.append(sb.length() > 0 ? "x" : "").append(dims[d]);
        return sb.toString();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        g.setColor(Color.BLACK);
        g.fillRect(x, y, SIZE, SIZE);
        // The thumbnail is centred on the black square, which shows around any side shorter than
        // SIZE.
        if (this.picture != null)
            g.drawImage(this.picture, x + (SIZE - this.picture.getWidth()) / 2, y + (SIZE - this.picture.getHeight()) / 2, null);
        else
        {
            g.setColor(Color.WHITE);
            g.drawRect(x, y, SIZE - 1, SIZE - 1);
            g.setFont(g.getFont().deriveFont(Font.PLAIN, 11f));
            g.drawString(this.name, x + 6, y + SIZE / 2 - 4);
            g.drawString(this.dimensions, x + 6, y + SIZE / 2 + 10);
        }
    }

    @Override
    public int getIconWidth()
    {
        return SIZE;
    }

    @Override
    public int getIconHeight()
    {
        return SIZE;
    }
}
