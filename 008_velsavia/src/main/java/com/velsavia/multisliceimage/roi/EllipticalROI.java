package com.velsavia.multisliceimage.roi;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.List;
import java.util.zip.Adler32;

import javax.vecmath.Point2d;

/**
 * An ellipse, turned at any angle.
 */
public class EllipticalROI
   extends RegularROI
{
   /** the number of arcs the outline is made of */
   private static final int N_ARCS = 16;

   /** the centre and the semi-axes, in mm, and the angle of the first axis from the x axis, in radians */
   private double x0, y0, a, b, theta;

   /**
    * No arg constructor, for ROIs read from files.
    */
   EllipticalROI()
   {
   }

   /**
    * Creates an ellipse.
    *
    * @param x0    the x co-ordinate of the centre, in mm.
    * @param y0    the y co-ordinate of the centre, in mm.
    * @param a     the semi-axis along the angle theta, in mm.
    * @param b     the other semi-axis, in mm.
    * @param theta the angle of the first axis from the x axis, in radians.
    * @param s     the state.
    * @throws ROIException if a semi-axis is not positive.
    */
   public EllipticalROI(final double x0,
                        final double y0,
                        final double a,
                        final double b,
                        final double theta,
                        final ROIState s)
      throws ROIException
   {
      super(s);
      this.x0 = x0;
      this.y0 = y0;
      this.a = a;
      this.b = b;
      this.theta = theta;
      this.checkIntegrity();
   }

   @Override
   public String getDescription()
   {
      return "Elliptical";
   }

   @Override
   boolean setShape(final ROIStreamTokenizer st)
      throws IOException
   {
      this.x0 = st.readNumber("X0");
      this.y0 = st.readNumber("Y0");
      this.a = st.readNumber("A");
      this.b = st.readNumber("B");
      this.theta = st.readNumber("Theta");
      return true;
   }

   @Override
   void checkIntegrity()
      throws ROIException
   {
      if (!(this.a > 0.0) || !(this.b > 0.0) || Double.isInfinite(this.a * this.b))
         throw new ROIException("an ellipse needs positive semi-axes, not " + this.a + " and " + this.b);
   }

   @Override
   String getSaveDescription(final String indent,
                             final Adler32 adler)
   {
      return Vertices.getSaveLine(indent, "X0", this.x0, adler) + Vertices.getSaveLine(indent, "Y0", this.y0, adler) +
             Vertices.getSaveLine(indent, "A", this.a, adler) + Vertices.getSaveLine(indent, "B", this.b, adler) +
             Vertices.getSaveLine(indent, "Theta", this.theta, adler);
   }

   @Override
   public void move(final double dx,
                    final double dy)
   {
      this.x0 += dx;
      this.y0 += dy;
      this.move();
   }

   @Override
   public void flipVertical(final Point2D invPos)
   {
      this.y0 = 2.0 * invPos.getY() - this.y0;
      this.theta = -this.theta;
      this.move();
   }

   @Override
   public void flipHorizontal(final Point2D invPos)
   {
      this.x0 = 2.0 * invPos.getX() - this.x0;
      this.theta = -this.theta;
      this.move();
   }

   /**
    * Gets the outline, made of 16 Bezier arcs, which keeps its area within about one part in ten
    * million of the true ellipse (four arcs would be three parts in ten thousand out).
    */
   @Override
   ROIArea getShape()
   {
      Path2D.Double circle = new Path2D.Double();
      double step = 2.0 * Math.PI / N_ARCS;
      double k = 4.0 / 3.0 * Math.tan(step / 4.0); // the control point distance for a unit circle
      circle.moveTo(1.0, 0.0);
      for (int i = 0; i < N_ARCS; i++)
      {
         double c0 = Math.cos(i * step), s0 = Math.sin(i * step);
         double c1 = Math.cos((i + 1) * step), s1 = Math.sin((i + 1) * step);
         circle.curveTo(c0 - k * s0, s0 + k * c0, c1 + k * s1, s1 - k * c1, c1, s1);
      }
      circle.closePath();
      AffineTransform t = AffineTransform.getTranslateInstance(this.x0, this.y0);
      t.rotate(this.theta);
      t.scale(this.a, this.b);
      return new ROIArea(t.createTransformedShape(circle));
   }

   @Override
   public double getSquareArea()
   {
      return StrictMath.PI * this.a * this.b;
   }

   /**
    * Gets a polygon following this ellipse's outline closely.
    *
    * @return the polygon.
    * @throws ROIException never for a valid ellipse.
    */
   public IrregularROI toIrregular()
      throws ROIException
   {
      List outline = (List) this.getShape().getOutlines().get(0);
      double[] x = new double[outline.size()], y = new double[outline.size()];
      for (int i = 0; i < x.length; i++)
      {
         x[i] = ((Point2d) outline.get(i)).x;
         y[i] = ((Point2d) outline.get(i)).y;
      }
      IrregularROI irregular = new IrregularROI(x, y, x.length, this.getState());
      irregular.setSlice(this.getSlice());
      irregular.setAnnotation(this.getAnnotation());
      return irregular;
   }

   @Override
   public boolean equals(final Object o)
   {
      if (!(o instanceof EllipticalROI))
         return false;
      EllipticalROI e = (EllipticalROI) o;
      return (e.x0 == this.x0) && (e.y0 == this.y0) && (e.a == this.a) && (e.b == this.b) && (e.theta == this.theta);
   }

   @Override
   public void set(final ROI roi)
   {
      EllipticalROI e = (EllipticalROI) roi;
      this.x0 = e.x0;
      this.y0 = e.y0;
      this.a = e.a;
      this.b = e.b;
      this.theta = e.theta;
      this.move();
   }

   @Override
   public ROI getCopy()
   {
      return this.clone();
   }

   /**
    * Gets the Feret diameters: the minor and major axes.
    */
   @Override
   public Feret getFeret()
   {
      return new Feret(2.0 * Math.min(this.a, this.b), 2.0 * Math.max(this.a, this.b));
   }

   /**
    * Gets the perimeter, by Ramanujan's second approximation.
    */
   @Override
   public double getPerimeter()
   {
      double h = (this.a - this.b) * (this.a - this.b) / ((this.a + this.b) * (this.a + this.b));
      return Math.PI * (this.a + this.b) * (1.0 + 3.0 * h / (10.0 + Math.sqrt(4.0 - 3.0 * h)));
   }

   @Override
   public Point2d getCentroid()
   {
      return new Point2d(this.x0, this.y0);
   }
}
