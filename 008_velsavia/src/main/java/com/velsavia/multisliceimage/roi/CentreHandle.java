package com.velsavia.multisliceimage.roi;

/**
 * The handle at the centre of a ROI, or on an outline vertex, which moves it.
 */
class CentreHandle
   extends Handle
{
   CentreHandle(final int x,
                final int y,
                final int size)
   {
      super(x, y, size);
   }
}
