/*
 * Represents a region of interest that is a single point, kept as a one-vertex Vertices in mm,
 * with an empty area. Because it has no area, intersection, containment and equality all compare
 * the point itself, not shapes. Moves and flips change the vertex and then call the no-argument
 * move(). Reading, drawing, dilation and statistics hand the point to Vertices,
 * IrregularGeneralPath and LinearROI.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * A single point on an image. It has no area; its statistics are those of the pixel it lies in.
 */
public class Marker
   extends ROI
   implements Cloneable
{
   /** the point, in mm */
   Vertices point;

   /**
    * No arg constructor, for ROIs read from files.
    */
   Marker()
   {
   }

   /**
    * Creates a marker in the normal state.
    *
    * @param x the x co-ordinate, in mm.
    * @param y the y co-ordinate, in mm.
    */
   public Marker(final double x,
                 final double y)
   {
      super((byte) 0, ROIState.NORMAL);
      // One-element arrays with a count of 1, which is the exact size checkIntegrity demands.
      this.point = new Vertices(new double[]{x}, new double[]{y}, 1);
   }

   /**
    * Creates a marker.
    *
    * @param x the x co-ordinate, in mm.
    * @param y the y co-ordinate, in mm.
    * @param s the state.
    * @throws ROIException if the position is not a finite number.
    */
   public Marker(final double x,
                 final double y,
                 final ROIState s)
      throws ROIException
   {
      // The two-argument constructor sets up the point without checking it, so this one runs
      // checkIntegrity after the state is set; a NaN or infinite co-ordinate throws ROIException
      // here.
      this(x, y);
      this.setState(s);
      this.checkIntegrity();
   }

   @Override
   public String getDescription()
   {
      return "Marker";
   }

   @Override
   boolean setShape(final ROIStreamTokenizer st)
      throws IOException
   {
      this.point = Vertices.read(st);
      // Returning false when no vertex was read makes ROIStreamTokenizer.getROI report that the
      // ROI has no shape. A count other than one passes here and is caught only by checkIntegrity.
      return this.point.size() > 0;
   }

   @Override
   void checkIntegrity()
      throws ROIException
   {
      // Testing the sum checks both co-ordinates at once: NaN plus anything is NaN, infinity plus
      // a finite value is infinite, and +inf plus -inf is NaN, so each of these cases is rejected.
      if ((this.point == null) || (this.point.size() != 1) || Double.isNaN(this.point.x[0] + this.point.y[0]) ||
          Double.isInfinite(this.point.x[0] + this.point.y[0]))
         throw new ROIException("a " + this.getDescription() + " needs one position");
   }

   @Override
   String getSaveDescription(final String indent,
                             final Adler32 adler)
   {
      return this.point.getSaveDescription(indent, adler);
   }

   @Override
   public String toString()
   {
      return this.getDescription() + " ROI" + this.point;
   }

   @Override
   public void move(final double dx,
                    final double dy)
   {
      this.point.move(dx, dy);
      this.move();
   }

   @Override
   public void flipVertical(final Point2D invPos)
   {
      this.point.flipVertical(invPos.getY());
      this.move();
   }

   @Override
   public void flipHorizontal(final Point2D invPos)
   {
      this.point.flipHorizontal(invPos.getX());
      this.move();
   }

   @Override
   ROIArea recalculateShape(final int imageWidth,
                            final int imageHeight,
                            final float pixelWidthMm,
                            final float pixelHeightMm)
   {
      // A point covers no area, so the mapped shape is always empty and statistics come from
      // getStats instead.
      return new ROIArea();
   }

   /**
    * Gets the shape, which is empty.
    */
   @Override
   ROIArea getShape()
   {
      return new ROIArea();
   }

   /**
    * Intersects with a ROI: the intersection is this marker if the ROI covers it.
    */
   @Override
   public List intersect(final ROI roi)
   {
      List rois = new LinkedList();
      // The test uses the other ROI's area, so a marker never intersects another marker, whose
      // area is empty. A copy is returned so that editing the result does not move this marker.
      if (roi.getShape().contains(this.point.x[0], this.point.y[0]))
         rois.add(this.getCopy());
      return rois;
   }

   @Override
   List dilate(final double dilationMm,
               final AtomicInteger iterations,
               final CancellableThread.Flag cancellationFlag)
      throws CancelledException
   {
      return IrregularGeneralPath.dilate(this, dilationMm, iterations, cancellationFlag);
   }

   /**
    * Determines whether the ROI is a marker at the same point.
    */
   @Override
   public boolean contains(final ROI roi)
   {
      // Only a marker at an equal point counts, since a point contains no area.
      return (roi instanceof Marker) && ((Marker) roi).point.equals(this.point);
   }

   @Override
   public boolean equals(final Object o)
   {
      // Comparing exact classes means an instance of a subclass never equals a plain Marker, even
      // at the same point.
      return (o != null) && (o.getClass() == this.getClass()) && ((Marker) o).point.equals(this.point);
   }

   @Override
   public void set(final ROI roi)
   {
      // The cast throws ClassCastException if the argument is not a Marker.
      this.point = ((Marker) roi).point.clone();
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
      Marker copy = (Marker) super.clone();
      // super.clone copies the field reference only, so the point is cloned to keep the copy's
      // moves off this marker.
      copy.point = this.point.clone();
      return copy;
   }

   @Override
   public Feret getFeret()
   {
      return new Feret(0.0, 0.0);
   }

   @Override
   public double getPerimeter()
   {
      return 0.0;
   }

   @Override
   public Point2d getCentroid()
   {
      // The centroid of a single point is the point itself.
      return new Point2d(this.point.x[0], this.point.y[0]);
   }

   @Override
   List getPerimeterPoints()
   {
      // The one vertex is what ROIStreamTokenizer.isOnImage checks. For example, with 256 columns
      // of 0.5 mm the half-width is 64 mm, so a marker at x = 70 mm fails that check and the read
      // fails.
      return this.point.getPoints();
   }

   @Override
   Anchor getAnnotationAnchor()
   {
      return Anchor.SOUTHWEST;
   }

   @Override
   Insets getAnnotationMargins()
   {
      return new Insets(4, 4, 4, 4);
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
      return this.point.draw(this, g, viewRect, canvasWidth, canvasHeight, xOffset, yOffset, imageWidth, imageHeight,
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
      // The point is wrapped as a list holding one path, which is the form
      // Vertices.drawInOrthoView takes. The annotation is passed only when it is to be drawn.
      Vertices.drawInOrthoView(Collections.singletonList(this.point.getPoints()), this.getSlice(), image,
                               position, transform, width, height, depth, pixelWidthMm, pixelHeightMm,
                               drawAnnotation ? this.getAnnotation() : null, true, this.getColor());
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
      // The one-point path is measured as a line, so the statistics are those of the pixel the
      // point falls in.
      return LinearROI.getPathStats(this, this.point, pixels, type, imageWidth, imageHeight, imageOffset,
                                    pixelWidthMm, pixelHeightMm, action, maskValue, pixelStats, complexMode);
   }
}
