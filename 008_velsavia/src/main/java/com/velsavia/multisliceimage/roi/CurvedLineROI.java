package com.velsavia.multisliceimage.roi;

/**
 * A line through several points, straight between them, as drawn freehand.
 */
public class CurvedLineROI
   extends LinearROI
{
   /**
    * No arg constructor, for ROIs read from files.
    */
   CurvedLineROI()
   {
   }

   /**
    * Creates a line through points.
    *
    * @param x the x co-ordinates of the points, in mm.
    * @param y the y co-ordinates of the points, in mm.
    * @param n the number of points.
    * @param s the state.
    * @throws ROIException if there are fewer than two points.
    */
   public CurvedLineROI(final double[] x,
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
      return "Curved Line";
   }
}
