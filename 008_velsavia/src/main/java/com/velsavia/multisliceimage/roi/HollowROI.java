/*
 * Represents a region with holes as a list whose first ROI is the outer boundary and whose later
 * ROIs are cut out of it. The shape is the outer ROI's area with each hole's area subtracted. That
 * shape feeds the centroid, perimeter points, pixel conversion and drawing, while Feret diameters
 * come from the outer ROI alone and the perimeter adds up every member. Moves and flips are
 * applied to each member in turn and end with the no-arg move(). Members are copied on
 * construction, set and clone, so later changes to a caller's ROIs do not reach this one.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.MessageType;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * A ROI with holes: an outer ROI less the inner ROIs that lie within it.
 */
public class HollowROI
   extends ROI
   implements Cloneable
{
   /** the outer ROI, then the holes */
   private List rois = new ArrayList();

   /**
    * No arg constructor, for ROIs read from files.
    */
   HollowROI()
   {
   }

   /**
    * Creates a ROI with holes.
    *
    * @param rois the outer ROI, then the ROIs that make holes in it (copies are kept).
    * @param s    the state.
    * @throws ROIException if there is no hole, or a hole does not lie within the outer ROI.
    */
   public HollowROI(final List rois,
                    final ROIState s)
      throws ROIException
   {
      super((byte) 0, s);
      // The copies are stored and checked, not the caller's ROIs, so containment is tested on
      // exactly what is kept.
      for (Iterator i = rois.iterator(); i.hasNext(); )
         this.rois.add(((ROI) i.next()).getCopy());
      this.checkIntegrity();
   }

   private ROI getOuter()
   {
      // Index 0 is the outer ROI because it is the first one given or read; on an empty list this
      // get throws IndexOutOfBoundsException.
      return (ROI) this.rois.get(0);
   }

   @Override
   public String getDescription()
   {
      return "Hollow";
   }

   /**
    * Reads the outer shape and the holes, each written as a nested shape.
    */
   @Override
   boolean setShape(final ROIStreamTokenizer st)
      throws IOException
   {
      this.rois = new ArrayList();
      // Each nested shape starts with the word Begin, and reading stops at the first word that is
      // not Begin; the first shape read becomes the outer ROI.
      while (st.nextWordIs("Begin"))
         this.rois.add(st.readShape());
      // Only an empty list fails here; a lone outer shape with no hole passes and is left for
      // checkIntegrity to reject.
      return !this.rois.isEmpty();
   }

   @Override
   void checkIntegrity()
      throws ROIException
   {
      // The checks run in this order: the count, then each member's own rules, then that each hole
      // lies inside the outer ROI. Holes are not tested against one another.
      if (this.rois.size() < 2)
         throw new ROIException("a hollow ROI needs an outer ROI and at least one hole");
      for (Object roi : this.rois)
         ((ROI) roi).checkIntegrity();
      for (int i = 1; i < this.rois.size(); i++)
         if (!this.getOuter().contains((ROI) this.rois.get(i)))
            throw new ROIException("the hole " + this.rois.get(i) + " does not lie within " + this.getOuter());
   }

   @Override
   String getSaveDescription(final String indent,
                             final Adler32 adler)
   {
      StringBuilder sb = new StringBuilder();
      for (Object o : this.rois)
      {
         ROI roi = (ROI) o;
         // Each member is wrapped in Begin and End lines naming it, for example Begin Elliptical
         // Shape, and its own lines are indented two more spaces. The same Adler32 is passed
         // through the members in list order, so the checksum depends on that order.
         sb.append(indent).append("Begin ").append(roi.getDescription()).append(" Shape").append(MessageType.NEWLINE);
         sb.append(roi.getSaveDescription(indent + "  ", adler));
         sb.append(indent).append("End ").append(roi.getDescription()).append(" Shape").append(MessageType.NEWLINE);
      }
      return sb.toString();
   }

   @Override
   public String toString()
   {
      return this.getDescription() + " ROI " + this.rois;
   }

   @Override
   public void move(final double dx,
                    final double dy)
   {
      // Every member moves by the same offset, so the holes keep their place inside the outer ROI.
      for (Object roi : this.rois)
         ((ROI) roi).move(dx, dy);
      this.move();
   }

   @Override
   public void flipVertical(final Point2D invPos)
   {
      for (Object roi : this.rois)
         ((ROI) roi).flipVertical(invPos);
      this.move();
   }

   @Override
   public void flipHorizontal(final Point2D invPos)
   {
      for (Object roi : this.rois)
         ((ROI) roi).flipHorizontal(invPos);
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

   @Override
   ROIArea getShape()
   {
      ROIArea area = this.getOuter().getShape();
      // Each hole's area is taken in turn out of the outer ROI's area, so an overlap between two
      // holes is removed only once.
      for (int i = 1; i < this.rois.size(); i++)
         area.subtract(((ROI) this.rois.get(i)).getShape());
      return area;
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
      // List equality compares members pairwise in order, so the same holes listed in a different
      // order make the ROIs unequal.
      return (o instanceof HollowROI) && ((HollowROI) o).rois.equals(this.rois);
   }

   @Override
   public void set(final ROI roi)
   {
      this.rois = new ArrayList();
      // The cast fails for any other kind of ROI; the members are copied so the two ROIs share
      // none of them.
      for (Object o : ((HollowROI) roi).rois)
         this.rois.add(((ROI) o).getCopy());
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
      HollowROI copy = (HollowROI) super.clone();
      // rois is private to this class, so the inherited clone leaves the copy sharing this list; a
      // fresh list of member copies replaces it.
      copy.rois = new ArrayList();
      for (Object o : this.rois)
         copy.rois.add(((ROI) o).getCopy());
      return copy;
   }

   /**
    * Gets the Feret diameters of the outer ROI, which the holes do not change.
    */
   @Override
   public Feret getFeret()
   {
      return this.getOuter().getFeret();
   }

   /**
    * Gets the perimeter: the outer ROI's and the holes' together.
    */
   @Override
   public double getPerimeter()
   {
      double perimeter = 0.0;
      // Each hole adds its full perimeter to the outer one. For example, a circle of radius 2 mm
      // with a hole of radius 1 mm gives 4π + 2π = 6π mm.
      for (Object roi : this.rois)
         perimeter += ((ROI) roi).getPerimeter();
      return perimeter;
   }

   @Override
   public Point2d getCentroid()
   {
      Point2d centroid = this.getShape().getCentroid();
      // When the holed shape reports no centroid, the outer ROI's centroid is used.
      return (centroid != null) ? centroid : this.getOuter().getCentroid();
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
      // Draws the outlines of the holed shape rather than those of each member, and passes the
      // annotation only when it is to be drawn.
      Vertices.drawInOrthoView(this.getShape().getOutlines(), this.getSlice(), image, position, transform,
                               width, height, depth, pixelWidthMm, pixelHeightMm,
                               drawAnnotation ? this.getAnnotation() : null, true, this.getColor());
   }
}
