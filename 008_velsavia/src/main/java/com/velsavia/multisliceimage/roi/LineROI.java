package com.velsavia.multisliceimage.roi;

/**
 * A straight line between two points.
 */
public class LineROI
   extends LinearROI
{
   /**
    * No arg constructor, for ROIs read from files.
    */
   LineROI()
   {
   }

   /**
    * Creates a line.
    *
    * @param x1 the x co-ordinate of the start, in mm.
    * @param y1 the y co-ordinate of the start, in mm.
    * @param x2 the x co-ordinate of the end, in mm.
    * @param y2 the y co-ordinate of the end, in mm.
    * @param s  the state.
    * @throws ROIException never for a line of two points; declared as for every ROI.
    */
   public LineROI(final double x1,
                  final double y1,
                  final double x2,
                  final double y2,
                  final ROIState s)
      throws ROIException
   {
      super(new double[]{x1, x2}, new double[]{y1, y2}, 2, s);
      this.checkIntegrity();
   }

   @Override
   public String getDescription()
   {
      return "Line";
   }

   @Override
   void checkIntegrity()
      throws ROIException
   {
      super.checkIntegrity();
      if (this.vertices.size() != 2)
         throw new ROIException("a line ROI has two points, not " + this.vertices.size());
   }
}
