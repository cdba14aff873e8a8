/*
 * Keeps a ROI's outline as points in mm and derives everything else from them. Editing calls
 * (move, the flips, set) change the points and then call the no-arg move(). Perimeter, centroid
 * and Feret diameters come from the shape, while intersection, dilation and containment are handed
 * to IrregularGeneralPath. Points come from the constructor or, for ROIs read from files, from
 * setShape, and checkIntegrity then demands at least three. Drag handles are read back from the
 * displayed area rather than from the stored points.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * A ROI whose outline is drawn through points that the user can drag one by one once the outline is
 * being edited.
 */
public abstract class EditableOutlineROI
   extends ROI
   implements Cloneable
{
   /** the points the outline is drawn through, in mm */
   Vertices vertices;

   /**
    * No arg constructor, for ROIs read from files.
    */
   EditableOutlineROI()
   {
   }

   /**
    * Creates an outline through points.
    *
    * @param x the x co-ordinates of the points.
    * @param y the y co-ordinates of the points.
    * @param n the number of points.
    * @param s the state.
    */
   EditableOutlineROI(final double[] x,
                      final double[] y,
                      final int n,
                      final ROIState s)
   {
      super((byte) 0, s);
      // The point count is not checked here; checkIntegrity does that.
      this.vertices = new Vertices(x, y, n);
   }

   /**
    * Gets a handle on each point of the outline as it was last displayed.
    *
    * @return the handles, or null if this ROI is not displayed.
    */
   Handle[] getVertexHandles()
   {
      // Handles follow the area last displayed, in display pixels, so they sit where the user sees
      // the outline.
      Area displayed = this.getDisplayedRoiArea();
      if (displayed == null)
         return null;
      List handles = new ArrayList();
      double[] c = new double[6];
      for (PathIterator pi = displayed.getPathIterator(null); !pi.isDone(); pi.next())
      {
         // A close segment carries no point, so it adds no handle.
         int segType = pi.currentSegment(c);
         if (segType == PathIterator.SEG_CLOSE)
            continue;
         // the end point of each segment: its last co-ordinate pair
         int last = (segType == PathIterator.SEG_CUBICTO) ? 4 : (segType == PathIterator.SEG_QUADTO) ? 2 : 0;
         // Handle.getSize(0, 0) gives min(0, 0) / 4 = 0, which is raised to the minimum of 3, so
         // every vertex handle is 3 pixels square whatever the ROI's size.
         handles.add(new CentreHandle((int) Math.round(c[last]), (int) Math.round(c[last + 1]), Handle.getSize(0, 0)));
      }
      return (Handle[]) handles.toArray(new Handle[0]);
   }

   @Override
   boolean setShape(final ROIStreamTokenizer st)
      throws IOException
   {
      this.vertices = Vertices.read(st);
      // Reports only whether any point was read; one or two points still pass here and are left to
      // checkIntegrity.
      return this.vertices.size() > 0;
   }

   @Override
   void checkIntegrity()
      throws ROIException
   {
      // vertices is still null on a ROI made by the no-arg constructor if setShape has not run,
      // and that case fails here as well.
      if ((this.vertices == null) || (this.vertices.size() < 3))
         throw new ROIException("a " + this.getDescription() + " ROI needs at least three points");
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
      // Each mutator changes the points first and then calls move(), so that call sees the new
      // outline.
      this.vertices.move(dx, dy);
      this.move();
   }

   @Override
   public void flipVertical(final Point2D invPos)
   {
      // Only the y of invPos is passed on, so the x position plays no part in a vertical flip.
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
      // The shape is built in mm and then mapped onto the image's pixel grid using the given size
      // and pixel dimensions.
      return ROIArea.toPixels(this.getShape(), imageWidth, imageHeight, pixelWidthMm, pixelHeightMm);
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
      // The runtime classes must match exactly, so two different subclasses with identical points
      // are unequal; null gives false.
      return (o != null) && (o.getClass() == this.getClass()) &&
             this.vertices.equals(((EditableOutlineROI) o).vertices);
   }

   @Override
   public void set(final ROI roi)
   {
      // The cast fails for a ROI of another kind; the points are cloned so the two ROIs do not
      // share them.
      this.vertices = ((EditableOutlineROI) roi).vertices.clone();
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
      EditableOutlineROI copy = (EditableOutlineROI) super.clone();
      // Gives the copy its own points, so editing one ROI leaves the other unchanged.
      copy.vertices = this.vertices.clone();
      return copy;
   }

   @Override
   public Feret getFeret()
   {
      return Feret.getFeret(this.getPerimeterPoints());
   }

   @Override
   public double getPerimeter()
   {
      return this.getShape().getPerimeter();
   }

   @Override
   public Point2d getCentroid()
   {
      Point2d centroid = this.getShape().getCentroid();
      // When the shape reports no centroid, the first stored point is used instead.
      return (centroid != null) ? centroid : new Point2d(this.vertices.x[0], this.vertices.y[0]);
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
      // The annotation is passed only when it is to be drawn; otherwise null is passed.
      Vertices.drawInOrthoView(this.getShape().getOutlines(), this.getSlice(), image, position, transform,
                               width, height, depth, pixelWidthMm, pixelHeightMm,
                               drawAnnotation ? this.getAnnotation() : null, true, this.getColor());
   }
}
