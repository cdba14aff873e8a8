package com.velsavia.multisliceimage.roi;

import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.io.RoiDecoder;
import ij.process.FloatPolygon;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Reads ROIs saved by ImageJ, one to a .roi file or many in a ZIP archive of .roi files, decoded by
 * ImageJ's own decoder. ImageJ positions are in pixels from the top left corner of the image; they
 * become mm from the centre of the image. Each ROI's ImageJ name becomes its annotation, and its
 * stack position its slice.
 */
public class ImageJROI
{
   private ImageJROI()
   {
   }

   /**
    * Reads the ROIs in a ZIP archive of ImageJ .roi files.
    *
    * @param f             the archive.
    * @param pixelWidthMm  the pixel width of the image.
    * @param pixelHeightMm the pixel height of the image.
    * @param nCols         the width of the image in pixels.
    * @param nRows         the height of the image in pixels.
    * @return the ROIs.
    * @throws ZipException if the file is not a ZIP archive.
    * @throws IOException  if it holds no ImageJ ROI, or one cannot be read.
    */
   public static List getFromZip(final File f,
                                 final Float pixelWidthMm,
                                 final Float pixelHeightMm,
                                 final Integer nCols,
                                 final Integer nRows)
      throws IOException
   {
      List rois = new LinkedList();
      try (ZipFile zip = new ZipFile(f))
      {
         for (Enumeration entries = zip.entries(); entries.hasMoreElements(); )
         {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (!entry.getName().toLowerCase().endsWith(".roi"))
               continue;
            try (InputStream in = zip.getInputStream(entry))
            {
               rois.addAll(convert(decode(new RoiDecoder(in.readAllBytes(), entry.getName()), entry.getName()),
                                   pixelWidthMm, pixelHeightMm, nCols, nRows));
            } catch (ROIException e)
            {
               throw new IOException(entry.getName() + ": " + e.getMessage());
            }
         }
      }
      if (rois.isEmpty())
         throw new IOException(f + " holds no ImageJ ROIs");
      return rois;
   }

   /**
    * Reads the ROI in an ImageJ .roi file.
    *
    * @param f             the file.
    * @param pixelWidthMm  the pixel width of the image.
    * @param pixelHeightMm the pixel height of the image.
    * @param nCols         the width of the image in pixels.
    * @param nRows         the height of the image in pixels.
    * @return the ROIs: one, or one marker for each point of a point selection.
    * @throws IOException  if the file is not an ImageJ ROI.
    * @throws ROIException if the ROI makes no valid ROI here.
    */
   public static List getROIs(final File f,
                              final Float pixelWidthMm,
                              final Float pixelHeightMm,
                              final Integer nCols,
                              final Integer nRows)
      throws IOException, ROIException
   {
      byte[] bytes = Files.readAllBytes(f.toPath());
      return convert(decode(new RoiDecoder(bytes, f.getName()), f.getName()), pixelWidthMm, pixelHeightMm, nCols, nRows);
   }

   private static Roi decode(final RoiDecoder decoder,
                             final String name)
      throws IOException
   {
      Roi roi;
      try
      {
         roi = decoder.getRoi();
      } catch (RuntimeException e) // a file too short for its header
      {
         throw new IOException(name + " is not an ImageJ ROI");
      }
      if (roi == null)
         throw new IOException(name + " is not an ImageJ ROI");
      return roi;
   }

   /** turns an ImageJ ROI into ROIs in mm from the image centre */
   private static List convert(final Roi ijRoi,
                               final float pixelWidthMm,
                               final float pixelHeightMm,
                               final int nCols,
                               final int nRows)
      throws ROIException
   {
      List rois = new LinkedList();
      FloatPolygon p = ijRoi.getFloatPolygon();
      double[] x = new double[p.npoints], y = new double[p.npoints];
      for (int i = 0; i < p.npoints; i++)
      {
         x[i] = ROI.pixPosToMm(p.xpoints[i], nCols, pixelWidthMm);
         y[i] = ROI.pixPosToMm(p.ypoints[i], nRows, pixelHeightMm);
      }
      Rectangle2D b = ijRoi.getFloatBounds();
      double left = ROI.pixPosToMm(b.getX(), nCols, pixelWidthMm), top = ROI.pixPosToMm(b.getY(), nRows, pixelHeightMm);
      double width = b.getWidth() * pixelWidthMm, height = b.getHeight() * pixelHeightMm;
      switch (ijRoi.getType())
      {
         case Roi.RECTANGLE:
            rois.add(new RectangularROI(left, top, width, height, ROIState.NORMAL));
            break;
         case Roi.OVAL:
            rois.add(new EllipticalROI(left + width / 2.0, top + height / 2.0, width / 2.0, height / 2.0, 0.0,
                                       ROIState.NORMAL));
            break;
         case Roi.LINE:
            rois.add(new LineROI(x[0], y[0], x[x.length - 1], y[y.length - 1], ROIState.NORMAL));
            break;
         case Roi.POLYLINE:
         case Roi.FREELINE:
         case Roi.ANGLE:
            rois.add(new CurvedLineROI(x, y, x.length, ROIState.NORMAL));
            break;
         case Roi.POINT:
            for (int i = 0; i < x.length; i++)
               rois.add(new Marker(x[i], y[i], ROIState.NORMAL));
            break;
         case Roi.COMPOSITE:
            // the shape of a composite ROI is relative to its bounds
            Rectangle r = ijRoi.getBounds();
            AffineTransform t = AffineTransform.getScaleInstance(pixelWidthMm, pixelHeightMm);
            t.translate(r.x - nCols / 2.0, r.y - nRows / 2.0);
            Shape s = ((ShapeRoi) ijRoi).getShape();
            rois.addAll(IrregularGeneralPath.getROIs(new ROIArea(t.createTransformedShape(s))));
            break;
         default: // polygon, freehand and traced outlines
            rois.add(new IrregularROI(x, y, x.length, ROIState.NORMAL));
            break;
      }
      for (Object o : rois)
      {
         ROI roi = (ROI) o;
         roi.setAnnotation(ijRoi.getName());
         roi.setSlice(ijRoi.getPosition() - 1);
      }
      return rois;
   }
}
