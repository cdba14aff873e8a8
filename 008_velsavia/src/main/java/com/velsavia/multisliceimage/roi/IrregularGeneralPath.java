package com.velsavia.multisliceimage.roi;

import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.awt.BasicStroke;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point2d;

/**
 * Turns an area made by adding, subtracting or intersecting ROIs back into ROIs: each separate piece
 * becomes an {@link IrregularROI}, or a {@link HollowROI} if it has holes.
 */
final class IrregularGeneralPath
{
   private IrregularGeneralPath()
   {
   }

   /**
    * Gets the ROIs that make up an area.
    *
    * @param area the area, in mm.
    * @return a list of ROIs, empty if the area is empty.
    * @throws ROIException if a piece makes no valid ROI.
    */
   static List getROIs(final ROIArea area)
      throws ROIException
   {
      List outlines = area.getOutlines();
      List outers = new ArrayList(), holes = new ArrayList();
      double[] areas = new double[outlines.size()];
      int largest = -1;
      for (int i = 0; i < areas.length; i++)
      {
         areas[i] = getSignedArea((List) outlines.get(i));
         if ((largest < 0) || (Math.abs(areas[i]) > Math.abs(areas[largest])))
            largest = i;
      }
      // an area turns its outlines one way round and its holes the other
      for (int i = 0; i < areas.length; i++)
         if ((((List) outlines.get(i)).size() >= 3) && (areas[i] != 0.0))
            ((Math.signum(areas[i]) == Math.signum(areas[largest])) ? outers : holes).add(outlines.get(i));

      List rois = new LinkedList();
      for (Object outer : outers)
      {
         List pieces = new ArrayList();
         pieces.add(toIrregular((List) outer));
         Path2D outline = toPath((List) outer);
         for (Object hole : holes)
            if (isInside((List) hole, outline, outers, outer))
               pieces.add(toIrregular((List) hole));
         rois.add((pieces.size() == 1) ? (ROI) pieces.get(0) : new HollowROI(pieces, ROIState.NORMAL));
      }
      return rois;
   }

   /**
    * Intersects one ROI with another.
    *
    * @return the ROIs making up the intersection, on the slice of the first.
    */
   static List intersect(final ROI roi,
                         final ROI other)
   {
      ROIArea area = roi.getShape();
      area.intersect(other.getShape());
      return onSlice(getPieces(area), roi.getSlice());
   }

   /**
    * Grows or shrinks the area of a ROI by a distance all round.
    *
    * @param roi        the ROI.
    * @param dilationMm the distance, positive to grow and negative to shrink.
    * @param iterations set to the number of steps done, or null.
    * @param flag       a cancellation flag, or null.
    * @return the ROIs making up the dilated area.
    * @throws CancelledException if the flag was set.
    */
   static List dilate(final ROI roi,
                      final double dilationMm,
                      final AtomicInteger iterations,
                      final CancellableThread.Flag flag)
      throws CancelledException
   {
      if (flag != null)
         flag.check();
      ROIArea area = roi.getShape();
      // the band within the distance of the outline, added or taken away
      ROIArea band = new ROIArea(new BasicStroke((float) (2.0 * Math.abs(dilationMm)), BasicStroke.CAP_ROUND,
                                                 BasicStroke.JOIN_ROUND).createStrokedShape(
         area.isEmpty() ? toOpenPath(roi.getPerimeterPoints()) : area));
      if (dilationMm > 0.0)
         area.add(band);
      else
         area.subtract(band);
      if (iterations != null)
         iterations.incrementAndGet();
      if (flag != null)
         flag.check();
      return onSlice(getPieces(area), roi.getSlice());
   }

   /**
    * Determines whether one ROI lies wholly inside another: a ROI with area by its area, a ROI
    * without area by its points.
    */
   static boolean contains(final ROI roi,
                           final ROI other)
   {
      ROIArea area = roi.getShape();
      ROIArea otherArea = other.getShape();
      if (otherArea.isEmpty())
      {
         List points = other.getPerimeterPoints();
         for (Object o : points)
            if (!area.contains(((Point2d) o).x, ((Point2d) o).y))
               return false;
         return !points.isEmpty();
      }
      otherArea.subtract(area);
      return otherArea.isEmpty();
   }

   private static List getPieces(final ROIArea area)
   {
      try
      {
         return getROIs(area);
      } catch (ROIException e)
      {
         throw new InternalError(e.getMessage());
      }
   }

   private static List onSlice(final List rois,
                               final int slice)
   {
      for (Object roi : rois)
         ((ROI) roi).setSlice(slice);
      return rois;
   }

   /** determines whether a hole lies in an outline rather than in a smaller outline within it */
   private static boolean isInside(final List hole,
                                   final Path2D outline,
                                   final List outers,
                                   final Object outer)
   {
      Point2d p = getInnerPoint(hole);
      if (!outline.contains(p.x, p.y))
         return false;
      double size = Math.abs(getSignedArea((List) outer));
      for (Object other : outers)
         if ((other != outer) && (Math.abs(getSignedArea((List) other)) < size) &&
             toPath((List) other).contains(p.x, p.y))
            return false;
      return true;
   }

   /** a point just inside a hole, beside the middle of its first edge */
   private static Point2d getInnerPoint(final List hole)
   {
      Point2d a = (Point2d) hole.get(0), b = (Point2d) hole.get(1);
      Path2D path = toPath(hole);
      double dx = b.x - a.x, dy = b.y - a.y, length = Math.sqrt(dx * dx + dy * dy) * 1.0e3;
      Point2d p = new Point2d((a.x + b.x) / 2.0 - dy / length, (a.y + b.y) / 2.0 + dx / length);
      if (!path.contains(p.x, p.y))
         p = new Point2d((a.x + b.x) / 2.0 + dy / length, (a.y + b.y) / 2.0 - dx / length);
      return p;
   }

   /** the line through points; a single point makes a line of no length, a dot when stroked */
   private static Path2D toOpenPath(final List points)
   {
      Path2D.Double path = new Path2D.Double();
      for (int i = 0; i < points.size(); i++)
      {
         Point2d p = (Point2d) points.get(i);
         if (i == 0)
            path.moveTo(p.x, p.y);
         if ((i > 0) || (points.size() == 1))
            path.lineTo(p.x, p.y);
      }
      return path;
   }

   private static Path2D toPath(final List points)
   {
      Path2D path = toOpenPath(points);
      path.closePath();
      return path;
   }

   private static IrregularROI toIrregular(final List points)
      throws ROIException
   {
      double[] x = new double[points.size()], y = new double[points.size()];
      for (int i = 0; i < x.length; i++)
      {
         x[i] = ((Point2d) points.get(i)).x;
         y[i] = ((Point2d) points.get(i)).y;
      }
      return new IrregularROI(x, y, x.length, ROIState.NORMAL);
   }

   private static double getSignedArea(final List points)
   {
      double sum = 0.0;
      for (int i = 0; i < points.size(); i++)
      {
         Point2d p = (Point2d) points.get(i), q = (Point2d) points.get((i + 1) % points.size());
         sum += p.x * q.y - q.x * p.y;
      }
      return sum / 2.0;
   }
}
