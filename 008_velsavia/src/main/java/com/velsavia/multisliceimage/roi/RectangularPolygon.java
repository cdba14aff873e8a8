package com.velsavia.multisliceimage.roi;

import java.awt.geom.Path2D;

/**
 * A rectangle given as a closed four-sided polygon path.
 */
class RectangularPolygon
   extends Path2D.Double
{
   /**
    * Creates the rectangle.
    *
    * @param x the left side.
    * @param y the top side.
    * @param w the width.
    * @param h the height.
    */
   RectangularPolygon(final double x,
                      final double y,
                      final double w,
                      final double h)
   {
      this.moveTo(x, y);
      this.lineTo(x + w, y);
      this.lineTo(x + w, y + h);
      this.lineTo(x, y + h);
      this.closePath();
   }
}
