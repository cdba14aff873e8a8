package com.velsavia.multisliceimage.roi;

/**
 * The handle on the north-west side or corner of a ROI's bounds, which resizes it that way.
 */
class NorthWestHandle
   extends Handle
{
   NorthWestHandle(final int x,
                   final int y,
                   final int size)
   {
      super(x, y, size);
   }
}
