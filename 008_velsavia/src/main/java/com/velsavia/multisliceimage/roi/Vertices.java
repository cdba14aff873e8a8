package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.MessageType;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Color;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * The vertices, in mm from the image centre, of the ROIs that are drawn point by point (lines,
 * polygons and splines), with what those ROIs do alike to them.
 */
final class Vertices
   implements Cloneable
{
   /** the vertex co-ordinates */
   double[] x, y;

   /**
    * Copies the first n vertices.
    */
   Vertices(final double[] x,
            final double[] y,
            final int n)
   {
      this.x = Arrays.copyOf(x, n);
      this.y = Arrays.copyOf(y, n);
   }

   int size()
   {
      return this.x.length;
   }

   void move(final double dx,
             final double dy)
   {
      for (int i = 0; i < this.x.length; i++)
      {
         this.x[i] += dx;
         this.y[i] += dy;
      }
   }

   /** mirrors the x co-ordinates about x0 */
   void flipHorizontal(final double x0)
   {
      for (int i = 0; i < this.x.length; i++)
         this.x[i] = 2.0 * x0 - this.x[i];
   }

   /** mirrors the y co-ordinates about y0 */
   void flipVertical(final double y0)
   {
      for (int i = 0; i < this.y.length; i++)
         this.y[i] = 2.0 * y0 - this.y[i];
   }

   /**
    * Gets the polygon or polyline through the vertices.
    *
    * @param closed if true, the path is closed.
    * @return the path.
    */
   Path2D.Double getPath(final boolean closed)
   {
      Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
      for (int i = 0; i < this.x.length; i++)
         if (i == 0)
            path.moveTo(this.x[i], this.y[i]);
         else
            path.lineTo(this.x[i], this.y[i]);
      if (closed)
         path.closePath();
      return path;
   }

   /**
    * Gets the vertices as points.
    *
    * @return a list of Point2d.
    */
   List getPoints()
   {
      List points = new ArrayList();
      for (int i = 0; i < this.x.length; i++)
         points.add(new Point2d(this.x[i], this.y[i]));
      return points;
   }

   /**
    * Gets the length of the line through the vertices.
    *
    * @param closed if true, the edge from the last vertex back to the first is counted.
    * @return the length.
    */
   double getLength(final boolean closed)
   {
      double length = 0.0;
      for (int i = 1; i < this.x.length; i++)
         length += distance(this.x[i - 1], this.y[i - 1], this.x[i], this.y[i]);
      if (closed && (this.x.length > 1))
         length += distance(this.x[this.x.length - 1], this.y[this.y.length - 1], this.x[0], this.y[0]);
      return length;
   }

   private static double distance(final double x1, final double y1, final double x2, final double y2)
   {
      double dx = x2 - x1, dy = y2 - y1;
      return Math.sqrt(dx * dx + dy * dy);
   }

   /**
    * Writes the vertices, one "X=... Y=..." line each.
    */
   String getSaveDescription(final String indent,
                             final Adler32 adler)
   {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < this.x.length; i++)
      {
         sb.append(indent).append(ROI.XTOKEN).append('=').append(LocaleIndependentFormats.SIX_DP_FORMAT.format(this.x[i]));
         sb.append(' ').append(ROI.YTOKEN).append('=').append(LocaleIndependentFormats.SIX_DP_FORMAT.format(this.y[i]));
         sb.append(MessageType.NEWLINE);
         ROI.updateChecksum(adler, this.x[i], LocaleIndependentFormats.SIX_DP_FORMAT);
         ROI.updateChecksum(adler, this.y[i], LocaleIndependentFormats.SIX_DP_FORMAT);
      }
      return sb.toString();
   }

   /**
    * Reads "X=... Y=..." vertex lines up to the end of the shape.
    *
    * @param st the tokenizer, at the first vertex.
    * @return the vertices.
    * @throws IOException if the vertices are malformed.
    */
   static Vertices read(final ROIStreamTokenizer st)
      throws IOException
   {
      List xs = new ArrayList(), ys = new ArrayList();
      while (st.nextWordIs(ROI.XTOKEN))
      {
         xs.add(st.readNumber(ROI.XTOKEN));
         ys.add(st.readNumber(ROI.YTOKEN));
      }
      double[] x = new double[xs.size()], y = new double[ys.size()];
      for (int i = 0; i < x.length; i++)
      {
         x[i] = (Double) xs.get(i);
         y[i] = (Double) ys.get(i);
      }
      return new Vertices(x, y, x.length);
   }

   /**
    * Writes one "key=value" line of a shape, feeding the checksum as the value will be read back.
    */
   static String getSaveLine(final String indent,
                             final String key,
                             final double value,
                             final Adler32 adler)
   {
      ROI.updateChecksum(adler, value, LocaleIndependentFormats.SIX_DP_FORMAT);
      return indent + key + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(value) + MessageType.NEWLINE;
   }

   @Override
   public boolean equals(final Object o)
   {
      return (o instanceof Vertices) && Arrays.equals(this.x, ((Vertices) o).x) &&
             Arrays.equals(this.y, ((Vertices) o).y);
   }

   @Override
   public int hashCode()
   {
      return Arrays.hashCode(this.x) + 31 * Arrays.hashCode(this.y);
   }

   @Override
   public Vertices clone()
   {
      return new Vertices(this.x, this.y, this.x.length);
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < this.x.length; i++)
         sb.append(" (").append(this.x[i]).append(", ").append(this.y[i]).append(')');
      return sb.toString();
   }

   /**
    * Draws a ROI of no area, a line through these vertices or, for one vertex, a small cross, as
    * {@link ROI#draw} draws an outline, and keeps a thin area round it as the displayed area by which
    * the ROI is selected.
    *
    * @return true if the ROI is within the viewed region.
    */
   boolean draw(final ROI roi,
                final Graphics g,
                final Rectangle viewRect,
                final int canvasWidth,
                final int canvasHeight,
                final int xOffset,
                final int yOffset,
                final int imageWidth,
                final int imageHeight,
                final float pixelWidthMm,
                final float pixelHeightMm,
                final boolean drawAnnotation)
   {
      Path2D.Double pixels = new Path2D.Double();
      for (int i = 0; i < this.x.length; i++)
      {
         double px = this.x[i] / pixelWidthMm + imageWidth / 2.0, py = this.y[i] / pixelHeightMm + imageHeight / 2.0;
         if (i == 0)
            pixels.moveTo(px, py);
         else
            pixels.lineTo(px, py);
      }
      Rectangle2D bounds = pixels.getBounds2D();
      if (!viewRect.intersects(bounds.getX() - 0.5, bounds.getY() - 0.5, bounds.getWidth() + 1.0, bounds.getHeight() + 1.0))
      {
         roi.setDisplayedRoiArea(null);
         return false;
      }
      double xScale = canvasWidth / viewRect.getWidth(), yScale = canvasHeight / viewRect.getHeight();
      AffineTransform transform = AffineTransform.getTranslateInstance(xOffset - viewRect.getX() * xScale,
                                                                       yOffset - viewRect.getY() * yScale);
      transform.scale(xScale, yScale);
      Path2D.Double display = new Path2D.Double(transform.createTransformedShape(pixels));
      if (this.x.length == 1)
      {
         Point2D p = display.getCurrentPoint();
         display = new Path2D.Double(new Line2D.Double(p.getX() - 3.0, p.getY(), p.getX() + 3.0, p.getY()));
         display.append(new Line2D.Double(p.getX(), p.getY() - 3.0, p.getX(), p.getY() + 3.0), false);
      }
      g.setColor(roi.getColor());
      ((Graphics2D) g).draw(display);
      roi.setDisplayedRoiArea(new Area(new BasicStroke(1.0f).createStrokedShape(display)));
      if (drawAnnotation)
      {
         Rectangle2D shown = display.getBounds2D();
         roi.drawAnnotation(g, (int) shown.getCenterX(), (int) shown.getCenterY());
      }
      return true;
   }

   /**
    * Draws where ROI outlines on one slice cross the plane of an orthogonal view. The transform maps
    * voxel co-ordinates (column, row, slice) to view co-ordinates (x, y and depth); the view shows
    * the plane at the depth of the cursor position. Outline edges lying in that plane are drawn
    * whole; edges crossing it are joined up in pairs along the view's x axis.
    *
    * @param outlines       the outlines, lists of Point2d in mm from the image centre.
    * @param slice          the slice the ROI is on.
    * @param image          the view image to draw on.
    * @param position       the cursor position, in voxel co-ordinates.
    * @param transform      the voxel to view transform.
    * @param width          the number of image columns.
    * @param height         the number of image rows.
    * @param depth          the number of image slices.
    * @param pixelWidthMm   the width of a pixel in mm.
    * @param pixelHeightMm  the height of a pixel in mm.
    * @param annotation     the annotation to draw beside the outline, or null.
    * @param closed         if false, the outlines are open lines.
    * @param color          the colour to draw in.
    */
   static void drawInOrthoView(final List outlines,
                               final int slice,
                               final Image image,
                               final Point3f position,
                               final Transform3D transform,
                               final int width,
                               final int height,
                               final int depth,
                               final float pixelWidthMm,
                               final float pixelHeightMm,
                               final String annotation,
                               final boolean closed,
                               final Color color)
   {
      if ((slice < 0) || (slice >= depth))
         return;
      Point3d plane = new Point3d(position);
      transform.transform(plane);
      Graphics g = image.getGraphics();
      g.setColor(color);
      List crossings = new ArrayList();
      for (Object o : outlines)
      {
         List outline = (List) o;
         int n = outline.size();
         for (int i = 0; i < (closed ? n : n - 1); i++)
         {
            Point3d p = toView((Point2d) outline.get(i), slice, transform, width, height, pixelWidthMm, pixelHeightMm);
            Point3d q = toView((Point2d) outline.get((i + 1) % n), slice, transform, width, height,
                               pixelWidthMm, pixelHeightMm);
            double dp = p.z - plane.z, dq = q.z - plane.z;
            if ((Math.abs(dp) < 0.5) && (Math.abs(dq) < 0.5))
               g.drawLine((int) Math.round(p.x), (int) Math.round(p.y), (int) Math.round(q.x), (int) Math.round(q.y));
            else if (dp * dq < 0.0)
            {
               double t = dp / (dp - dq);
               crossings.add(new Point2d(p.x + t * (q.x - p.x), p.y + t * (q.y - p.y)));
            }
         }
      }
      Collections.sort(crossings, (a, b) -> Double.compare(((Point2d) a).x + ((Point2d) a).y,
                                                           ((Point2d) b).x + ((Point2d) b).y));
      for (int i = 0; i + 1 < crossings.size(); i += 2)
      {
         Point2d a = (Point2d) crossings.get(i), b = (Point2d) crossings.get(i + 1);
         g.drawLine((int) Math.round(a.x), (int) Math.round(a.y), (int) Math.round(b.x), (int) Math.round(b.y));
      }
      if ((annotation != null) && !crossings.isEmpty())
      {
         Point2d a = (Point2d) crossings.get(0);
         g.drawString(annotation, (int) Math.round(a.x), (int) Math.round(a.y));
      }
      g.dispose();
   }

   /** maps a point in mm on a slice to view co-ordinates */
   private static Point3d toView(final Point2d mm,
                                 final int slice,
                                 final Transform3D transform,
                                 final int width,
                                 final int height,
                                 final float pixelWidthMm,
                                 final float pixelHeightMm)
   {
      Point3d p = new Point3d(mm.x / pixelWidthMm + width / 2.0, mm.y / pixelHeightMm + height / 2.0, slice + 0.5);
      transform.transform(p);
      return p;
   }
}
