package com.velsavia.multisliceimage.roi;

import java.awt.geom.Path2D;
import java.io.IOException;
import java.util.zip.Adler32;

/**
 * A ROI whose outline is a smooth cubic spline through points. A closed outline is a periodic spline;
 * an open one a natural spline, closed with a straight edge.
 */
public class SplineROI
   extends EditableOutlineROI
{
   /** true if the spline is closed */
   private boolean closed = true;

   /**
    * No arg constructor, for ROIs read from files.
    */
   SplineROI()
   {
   }

   /**
    * Creates a spline ROI.
    *
    * @param x      the x co-ordinates of the points, in mm.
    * @param y      the y co-ordinates of the points, in mm.
    * @param closed if true, the spline runs on from the last point back to the first.
    * @param s      the state.
    * @throws ROIException if there are fewer than three points.
    */
   public SplineROI(final double[] x,
                    final double[] y,
                    final boolean closed,
                    final ROIState s)
      throws ROIException
   {
      super(x, y, x.length, s);
      this.closed = closed;
      this.checkIntegrity();
   }

   @Override
   public String getDescription()
   {
      return "Spline";
   }

   @Override
   boolean setShape(final ROIStreamTokenizer st)
      throws IOException
   {
      this.closed = st.readInt("Closed") != 0;
      return super.setShape(st);
   }

   @Override
   String getSaveDescription(final String indent,
                             final Adler32 adler)
   {
      ROI.updateChecksum(adler, this.closed ? 1 : 0);
      return indent + "Closed=" + (this.closed ? 1 : 0) + com.velsavia.platform.MessageType.NEWLINE +
             super.getSaveDescription(indent, adler);
   }

   @Override
   public boolean equals(final Object o)
   {
      return super.equals(o) && (((SplineROI) o).closed == this.closed);
   }

   @Override
   public void set(final ROI roi)
   {
      this.closed = ((SplineROI) roi).closed;
      super.set(roi);
   }

   @Override
   ROIArea getShape()
   {
      return new ROIArea(getSplinePath(this.vertices, this.closed));
   }

   /**
    * Gets the cubic spline through points, with the points evenly spaced in its parameter, as a path
    * of Bezier curves (each cubic piece of a spline is exactly one Bezier curve).
    *
    * @param v      the points.
    * @param closed if true, the spline is periodic and its path closed; otherwise it is natural (no
    *               curvature at its ends) and its path open.
    * @return the path.
    */
   static Path2D.Double getSplinePath(final Vertices v,
                                      final boolean closed)
   {
      int n = v.size();
      double[] mx = getSecondDerivatives(v.x, closed), my = getSecondDerivatives(v.y, closed);
      Path2D.Double path = new Path2D.Double();
      path.moveTo(v.x[0], v.y[0]);
      for (int i = 0; i < (closed ? n : n - 1); i++)
      {
         int j = (i + 1) % n;
         // the slopes at the two ends of the piece, for a parameter step of 1
         double dx0 = v.x[j] - v.x[i] - (2.0 * mx[i] + mx[j]) / 6.0, dy0 = v.y[j] - v.y[i] - (2.0 * my[i] + my[j]) / 6.0;
         double dx1 = v.x[j] - v.x[i] + (mx[i] + 2.0 * mx[j]) / 6.0, dy1 = v.y[j] - v.y[i] + (my[i] + 2.0 * my[j]) / 6.0;
         path.curveTo(v.x[i] + dx0 / 3.0, v.y[i] + dy0 / 3.0, v.x[j] - dx1 / 3.0, v.y[j] - dy1 / 3.0, v.x[j], v.y[j]);
      }
      if (closed)
         path.closePath();
      return path;
   }

   /**
    * Solves m[i-1] + 4 m[i] + m[i+1] = 6 (f[i-1] - 2 f[i] + f[i+1]) for the second derivatives of the
    * spline, wrapping round for a closed spline and with m = 0 at the ends of an open one. The system
    * is strongly diagonal, so Gauss-Seidel sweeps converge quickly.
    */
   private static double[] getSecondDerivatives(final double[] f,
                                                final boolean closed)
   {
      int n = f.length;
      double[] m = new double[n];
      if (n < 3)
         return m;
      for (int sweep = 0; sweep < 200; sweep++)
      {
         double change = 0.0, size = 0.0;
         for (int i = closed ? 0 : 1; i < (closed ? n : n - 1); i++)
         {
            int before = (i + n - 1) % n, after = (i + 1) % n;
            double mi = (6.0 * (f[before] - 2.0 * f[i] + f[after]) - m[before] - m[after]) / 4.0;
            change = Math.max(change, Math.abs(mi - m[i]));
            size = Math.max(size, Math.abs(mi));
            m[i] = mi;
         }
         if (change <= 1.0e-15 * size)
            break;
      }
      return m;
   }
}
