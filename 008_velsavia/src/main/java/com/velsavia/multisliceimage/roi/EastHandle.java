package com.velsavia.multisliceimage.roi;

/**
 * The handle on the east side or corner of a ROI's bounds, which resizes it that way.
 */
class EastHandle
   extends Handle
{
   EastHandle(final int x,
              final int y,
              final int size)
   {
      super(x, y, size);
   }
}
