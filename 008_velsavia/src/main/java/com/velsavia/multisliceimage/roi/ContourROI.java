package com.velsavia.multisliceimage.roi;

/**
 * A polygon ROI that follows a contour of the image, as found by contour tracing rather than drawn.
 */
public class ContourROI
   extends IrregularROI
{
   /**
    * No arg constructor, for ROIs read from files.
    */
   ContourROI()
   {
   }

   @Override
   public String getDescription()
   {
      return "Contour";
   }
}
