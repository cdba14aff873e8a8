package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.zip.Adler32;

import javax.vecmath.Point2d;

/**
 * A rectangle with sides along the image axes.
 */
public class RectangularROI
   extends RegularROI
{
   /** the top left corner and size, in mm */
   private double x, y, width, height;

   /**
    * No arg constructor, for ROIs read from files.
    */
   RectangularROI()
   {
   }

   /**
    * Creates a rectangle.
    *
    * @param x the left side, in mm.
    * @param y the top side, in mm.
    * @param w the width, in mm.
    * @param h the height, in mm.
    * @param s the state.
    * @throws ROIException if the width or height is not positive.
    */
   public RectangularROI(final double x,
                         final double y,
                         final double w,
                         final double h,
                         final ROIState s)
      throws ROIException
   {
      super(s);
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
      this.checkIntegrity();
   }

   /**
    * Creates a rectangle.
    *
    * @param r the rectangle, in mm.
    * @param s the state.
    * @throws ROIException if the width or height is not positive.
    */
   public RectangularROI(final Rectangle2D r,
                         final ROIState s)
      throws ROIException
   {
      this(r.getX(), r.getY(), r.getWidth(), r.getHeight(), s);
   }

   @Override
   public String getDescription()
   {
      return "Rectangular";
   }

   @Override
   boolean setShape(final ROIStreamTokenizer st)
      throws IOException
   {
      this.x = st.readNumber("X");
      this.y = st.readNumber("Y");
      this.width = st.readNumber("Width");
      this.height = st.readNumber("Height");
      return true;
   }

   @Override
   void checkIntegrity()
      throws ROIException
   {
      if (!(this.width > 0.0) || !(this.height > 0.0) || Double.isInfinite(this.width * this.height))
         throw new ROIException("a rectangle needs a positive width and height, not " + this.width + " x " + this.height);
   }

   @Override
   String getSaveDescription(final String indent,
                             final Adler32 adler)
   {
      return Vertices.getSaveLine(indent, "X", this.x, adler) + Vertices.getSaveLine(indent, "Y", this.y, adler) +
             Vertices.getSaveLine(indent, "Width", this.width, adler) +
             Vertices.getSaveLine(indent, "Height", this.height, adler);
   }

   @Override
   public void move(final double dx,
                    final double dy)
   {
      this.x += dx;
      this.y += dy;
      this.move();
   }

   @Override
   public void flipVertical(final Point2D invPos)
   {
      this.y = 2.0 * invPos.getY() - this.y - this.height;
      this.move();
   }

   @Override
   public void flipHorizontal(final Point2D invPos)
   {
      this.x = 2.0 * invPos.getX() - this.x - this.width;
      this.move();
   }

   @Override
   ROIArea getShape()
   {
      return new ROIArea(new Rectangle2D.Double(this.x, this.y, this.width, this.height));
   }

   @Override
   public double getSquareArea()
   {
      return this.width * this.height;
   }

   @Override
   public boolean equals(final Object o)
   {
      if (!(o instanceof RectangularROI))
         return false;
      RectangularROI r = (RectangularROI) o;
      return (r.x == this.x) && (r.y == this.y) && (r.width == this.width) && (r.height == this.height);
   }

   @Override
   public void set(final ROI roi)
   {
      RectangularROI r = (RectangularROI) roi;
      this.x = r.x;
      this.y = r.y;
      this.width = r.width;
      this.height = r.height;
      this.move();
   }

   @Override
   public ROI getCopy()
   {
      return this.clone();
   }

   /**
    * Gets the Feret diameters: the shorter side and the diagonal.
    */
   @Override
   public Feret getFeret()
   {
      return new Feret(Math.min(this.width, this.height), Math.sqrt(this.width * this.width + this.height * this.height));
   }

   @Override
   public double getPerimeter()
   {
      return 2 * (this.width + this.height);
   }

   @Override
   public Point2d getCentroid()
   {
      return new Point2d(this.x + this.width / 2.0, this.y + this.height / 2.0);
   }
}
