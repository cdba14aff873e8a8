package com.velsavia.multisliceimage.roi;

/**
 * The handle on the north-east side or corner of a ROI's bounds, which resizes it that way.
 */
class NorthEastHandle
   extends Handle
{
   NorthEastHandle(final int x,
                   final int y,
                   final int size)
   {
      super(x, y, size);
   }
}
