/*
 * Gives ROIs with a known geometric outline shared behaviour, all built on the subclass's getShape
 * outline in mm. Pixel conversion, perimeter points and orthogonal-view drawing each read that
 * outline afresh. Intersection, dilation and containment are handed to IrregularGeneralPath with
 * this ROI as input. The text form reuses the save description.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.awt.Image;
import java.awt.Insets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;

/**
 * A ROI of a regular shape, whose area is known exactly rather than counted pixel by pixel.
 */
public abstract class RegularROI
   extends ROI
   implements Cloneable
{
   /**
    * No arg constructor, for ROIs read from files.
    */
   RegularROI()
   {
   }

   /**
    * Creates a regular ROI in a state.
    *
    * @param s the state.
    */
   RegularROI(final ROIState s)
   {
      super((byte) 0, s);
   }

   /**
    * Gets the exact area of this ROI.
    *
    * @return the area, in mm squared.
    */
   public abstract double getSquareArea();

   @Override
   ROIArea recalculateShape(final int imageWidth,
                            final int imageHeight,
                            final float pixelWidthMm,
                            final float pixelHeightMm)
   {
      // The outline is held in mm, so the image size and pixel size are needed to place it on the
      // pixel grid.
      return ROIArea.toPixels(this.getShape(), imageWidth, imageHeight, pixelWidthMm, pixelHeightMm);
   }

   @Override
   public List intersect(final ROI roi)
   {
      // The result may hold several ROIs, since the overlap of two outlines can fall into separate
      // pieces.
      return IrregularGeneralPath.intersect(this, roi);
   }

   @Override
   List dilate(final double dilationMm,
               final AtomicInteger iterations,
               final CancellableThread.Flag cancellationFlag)
      throws CancelledException
   {
      // Dilation is passed through unchanged, so cancellation and the iteration count behave as
      // they do in IrregularGeneralPath.
      return IrregularGeneralPath.dilate(this, dilationMm, iterations, cancellationFlag);
   }

   @Override
   public boolean contains(final ROI roi)
   {
      return IrregularGeneralPath.contains(this, roi);
   }

   @Override
   List getPerimeterPoints()
   {
      return this.getShape().getPerimeterPoints();
   }

   @Override
   Anchor getAnnotationAnchor()
   {
      return Anchor.CENTRE;
   }

   @Override
   Insets getAnnotationMargins()
   {
      return new Insets(0, 0, 0, 0);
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
      // Outlines are drawn as closed, and the annotation is passed only when asked for, so null
      // means none is drawn.
      Vertices.drawInOrthoView(this.getShape().getOutlines(), this.getSlice(), image, position, transform,
                               width, height, depth, pixelWidthMm, pixelHeightMm,
                               drawAnnotation ? this.getAnnotation() : null, true, this.getColor());
   }

   @Override
   public String toString()
   {
      // Trimming and collapsing whitespace turns the multi-line save text into one line, e.g.
      // "X=1\n  Y=2\n" becomes "X=1 Y=2".
      return this.getDescription() + " ROI " + this.getSaveDescription("", null).trim().replaceAll("\\s+", " ");
   }
}
