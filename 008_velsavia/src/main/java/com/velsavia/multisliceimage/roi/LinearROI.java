package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * A ROI that is a line through points, with a length but no area. Its statistics are those of the
 * pixels the line passes through, each weighted by the length of line within it.
 */
public abstract class LinearROI
   extends ROI
   implements Cloneable
{
   /** the points the line is drawn through, in mm */
   Vertices vertices;

   /**
    * No arg constructor, for ROIs read from files.
    */
   LinearROI()
   {
   }

   /**
    * Creates a line through points.
    *
    * @param x the x co-ordinates of the points.
    * @param y the y co-ordinates of the points.
    * @param n the number of points.
    * @param s the state.
    */
   LinearROI(final double[] x,
             final double[] y,
             final int n,
             final ROIState s)
   {
      super((byte) 0, s);
      this.vertices = new Vertices(x, y, n);
   }

   /**
    * Gets the line as straight pieces: the points themselves, unless the line curves between them.
    *
    * @return the vertices of the line.
    */
   Vertices getTrack()
   {
      return this.vertices;
   }

   /**
    * Gets the length of this line.
    *
    * @return the length in mm.
    */
   public double getLength()
   {
      return this.getTrack().getLength(false);
   }

   @Override
   boolean setShape(final ROIStreamTokenizer st)
      throws IOException
   {
      this.vertices = Vertices.read(st);
      return this.vertices.size() > 0;
   }

   @Override
   void checkIntegrity()
      throws ROIException
   {
      if ((this.vertices == null) || (this.vertices.size() < 2))
         throw new ROIException("a " + this.getDescription() + " ROI needs at least two points");
   }

   @Override
   String getSaveDescription(final String indent,
                             final Adler32 adler)
   {
      return this.vertices.getSaveDescription(indent, adler);
   }

   @Override
   public String toString()
   {
      return this.getDescription() + " ROI" + this.vertices;
   }

   @Override
   public void move(final double dx,
                    final double dy)
   {
      this.vertices.move(dx, dy);
      this.move();
   }

   @Override
   public void flipVertical(final Point2D invPos)
   {
      this.vertices.flipVertical(invPos.getY());
      this.move();
   }

   @Override
   public void flipHorizontal(final Point2D invPos)
   {
      this.vertices.flipHorizontal(invPos.getX());
      this.move();
   }

   @Override
   ROIArea recalculateShape(final int imageWidth,
                            final int imageHeight,
                            final float pixelWidthMm,
                            final float pixelHeightMm)
   {
      return ROIArea.toPixels(this.getShape(), imageWidth, imageHeight, pixelWidthMm, pixelHeightMm);
   }

   /**
    * Gets the area the line encloses when closed up, which is empty for a straight line.
    */
   @Override
   ROIArea getShape()
   {
      return new ROIArea(this.getTrack().getPath(false));
   }

   @Override
   public List intersect(final ROI roi)
   {
      return IrregularGeneralPath.intersect(this, roi);
   }

   @Override
   List dilate(final double dilationMm,
               final AtomicInteger iterations,
               final CancellableThread.Flag cancellationFlag)
      throws CancelledException
   {
      return IrregularGeneralPath.dilate(this, dilationMm, iterations, cancellationFlag);
   }

   @Override
   public boolean contains(final ROI roi)
   {
      return IrregularGeneralPath.contains(this, roi);
   }

   @Override
   public boolean equals(final Object o)
   {
      return (o != null) && (o.getClass() == this.getClass()) && this.vertices.equals(((LinearROI) o).vertices);
   }

   @Override
   public void set(final ROI roi)
   {
      this.vertices = ((LinearROI) roi).vertices.clone();
      this.move();
   }

   @Override
   public ROI getCopy()
   {
      return this.clone();
   }

   @Override
   public ROI clone()
   {
      LinearROI copy = (LinearROI) super.clone();
      copy.vertices = this.vertices.clone();
      return copy;
   }

   @Override
   public Feret getFeret()
   {
      return Feret.getFeret(this.getPerimeterPoints());
   }

   /**
    * Gets the perimeter, which is twice the length as the line is gone round both ways.
    */
   @Override
   public double getPerimeter()
   {
      return 2.0 * this.getLength();
   }

   /**
    * Gets the centre of the line, each piece weighted by its length.
    */
   @Override
   public Point2d getCentroid()
   {
      Vertices track = this.getTrack();
      double sx = 0.0, sy = 0.0, sum = 0.0;
      for (int i = 1; i < track.size(); i++)
      {
         double length = Math.hypot(track.x[i] - track.x[i - 1], track.y[i] - track.y[i - 1]);
         sx += length * (track.x[i] + track.x[i - 1]) / 2.0;
         sy += length * (track.y[i] + track.y[i - 1]) / 2.0;
         sum += length;
      }
      if (sum == 0.0)
         return new Point2d(track.x[0], track.y[0]);
      return new Point2d(sx / sum, sy / sum);
   }

   @Override
   List getPerimeterPoints()
   {
      return this.getTrack().getPoints();
   }

   @Override
   Anchor getAnnotationAnchor()
   {
      return Anchor.NORTHWEST;
   }

   @Override
   Insets getAnnotationMargins()
   {
      return new Insets(2, 2, 2, 2);
   }

   @Override
   public boolean draw(final Graphics g,
                       final Rectangle viewRect,
                       final int canvasWidth,
                       final int canvasHeight,
                       final int xOffset,
                       final int yOffset,
                       final int imageWidth,
                       final int imageHeight,
                       final float pixelWidthMm,
                       final float pixelHeightMm,
                       final boolean drawAnnotation)
   {
      return this.getTrack().draw(this, g, viewRect, canvasWidth, canvasHeight, xOffset, yOffset, imageWidth, imageHeight,
                         pixelWidthMm, pixelHeightMm, drawAnnotation);
   }

   @Override
   public void drawInOrthoView(final Image image,
                               final Point3f position,
                               final Transform3D transform,
                               final int width,
                               final int height,
                               final int depth,
                               final float pixelWidthMm,
                               final float pixelHeightMm,
                               final boolean drawAnnotation)
   {
      Vertices.drawInOrthoView(Collections.singletonList(this.getPerimeterPoints()), this.getSlice(), image,
                               position, transform, width, height, depth, pixelWidthMm, pixelHeightMm,
                               drawAnnotation ? this.getAnnotation() : null, false, this.getColor());
   }

   @Override
   public synchronized ROIStats getStats(final Object pixels,
                                         final PixelDataType type,
                                         final int imageWidth,
                                         final int imageHeight,
                                         final int imageOffset,
                                         final float pixelWidthMm,
                                         final float pixelHeightMm,
                                         final MaskAction action,
                                         final MaskMode maskMode,
                                         final double maskValue,
                                         final PrintStream pixelStats,
                                         final boolean printVertices,
                                         final ComplexMode complexMode)
   {
      return getPathStats(this, this.getTrack(), pixels, type, imageWidth, imageHeight, imageOffset,
                          pixelWidthMm, pixelHeightMm, action, maskValue, pixelStats, complexMode);
   }

   /**
    * Computes, and caches in the ROI, the statistics of the pixels along a path of no area: each
    * pixel the path passes through is weighted by the length of path within it, and a single point
    * counts its own pixel. The area is 0. As no pixel is covered, masking outside masks the whole
    * image and masking inside masks nothing. Saved statistics of a deleted ROI are returned as they
    * are, and cached ones when there is no masking or printing.
    */
   static ROIStats getPathStats(final ROI roi,
                                final Vertices path,
                                final Object pixels,
                                final PixelDataType type,
                                final int imageWidth,
                                final int imageHeight,
                                final int imageOffset,
                                final float pixelWidthMm,
                                final float pixelHeightMm,
                                final MaskAction action,
                                final double maskValue,
                                final PrintStream pixelStats,
                                final ComplexMode complexMode)
   {
      if (roi.isDeleted() && (roi.getSavedStats() != null))
         return roi.getSavedStats();
      if ((roi.getCachedStatistics() != null) && (action == MaskAction.NONE) && (pixelStats == null))
         return roi.getCachedStatistics();

      // the path in continuous pixel co-ordinates, cut where it crosses pixel edges
      double sum = 0.0, sumOfSquares = 0.0, weights = 0.0;
      double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
      for (int i = 0; i < Math.max(1, path.size() - 1); i++)
      {
         double x0 = path.x[i] / pixelWidthMm + imageWidth / 2.0, y0 = path.y[i] / pixelHeightMm + imageHeight / 2.0;
         int j = Math.min(i + 1, path.size() - 1);
         double x1 = path.x[j] / pixelWidthMm + imageWidth / 2.0, y1 = path.y[j] / pixelHeightMm + imageHeight / 2.0;
         List cuts = new ArrayList(Arrays.asList(0.0, 1.0));
         addCuts(cuts, x0, x1);
         addCuts(cuts, y0, y1);
         Collections.sort(cuts);
         for (int k = 1; k < cuts.size(); k++)
         {
            double t0 = (Double) cuts.get(k - 1), t1 = (Double) cuts.get(k);
            // a single point has a piece of no length that still counts once
            double weight = (j == i) ? 1.0 : (t1 - t0) * Math.hypot(x1 - x0, y1 - y0);
            if ((weight <= 0.0) || ((j == i) && (k > 1)))
               continue;
            double t = (t0 + t1) / 2.0;
            int x = (int) Math.floor(x0 + t * (x1 - x0)), y = (int) Math.floor(y0 + t * (y1 - y0));
            double value = ROI.getPixelValue(pixels, type, complexMode, x, y, imageWidth, imageHeight, imageOffset);
            if (Double.isNaN(value))
               continue;
            if (pixelStats != null)
               pixelStats.println(LocaleIndependentFormats.NO_DP_FORMAT.format(x + 1) + " " +
                                  LocaleIndependentFormats.NO_DP_FORMAT.format(y + 1) + " " +
                                  LocaleIndependentFormats.SIX_DP_FORMAT.format(value));
            weights += weight;
            sum += weight * value;
            sumOfSquares += weight * value * value;
            min = Math.min(min, value);
            max = Math.max(max, value);
         }
      }

      ROIStats stats;
      if (pixels == null)
         stats = new ROIStats(0.0);
      else if (weights == 0.0)
         stats = new ROIStats(0.0, 0.0, 0.0, 0.0, 0.0);
      else
      {
         double mean = sum / weights;
         stats = new ROIStats(0.0, mean, Math.sqrt(Math.max(0.0, sumOfSquares / weights - mean * mean)), min, max);
      }

      if ((action == MaskAction.MASK_OUTSIDE) || (action == MaskAction.MASK_OUTSIDE_SOFT))
         for (int y = 0; y < imageHeight; y++)
            for (int x = 0; x < imageWidth; x++)
               ROI.setPixelValue(pixels, type, x, y, imageWidth, imageHeight, imageOffset, maskValue);

      roi.setCachedStatistics(stats);
      return stats;
   }

   /** adds the fractions along a piece from a to b where it crosses whole numbers */
   private static void addCuts(final List cuts,
                               final double a,
                               final double b)
   {
      for (double c = Math.ceil(Math.min(a, b)); c < Math.max(a, b); c++)
         cuts.add((c - a) / (b - a));
   }
}
