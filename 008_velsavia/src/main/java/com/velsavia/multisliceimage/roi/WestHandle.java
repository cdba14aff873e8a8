package com.velsavia.multisliceimage.roi;

/**
 * The handle on the west side or corner of a ROI's bounds, which resizes it that way.
 */
class WestHandle
   extends Handle
{
   WestHandle(final int x,
              final int y,
              final int size)
   {
      super(x, y, size);
   }
}
