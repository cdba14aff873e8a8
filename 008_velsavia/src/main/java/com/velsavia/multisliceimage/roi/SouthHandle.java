package com.velsavia.multisliceimage.roi;

/**
 * The handle on the south side or corner of a ROI's bounds, which resizes it that way.
 */
class SouthHandle
   extends Handle
{
   SouthHandle(final int x,
               final int y,
               final int size)
   {
      super(x, y, size);
   }
}
