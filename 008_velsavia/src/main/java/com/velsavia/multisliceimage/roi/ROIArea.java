package com.velsavia.multisliceimage.roi;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * The area covered by a ROI, in continuous mm co-ordinates or, once mapped onto an image, in
 * continuous pixel co-ordinates, with the measurements the ROI code needs.
 */
public class ROIArea
   extends Area
{
   /** the flatness to which curved outlines are followed when measuring them */
   private static final double FLATNESS = 1.0e-4;

   /**
    * Creates an empty area.
    */
   public ROIArea()
   {
      super();
   }

   /**
    * Creates the area enclosed by a shape.
    *
    * @param s the shape.
    */
   public ROIArea(final Shape s)
   {
      super(s);
   }

   /**
    * Maps a shape in mm co-ordinates, measured from the centre of the image, onto continuous pixel
    * co-ordinates, as {@link ROI#mmPosToPix(double, float, int)} does.
    *
    * @param mmShape       the shape in mm.
    * @param imageWidth    the width of the image in pixels.
    * @param imageHeight   the height of the image in pixels.
    * @param pixelWidthMm  the width of a pixel in mm.
    * @param pixelHeightMm the height of a pixel in mm.
    * @return the area in pixels.
    */
   static ROIArea toPixels(final Shape mmShape,
                           final int imageWidth,
                           final int imageHeight,
                           final float pixelWidthMm,
                           final float pixelHeightMm)
   {
      AffineTransform t = AffineTransform.getTranslateInstance(imageWidth / 2.0, imageHeight / 2.0);
      t.scale(1.0 / pixelWidthMm, 1.0 / pixelHeightMm);
      return new ROIArea(t.createTransformedShape(mmShape));
   }

   /**
    * Gets the size of this area, following any curved edges exactly.
    *
    * @return the area, in the square of the units of this area.
    * @throws ROIException if the outline holds a segment of an unknown kind.
    */
   public double getSquareArea()
      throws ROIException
   {
      // Green's theorem: the area is half the integral of (x dy - y dx) around the outlines. Holes
      // run the other way round to their outline, so they subtract.
      double sum = 0.0;
      double[] c = new double[6];
      double startX = 0.0, startY = 0.0, x = 0.0, y = 0.0;
      for (PathIterator pi = this.getPathIterator(null); !pi.isDone(); pi.next())
      {
         int segType = pi.currentSegment(c);
         switch (segType)
         {
            case PathIterator.SEG_MOVETO:
               startX = x = c[0];
               startY = y = c[1];
               break;
            case PathIterator.SEG_LINETO:
               sum += 10.0 * (x * c[1] - c[0] * y);
               x = c[0];
               y = c[1];
               break;
            case PathIterator.SEG_QUADTO:
               // raised to the cubic with the same curve
               sum += cubicTerm(x, y,
                                x + 2.0 / 3.0 * (c[0] - x), y + 2.0 / 3.0 * (c[1] - y),
                                c[2] + 2.0 / 3.0 * (c[0] - c[2]), c[3] + 2.0 / 3.0 * (c[1] - c[3]),
                                c[2], c[3]);
               x = c[2];
               y = c[3];
               break;
            case PathIterator.SEG_CUBICTO:
               sum += cubicTerm(x, y, c[0], c[1], c[2], c[3], c[4], c[5]);
               x = c[4];
               y = c[5];
               break;
            case PathIterator.SEG_CLOSE:
               sum += 10.0 * (x * startY - startX * y);
               x = startX;
               y = startY;
               break;
            default:
               throw new ROIException("can't measure the area of a shape with segment " + segTypeString(segType, c));
         }
      }
      return Math.abs(sum) / 20.0;
   }

   /**
    * Gets ten times the integral of (x dy - y dx) along a cubic Bezier segment.
    */
   private static double cubicTerm(final double x0, final double y0,
                                   final double x1, final double y1,
                                   final double x2, final double y2,
                                   final double x3, final double y3)
   {
      return 6.0 * (x0 * y1 - x1 * y0) + 3.0 * (x0 * y2 - x2 * y0) + (x0 * y3 - x3 * y0) +
             3.0 * (x1 * y2 - x2 * y1) + 3.0 * (x1 * y3 - x3 * y1) + 6.0 * (x2 * y3 - x3 * y2);
   }

   /**
    * Determines whether a rectangle lies wholly inside this area, taking the short cut through the
    * bounds when this area is a rectangle.
    *
    * @param x the left of the rectangle.
    * @param y the top of the rectangle.
    * @param w the width of the rectangle.
    * @param h the height of the rectangle.
    * @return true if the rectangle lies inside this area.
    */
   public boolean quickContains(final double x,
                                final double y,
                                final double w,
                                final double h)
   {
      if (this.isRectangular())
         return this.getBounds2D().contains(x, y, w, h);
      return this.contains(x, y, w, h);
   }

   /**
    * Describes a path segment, for messages.
    *
    * @param segType the segment type, as returned by {@link PathIterator#currentSegment(double[])}.
    * @param coords  the segment co-ordinates.
    * @return the description.
    */
   public static String segTypeString(final int segType,
                                      final double[] coords)
   {
      switch (segType)
      {
         case PathIterator.SEG_MOVETO:
            return "SEG_MOVETO (" + coords[0] + ", " + coords[1] + ")";
         case PathIterator.SEG_LINETO:
            return "SEG_LINETO (" + coords[0] + ", " + coords[1] + ")";
         case PathIterator.SEG_QUADTO:
            return "SEG_QUADTO (" + coords[0] + ", " + coords[1] + ") (" + coords[2] + ", " + coords[3] + ")";
         case PathIterator.SEG_CUBICTO:
            return "SEG_CUBICTO (" + coords[0] + ", " + coords[1] + ") (" + coords[2] + ", " + coords[3] +
                   ") (" + coords[4] + ", " + coords[5] + ")";
         case PathIterator.SEG_CLOSE:
            return "SEG_CLOSE";
         default:
            return "unknown segment type " + segType;
      }
   }

   /**
    * Gets the outlines of this area, with curves followed by straight pieces, as lists of Point2d
    * vertices (one list for each outline or hole, without repeating the first vertex).
    *
    * @return the outlines.
    */
   List getOutlines()
   {
      List outlines = new ArrayList();
      List outline = null;
      double[] c = new double[6];
      for (PathIterator pi = this.getPathIterator(null, FLATNESS); !pi.isDone(); pi.next())
      {
         int segType = pi.currentSegment(c);
         if (segType == PathIterator.SEG_MOVETO)
         {
            outline = new ArrayList();
            outlines.add(outline);
         }
         if ((segType == PathIterator.SEG_MOVETO) || (segType == PathIterator.SEG_LINETO))
         {
            Point2d p = new Point2d(c[0], c[1]);
            if (outline.isEmpty() || !p.equals(outline.get(outline.size() - 1)))
               outline.add(p);
         }
      }
      for (Object o : outlines)
      {
         List points = (List) o;
         if ((points.size() > 1) && points.get(0).equals(points.get(points.size() - 1)))
            points.remove(points.size() - 1);
      }
      return outlines;
   }

   /**
    * Gets the vertices of all the outlines of this area.
    *
    * @return a list of Point2d.
    */
   List getPerimeterPoints()
   {
      List points = new ArrayList();
      for (Object outline : this.getOutlines())
         points.addAll((List) outline);
      return points;
   }

   /**
    * Gets the total length of the outlines of this area, holes included.
    *
    * @return the perimeter.
    */
   double getPerimeter()
   {
      double perimeter = 0.0;
      for (Object o : this.getOutlines())
      {
         List outline = (List) o;
         for (int i = 0; i < outline.size(); i++)
            perimeter += ((Point2d) outline.get(i)).distance((Point2d) outline.get((i + 1) % outline.size()));
      }
      return perimeter;
   }

   /**
    * Gets the centroid of this area.
    *
    * @return the centroid, or null if this area is empty.
    */
   Point2d getCentroid()
   {
      double a = 0.0, cx = 0.0, cy = 0.0;
      for (Object o : this.getOutlines())
      {
         List outline = (List) o;
         for (int i = 0; i < outline.size(); i++)
         {
            Point2d p = (Point2d) outline.get(i);
            Point2d q = (Point2d) outline.get((i + 1) % outline.size());
            double cross = p.x * q.y - q.x * p.y;
            a += cross;
            cx += (p.x + q.x) * cross;
            cy += (p.y + q.y) * cross;
         }
      }
      if (a == 0.0)
         return null;
      return new Point2d(cx / (3.0 * a), cy / (3.0 * a));
   }
}
