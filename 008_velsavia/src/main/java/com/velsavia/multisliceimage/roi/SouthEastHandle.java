package com.velsavia.multisliceimage.roi;

/**
 * The handle on the south-east side or corner of a ROI's bounds, which resizes it that way.
 */
class SouthEastHandle
   extends Handle
{
   SouthEastHandle(final int x,
                   final int y,
                   final int size)
   {
      super(x, y, size);
   }
}
