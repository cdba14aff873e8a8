package com.velsavia.multisliceimage.roi;

import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * A smooth line: the natural cubic spline through points.
 */
public class OpenSplineROI
   extends LinearROI
{
   /** the flatness to which the spline is followed by straight pieces */
   private static final double FLATNESS = 1.0e-4;

   /**
    * No arg constructor, for ROIs read from files.
    */
   OpenSplineROI()
   {
   }

   /**
    * Creates a spline line.
    *
    * @param x the x co-ordinates of the points, in mm.
    * @param y the y co-ordinates of the points, in mm.
    * @param s the state.
    * @throws ROIException if there are fewer than two points.
    */
   public OpenSplineROI(final double[] x,
                        final double[] y,
                        final ROIState s)
      throws ROIException
   {
      super(x, y, x.length, s);
      this.checkIntegrity();
   }

   @Override
   public String getDescription()
   {
      return "Open Spline";
   }

   /**
    * Gets the spline followed by short straight pieces.
    */
   @Override
   Vertices getTrack()
   {
      List xs = new ArrayList(), ys = new ArrayList();
      double[] c = new double[6];
      for (PathIterator pi = SplineROI.getSplinePath(this.vertices, false).getPathIterator(null, FLATNESS);
           !pi.isDone(); pi.next())
      {
         pi.currentSegment(c);
         xs.add(c[0]);
         ys.add(c[1]);
      }
      double[] x = new double[xs.size()], y = new double[ys.size()];
      for (int i = 0; i < x.length; i++)
      {
         x[i] = (Double) xs.get(i);
         y[i] = (Double) ys.get(i);
      }
      return new Vertices(x, y, x.length);
   }
}
