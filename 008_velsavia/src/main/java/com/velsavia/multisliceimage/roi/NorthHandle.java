package com.velsavia.multisliceimage.roi;

/**
 * The handle on the north side or corner of a ROI's bounds, which resizes it that way.
 */
class NorthHandle
   extends Handle
{
   NorthHandle(final int x,
               final int y,
               final int size)
   {
      super(x, y, size);
   }
}
