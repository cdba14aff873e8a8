package com.velsavia.multisliceimage.roi;

/**
 * The handle on the south-west side or corner of a ROI's bounds, which resizes it that way.
 */
class SouthWestHandle
   extends Handle
{
   SouthWestHandle(final int x,
                   final int y,
                   final int size)
   {
      super(x, y, size);
   }
}
