package com.velsavia.multisliceimage.roi;

import java.util.LinkedList;
import java.util.List;

/**
 * A ROI whose outline is a polygon, as drawn freehand or point by point. A polygon whose edges cross
 * covers each region it winds round.
 */
public class IrregularROI
   extends EditableOutlineROI
{
   /**
    * No arg constructor, for ROIs read from files.
    */
   IrregularROI()
   {
   }

   /**
    * Creates a polygon ROI.
    *
    * @param x the x co-ordinates of the vertices, in mm.
    * @param y the y co-ordinates of the vertices, in mm.
    * @param n the number of vertices.
    * @param s the state.
    * @throws ROIException if there are fewer than three vertices.
    */
   public IrregularROI(final double[] x,
                       final double[] y,
                       final int n,
                       final ROIState s)
      throws ROIException
   {
      super(x, y, n, s);
      this.checkIntegrity();
   }

   @Override
   public String getDescription()
   {
      return "Irregular";
   }

   @Override
   ROIArea getShape()
   {
      return new ROIArea(this.vertices.getPath(true));
   }

   /**
    * Joins another polygon into this one: the outline goes from this polygon's vertex nearest to the
    * other over to it, round the other polygon (turned to run the same way round) and back, so that
    * this ROI covers both. As for any outline that crosses itself, where the two overlap is left out.
    *
    * @param other the polygon to join in.
    * @return a list holding this ROI.
    */
   public List join(final IrregularROI other)
   {
      Vertices a = this.vertices, b = other.vertices.clone();
      if (Math.signum(getTurn(a)) != Math.signum(getTurn(b)))
         for (int k = 0; k < b.size() / 2; k++)
         {
            double t = b.x[k];
            b.x[k] = b.x[b.size() - 1 - k];
            b.x[b.size() - 1 - k] = t;
            t = b.y[k];
            b.y[k] = b.y[b.size() - 1 - k];
            b.y[b.size() - 1 - k] = t;
         }
      int bestI = 0, bestJ = 0;
      for (int i = 0; i < a.size(); i++)
         for (int j = 0; j < b.size(); j++)
            if (Math.hypot(a.x[i] - b.x[j], a.y[i] - b.y[j]) < Math.hypot(a.x[bestI] - b.x[bestJ], a.y[bestI] - b.y[bestJ]))
            {
               bestI = i;
               bestJ = j;
            }
      int n = a.size() + b.size() + 2;
      double[] x = new double[n], y = new double[n];
      int k = 0;
      for (int i = 0; i <= bestI; i++, k++)
      {
         x[k] = a.x[i];
         y[k] = a.y[i];
      }
      for (int j = 0; j <= b.size(); j++, k++)
      {
         x[k] = b.x[(bestJ + j) % b.size()];
         y[k] = b.y[(bestJ + j) % b.size()];
      }
      for (int i = bestI; i < a.size(); i++, k++)
      {
         x[k] = a.x[i];
         y[k] = a.y[i];
      }
      this.vertices = new Vertices(x, y, n);
      this.move();
      List joined = new LinkedList();
      joined.add(this);
      return joined;
   }

   /** twice the signed area of a polygon, whose sign tells which way round it runs */
   private static double getTurn(final Vertices v)
   {
      double sum = 0.0;
      for (int i = 0; i < v.size(); i++)
         sum += v.x[i] * v.y[(i + 1) % v.size()] - v.x[(i + 1) % v.size()] * v.y[i];
      return sum;
   }
}
