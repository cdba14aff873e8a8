package com.velsavia.multisliceimage.roi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * The minimum and maximum Feret (calliper) diameters of a ROI.
 */
public class Feret
{
   /** the minimum Feret diameter */
   private final double min;

   /** the maximum Feret diameter */
   private final double max;

   /**
    * Creates a Feret diameter pair.
    *
    * @param min the minimum Feret diameter.
    * @param max the maximum Feret diameter.
    */
   public Feret(final double min,
                final double max)
   {
      this.min = min;
      this.max = max;
   }

   /**
    * Gets the minimum Feret diameter.
    *
    * @return the minimum Feret diameter.
    */
   public double getMin()
   {
      return this.min;
   }

   /**
    * Gets the maximum Feret diameter.
    *
    * @return the maximum Feret diameter.
    */
   public double getMax()
   {
      return this.max;
   }

   /**
    * Finds the Feret diameters of a set of points from their convex hull: the maximum is the largest
    * distance between two hull points, the minimum the smallest hull width measured across an edge.
    *
    * @param points a list of Point2d.
    * @return the Feret diameters; both 0 for fewer than two distinct points.
    */
   static Feret getFeret(final List points)
   {
      List hull = getConvexHull(points);
      int n = hull.size();
      double maxSq = 0.0;
      for (int i = 0; i < n; i++)
         for (int j = i + 1; j < n; j++)
            maxSq = Math.max(maxSq, ((Point2d) hull.get(i)).distanceSquared((Point2d) hull.get(j)));

      // with fewer than three hull points the points lie on a line, which has no width
      double minWidth = (n < 3) ? 0.0 : Double.MAX_VALUE;
      for (int i = 0; (n >= 3) && (i < n); i++)
      {
         Point2d a = (Point2d) hull.get(i);
         Point2d b = (Point2d) hull.get((i + 1) % n);
         double length = a.distance(b);
         double width = 0.0;
         for (int j = 0; j < n; j++)
         {
            Point2d p = (Point2d) hull.get(j);
            width = Math.max(width, Math.abs((b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)) / length);
         }
         minWidth = Math.min(minWidth, width);
      }
      return new Feret(minWidth, Math.sqrt(maxSq));
   }

   /**
    * Gets the convex hull of a set of points (Andrew's monotone chain), anticlockwise, without
    * repeated points.
    */
   private static List getConvexHull(final List points)
   {
      List sorted = new ArrayList(points);
      Collections.sort(sorted, (p, q) -> (((Point2d) p).x != ((Point2d) q).x) ?
                                         Double.compare(((Point2d) p).x, ((Point2d) q).x) :
                                         Double.compare(((Point2d) p).y, ((Point2d) q).y));
      int n = sorted.size();
      Point2d[] hull = new Point2d[2 * n];
      int k = 0;
      for (int i = 0; i < n; i++) // lower chain
      {
         Point2d p = (Point2d) sorted.get(i);
         while ((k >= 2) && (cross(hull[k - 2], hull[k - 1], p) <= 0.0))
            k--;
         hull[k++] = p;
      }
      for (int i = n - 2, lower = k + 1; i >= 0; i--) // upper chain
      {
         Point2d p = (Point2d) sorted.get(i);
         while ((k >= lower) && (cross(hull[k - 2], hull[k - 1], p) <= 0.0))
            k--;
         hull[k++] = p;
      }
      k = Math.max(k - 1, Math.min(n, 1)); // the last point repeats the first
      List result = new ArrayList();
      for (int i = 0; i < k; i++)
         if (result.isEmpty() || !hull[i].equals(result.get(result.size() - 1)))
            result.add(hull[i]);
      if ((result.size() > 1) && result.get(0).equals(result.get(result.size() - 1)))
         result.remove(result.size() - 1);
      return result;
   }

   private static double cross(final Point2d o, final Point2d a, final Point2d b)
   {
      return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
   }

   @Override
   public String toString()
   {
      return "Feret min=" + this.min + " max=" + this.max;
   }
}
