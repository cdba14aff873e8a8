package com.velsavia.multisliceimage.roi;

import java.awt.Graphics;
import java.awt.Point;

/**
 * A small square on the display that the user drags to move or reshape an editable ROI; its kind
 * says which way the drag moves or reshapes it.
 */
public abstract class Handle
   implements Cloneable
{
   /** the smallest and largest handle sizes, in display pixels */
   private static final int MIN_SIZE = 3, MAX_SIZE = 7;

   /** the centre of this handle, in display pixels */
   private int x, y;

   /** the width and height of this handle, in display pixels */
   private int size;

   /**
    * Creates a handle.
    *
    * @param x          the x position of its centre.
    * @param y          the y position of its centre.
    * @param size       its size.
    */
   Handle(final int x,
          final int y,
          final int size)
   {
      this.x = x;
      this.y = y;
      this.size = size;
   }

   /**
    * Gets the handle size suited to a displayed ROI: a quarter of its smaller side, from 3 to 7 pixels.
    *
    * @param width  the displayed width of the ROI.
    * @param height the displayed height of the ROI.
    * @return the handle size.
    */
   static int getSize(final int width,
                      final int height)
   {
      return Math.max(MIN_SIZE, Math.min(MAX_SIZE, Math.min(width, height) / 4));
   }

   int getSize()
   {
      return this.size;
   }

   void setSize(final int size)
   {
      this.size = size;
   }

   void setLocation(final int x,
                    final int y)
   {
      this.x = x;
      this.y = y;
   }

   /**
    * Draws this handle as a filled square in the current colour.
    *
    * @param g the Graphics context.
    */
   void draw(final Graphics g)
   {
      g.fillRect(this.x - this.size / 2, this.y - this.size / 2, this.size, this.size);
   }

   /**
    * Determines whether a point lies on this handle.
    *
    * @param p the point, in display pixels.
    * @return true if the point is over this handle.
    */
   boolean pointOver(final Point p)
   {
      int half = (this.size + 1) / 2;
      return (Math.abs(p.x - this.x) <= half) && (Math.abs(p.y - this.y) <= half);
   }

   @Override
   public Handle clone()
   {
      try
      {
         return (Handle) super.clone();
      } catch (CloneNotSupportedException e)
      {
         throw new InternalError(e.getMessage());
      }
   }
}
