package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.MessageType;
import com.velsavia.util.Anchor;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.zip.Adler32;
import java.util.zip.ZipException;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * The base class for Regions of Interest on MultiSliceImages.
 * <p>
 * This defines the basic interface that all ROIs must have.
 * </p>
 */

public abstract class ROI
{
   /**
    * Format for writing length, perimeter and Feret values (5 decimal places).
    */
   static final DecimalFormat LENGTH_FORMAT = LocaleIndependentFormats.FIVE_DP_FORMAT;

   /** the preferences node name */
   public final static String PREFERENCES_NODE_NAME = "/com/velsavia/multisliceimage/roi";

   /** preferences key for the ROI text colour */
   private static final String TEXT_COLOUR_KEY = "textColour";

   /** preferences key for the ROI text font size */
   private static final String TEXT_FONT_SIZE_KEY = "textFontSize";

   /** the default ROI Text colour */
   final static Color DEFAULT_TEXT_COLOR = Color.white;

   /** the default text size */
   static final int DEFAULT_TEXT_SIZE = 12;

   /** the maximum allowed font size */
   static final int MAX_FONT_SIZE = 60;

   /** the minimum allowed font size */
   static final int MIN_FONT_SIZE = 6;

   /** a small amount */
   final static double SLIVER = 1.401298464324817E-45;

   /** the pixel width used in ROI operations <kbd>= 1.0</kbd> */
   final static double SHAVED_PIXEL_SIZE = 1.0;

   /** the tolerance for selecting ROIs in pixels */
   final static int SELECT_TOLERANCE = 3;

   /** the X token used in saving and retrieving ROI information */
   final public static String XTOKEN = "X";

   /** the Y token used in saving and retrieving ROI information */
   final public static String YTOKEN = "Y";

   /** the indent used in saving ROI information */
   private final static String INDENT = "  ";

   /** the angular step (one degree) in radians */
   final static double ANGULAR_STEP = Math.PI / (double) 180;

   /** the number of angular steps in the trig tables */
   final static int N_STEPS = 90;

   /** container for sines of various angles */
   final static double[] SIN = new double[N_STEPS];

   /** container for cosines of various angles */
   final static double[] COS = new double[N_STEPS];

   /** a static initialiser to create the trig tables */
   static
   {
      // The tables hold N_STEPS entries for angles 0 to 89 degrees. Index i is i degrees, so
      // SIN[30] is 0.5. getFeret relies on this being exactly a quarter turn.
      for (int i = 0; i < SIN.length; i++)
      {
         double aStep = ANGULAR_STEP * i;
         SIN[i] = Math.sin(aStep);
         COS[i] = Math.cos(aStep);
      }
   }

   /** the state of this ROI */
   private ROIState state = ROIState.NORMAL;

   /** the actual colours of this ROI as shown on the image. 0 means default colour. */
   byte userColour = 0;

   /** a cached copy of this ROI's shape at the resolution the user is currently seeing.
    * This gets flushed when ROI.move() is called. */
   private ROIArea cachedShape = null;

   /** a cached copy of this ROI's shape reduced to the current display resolution and offset. */
   private Area displayedRoiArea = null;

   /** the build version read from the ROI file. */
   private String savedBuildVersion = null;

   /** the image file this ROI was saved to or loaded from. null if ROI is new. */
   private String imageSource = null;

   /** the ROI statistics saved in a file that the ROI came from */
   private ROIStats savedStats = null;

   /** Creation history. null if no creation history. */
   private HistoryItem creationHistory = null;

   /** Modification history. null if no modification history. */
   private List modificationHistory = null;

   /** Latest modification history. null if no modification history.
    * If not-null, this will contain the latest modification history
    * which is not part of the modification history (see above). */
   private HistoryItem latestModificationHistory = null;

   /** Deletion history. null if ROI is not deleted. */
   private HistoryItem deletionHistory = null;

   /** The annotation used to identify this ROI if it is drawn */
   private String annotation = null;

   /** the slice that this ROI has been drawn onto, or <kbd>-1</kbd> if
    * it has not been drawn onto a slice. */
   private int slice = -1;

   /** the cached statistics for this ROI */
   private ROIStats cachedStatistics = null;

   /** the handles for this ROI. Kept here so that mouse event handlers
    * can select handles during a user drag. */
   protected Handle[] handles = null;

   /** the available ROI classes */
   @SuppressWarnings("rawtypes")
   private final static Class[] ROI_CLASSES =
      {
         com.velsavia.multisliceimage.roi.Text.class,
         com.velsavia.multisliceimage.roi.Marker.class,
         com.velsavia.multisliceimage.roi.LineROI.class,
         com.velsavia.multisliceimage.roi.RectangularROI.class,
         com.velsavia.multisliceimage.roi.EllipticalROI.class,
         com.velsavia.multisliceimage.roi.CurvedLineROI.class,
         com.velsavia.multisliceimage.roi.IrregularROI.class,
         com.velsavia.multisliceimage.roi.OpenSplineROI.class,
         com.velsavia.multisliceimage.roi.SplineROI.class,
         com.velsavia.multisliceimage.roi.ContourROI.class,
         com.velsavia.multisliceimage.roi.HollowROI.class,
         com.velsavia.multisliceimage.roi.RadialDivider.class
      };

   /** the colour of the ROI text */
   private static Color textColor = DEFAULT_TEXT_COLOR;

   /** the size of the ROI text */
   private static int textFontSize = DEFAULT_TEXT_SIZE;

   /** the relative tolerance on areas used in the self-test */
   private static final double RELATIVE_AREA_TOLERANCE = 0.0001;

   /** the relative tolerance on lengths used in the self-test */
   private static final double RELATIVE_TOLERANCE = 1e-10;

   /** the absolute tolerance on mean values used in the self-test */
   private static final double ABSOLUTE_TOLERANCE = 1e-06;

   /** the number of random iterations in the self-test */
   private static final int N_TEST_ITERATIONS = 20;

   // code to load the preferences at class initialisation time----------------------
   static
   {
      // Stored preferences are read once, when the class is loaded. Later changes through
      // setTextColor or setTextSize are kept only in memory until savePreferences is called.
      Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
      // new Color(int) ignores the alpha bits, so the stored text colour always comes back fully
      // opaque.
      textColor = new Color(prefs.getInt(TEXT_COLOUR_KEY, DEFAULT_TEXT_COLOR.getRGB()));
      textFontSize = prefs.getInt(TEXT_FONT_SIZE_KEY, DEFAULT_TEXT_SIZE);
      // A stored size outside 6 .. 60 is clamped, for example 3 becomes 6 and 100 becomes 60, just
      // as setTextSize does.
      if (textFontSize < MIN_FONT_SIZE)
         textFontSize = MIN_FONT_SIZE;
      if (textFontSize > MAX_FONT_SIZE)
         textFontSize = MAX_FONT_SIZE;
   }

   /**
    * Get the default colour for Text ROIs.
    *
    * @return the Text ROI colour.
    */
   public static Color getTextColor()
   {
      return textColor;
   }

   /**
    * Gets the size of the text used to draw ROIs, in points.
    * <p>
    *     This is the font size saved in the java.util.prefs.
    * </p>
    * @return the font size, in points.
    */
   public static int getTextFontSize()
   {
      return textFontSize;
   }

   // Constructors--------------------------------------------------------------

   /**
    * No arg constructor for subclasses.
    */
   ROI()
   {
   }

   /**
    * The constructor that creates a ROI with a specified state.
    *
    * @param colour the user colour of this ROI.
    * @param state  this ROI's state
    */
   ROI(byte colour,
       final ROIState state)
   {
      // Only ROIs built with this constructor get a creation history. The no-argument constructor
      // leaves it null for loaders to set.
      this.creationHistory = new HistoryItem(HistoryType.CREATE);
      this.setUserColour(colour);
      this.setState(state);
   }


   /**
    * This is returns the creation history.
    *
    * @return the History creation item (may be null).
    */
   HistoryItem getCreationHistory()
   {
      return creationHistory;
   }


   /**
    * Set the creation history.
    *
    * @param creationHistory the creation history.  Can be null.
    */
   protected void setCreationHistory(final HistoryItem creationHistory)
   {
      this.creationHistory = creationHistory;
   }


   /**
    * This gets all the modification history.
    *
    * @return the modification history list. Can be null.
    */
   List getModificationHistory()
   {
      return this.modificationHistory;
   }


   /**
    * This adds an item to the modification history.
    *
    * @param item the item to add.
    */
   void addModificationHistoryItem(final HistoryItem item)
   {
      // The list is created on first use, so getModificationHistory returns null until something
      // has been added.
      if (this.modificationHistory == null)
         this.modificationHistory = new LinkedList();

      this.modificationHistory.add(item);
   }


   /**
    * This is returns the latest modification history.
    *
    * @return the latest History modification item (may be null).
    */
   HistoryItem getLatestModificationHistory()
   {
      return latestModificationHistory;
   }


   /**
    *  This is returns the deletion history.
    *
    *  @return the History Deletion item (may be null).
    */
   HistoryItem getDeletionHistory()
   {
      return deletionHistory;
   }


   /**
    * Sets the deletion history.
    *
    * @param deletionHistory the deletion history.
    */
   void setDeletionHistory(final HistoryItem deletionHistory)
   {
      this.deletionHistory = deletionHistory;
   }


   /**
    * Clears the deletion history item.
    */
   public void clearDeletionHistory()
   {
      this.deletionHistory = null;
   }


   /**
    * Returns a ROI description.
    *
    * @return String containing the ROI description.
    */
   public abstract String getDescription();


   /**
    * Sets the shape of this ROI of a previously saved ROI.
    *
    * @param st a {@link com.velsavia.multisliceimage.roi.ROIStreamTokenizer ROIStreamTokenizer} which is open at the
    *           start of the shape.
    * @return true if the shape is defined, false otherwise.
    * @throws IOException if the shape information is erroneous or there was an I/O error reading the ROI.
    */
   abstract boolean setShape(ROIStreamTokenizer st)
      throws IOException;


   /**
    * Checks the integrity of this ROI.
    *
    * @throws ROIException if something is wrong with this ROI.
    */
   abstract void checkIntegrity()
      throws ROIException;


   /**
    * Writes the shape of this ROI in save format to a String.
    *
    * @param indent a String containing space characters which indents the output as required by the format.
    * @param adler  the Adler32 object used to compute the checksum, or null if not required.
    * @return the shape in per-class save format.
    */
   abstract String getSaveDescription(final String indent,
                                      final Adler32 adler);


   /**
    * Flushes any shape and displayed area caches and the current cached statistical information,
    * and creates a modification history, but only if this ROI has an image source.
    */
   synchronized void move()
   {
      // All derived data is dropped so that statistics, shape and display outline are rebuilt
      // after the geometry changes. Subclass move methods are expected to call this.
      this.cachedStatistics = null;
      this.cachedShape = null;
      this.displayedRoiArea = null;

      // A modification is only recorded for an ROI that already has an image source. Each move
      // replaces the latest modification item, so repeated moves leave only the newest entry.
      if (this.imageSource != null)
         this.latestModificationHistory = new HistoryItem(HistoryType.MODIFY);
   }


   /**
    * Moves the ROI in continuous (subpixel) co-ordinates.
    *
    * @param dx the x amount to move by.
    * @param dy the y amount to move by.
    */
   public abstract void move(double dx,
                             double dy);


   /**
    * Vertically flips the shape of this ROI.
    *
    * @param invPos the image position (in continuous image co-ordinates) that the image will be flipped about.
    */
   public abstract void flipVertical(Point2D invPos);


   /**
    * Horizontally flips the shape of this ROI.
    *
    * @param invPos the image position (in continuous image co-ordinates) that the image will be flipped about.
    */
   public abstract void flipHorizontal(Point2D invPos);


   /**
    * Gets the area of this ROI, aligned to pixel boundaries of the supplied pixel resolution.
    * <p>
    * The cached Area is returned, so it should not be manipulated.
    * </p>
    *
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight  the height of the image in pixels.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @return the shape of this ROI as an ROIArea.
    */
   ROIArea getShape(final int imageWidth,
                    final int imageHeight,
                    final float pixelWidthMm,
                    final float pixelHeightMm)
   {
      // is the shape cached?
      if (this.cachedShape == null)
      {
         // The cache is filled on first use and then returned whatever arguments are passed, until
         // move() or a statistics calculation clears it.
         this.cachedShape = this.recalculateShape(imageWidth,
                                                  imageHeight,
                                                  pixelWidthMm,
                                                  pixelHeightMm);
      }

      // The cached object itself is returned. Area operations such as intersect modify their
      // receiver, so a caller changing it would corrupt the cache.
      return this.cachedShape;
   }


   /**
    * Recalculates the shape of this ROI at the supplied pixel resolution.
    *
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight  the height of the image in pixels.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @return the shape of this ROI as an ROIArea.
    */
   abstract ROIArea recalculateShape(int imageWidth,
                                     int imageHeight,
                                     float pixelWidthMm,
                                     float pixelHeightMm);


   /**
    * Gets the continuous co-ordinates of this ROI.
    *
    * @return the shape of this ROI as a ROIArea.
    */
   abstract ROIArea getShape();


   /**
    * Adds this ROI to another ROI, if possible.
    *
    * @param roi the ROI to add to.
    * @return a list of ROIs containing result of the addition. If the ROIs cannot be added together, the list will contain
    * this ROI, possibly followed by the ROI to be added.
    * @throws com.velsavia.multisliceimage.roi.ROIException for an unrecoverble error likely to be caused by a bug in the ROI code.
    */
   public List add(final ROI roi)
      throws ROIException
   {
      // The result list is never empty. It holds this ROI, the other ROI, both of them, or the
      // pieces of their union.
      List rois = new LinkedList();

      // check for degenerate cases
      if ((roi instanceof Marker) || (roi instanceof LinearROI))
      {
         // do nothing - failed to add ROIs - return an unaltered list of ROIs
         rois.add(this);
         rois.add(roi);
      }
      else
      {
         // get the ROI geometries
         ROIArea thisShape = this.getShape();
         // Markers and linear ROIs have no area to merge, so this ROI is returned unchanged.
         ROIArea roiShape = roi.getShape();

         // check that each of the ROIs does not subtend the other
         if (thisShape.contains(roiShape.getBounds2D()))
            // succeeded in adding the ROIs - return the larger ROI shape (without making a copy)
            rois.add(this);
         else if (roiShape.contains(thisShape.getBounds2D()))
            // succeeded in adding the ROIs - return the larger ROI shape
            rois.add(roi);

         else
            // check if intersection is empty
         {
            // Area.intersect changes thisShape in place. The untouched shape is therefore fetched
            // again before the union is built.
            thisShape.intersect(roiShape);
            if (thisShape.isEmpty())
               // no intersection - do nothing - failed to add ROIs - return an unaltered list of ROIs
            {
               // Disjoint ROIs come back as two entries, and a list of size two is how
               // addMorphological knows nothing merged.
               rois.add(this);
               rois.add(roi);
            }

            else
            {
               // OK - the ROIs intersect - get the basic area again
               thisShape = this.getShape();

               // OK - we can add them
               thisShape.add(roiShape);

               // now turn the new shape into a list of ROIs
               rois.addAll(IrregularGeneralPath.getROIs(thisShape));
            }
         }
      }

      return rois;
   }


   /**
    * Adds these ROIs together where possible.
    *
    * @param rois the ROIs to add.
    * @return a list containing the added ROIs. If this contains more that one item, no morphological addition
    * has been possible for that item.
    * @throws com.velsavia.multisliceimage.roi.ROIException for an unrecoverble error likely to be caused by a bug in the ROI code.
    */
   public static List addMorphological(final List rois)
      throws ROIException
   {
      // A null or empty list gives a new empty list. A one-element list is returned as the same
      // list object.
      if ((rois == null) || (rois.size() == 0)) // return an empty list if we have nothing to add
         return new LinkedList();

      int n = rois.size();
      // The size of a result is the merge signal: add returns exactly one ROI only when the two
      // ROIs merged.
      if (n == 1)
         // return this ROI - we can't add it to anything
         return rois;
      else if (n == 2)
         return ((ROI) rois.get(0)).add((ROI) rois.get(1));
      else
      {
         // n > 2

         for (int i = 0; i < n; i++)
         {
            // try adding ROIs
            for (int j = 0; j < i; j++)
            {
               // add ROI i to previous ROIs
               List addedROIs = ((ROI) rois.get(i)).add((ROI) rois.get(j));

               // check if it made the list any shorter
               if (addedROIs.size() == 1)
               {
                  // subList(0, size) is a view, so the removals and the addition below change the
                  // caller's list itself.
                  List newROIs = rois.subList(0, rois.size());
                  // Index i is removed first. Because j < i, j still points at the right element
                  // afterwards.
                  newROIs.remove(i);
                  newROIs.remove(j);
                  newROIs.add(addedROIs.get(0));
                  // After each successful merge the whole search restarts on the shorter list. The
                  // recursion ends when no pair merges or one ROI is left.
                  return addMorphological(newROIs);
               }

            } // for (j)
         } // for (i)
      }

      // if we got to here we couldn't add any ROIs
      return rois;
   }


   /**
    * Adds other ROIs to this one, if possible.
    *
    * @param rois the ROIs to add to this one.
    * @return a list of ROIs containing result of the addition.
    * @throws com.velsavia.multisliceimage.roi.ROIException for an unrecoverble error likely to be caused by a bug in the ROI code.
    */
   public List add(final List rois)
      throws ROIException
   {
      // This ROI is put first, so it seeds the pairwise merging.
      List allROIs = new LinkedList();
      allROIs.add(this);
      allROIs.addAll(rois);

      return ROI.addMorphological(allROIs);
   }


   /**
    * Subtracts another ROI from this ROI, if possible.
    *
    * @param roi the ROI to subtract from this one.
    * @return a list of ROIs containing the result of the subtraction. This will contain this ROI if
    * the ROI cannot be subtracted.
    * @throws com.velsavia.multisliceimage.roi.ROIException for an unrecoverable error likely to be caused by a bug in the ROI code.
    */
   public List subtract(final ROI roi)
      throws ROIException
   {
      // Unlike add, every result here takes this ROI's slice, including pieces newly built from
      // the difference.
      List rois = new LinkedList();

      // check for degenerate cases
      if ((roi instanceof Marker) || (roi instanceof LinearROI))
         // do nothing - return an unaltered list of ROIs
         rois.add(this);

      else
      {
         // get the ROI geometries
         ROIArea thisShape = this.getShape();
         ROIArea roiShape = roi.getShape();

         // check if intersection is empty
         thisShape.intersect(roiShape);
         // The intersection test decides if anything needs cutting. A ROI the other one does not
         // touch comes back as the same object.
         if (thisShape.isEmpty())
            // No intersection - do nothing - return an unaltered list of ROIs
            rois.add(this);

         else
         {
            // OK - we can subtract them
            thisShape = this.getShape();
            // The shape is fetched again because the intersect above modified the previous one in
            // place.
            thisShape.subtract(roiShape);

            // now turn the shape into a list of ROIs
            rois.addAll(IrregularGeneralPath.getROIs(thisShape));
         }
      }

      // set the slice for each ROI generated from this subtraction
      for (Iterator i = rois.iterator(); i.hasNext(); )
         ((ROI) i.next()).setSlice(this.getSlice());

      return rois;
   }


   /**
    * Subtracts a list of ROIs from this ROI, if possible.
    *
    * @param rois the ROIs to subtract from this one.
    * @return a list of ROIs containing the result of the subtraction. This will contain this ROI if
    * the list of ROIs is empty.
    * @throws com.velsavia.multisliceimage.roi.ROIException for an unrecoverble error likely to be caused by a bug in the ROI code.
    */
   public List subtract(final List rois)
      throws ROIException
   {
      List roiList = new LinkedList();

      // A null or empty list returns a list holding just this ROI.
      if ((rois == null) || (rois.size() == 0))
         roiList.add(this);

      else
      {
         // The first ROI is subtracted here. If that splits this ROI into pieces, each piece then
         // has the remaining ROIs subtracted recursively.
         List resultList = this.subtract((ROI) rois.get(0));
         if (rois.size() <= 1)
            roiList = resultList;

         else
         {
            // subtract the remaining elements from each ROI that was returned
            for (Iterator i = resultList.iterator(); i.hasNext(); )
            {
               ROI roi = (ROI) i.next();
               // The sublist view of the rest of the list is passed down. It is only read, never
               // changed.
               roiList.addAll(roi.subtract(rois.subList(1, rois.size())));
            }
         }
      }

      return roiList;
   }


   /**
    * Intersects the ROI with another ROI.
    *
    * @param roi the ROI to intersect with.
    * @return a list of ROIs containing the intersection. The list will be empty if there is no intersection.
    */
   public abstract List intersect(final ROI roi);


   /**
    * Determines any of the area of this ROI intersects with the area of another ROI.
    *
    * @param roi the ROI to test for intersection with.
    * @return true if the any of the area of this ROI intersect with the area of the supplied ROI.
    */
   public boolean intersects(ROI roi)
   {
      List intersection = this.intersect(roi);
      // A null result from intersect is treated the same as an empty one.
      return intersection != null && intersection.size() > 0;
   }


   /**
    * Takes the exclusive OR of this ROI with another ROI.
    *
    * @param roi the ROI to exclusive OR this ROI with.
    * @return a list of ROIs containing the exclusive OR of this ROI with the input ROI. This
    * will contain this ROI if the ROIs cannot be morphologically ORed.
    * @throws com.velsavia.multisliceimage.roi.ROIException for an unrecoverable error, probably caused by a bug.
    */
   public List exclusiveOr(final ROI roi)
      throws ROIException
   {
      List rois = new LinkedList();

      // check for degenerate cases
      if ((roi instanceof Marker) || (roi instanceof LinearROI))
         // do nothing - return an unaltered list of ROIs
         rois.add(this);

      else
      {
         // get the ROI geometries
         ROIArea theseShape = this.getShape();
         ROIArea roiShape = roi.getShape();

         // check if intersection is empty
         theseShape.intersect(roiShape);
         // Non-overlapping ROIs are returned as they are, both of them, because their exclusive OR
         // is simply the two shapes.
         if (theseShape.isEmpty())
         {
            // No intersection - do nothing - return a list of the unaltered ROIs
            rois.add(this);
            rois.add(roi);
         }

         else
         {
            // OK - we can exclusive OR them
            theseShape = this.getShape();
            // Here theseShape is the freshly fetched full shape, because the intersect above
            // consumed the earlier one.
            theseShape.exclusiveOr(roiShape);

            // now turn the shape into a list of ROIs
            rois.addAll(IrregularGeneralPath.getROIs(theseShape));
         }
      }

      // set the slice for each ROI generated from this exclusive OR
      for (Iterator i = rois.iterator(); i.hasNext(); )
         ((ROI) i.next()).setSlice(this.getSlice());

      return rois;
   }


   /**
    * Applies a dilatation by a distance in millimetres to this ROI.
    *
    * @param dilationMm  the number of millimetres to dilate by to grow (if positive) or shrink (if negative).
    * @return a list of ROIs containing the dilated ROI.
    * @throws CancelledException if the calculation was cancelled.
    */
   public List dilate(final double dilationMm)
      throws CancelledException
   {
      // This is the same as the three-argument form with no progress counter and no way to cancel.
      return this.dilate(dilationMm,
                         null, // we don't have a progress indicator,
                         null); // or a cancellation flag
   }


   /**
    * Applies a dilatation by a distance in millimetres to this ROI.
    *
    * @param dilationMm  the number of millimetres to dilate by to grow (if positive) or shrink (if negative).
    * @param iterations an AtomicInteger object to store the current iteration number.
    * @param cancellationFlag   a Flag object to store the cancellation flag.
    * @return a list of ROIs containing the dilated ROI.
    * @throws CancelledException if calculation was cancelled.
    */
   abstract List dilate(final double dilationMm,
                       final AtomicInteger iterations,
                       final CancellableThread.Flag cancellationFlag)
      throws CancelledException;


   /**
    * Marks this ROI as deleted and sets the deletion history.
    */
   public synchronized void markDeleted()
   {
      // The deletion time is recorded before the state changes. Undeleting goes through
      // clearDeletionHistory and setState.
      this.deletionHistory = new HistoryItem(HistoryType.DELETE);
      this.state = ROIState.DELETED;
   }


   /**
    * Sees if this ROI contains another.
    *
    * @param roi the ROI to test.
    * @return true if this ROI contains the other.
    */
   public abstract boolean contains(final ROI roi);


   /**
    * Checks if this ROI is the same as another.
    *
    * @param o the object to test.
    * @return true if this ROI is the same as the other.
    */
   @Override
   public abstract boolean equals(final Object o);


   /**
    * Generates a hashcode for this ROI.
    * @return a hashcode.
    */
   @Override
   public int hashCode()
   {
      // Every ROI returns the same constant. This stays consistent with any subclass equals, at
      // the price of all ROIs sharing one hash bucket.
      return 42;
   }


   /**
    * Sets this ROI to be equal to another ROI.
    *
    * @param roi the ROI to set this ROI to be equal to.
    */
   public abstract void set(final ROI roi);


   /**
    * Creates a copy of this ROI.
    *
    * @return a copy of this ROI.
    */
   public abstract ROI getCopy();


   /**
    * Makes a copy of this ROI.
    *
    * @return a copy of this ROI.
    */
   @Override
   public ROI clone()
   {
      try
      {

         // super.clone copies fields shallowly. Mutable members are replaced below so the copy
         // shares no handles, statistics or history items with this ROI. Strings such as
         // annotation and imageSource are immutable and may be shared.
         ROI copy = (ROI) super.clone();

         // clone the handles, if there are any
         if (this.handles != null)
         {
            // Null entries in the handle array stay null in the copy.
            copy.handles = new Handle[this.handles.length];
            for (int i = 0; i < this.handles.length; i++)
            {
               if (this.handles[i] != null)
                  copy.handles[i] = this.handles[i].clone();
            }
         }

         // clone the ROI statistics, if there are any
         if (this.savedStats != null)
            copy.savedStats = new ROIStats(this.savedStats);

         // clone the creation history, if not null
         if (this.creationHistory != null)
            copy.creationHistory = (HistoryItem) this.creationHistory.clone();

         // clone the modification history, if it exists
         if (this.modificationHistory != null)
         {
            // A new list is built, so that adding history to the copy leaves this ROI's history
            // unchanged.
            copy.modificationHistory = new LinkedList();
            for (int i = 0; i < this.modificationHistory.size(); i++)
               copy.modificationHistory.add((HistoryItem) ((HistoryItem) this.modificationHistory.get(i)).clone());
         }

         // clone the latest modification history, if it is not null
         if (this.latestModificationHistory != null)
            copy.latestModificationHistory = (HistoryItem) this.latestModificationHistory.clone();

         // clone the deletion history, if not null
         if (this.deletionHistory != null)
            copy.deletionHistory = (HistoryItem) this.deletionHistory.clone();

         // clear the cached ROI stats
         copy.cachedStatistics = null;

         // flush any cached ROI shape
         copy.cachedShape = null;

         // flush any displayed area
         copy.displayedRoiArea = null;

         return copy;
      }

      // should never get here
      catch (CloneNotSupportedException e)
      {
         throw new InternalError(e.getMessage());
      }

   }


   /**
    * Converts this ROI to a descriptive string.
    *
    * @return a descriptive String for this ROI.
    */
   @Override
   public abstract String toString();


   /**
    * Changes the selection status of this ROI.
    * <p>
    * A deleted ROI toggles between DELETED and DELETED_SELECTED. An already-selected
    * ROI becomes editable (or outline-editable) on a select request, and normal on a deselect request.
    * An unselected ROI becomes editable on a select request, and selected on a deselect request.
    * </p>
    *
    * @param select if true, select this ROI; otherwise deselect this ROI.
    * @param clicks the number of mouse button clicks. This will be used to see if the user has double-clicked
    * on an outline to begin editing.
    */
   void changeSelection(final boolean select,
                        final int clicks)
   {
      // Transitions: a deleted ROI toggles between DELETED and DELETED_SELECTED. A selected ROI
      // goes to EDITABLE or NORMAL. An unselected ROI goes to EDITABLE on select and to SELECTED
      // on deselect.
      if (this.isDeleted()) // if this is a deleted ROI
         if (this.isSelected())
            this.setState(ROIState.DELETED);
         else
            this.setState(ROIState.DELETED_SELECTED);

      else if (this.isSelected()) // if this is already selected
      {
         if (select) // select request
            if (this instanceof EditableOutlineROI)
               switch (this.state)
               {
                  // Only ROIs with an editable outline can reach EDIT_OUTLINE. Other ROIs stop at
                  // EDITABLE.
                  case SELECTED:
                     // if ROI already selected then we need to make it editable
                     this.setState(ROIState.EDITABLE);
                     break;
                  case EDITABLE:
                  case EDIT_OUTLINE:
                     // if editing, then make it an outline edit or a normal ROI
                     // depending on the mouse button clicks
                     if (clicks == 1)
                     {
                        this.setState(ROIState.EDIT_OUTLINE);
                        break;
                     }
                     this.setState(ROIState.NORMAL);
                     break;
                  default:
                     this.setState(ROIState.EDITABLE);
                     break;
               }

            else
               this.setState(ROIState.EDITABLE);

         else // deselect request
            this.setState(ROIState.NORMAL);
      }

      else if (select)// select request
         this.setState(ROIState.EDITABLE);

      else // deselect request
         this.setState(ROIState.SELECTED);
   }


   /**
    * Updates and draws the handles of this ROI.
    *
    * @param g                 a Graphics context.
    * @param shape             the displayed area of this ROI, or null.
    */
   void drawHandles(final Graphics g,
                    final Area shape)
   {
      // The nine bounding-box handles exist only in the EDITABLE state and need a displayed shape.
      // In EDIT_OUTLINE the outline vertex handles are used instead, and in every other state
      // there are none.
      if ((this.state == ROIState.EDITABLE) && (shape != null)) // if ROI is editable then draw handles
      {
         Rectangle2D shapeBounds = shape.getBounds2D();
         // Handles sit on whole display pixels at the rounded corners, edge midpoints and centre
         // of the displayed bounds.
         int x = (int) StrictMath.round(shapeBounds.getX());
         int y = (int) StrictMath.round(shapeBounds.getY());
         int width = (int) StrictMath.round(shapeBounds.getWidth());
         int height = (int) StrictMath.round(shapeBounds.getHeight());
         int handleSize = Handle.getSize(width, height);
         // The existing handles are moved rather than replaced, so a Handle a mouse handler is
         // holding during a drag stays the same object. Requiring a length of 9 also rejects a
         // vertex-handle array left over from outline editing.
         if ((this.handles != null) && (this.handles.length == 9))
         {
            // The order is fixed: 0 centre, 1 to 4 the corners clockwise from the north-west, 5 to
            // 8 the edge midpoints north, east, south and west. getHandleUnderPoint searches in
            // this order.
            this.handles[0].setLocation(x + width / 2, y + height / 2);
            this.handles[1].setLocation(x, y);
            this.handles[2].setLocation(x + width, y);
            this.handles[3].setLocation(x + width, y + height);
            this.handles[4].setLocation(x, y + height);
            this.handles[5].setLocation(x + width / 2, y);
            this.handles[6].setLocation(x + width, y + height / 2);
            this.handles[7].setLocation(x + width / 2, y + height);
            this.handles[8].setLocation(x, y + height / 2);

            // All handles share one size, so only the first is checked before resizing them all.
            if (handles[0].getSize() != handleSize)
               for (int i = 0; i < this.handles.length; i++)
                  this.handles[i].setSize(handleSize);
         }

         else // initialise the handles
         {
            this.handles = new Handle[9];
            this.handles[0] = new CentreHandle(x + width / 2, y + height / 2, handleSize);
            this.handles[1] = new NorthWestHandle(x, y, handleSize);
            this.handles[2] = new NorthEastHandle(x + width, y, handleSize);
            this.handles[3] = new SouthEastHandle(x + width, y + height, handleSize);
            this.handles[4] = new SouthWestHandle(x, y + height, handleSize);
            this.handles[5] = new NorthHandle(x + width / 2, y, handleSize);
            this.handles[6] = new EastHandle(x + width, y + height / 2, handleSize);
            this.handles[7] = new SouthHandle(x + width / 2, y + height, handleSize);
            this.handles[8] = new WestHandle(x, y + height / 2, handleSize);
         }
      }

      else // clear the handles
         if ((this instanceof EditableOutlineROI) && (this.state == ROIState.EDIT_OUTLINE))
            this.handles = ((EditableOutlineROI) this).getVertexHandles();
         else
            this.handles = null;

      // The handles just chosen are drawn, or nothing if the array is null.
      this.drawHandles(g);
   }


   /**
    * Draws the handles of this ROI, if there are any.
    *
    * @param g the Graphics context.
    */
   void drawHandles(final Graphics g)
   {
      if (this.handles != null)
         for (int i = 0; i < this.handles.length; i++)
            this.handles[i].draw(g);

   }


   /**
    * Draws the ROI text annotation.
    *
    * @param g the Graphics context.
    * @param x the default x location in pixels.
    * @param y the default y location in pixels.
    */
   void drawAnnotation(final Graphics g,
                       int x,
                       int y)
   {
      // Null and whitespace-only annotations are not drawn.
      String annotation = this.getAnnotation();
      if ((annotation != null) && (annotation.trim().length() > 0))
      {
         // set font size
         g.setFont(g.getFont().deriveFont((float) textFontSize));

         FontMetrics fm = g.getFontMetrics();
         Rectangle2D annotationRect = fm.getStringBounds(annotation, g);

         Insets margins = this.getAnnotationMargins();

         // x and y come in as the reference point, for example the centre of the displayed bounds.
         // The anchor shifts them so the text sits inside the given margins. Compound assignment
         // with doubles truncates toward zero, so x -= 12.7 from 50 gives 37.
         switch (this.getAnnotationAnchor())
         {
            case NORTHWEST:
               x += margins.left;
               // drawString places the baseline at y, so north anchors move down by the text
               // height to keep the text below the reference point.
               y += annotationRect.getHeight() + margins.top;
               break;
            case NORTH:
               x -= annotationRect.getWidth() / 2.0;
               y += annotationRect.getHeight() + margins.top;
               break;
            case NORTHEAST:
               x -= annotationRect.getWidth() + margins.right;
               y += annotationRect.getHeight() + margins.top;
               break;
            case EAST:
               x -= annotationRect.getWidth() + margins.right;
               y += annotationRect.getHeight() / 2.0;
               break;
            case SOUTHEAST:
               x -= annotationRect.getWidth() + margins.right;
               y -= margins.bottom;
               break;
            case SOUTH:
               x -= annotationRect.getWidth() / 2.0;
               y -= margins.bottom;
               break;
            case SOUTHWEST:
               x += margins.left;
               y -= margins.bottom;
               break;
            case WEST:
               x += margins.left;
               y += annotationRect.getHeight() / 2.0;
               break;
            case CENTRE:
               // For CENTRE the baseline is set half the text height below the centre, less
               // leading and descent, so the visible glyphs are roughly centred vertically.
               x -= annotationRect.getWidth() / 2.0 - 1.0;
               y += annotationRect.getHeight() / 2.0 -
                    (fm.getLeading() + fm.getDescent());
               break;
            default:
               break;
         }

         // Deleted ROIs draw their text in the deleted colour. Text ROIs use their own state
         // colour and all other ROIs use the global text colour.
         if (this.isDeleted())
            g.setColor(ROIState.DELETED.getDrawColor((byte) 0));
         else if (this instanceof Text)
            g.setColor(this.getColor());
         else
            g.setColor(ROI.getTextColor());
         g.drawString(this.getAnnotation(), x, y);
      }
   }


   /**
    * Gets the handle of this ROI at the specified position.
    *
    * @param location the location of the mouse when pointer was clicked.
    * @return the handle that the location is over, or null if the position is not over a handle.
    */
   public Handle getHandleUnderPoint(final Point location)
   {
      // The first handle that matches wins. With nine handles the centre handle, at index 0, takes
      // priority over any handle overlapping it on a small ROI.
      if (((this.state == ROIState.EDITABLE) || (this.state == ROIState.EDIT_OUTLINE)) &&
          (this.handles != null))
         for (Handle aHandle : this.handles)
            if (aHandle.pointOver(location))
               return aHandle;

      return (Handle) null;
   }


   /**
    * Gets an array of handles for this ROI.
    *
    * @return the array of handles for this ROI.
    */
   public Handle[] getHandles()
   {
      return this.handles;
   }


   /**
    * Gets the state of this ROI.
    *
    * @return the state of this ROI.
    */
   public ROIState getState()
   {
      return this.state;
   }


   /**
    * Sets the state of this ROI.
    *
    * @param state the state of this ROI.
    */
   public void setState(final ROIState state)
   {
      this.state = state;
   }


   /**
    * Determines if this ROI is selected.
    *
    * @return true if this ROI is selected.
    */
   public boolean isSelected()
   {
      // Every editable state also counts as selected, as does DELETED_SELECTED.
      return (this.state == ROIState.DELETED_SELECTED) ||
             (this.state == ROIState.SELECTED) ||
             (this.state == ROIState.EDITABLE) ||
             (this.state == ROIState.EDIT_OUTLINE);
   }


   /**
    * Determines if this ROI is editable.
    *
    * @return true if this ROI is editable.
    */
   public boolean isEditable()
   {
      return (this.state == ROIState.EDITABLE) ||
             (this.state == ROIState.EDIT_OUTLINE);
   }


   /**
    * Determines whether this ROI has been deleted.
    *
    * @return true if this ROI is deleted.
    */
   public boolean isDeleted()
   {
      return (this.state == ROIState.DELETED) ||
             (this.state == ROIState.DELETED_SELECTED);
   }


   /**
    * Gets the image source from where this ROI was loaded, or in which this ROI was saved.
    *
    * @return the file name of the image source, or null if there is none.
    */
   public String getImageSource()
   {
      return this.imageSource;
   }


   /**
    * Sets the image source that is kept with this ROI.
    *
    * @param imageSource the image source.
    */
   void setSavedImageSource(final String imageSource)
   {
      this.imageSource = imageSource;
   }


   /**
    * Sets the build version read from the ROI file.
    * <p>
    *    When set, this is written instead of the current build version when writing the ROI.
    * </p>
    *
    * @param buildVersion the version string read from the ROI file.
    */
   void setSavedBuildVersion(String buildVersion)
   {
      this.savedBuildVersion = buildVersion;
   }


   /**
    * Determines whether this ROI has been loaded from a file.
    *
    * @return true if this ROI has an image source or saved statistics.
    */
   public boolean isReloaded()
   {
      return ((this.imageSource != null) || (this.savedStats != null));
   }


   /**
    * Computes the statistics for the regions inside several overlapping ROIs.
    *
    * @param rois         a List of overlapping ROIs to calculate stats for.
    * @param pixels        the pixel data.
    * @param type          the type of the <kbd>pixels</kbd> object.
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight  the height of the image in pixels.
    * @param imageOffset  the offset in the pixels array to the start of the image data.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @param combineMode   the mode for combining the ROIs: CombineMode.UNION, INTERSECTION or XOR.
    * @param action        the action to perform on the pixels.
    * @param maskMode      the mode for masking ROI perimeter pixels.
    * @param maskValue     the value to set the masked pixels to (if action is not <kbd>NONE</kbd>).
    * @param complexMode   specifies how COMPLEX data will be converted to real floating point values
    * @return the statistics for the combined region, or <kbd>null</kbd> if there are no ROIs or
    * the combined region is empty. Mask values are still obeyed.
    */
   public static ROIStats getStats(final List rois,
                                   final Object pixels,
                                   final PixelDataType type,
                                   final int imageWidth,
                                   final int imageHeight,
                                   final int imageOffset,
                                   final float pixelWidthMm,
                                   final float pixelHeightMm,
                                   final CombineMode combineMode,
                                   final MaskAction action,
                                   final MaskMode maskMode,
                                   final double maskValue,
                                   final ComplexMode complexMode)
   {
      // A null or empty list gives null, not empty statistics.
      if ((rois == null) || (rois.size() <= 0))
         return null;

      /* check if statistics can be calculated independently for each ROI -
         this is if all ROIs have zero area */

      boolean canCalculateSeparateStats = true;
      // First pass: separate per-ROI statistics are used only when every ROI has zero area or no
      // shape (null stats). A single ROI with real area switches to the slower combined-area path.
      for (Iterator i = rois.iterator(); i.hasNext(); )
      {
         ROI roi = (ROI) i.next();
         ROIStats stats = roi.getStats(pixels, type,
                                       imageWidth, imageHeight, imageOffset,
                                       pixelWidthMm, pixelHeightMm,
                                       complexMode);
         // These per-ROI calls also fill each ROI's cached statistics as a side effect, with no
         // masking applied.
         if ((stats != null) && (stats.area != 0.0))
         {
            canCalculateSeparateStats = false;
            break;
         }
      }

      // Zero-area ROIs cannot overlap in area, so combining them as shapes would give nothing.
      // Instead their individual values are pooled.
      if (canCalculateSeparateStats) // calculate stats separately for each ROI
      {
         double totalMean = 0.0;
         double totalMeanSq = 0.0;
         double totalMin = Double.POSITIVE_INFINITY;
         double totalMax = Double.NEGATIVE_INFINITY;
         Histogram totalHisto = null;
         for (Iterator i = rois.iterator(); i.hasNext(); )
         {
            ROI roi = (ROI) i.next();
            // This second call applies the requested mask action to each ROI in turn. So masking
            // still happens even though the area is zero.
            ROIStats stats = roi.getStats(pixels, type, imageWidth, imageHeight, imageOffset,
                                          pixelWidthMm, pixelHeightMm,
                                          action, maskMode, maskValue, null, false, complexMode);
            // The first ROI's histogram is taken as-is and later ones are added to it bin by bin
            // through Histogram.add.
            if (totalHisto == null)
               totalHisto = stats.histo;
            else
               totalHisto = totalHisto.add(stats.histo, type);

            totalMean += stats.mean;
            totalMeanSq += stats.mean * stats.mean;
            if (stats.min < totalMin)
               totalMin = stats.min;
            if (stats.max > totalMax)
               totalMax = stats.max;
         }

         double meanOfMeans = totalMean / (double) rois.size();
         // A worked example for ROI means 1 and 3: totalMean 4, totalMeanSq 10, meanOfMeans 2.
         // Then 10 - 2*2*2 = 2, divided by one less than the number of ROIs, so the deviation is
         // sqrt(2) ≈ 1.414.
         double deviationOfMeans = Math.sqrt((totalMeanSq - meanOfMeans * meanOfMeans * rois.size()) /
                                             Math.max(1, rois.size() - 1));

         // return dummy stats
         return new ROIStats(0.0, meanOfMeans, deviationOfMeans, totalMin, totalMax, totalHisto);

      } else // calculation of area is required, which may be slow.
      {
         // Combined path: the first ROI seeds the area and each later ROI is merged with
         // combineMode. The result therefore depends on list order only for XOR chains of three or
         // more.
         Area combinedRoiArea = new Area();
         ROI firstRoi;

         // get the basic shape to clip with
         firstRoi = (ROI) rois.get(0);
         combinedRoiArea.add(firstRoi.getShape(imageWidth, imageHeight, pixelWidthMm, pixelHeightMm));
         // As in the instance getStats, the cached shape is cleared after use. Otherwise a
         // different resolution passed later would silently get this resolution's shape.
         firstRoi.cachedShape = null;

         // combine the regions of each ROI
         for (int i = 1; i < rois.size(); i++)
         {
            // get that ROI's region
            ROI roi = (ROI) rois.get(i);
            // Any CombineMode other than UNION, INTERSECTION or XOR ends in an InternalError. The
            // error fires only when there are at least two ROIs, because a single ROI never enters
            // this loop.
            if (combineMode == CombineMode.UNION)
            {
               // add the ROI into the combined area
               combinedRoiArea.add(roi.getShape(imageWidth, imageHeight, pixelWidthMm, pixelHeightMm));
            } else if (combineMode == CombineMode.INTERSECTION)
            {
               // clip the combined area to the ROI
               combinedRoiArea.intersect(roi.getShape(imageWidth, imageHeight, pixelWidthMm, pixelHeightMm));
            } else if (combineMode == CombineMode.XOR)
            {
               // exclusive OR the combined area with the ROI.
               combinedRoiArea.exclusiveOr(roi.getShape(imageWidth, imageHeight, pixelWidthMm, pixelHeightMm));
            } else
               throw new InternalError("combination of ROIs with operation " +
                                       combineMode.toString() +
                                       " is not implemented in ROI.java");
            // Each ROI's cache is cleared right after its shape has been merged. combinedRoiArea
            // has already copied the geometry, so the cached object is no longer needed.
            roi.cachedShape = null;
         }

         if (combinedRoiArea.isEmpty()) // if ROI intersection is empty
         {
            // With MASK_OUTSIDE or MASK_OUTSIDE_SOFT an empty combined region still has to be
            // masked. A Marker at the
            // origin is run through getStats with the same mask settings purely for that side
            // effect, and its result is discarded. All other actions leave the pixels untouched.
            if ((action == MaskAction.MASK_OUTSIDE) || (action == MaskAction.MASK_OUTSIDE_SOFT))
            {
               // redraw the mask with a dummy ROI which has no area : a complete mask
               new Marker(0.0, 0.0).getStats(pixels, type,
                                             imageWidth, imageHeight,
                                             imageOffset,
                                             pixelWidthMm, pixelHeightMm,
                                             action, maskMode, maskValue, null, false, complexMode);
            }
            // A null return means the combined region is empty. Callers must expect null both here
            // and when the list is null or empty.
            return null;
         } else
            // we got a valid combined area - calculate the statistics
            return computeStats(combinedRoiArea, pixels, type,
                                imageWidth, imageHeight, imageOffset,
                                pixelWidthMm, pixelHeightMm,
                                action, maskMode, maskValue, null, false, complexMode);
      }
   }


   /** get the cached statistics.
    *
    * @return the cached statistics.
    */
   synchronized ROIStats getStats()
   {
      // This form never computes anything. It must only be called after a statistics calculation
      // has filled the cache.
      if (this.cachedStatistics == null)
         throw new InternalError("this ROI has no cached statistics");

      return this.cachedStatistics;
   }

   /**
    * Computes the statistics for the region inside the ROI.
    *
    * @param pixels        the pixel data.
    * @param type          the type of the <kbd>pixels</kbd> object.
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight  the height of the image in pixels.
    * @param imageOffset  the offset in the pixels array to the start of the image data.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @param complexMode   specifies how COMPLEX data will be converted to real floating point values
    * @return the statistics for the region.  If the ROI is deleted and there are saved statistics, these
    * saved statistics are returned.
    */
   public synchronized ROIStats getStats(final Object pixels,
                                         final PixelDataType type,
                                         final int imageWidth,
                                         final int imageHeight,
                                         final int imageOffset,
                                         final float pixelWidthMm,
                                         final float pixelHeightMm,
                                         final ComplexMode complexMode)
   {
      // This uses no masking, no printing and a mask value of 0, so a cached result is returned
      // whenever there is one.
      return this.getStats(pixels, type,
                           imageWidth, imageHeight, imageOffset,
                           pixelWidthMm, pixelHeightMm,
                           MaskAction.NONE, MaskMode.HALF, 0.0,
                           null, false, complexMode);
   }


   /**
    * Computes the statistics for the region inside the ROI.
    *
    * @param pixels        the pixel data.
    * @param type          the type of the <kbd>pixels</kbd> object.
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight  the height of the image in pixels.
    * @param imageOffset  the offset in the pixels array to the start of the image data.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @param action        the action to perform on the pixels.
    * @param maskMode      the mode for masking ROI perimeter pixels.
    * @param maskValue     the value to set the masked pixels to.
    * @param pixelStats    a PrintStream to which pixel information can be written, or <kbd>null</kbd>.
    *                      If the stream passed here is an interactive stream, it may greatly slow ROI calculation.
    * @param printVertices if true, and <kbd>pixelStats</kbd> is not null, pixel centre positions are
    *                      written in mm; otherwise 1-based pixel indices are written.
    * @param complexMode   specifies how COMPLEX data will be converted to real floating point values
    * @return the statistics for the region.  If the ROI is deleted and there are saved statistics, these
    * saved statistics are returned.
    */
   public synchronized ROIStats getStats(final Object pixels,
                                         final PixelDataType type,
                                         final int imageWidth,
                                         final int imageHeight,
                                         final int imageOffset,
                                         final float pixelWidthMm,
                                         final float pixelHeightMm,
                                         final MaskAction action,
                                         final MaskMode maskMode,
                                         final double maskValue,
                                         final PrintStream pixelStats,
                                         final boolean printVertices,
                                         final ComplexMode complexMode)
   {
      // see if the ROI has been deleted -  if so, don't bother re-calculating stats
      if (this.isDeleted() && (this.savedStats != null))
         return this.savedStats;

      // recalculate unless the statistics are cached and we are not masking or printing pixel values
      if ((this.cachedStatistics == null) || (action != MaskAction.NONE) || (pixelStats != null))
      {
         // This recomputes unless cached statistics exist. Masking or printing pixels always
         // recomputes, because those side effects must actually run. RegularROIs then replace the
         // pixel-counted area with their exact geometric area.
         ROIArea areaRoi = this.getShape(imageWidth, imageHeight, pixelWidthMm, pixelHeightMm);

         // getShape ignores its arguments once a shape is cached. The cache is dropped straight
         // after use so that a later call at another image size or pixel size does not reuse this
         // shape.
         this.cachedShape = null;

         // save the statistics
         this.cachedStatistics = computeStats(areaRoi, pixels, type,
                                              imageWidth, imageHeight, imageOffset,
                                              pixelWidthMm, pixelHeightMm,
                                              action, maskMode, maskValue, pixelStats, printVertices,
                                              complexMode);

         // if we are a RegularROI, use the exact area of the regular shape
         if (this instanceof RegularROI)
            this.cachedStatistics = new ROIStats(this.cachedStatistics, ((RegularROI) this).getSquareArea());
      }

      return this.cachedStatistics;
   }

   /**
    *  Gets the cached statistics.
    *
    *  @return the cached statistics (may be null).
    */
   protected synchronized ROIStats getCachedStatistics()
   {
      return cachedStatistics;
   }


   /**
    * Sets the cached statistics.
    *
    * @param cachedStatistics the ROI statistics.
    */
   synchronized void setCachedStatistics(final ROIStats cachedStatistics)
   {
      this.cachedStatistics = cachedStatistics;
   }


   /**
    * Clears the ROI statistics cached on the ROI.
    *
    */
   public void clearStats()
   {
      this.setCachedStatistics((ROIStats) null);
   }


   /**
    * Determines the slice that the ROI is drawn to.
    *
    * @return the current image slice number, or -1 if there is no slice associated with this ROI.
    */
   public int getSlice()
   {
      return this.slice;
   }

   /**
    * Sets the slice that the ROI is drawn to.
    *
    * @param roiSlice the slice that the ROI is drawn to.
    */
   public void setSlice(final int roiSlice)
   {
      this.slice = roiSlice;
   }


   /**
    * Computes the area, mean, and standard deviation of the pixels in a ROI.
    *
    * @param roiArea
    *               the original ROI.
    * @param pixels
    *               the pixel data.
    * @param type   the type of image.
    * @param imageWidth
    *               the width of the image in pixels.
    * @param imageHeight
    *               the height of the image in pixels.
    * @param imageOffset
    *               the offset in the pixels array to the start of the image data.
    * @param pixelWidthMm
    *               the width of a pixel in millimetres
    * @param pixelHeightMm
    *               the height of a pixel in millimetres
    * @param action the action to perform on the pixels.
    * @param maskMode
    *               the mode for masking ROI perimeter pixels.
    * @param maskValue
    *               the value to set the masked pixels to.
    * @param pixelStats
    *               a PrintStream to which pixel information can be written, or <kbd>null</kbd>.
    * @param printVertices
    *               if true, pixel positions are written to <kbd>pixelStats</kbd> in mm.
    * @param complexMode
    *               specifies how COMPLEX data will be converted to real floating point values
    * @return the statistics of the ROI, or <kbd>null</kbd> if the area is empty.
    */
   private static synchronized ROIStats computeStats(final Area roiArea,
                                                     final Object pixels,
                                                     final PixelDataType type,
                                                     final int imageWidth,
                                                     final int imageHeight,
                                                     final int imageOffset,
                                                     final float pixelWidthMm,
                                                     final float pixelHeightMm,
                                                     final MaskAction action,
                                                     final MaskMode maskMode,
                                                     final double maskValue,
                                                     final PrintStream pixelStats,
                                                     final boolean printVertices,
                                                     final ComplexMode complexMode)
   {
      // The area is measured in pixels while accumulating and converted to mm² only when the
      // result is built.
      ROIStats stats;

      // An empty shape gives null rather than zero statistics. Callers such as getCentroid read
      // .area directly from the result.
      if (roiArea.isEmpty())
         return null;

      // The Cumulants must be built before accumulating, because it fixes the histogram range from
      // the unmasked pixels.
      Cumulants cumulants = new Cumulants(roiArea, pixels, type, imageWidth, imageHeight, imageOffset,
                                          action, maskValue, complexMode);

      // Rectangles take the direct path, which uses no Area intersections. Every other shape goes
      // through the strip slicing.
      if (roiArea.isRectangular())
         // ROI is rectangular and we can calculate it directly
      {
         accumulateRectangularPixels(roiArea.getBounds2D(),
                                     pixels,
                                     type,
                                     imageWidth,
                                     imageHeight,
                                     imageOffset,
                                     pixelWidthMm,
                                     pixelHeightMm,
                                     action,
                                     maskMode,
                                     maskValue,
                                     pixelStats,
                                     printVertices,
                                     complexMode,
                                     cumulants);
      } else // ROI is irregularly shaped and needs to be sliced into pixels
      {
         accumulateAreaPixels(roiArea,
                              pixels,
                              type,
                              imageWidth,
                              imageHeight,
                              imageOffset,
                              pixelWidthMm,
                              pixelHeightMm,
                              action,
                              maskMode,
                              maskValue,
                              pixelStats,
                              printVertices,
                              complexMode,
                              cumulants);
      }

      // successfully accumulated the statistics - fill in the statistics object
      double mean = 0.0;
      double deviation = 0.0;
      // Zero area leaves mean and deviation at 0, which avoids a division by zero.
      if (cumulants.area > 0)
      {
         mean = cumulants.sum / cumulants.area;
         // The population deviation is sqrt((sumSq - mean² * area) / area). Rounding can push the
         // difference slightly below zero, and that is clamped to 0 to avoid a NaN from sqrt. A
         // worked example: values 2 and 4 with unit weight give mean 3, sumSq 20, 20 - 18 = 2, and
         // 2 / 2 = 1, so the deviation is 1.
         if ((cumulants.sumOfSquares - mean * mean * cumulants.area) > 0)
         {
            deviation = StrictMath.sqrt((cumulants.sumOfSquares - mean * mean * cumulants.area) /
                                        cumulants.area);
         } else
            deviation = 0.0;

      }

      if (pixels == null) // we can't calculate mean and standard deviation for no pixel data
      {
         // The area is converted to mm² by the pixel dimensions. For example, 10 pixels of 0.5 ×
         // 0.5 mm give 2.5 mm².
         stats = new ROIStats(cumulants.area * pixelWidthMm * pixelHeightMm);
      } else
      {
         // get the histogram
         Histogram histo = null;
         if (cumulants.histogramBins != null)
         {
            histo = new Histogram(cumulants.histogramBins,
                                  cumulants.histogramMin,
                                  cumulants.binWidth);
         }

         stats = new ROIStats(cumulants.area * pixelWidthMm * pixelHeightMm,
                              mean,
                              deviation,
                              cumulants.min,
                              cumulants.max,
                              histo);
      }

      return stats;
   }


   /**
    * Accumulates the statistics for a rectangular region, weighting each pixel by the fraction of it
    * covered by the rectangle, and applies any mask action.
    */
   private static void accumulateRectangularPixels(final Rectangle2D rect,
                                                   final Object pixels,
                                                   final PixelDataType type,
                                                   final int imageWidth,
                                                   final int imageHeight,
                                                   final int imageOffset,
                                                   final float pixelWidthMm,
                                                   final float pixelHeightMm,
                                                   final MaskAction action,
                                                   final MaskMode maskMode,
                                                   final double maskValue,
                                                   final PrintStream pixelStats,
                                                   final boolean printVertices,
                                                   final ComplexMode complexMode,
                                                   final Cumulants cumulants)
   {
      // The rectangle is in continuous pixel units. It is widened to whole pixels: for xMin 1.25
      // and width 2.25, firstCol is 1 and lastCol is ceil(3.5) = 4, so columns 1, 2 and 3 are
      // visited.
      double xMin = rect.getX();
      double xMax = xMin + rect.getWidth();
      double yMin = rect.getY();
      double yMax = yMin + rect.getHeight();
      int firstCol = (int) StrictMath.floor(xMin);
      int lastCol = (int) StrictMath.ceil(xMax);
      int firstRow = (int) StrictMath.floor(yMin);
      int lastRow = (int) StrictMath.ceil(yMax);

      // mask the rows above and below the rectangle
      if ((action == MaskAction.MASK_OUTSIDE) || (action == MaskAction.MASK_OUTSIDE_SOFT))
      {
         // Only rows entirely outside the rectangle are masked here. Partly covered rows are
         // handled pixel by pixel below, where the covered fraction decides.
         for (int x = 0; x < imageWidth; x++)
         {
            for (int y = 0; y < firstRow; y++)
               setPixelValue(pixels, type, x, y, imageWidth, imageHeight, imageOffset, maskValue);
            for (int y = lastRow; y < imageHeight; y++)
               setPixelValue(pixels, type, x, y, imageWidth, imageHeight, imageOffset, maskValue);
         }
      }

      for (int y = firstRow; y < lastRow; y++)
      {
         // the fraction of this row covered by the rectangle
         double yFraction = 1.0;
         // Coverage of the row, from 0 to 1. For yMin 2.4 and yMax 5.5, row 2 gets 1 - 0.4 = 0.6
         // and row 5 gets 1 - (5 - 5.5 + 1) = 0.5.
         if (yMin > y)
            yFraction -= yMin - y;
         if (y + 1 > yMax)
            yFraction -= y - yMax + 1.0;

         // mask the pixels to the left and right of the rectangle
         if ((action == MaskAction.MASK_OUTSIDE) || (action == MaskAction.MASK_OUTSIDE_SOFT))
         {
            for (int x = 0; x < firstCol; x++)
               setPixelValue(pixels, type, x, y, imageWidth, imageHeight, imageOffset, maskValue);
            for (int x = lastCol; x < imageWidth; x++)
               setPixelValue(pixels, type, x, y, imageWidth, imageHeight, imageOffset, maskValue);
         }

         for (int x = firstCol; x < lastCol; x++)
         {
            // the fraction of this column covered by the rectangle
            double xFraction = 1.0;
            // The same trimming is applied for columns. With xMin 1.25 and xMax 3.5, column 1 gets
            // 0.75 and column 3 gets 0.5. The pixel weight is the product of the row and column
            // fractions.
            if (x < xMin)
               xFraction -= xMin - x;
            if (x + 1 > xMax)
               xFraction -= x - xMax + 1.0;
            double fraction = yFraction * xFraction;

            Object pixelValue = null;
            // Pixels outside the image are never read or written. pixelValue stays null, so such a
            // pixel still adds its covered fraction to the area, with value 0.
            if ((x >= 0) && (x < imageWidth) && (y >= 0) && (y < imageHeight))
            {
               // Hard masks split on the mask mode threshold of the covered fraction. MASK_OUTSIDE
               // overwrites pixels covered less than the threshold and MASK_INSIDE those covered
               // at least that much, so a boundary pixel is masked by exactly one of the two.
               if ((action == MaskAction.MASK_OUTSIDE) && (fraction < maskMode.threshold()))
                  setPixelValue(pixels, type, x, y, imageWidth, imageHeight, imageOffset, maskValue);
               else if ((action == MaskAction.MASK_INSIDE) && (fraction >= maskMode.threshold()))
                  setPixelValue(pixels, type, x, y, imageWidth, imageHeight, imageOffset, maskValue);
               else if (action == MaskAction.MASK_OUTSIDE_SOFT)
               {
                  pixelValue = type.getPixelValue(pixels, x, y, imageWidth, imageHeight, imageOffset);
                  type.setPixelValue(pixels, x, y, imageWidth, imageHeight, imageOffset,
                                     type.interpolate(pixelValue, maskValue, 1.0 - fraction));
               } else if (action == MaskAction.MASK_INSIDE_SOFT)
               {
                  pixelValue = type.getPixelValue(pixels, x, y, imageWidth, imageHeight, imageOffset);
                  type.setPixelValue(pixels, x, y, imageWidth, imageHeight, imageOffset,
                                     type.interpolate(pixelValue, maskValue, fraction));
               }
               // The pixel is read again after any masking, so the printed value and the
               // statistics both see the value as it now stands in the array.
               if (type != null)
                  pixelValue = type.getPixelValue(pixels, x, y, imageWidth, imageHeight, imageOffset);
            }

            // Only pixels covered at least to the threshold are printed. Every pixel with a
            // non-zero fraction still counts in the statistics, so the printout can list fewer
            // pixels than the area implies.
            if ((pixelStats != null) && (fraction >= maskMode.threshold()))
            {
               if (printVertices)
                  pixelStats.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(
                     pixPosToMm(x, imageWidth, pixelWidthMm) + 0.5 * pixelWidthMm) + " " +
                                   LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                      pixPosToMm(y, imageHeight, pixelHeightMm) + 0.5 * pixelHeightMm) + " ");
               else
                  pixelStats.print(LocaleIndependentFormats.NO_DP_FORMAT.format(x + 1) + " " +
                                   LocaleIndependentFormats.NO_DP_FORMAT.format(y + 1) + " ");
               pixelStats.println(LocaleIndependentFormats.getPixelValueString(pixelValue, type, complexMode));
            }

            double value = 0.0;
            if ((type != null) && (pixelValue != null))
               value = type.getDoubleValue(pixelValue, complexMode);

            // NaN pixels are left out completely, adding neither area nor value. Pixels with zero
            // coverage are also skipped.
            if ((fraction > 0.0) && !Double.isNaN(value))
            {
               cumulants.area += fraction;
               if (value < cumulants.min)
                  cumulants.min = value;
               if (value > cumulants.max)
                  cumulants.max = value;
               // Infinite values still move min, max, sum and sumOfSquares, but they are kept out
               // of the histogram, where they would give a bin index out of range.
               if ((cumulants.histogramBins != null) && !Double.isInfinite(value))
               {
                  // A worked example with histogramMin 0, binWidth 10 and 5 bins: value 37 goes to
                  // bin 3. Value 50, the top of the range, gives 5 and is clamped into the last
                  // bin, 4. No value is lower than histogramMin, because Cumulants took its
                  // minimum over this same region and the mask value.
                  int bin = (int) StrictMath.floor((value - cumulants.histogramMin) / cumulants.binWidth);
                  if (bin >= cumulants.histogramBins.length)
                     bin = cumulants.histogramBins.length - 1;
                  cumulants.histogramBins[bin] += fraction;
               }
               cumulants.sum += fraction * value;
               cumulants.sumOfSquares += fraction * value * value;
            }
         }
      }
   }


   /**
    * Accumulates the statistics for an arbitrary region by slicing it into one-pixel high strips,
    * and applies any mask action.
    * <p>
    * Partially covered pixels at each end of a strip are weighted by their covered area; pixels in the
    * interior of a strip that is fully covered are counted with unit weight.
    * </p>
    */
   private static void accumulateAreaPixels(final Area roiArea,
                                            final Object pixels,
                                            final PixelDataType type,
                                            final int imageWidth,
                                            final int imageHeight,
                                            final int imageOffset,
                                            final float pixelWidthMm,
                                            final float pixelHeightMm,
                                            final MaskAction action,
                                            final MaskMode maskMode,
                                            final double maskValue,
                                            final PrintStream pixelStats,
                                            final boolean printVertices,
                                            final ComplexMode complexMode,
                                            final Cumulants cumulants)
   {
      // Irregular shapes are cut into strips one pixel high. Each strip is intersected with the
      // area once, and only pixels at the strip ends need their own intersection.
      Rectangle2D bounds = roiArea.getBounds2D();
      // The strip is widened to whole pixels. For bounds x 2.3 and width 4.4, stripX is 2 and
      // stripWidth is ceil(6.7) - 2 = 5.
      double stripX = StrictMath.floor(bounds.getX());
      double stripWidth = StrictMath.ceil(bounds.getX() + bounds.getWidth()) - stripX;
      int firstRow = (int) StrictMath.floor(bounds.getY());
      int lastRow = (int) StrictMath.ceil(bounds.getY() + bounds.getHeight());

      // mask the rows above and below the area
      if ((action == MaskAction.MASK_OUTSIDE) || (action == MaskAction.MASK_OUTSIDE_SOFT))
      {
         for (int y = 0; y < firstRow; y++)
            for (int x = 0; x < imageWidth; x++)
               setPixelValue(pixels, type, x, y, imageWidth, imageHeight, imageOffset, maskValue);
         for (int y = lastRow; y < imageHeight; y++)
            for (int x = 0; x < imageWidth; x++)
               setPixelValue(pixels, type, x, y, imageWidth, imageHeight, imageOffset, maskValue);
      }

      // row is a double so that it can be used directly as the strip's y and in the SLIVER
      // offsets. It is cast to int wherever it indexes pixels.
      for (double row = firstRow; row < lastRow; row += 1.0)
      {
         // the part of the area in this row
         ROIArea strip = new ROIArea(new RectangularPolygon(stripX, row, stripWidth, 1.0));
         strip.intersect(roiArea);
         Rectangle2D stripBounds = strip.getBounds2D();
         // left and right bracket the part of this row that the area touches. Pixels outside that
         // span are masked below when masking outside.
         int left = (int) StrictMath.floor(stripBounds.getX());
         int right = (int) StrictMath.ceil(stripBounds.getX() + stripBounds.getWidth());

         // mask the pixels to the left and right of the strip
         if ((action == MaskAction.MASK_OUTSIDE) || (action == MaskAction.MASK_OUTSIDE_SOFT))
         {
            for (int x = 0; x < left; x++)
               setPixelValue(pixels, type, x, (int) row, imageWidth, imageHeight, imageOffset, maskValue);
            for (int x = right; x < imageWidth; x++)
               setPixelValue(pixels, type, x, (int) row, imageWidth, imageHeight, imageOffset, maskValue);
         }

         // partially covered pixels at the left end of the strip
         for (; (left < right) && !strip.quickContains(left + SLIVER, row + SLIVER, 1.0, 1.0); left++)
         {
            // The weight is the pixel's covered area, from 0 to 1, found by a separate Area
            // intersection for each pixel.
            double fraction = getPixelIntersectionArea(left, (int) row, strip);
            Object pixelValue = null;
            // The bounds test uses the double row. Pixels outside the image keep a null value and,
            // as in the rectangular case, add area with value 0.
            if ((left >= 0) && (left < imageWidth) && (row >= 0.0) && (row < imageHeight))
            {
               if ((action == MaskAction.MASK_OUTSIDE) && (fraction < maskMode.threshold()))
                  setPixelValue(pixels, type, left, (int) row, imageWidth, imageHeight, imageOffset, maskValue);
               else if ((action == MaskAction.MASK_INSIDE) && (fraction >= maskMode.threshold()))
                  setPixelValue(pixels, type, left, (int) row, imageWidth, imageHeight, imageOffset, maskValue);
               else if (action == MaskAction.MASK_OUTSIDE_SOFT)
               {
                  pixelValue = type.getPixelValue(pixels, left, (int) row, imageWidth, imageHeight, imageOffset);
                  type.setPixelValue(pixels, left, (int) row, imageWidth, imageHeight, imageOffset,
                                     type.interpolate(pixelValue, maskValue, 1.0 - fraction));
               } else if (action == MaskAction.MASK_INSIDE_SOFT)
               {
                  pixelValue = type.getPixelValue(pixels, left, (int) row, imageWidth, imageHeight, imageOffset);
                  type.setPixelValue(pixels, left, (int) row, imageWidth, imageHeight, imageOffset,
                                     type.interpolate(pixelValue, maskValue, fraction));
               }
               if (type != null)
                  pixelValue = type.getPixelValue(pixels, left, (int) row, imageWidth, imageHeight, imageOffset);
            }

            // The printing rules match those for rectangles: only pixels at or above the threshold
            // are listed, with either mm centres or 1-based indices.
            if ((pixelStats != null) && (fraction >= maskMode.threshold()))
            {
               if (printVertices)
                  pixelStats.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(
                     pixPosToMm(left, imageWidth, pixelWidthMm) + 0.5 * pixelWidthMm) + " " +
                                   LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                      pixPosToMm((int) row, imageHeight, pixelHeightMm) + 0.5 * pixelHeightMm) +
                                   " ");
               else
                  pixelStats.print(LocaleIndependentFormats.NO_DP_FORMAT.format(left + 1) + " " +
                                   LocaleIndependentFormats.NO_DP_FORMAT.format(row + 1.0) + " ");
               pixelStats.println(LocaleIndependentFormats.getPixelValueString(pixelValue, type, complexMode));
            }

            double value = 0.0;
            if ((type != null) && (pixelValue != null))
               value = type.getDoubleValue(pixelValue, complexMode);

            if ((fraction > 0.0) && !Double.isNaN(value))
            {
               cumulants.area += fraction;
               if (value < cumulants.min)
                  cumulants.min = value;
               if (value > cumulants.max)
                  cumulants.max = value;
               if ((cumulants.histogramBins != null) && !Double.isInfinite(value))
               {
                  int bin = (int) StrictMath.floor((value - cumulants.histogramMin) / cumulants.binWidth);
                  if (bin >= cumulants.histogramBins.length)
                     bin = cumulants.histogramBins.length - 1;
                  cumulants.histogramBins[bin] += fraction;
               }
               cumulants.sum += fraction * value;
               cumulants.sumOfSquares += fraction * value * value;
            }
         }

         // partially covered pixels at the right end of the strip
         for (; (right > left) && !strip.quickContains(right - 1.0 + SLIVER, row + SLIVER, 1.0, 1.0); right--)
         {
            double fraction = getPixelIntersectionArea(right - 1, (int) row, strip);
            Object pixelValue = null;
            // The test is on right rather than right - 1. right > 0 && right <= imageWidth means
            // exactly that pixel right - 1 lies within 0 .. imageWidth-1.
            if ((right > 0) && (right <= imageWidth) && (row >= 0.0) && (row < imageHeight))
            {
               if ((action == MaskAction.MASK_OUTSIDE) && (fraction < maskMode.threshold()))
                  setPixelValue(pixels, type, right - 1, (int) row, imageWidth, imageHeight, imageOffset, maskValue);
               else if ((action == MaskAction.MASK_INSIDE) && (fraction >= maskMode.threshold()))
                  setPixelValue(pixels, type, right - 1, (int) row, imageWidth, imageHeight, imageOffset, maskValue);
               else if (action == MaskAction.MASK_OUTSIDE_SOFT)
               {
                  pixelValue = type.getPixelValue(pixels, right - 1, (int) row, imageWidth, imageHeight, imageOffset);
                  type.setPixelValue(pixels, right - 1, (int) row, imageWidth, imageHeight, imageOffset,
                                     type.interpolate(pixelValue, maskValue, 1.0 - fraction));
               } else if (action == MaskAction.MASK_INSIDE_SOFT)
               {
                  pixelValue = type.getPixelValue(pixels, right - 1, (int) row, imageWidth, imageHeight, imageOffset);
                  type.setPixelValue(pixels, right - 1, (int) row, imageWidth, imageHeight, imageOffset,
                                     type.interpolate(pixelValue, maskValue, fraction));
               }
               if (type != null)
                  pixelValue = type.getPixelValue(pixels, right - 1, (int) row, imageWidth, imageHeight, imageOffset);
            }

            if ((pixelStats != null) && (fraction >= maskMode.threshold()))
            {
               if (printVertices)
                  pixelStats.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(
                     pixPosToMm(right - 1, imageWidth, pixelWidthMm) + 0.5 * pixelWidthMm) + " " +
                                   LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                      pixPosToMm((int) row, imageHeight, pixelHeightMm) + 0.5 * pixelHeightMm) +
                                   " ");
               else
                  // 1-based index of pixel (right - 1)
                  pixelStats.print(LocaleIndependentFormats.NO_DP_FORMAT.format(right) + " " +
                                   LocaleIndependentFormats.NO_DP_FORMAT.format(row + 1.0) + " ");
               pixelStats.println(LocaleIndependentFormats.getPixelValueString(pixelValue, type, complexMode));
            }

            double value = 0.0;
            if ((type != null) && (pixelValue != null))
               value = type.getDoubleValue(pixelValue, complexMode);

            if ((fraction > 0.0) && !Double.isNaN(value))
            {
               cumulants.area += fraction;
               if (value < cumulants.min)
                  cumulants.min = value;
               if (value > cumulants.max)
                  cumulants.max = value;
               if ((cumulants.histogramBins != null) && !Double.isInfinite(value))
               {
                  int bin = (int) StrictMath.floor((value - cumulants.histogramMin) / cumulants.binWidth);
                  if (bin >= cumulants.histogramBins.length)
                     bin = cumulants.histogramBins.length - 1;
                  cumulants.histogramBins[bin] += fraction;
               }
               cumulants.sum += fraction * value;
               cumulants.sumOfSquares += fraction * value * value;
            }
         }

         // the pixels in between
         if (right > left)
         {
            // A single contains test on the whole remaining run is used. It is narrowed by SLIVER
            // at each end. When it passes, the per-pixel Area intersections are skipped entirely.
            if (strip.contains(left + SLIVER, row + SLIVER, right - left - SLIVER - SLIVER, 1.0))
            {
               // fully covered pixels
               for (double x = left; x < right; x += 1.0)
               {
                  // In a fully covered run only inside masking can apply. Outside masking never
                  // changes these pixels.
                  if ((action == MaskAction.MASK_INSIDE) || (action == MaskAction.MASK_INSIDE_SOFT))
                     setPixelValue(pixels, type, (int) x, (int) row, imageWidth, imageHeight, imageOffset, maskValue);

                  // This read has no image-bounds check, unlike the partial-pixel branches.
                  Object pixelValue = type.getPixelValue(pixels, (int) x, (int) row, imageWidth, imageHeight,
                                                         imageOffset);
                  if (pixelStats != null)
                  {
                     if (printVertices)
                        pixelStats.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(
                           pixPosToMm((int) x, imageWidth, pixelWidthMm) + 0.5 * pixelWidthMm) + " " +
                                         LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                            pixPosToMm((int) row, imageHeight, pixelHeightMm) +
                                            0.5 * pixelHeightMm) + " ");
                     else
                        pixelStats.print(LocaleIndependentFormats.NO_DP_FORMAT.format(x + 1.0) + " " +
                                         LocaleIndependentFormats.NO_DP_FORMAT.format(row + 1.0) + " ");
                     pixelStats.println(LocaleIndependentFormats.getPixelValueString(pixelValue, type, complexMode));
                  }

                  double value = 0.0;
                  if ((type != null) && (pixelValue != null))
                     value = type.getDoubleValue(pixelValue, complexMode);

                  if (!Double.isNaN(value))
                  {
                     // Fully covered pixels count with unit weight. There is no threshold check on
                     // printing, because their coverage is 1.
                     cumulants.area += 1.0;
                     if (value < cumulants.min)
                        cumulants.min = value;
                     if (value > cumulants.max)
                        cumulants.max = value;
                     if ((cumulants.histogramBins != null) && !Double.isInfinite(value))
                     {
                        int bin = (int) StrictMath.floor((value - cumulants.histogramMin) / cumulants.binWidth);
                        if (bin >= cumulants.histogramBins.length)
                           bin = cumulants.histogramBins.length - 1;
                        cumulants.histogramBins[bin] += 1.0;
                     }
                     cumulants.sum += value;
                     cumulants.sumOfSquares += value * value;
                  }
               }
            } else
            {
               // not fully covered - weight each pixel by its covered area
               for (int x = left; x < right; x++)
               {
                  double fraction = getPixelIntersectionArea(x, (int) row, strip);
                  Object pixelValue = null;
                  if ((x >= 0) && (x < imageWidth) && (row >= 0.0) && (row < imageHeight))
                  {
                     if ((action == MaskAction.MASK_OUTSIDE) && (fraction < maskMode.threshold()))
                        setPixelValue(pixels, type, x, (int) row, imageWidth, imageHeight, imageOffset, maskValue);
                     else if ((action == MaskAction.MASK_INSIDE) && (fraction >= maskMode.threshold()))
                        setPixelValue(pixels, type, x, (int) row, imageWidth, imageHeight, imageOffset, maskValue);
                     else if (action == MaskAction.MASK_OUTSIDE_SOFT)
                     {
                        pixelValue = type.getPixelValue(pixels, x, (int) row, imageWidth, imageHeight, imageOffset);
                        type.setPixelValue(pixels, x, (int) row, imageWidth, imageHeight, imageOffset,
                                           type.interpolate(pixelValue, maskValue, 1.0 - fraction));
                     } else if (action == MaskAction.MASK_INSIDE_SOFT)
                     {
                        pixelValue = type.getPixelValue(pixels, x, (int) row, imageWidth, imageHeight, imageOffset);
                        type.setPixelValue(pixels, x, (int) row, imageWidth, imageHeight, imageOffset,
                                           type.interpolate(pixelValue, maskValue, fraction));
                     }
                     if (type != null)
                        pixelValue = type.getPixelValue(pixels, x, (int) row, imageWidth, imageHeight, imageOffset);
                  }

                  if ((pixelStats != null) && (fraction >= maskMode.threshold()))
                  {
                     if (printVertices)
                        pixelStats.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(
                           pixPosToMm(x, imageWidth, pixelWidthMm) + 0.5 * pixelWidthMm) + " " +
                                         LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                            pixPosToMm((int) row, imageHeight, pixelHeightMm) +
                                            0.5 * pixelHeightMm) + " ");
                     else
                        pixelStats.print(LocaleIndependentFormats.NO_DP_FORMAT.format(x + 1) + " " +
                                         LocaleIndependentFormats.NO_DP_FORMAT.format(row + 1.0) + " ");
                     pixelStats.println(LocaleIndependentFormats.getPixelValueString(pixelValue, type, complexMode));
                  }

                  double value = 0.0;
                  if ((type != null) && (pixelValue != null))
                     value = type.getDoubleValue(pixelValue, complexMode);

                  if ((fraction > 0.0) && !Double.isNaN(value))
                  {
                     cumulants.area += fraction;
                     if (value < cumulants.min)
                        cumulants.min = value;
                     if (value > cumulants.max)
                        cumulants.max = value;
                     if ((cumulants.histogramBins != null) && !Double.isInfinite(value))
                     {
                        int bin = (int) StrictMath.floor((value - cumulants.histogramMin) / cumulants.binWidth);
                        if (bin >= cumulants.histogramBins.length)
                           bin = cumulants.histogramBins.length - 1;
                        cumulants.histogramBins[bin] += fraction;
                     }
                     cumulants.sum += fraction * value;
                     cumulants.sumOfSquares += fraction * value * value;
                  }
               }
            }
         }
      }
   }


   /**
    * A private utility class to hold the cumulants for an object occupying an image area.
    */
   private static class Cumulants
   {
      /** the histogram minimum, over the pixel values within the bounds of the ROI area */
      private double histogramMin = Double.POSITIVE_INFINITY;

      /** the histogram bins */
      private final double[] histogramBins;

      /** the bin width */
      private double binWidth = 0.0;

      /** the number of pixels */
      private double area = 0.0;

      /** the sum of the pixel values */
      private double sum = 0.0;

      /** the sum of the squares of the pixel values */
      private double sumOfSquares = 0.0;

      /** the minimum pixel value */
      private double min = Double.POSITIVE_INFINITY;

      /** the maximum pixel value */
      private double max = Double.NEGATIVE_INFINITY;

      /**
       * Constructor, to allocate space for the histogram.
       *
       * @param roiArea the ROI Area.
       * @param pixels        the pixel data.
       * @param type          the type of the <kbd>pixels</kbd> object.
       * @param imageWidth   the width of the image in pixels.
       * @param imageHeight  the height of the image in pixels.
       * @param imageOffset  the offset in the pixels array to the start of the image data.
       * @param action       the action to perform to any data, involving masking.
       * @param maskValue    the value to use when masking.
       * @param complexMode   specifies how COMPLEX data will be converted to real floating point values
       */
      Cumulants(final Area roiArea,
                final Object pixels,
                final PixelDataType type,
                final int imageWidth,
                final int imageHeight,
                final int imageOffset,
                final MaskAction action,
                final double maskValue,
                final ComplexMode complexMode)
      {
         // Cumulants holds running weighted sums. area counts pixels, possibly fractional, and the
         // histogram range is fixed up front. With no pixel data no histogram is allocated, so
         // only the area is gathered.
         if (pixels == null)
         {
            this.histogramBins = null;
         } else
         {
            // The range is scanned over the whole integer-aligned bounding box, before any
            // masking. This ensures every value later put in a bin lies within histogramMin ..
            // histogramMax.
            double histogramMax = Double.NEGATIVE_INFINITY;

            // get the bounding rectangle of the area
            Rectangle2D boundingRect = roiArea.getBounds2D();

            int minX = (int) StrictMath.floor(boundingRect.getX());
            int maxX = (int) StrictMath.ceil(boundingRect.getX() + boundingRect.getWidth());
            int minY = (int) StrictMath.floor(boundingRect.getY());
            int maxY = (int) StrictMath.ceil(boundingRect.getY() + boundingRect.getHeight());

            if (type != null && pixels != null)
               for (int y = minY; y < maxY; y++)
                  for (int x = minX; x < maxX; x++)
                  {
                     Object pixelVal = type.getPixelValue(pixels, x, y,
                                                          imageWidth, imageHeight,
                                                          imageOffset);
                     double val;
                     if (pixelVal != null)
                        val = type.getDoubleValue(pixelVal, complexMode);
                     else
                        val = 0.0;

                     // NaN and infinite values are left out of the range, so a single infinity
                     // cannot stretch the bins.
                     if (!Double.isNaN(val) && !Double.isInfinite(val))
                     {
                        if (val < histogramMin)
                           histogramMin = val;

                        if (val > histogramMax)
                           histogramMax = val;
                     }
                  }

            // If the box held no finite values, histogramBins stays null and the statistics are
            // returned without a histogram.
            if (histogramMin == Double.POSITIVE_INFINITY && histogramMax == Double.NEGATIVE_INFINITY)
               this.histogramBins = null;
            else
            {
               // the histogram should extend over the mask value too
               if (action != MaskAction.NONE)
               {
                  if (maskValue < histogramMin)
                     histogramMin = maskValue;

                  if (maskValue > histogramMax)
                     histogramMax = maskValue;
               }

               double[] histogramBins = null;
               // calcBins may reject the range for this type. In that case histogramMin keeps the
               // scanned minimum, binWidth stays 0 and no bins are allocated.
               try
               {
                  Histogram.BinSpec spec = Histogram.calcBins(histogramMin, histogramMax, type, complexMode);
                  this.histogramMin = spec.min;
                  this.binWidth = spec.binWidth;
                  histogramBins = new double[spec.nBins];
               } catch (InvalidImageException e)
               {
                  // leave histogramBins as null so that no histogram is returned
               }
               this.histogramBins = histogramBins;
            }
         }
      }


      @Override
      public String toString()
      {
         return "Cumulants: histo min=" + this.histogramMin +
                " bin width=" + this.binWidth + " area=" + this.area +
                " sum=" + this.sum + " sumsq=" + this.sumOfSquares +
                " min=" + this.min + " max=" + this.max;
      }

   }


   /** Gets the saved stats (may be null).
    *
    * @return the saved stats (may be null).
    */
   ROIStats getSavedStats()
   {
      return this.savedStats;
   }


   /**
    * Sets the saved statistics for this ROI (from reading from a file)
    *
    * @param stats the ROI statistics.
    */
   void setSavedStats(final ROIStats stats)
   {
      this.savedStats = stats;
   }


   /**
    * Gets the minimum and maximum Feret diameters for this ROI.
    *
    * @return the minimum and maximum Feret diameters for this ROI.
    */
   public abstract Feret getFeret();


   /**
    * Gets the minimum and maximum Feret diameter for a selection of ROIs.
    *
    * @param rois the list of ROI objects to be considered.
    * @return the minimum and maximum Feret diameters for the entire set.
    */
   public static Feret getFeret(List rois)
   {
      Feret feret;

      // A single ROI uses its own getFeret. Lists of two or more are measured on all their
      // perimeter points pooled together.
      if (rois.size() == 1)
         feret = ((ROI) rois.get(0)).getFeret();
      else
      {
         List allPerimPoints = new ArrayList();
         for (Iterator i = rois.iterator(); i.hasNext(); )
            allPerimPoints.addAll(((ROI) i.next()).getPerimeterPoints());

         // find the Feret on the perimeter of the set
         int n = allPerimPoints.size();
         double feretPix = 0.0;
         double dx, dy, distance2;

         // find the maximum Feret diameter
         for (int i = 0; i < n; i++)
         {
            // The maximum Feret diameter is found by an exhaustive search over all point pairs, so
            // the cost grows with the square of the number of perimeter points. The squared
            // distance is kept until the single sqrt after the loop.
            for (int j = i + 1; j < n; j++)
            {
               dx = ((Point2d) allPerimPoints.get(j)).x - ((Point2d) allPerimPoints.get(i)).x;
               dy = ((Point2d) allPerimPoints.get(j)).y - ((Point2d) allPerimPoints.get(i)).y;
               distance2 = ((Point2d) allPerimPoints.get(j)).distanceSquared((Point2d) allPerimPoints.get(i));
               if (distance2 > feretPix)
                  feretPix = distance2;
            }
         }
         feretPix = Math.sqrt(feretPix);

         // find the minimum Feret diameter from the extents of the rotated points
         double feretMinPix = Double.MAX_VALUE;
         double minX, maxX, minY, maxY;
         double x, y, xa, ya;
         // The minimum is found from caliper widths at 0 to 89 degrees in one-degree steps. Both
         // the x and y extents are taken, because the y width at angle a equals the x width at a +
         // 90, so 90 steps cover a half turn. The result is therefore only accurate to a
         // one-degree rotation.
         for (int i = 0; i < ROI.SIN.length; i++)
         {
            minX = Double.MAX_VALUE;
            maxX = -Double.MAX_VALUE;
            minY = Double.MAX_VALUE;
            maxY = -Double.MAX_VALUE;
            for (int j = 0; j < n; j++)
            {
               Point2d p = (Point2d) allPerimPoints.get(j);
               x = p.x;
               y = p.y;
               // This is a standard 2D rotation of each point by angle i using the precomputed SIN
               // and COS tables.
               xa = x * ROI.COS[i] - y * ROI.SIN[i];
               ya = x * ROI.SIN[i] + y * ROI.COS[i];

               if (xa < minX)
                  minX = xa;
               if (xa > maxX)
                  maxX = xa;
               if (ya < minY)
                  minY = ya;
               if (ya > maxY)
                  maxY = ya;
            }
            dx = maxX - minX;
            dy = maxY - minY;

            if (dx < feretMinPix)
               feretMinPix = dx;
            if (dy < feretMinPix)
               feretMinPix = dy;
         }

         feret = new Feret(feretMinPix, feretPix);

      } // if (rois.size() > 1)

      return feret;
   }


   /**
    * Gets the perimeter of the ROI.
    *
    * @return the perimeter of the ROI.
    */
   public abstract double getPerimeter();


   /**
    * Gets the centroid of this ROI.
    *
    * @return the (x,y) position of the centroid.
    */
   public abstract Point2d getCentroid();


   /**
    * Gets the area-weighted centroid of an array of ROIs.
    * Overlaps are ignored.
    *
    * @param rois an array of ROIs.
    * @return the centroid position.
    */
   public static Point2d getCentroid(ROI[] rois)
   {
      double x, y, sumX = 0.0f, sumY = 0.0f, area;
      double sumArea = 0.0f;
      Point2d centroid;

      for (ROI roi : rois)
      {
         // The area is measured on a fixed 256 × 256 grid with 1 mm pixels and no pixel data. If
         // statistics are already cached, that cached area is used instead.
         area = roi.getStats(null, PixelDataType.SHORT, 256, 256, 0, 1.0f, 1.0f, null).area;
         // Zero-area ROIs such as markers and lines are given the smallest positive weight, so
         // they still enter the sum. An empty array gives 0/0, which is NaN for both coordinates.
         if (area == 0)
            area = Double.MIN_VALUE;
         centroid = roi.getCentroid();
         sumX += centroid.x * area;
         sumY += centroid.y * area;
         sumArea += area;
      }

      // Overlaps are counted twice. Each ROI is weighted by its own area as if the ROIs were
      // separate.
      return new Point2d(sumX / sumArea, sumY / sumArea);
   }


   /**
    * Gets the points that form the perimeter of a ROI.
    *
    * @return the points that form the perimeter of a ROI.
    */
   abstract List getPerimeterPoints();

   /**
    *  Gets the Anchor to be used for an text annotation in the ROI.
    *
    *  @return the Anchor.
    */
   abstract Anchor getAnnotationAnchor();

   /**
    *  Gets the margins to be used for an text annotation in the ROI.
    *
    *  @return the margins.
    */
   abstract Insets getAnnotationMargins();


   /**
    * Writes these ROIs in save format to a Writer.
    *
    * @param rois         the list of ROIs to save.
    * @param writer       a reference to a Writer to which the ROI information should be written.
    * @param imageSource  the name of the image that these ROIs are from (can be null).
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight  the height of the image in pixels.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @param type         the type of image from which these ROIs were derived.
    * @param complexMode   specifies how COMPLEX data will be converted to real floating point values
    * @throws IOException if an I/O error occurred
    */
   public static void write(final List rois,
                            final Writer writer,
                            final String imageSource,
                            final int imageWidth,
                            final int imageHeight,
                            final float pixelWidthMm,
                            final float pixelHeightMm,
                            final PixelDataType type,
                            final ComplexMode complexMode)
      throws IOException
   {
      // The checksum exists only in GCP mode. It covers the value text of each field, not its
      // label, in the order written.
      Adler32 adler = null;
      // if we are in GCP mode, then we calculate a checksum
      if (MessageType.isGCP())
         adler = new Adler32();

      // The image path is escaped once and shared by every ROI written.
      String filepath = ROIStreamTokenizer.getEscapedPath(imageSource);
      for (Iterator i = rois.iterator(); i.hasNext(); )
         try
         {
            ROI roi = (ROI) i.next();
            // ROIs that fail the integrity check are skipped without notice. The rest of the list
            // is still written.
            roi.checkIntegrity(); // only try to write valid ROIs
            roi.write(writer,
                      filepath,
                      imageWidth,
                      imageHeight,
                      pixelWidthMm,
                      pixelHeightMm,
                      type,
                      complexMode,
                      adler);
         } catch (ROIException e)
         {
         }

      // if we are in GCP mode, then we write out the checksum
      if (MessageType.isGCP())
      {
         // The checksum block follows the last ROI, written as its decimal value on an indented
         // line.
         writer.write("Begin Checksum" + MessageType.NEWLINE);
         writer.write(INDENT + Long.toString(adler.getValue()) + MessageType.NEWLINE);
         writer.write("End Checksum" + MessageType.NEWLINE);
      }
   }


   /**
    * Writes this ROI in save format to a Writer.
    *
    * @param writer          a reference to a Writer to which the ROI information should be written.
    * @param imageSource     the name of the image that this ROI is from (can be null).
    * @param imageWidth          the width of the image in pixels.
    * @param imageHeight          the height of the image in pixels.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @param type            the type of image from which this ROI was derived.
    * @param complexMode   specifies how COMPLEX data will be converted to real floating point values
    * @throws IOException if an I/O error occurred
    */
   public void write(final Writer writer,
                     final String imageSource,
                     final int imageWidth,
                     final int imageHeight,
                     final float pixelWidthMm,
                     final float pixelHeightMm,
                     final PixelDataType type,
                     final ComplexMode complexMode)
      throws IOException
   {
      this.write(writer,
                 imageSource,
                 imageWidth,
                 imageHeight,
                 pixelWidthMm,
                 pixelHeightMm,
                 type,
                 complexMode,
                 null); // no checksum
   }


   /**
    * Writes this ROI in save format to a Writer.
    *
    * @param writer          a reference to a Writer to which the ROI information should be written.
    * @param imageSource     the name of the image that this ROI is from (can be null).
    * @param imageWidth          the width of the image in pixels.
    * @param imageHeight          the height of the image in pixels.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @param type            the type of image from which this ROI was derived.
    * @param complexMode   specifies how COMPLEX data will be converted to real floating point values
    * @param adler           if not <kbd>null</kbd>, the checksum will be updated.
    * @throws IOException if an I/O error occurred
    */
   void write(final Writer writer,
              final String imageSource,
              final int imageWidth,
              final int imageHeight,
              final float pixelWidthMm,
              final float pixelHeightMm,
              final PixelDataType type,
              final ComplexMode complexMode,
              final Adler32 adler)
      throws IOException
   {
      // The type name from getDescription opens and closes the block, so the same text must be
      // given when reading it back.
      String roiType = this.getDescription();

      writer.write("Begin " + roiType + " " + "ROI" + MessageType.NEWLINE);

      // write the Build version
      if (this.savedBuildVersion != null)
      {
         writer.write(INDENT + "Build version=\"" + this.savedBuildVersion + "\"" + MessageType.NEWLINE);
         if (adler != null)
            adler.update(this.savedBuildVersion.getBytes("UTF-8"));
      } else
      // we don't have a saved build version - write the current one
      {
         writer.write(INDENT + "Build version=\"" + Build.getVersion() + "\"" + MessageType.NEWLINE);
         if (adler != null)
            adler.update(Build.getVersion().getBytes("UTF-8"));
      }

      // write the annotation
      if (this.annotation != null)
      {
         // The annotation is written between double quotes. setAnnotation strips quotes and
         // backslashes so the value cannot end this field early.
         writer.write(INDENT + "Annotation=\"" + this.annotation + "\"" + MessageType.NEWLINE);
         if (adler != null)
            adler.update(this.annotation.getBytes("UTF-8"));
      } else
         writer.write(INDENT + "Annotation=\"\"" + MessageType.NEWLINE);

      // save the image name, if there is one, that the ROI was loaded from
      String roiImageName = imageSource;

      // for deleted ROIs, write the saved image source if it set, escaped as imageSource is
      if (this.isDeleted() && (this.imageSource != null))
         roiImageName = ROIStreamTokenizer.getEscapedPath(this.imageSource);

      writer.write(INDENT + "Colour=" + Byte.toString(this.userColour) + MessageType.NEWLINE);
      if (adler != null)
         adler.update(Byte.toString(this.userColour).getBytes("UTF-8"));

      if (roiImageName != null)
      {
         writer.write(INDENT + "Image source=\"" + roiImageName + "\"" +
                      MessageType.NEWLINE);
         if (adler != null)
            adler.update(roiImageName.getBytes("UTF-8"));
      } else
      {
         writer.write(INDENT + "Image source=\"unknown\"" + MessageType.NEWLINE);
         if (adler != null)
            adler.update("unknown".getBytes("UTF-8"));
      }

      // Slices are written 1-based: internal slice 0 is written as 1, and an undrawn ROI (-1) is
      // written as 0.
      writer.write(INDENT + "Slice=" + (this.slice + 1) + MessageType.NEWLINE);
      if (adler != null)
         adler.update(Integer.toString(this.slice + 1).getBytes("UTF-8"));

      // write the creation history
      if (this.creationHistory != null)
      {
         writer.write(INDENT + this.creationHistory.toString() + MessageType.NEWLINE);
         if (adler != null)
            adler.update(this.creationHistory.toString().getBytes("UTF-8"));
      }

      // write the modification history
      if (this.modificationHistory != null)
      {
         for (int i = 0; i < this.modificationHistory.size(); i++)
         {
            writer.write(INDENT +
                         ((HistoryItem) this.modificationHistory.get(i)).toString() +
                         MessageType.NEWLINE);
            if (adler != null)
               adler.update(((HistoryItem) this.modificationHistory.get(i)).toString().getBytes("UTF-8"));
         }
      }
      // write the latest modification history
      if (this.latestModificationHistory != null)
      {
         writer.write(INDENT + this.latestModificationHistory.toString() + MessageType.NEWLINE);
         if (adler != null)
            adler.update(this.latestModificationHistory.toString().getBytes("UTF-8"));
      }

      // write the deleted history
      if (this.isDeleted() && (this.deletionHistory != null))
      {
         writer.write(INDENT + this.deletionHistory.toString() + MessageType.NEWLINE);
         if (adler != null)
            adler.update(this.deletionHistory.toString().getBytes("UTF-8"));
      }

      // get ROI statistics
      ROIStats stats = null;

      // here stats is stats to write
      stats = this.getStats(null, // don't need image pixels
                            type,
                            imageWidth, imageHeight,
                            0, // pixels at offset 0
                            pixelWidthMm, pixelHeightMm,
                            complexMode); // use cached stats if possible

      // Radial dividers write no statistics line. A missing result writes the error marker instead
      // and does not update the checksum.
      if (!(this instanceof RadialDivider)) // no statistics are written for a radial divider
      {
         if (stats != null)
         {
            writer.write(INDENT + "Statistics: " + stats.getSaveDescription(type, complexMode));
            if (adler != null)
               stats.updateChecksum(adler, type, complexMode);

            // Linear ROIs append their length to the same statistics line, formatted to five
            // decimal places. Other ROIs just end the line.
            if (this instanceof LinearROI)
            {
               writer.write("; Length=" + LENGTH_FORMAT.format(((LinearROI) this).getLength()) +
                            MessageType.NEWLINE);
               if (adler != null)
                  adler.update(LENGTH_FORMAT.format(((LinearROI) this).getLength()).getBytes("UTF-8"));
            } else
               writer.write(MessageType.NEWLINE);
         } else
         {
            writer.write(INDENT + "Statistics: " + ROIStreamTokenizer.STATS_ERROR_STRING + MessageType.NEWLINE);
         }
      }


      // write out the ROI shape
      writer.write(INDENT + "Begin Shape" + MessageType.NEWLINE);
      // The shape body is indented two levels and feeds the same checksum.
      writer.write(this.getSaveDescription(INDENT + INDENT, adler));
      writer.write(INDENT + "End Shape" + MessageType.NEWLINE);

      writer.write("End " + roiType + " " + "ROI" + MessageType.NEWLINE);
   }


   /**
    * Writes the ROI statistics to a stream in ASCII column format.
    *
    * @param stream                  the PrintStream to which the statistics are to be sent.
    * @param pixels                  the pixel data.
    * @param imageWidth             the width of the image in pixels.
    * @param imageHeight             the height of the image in pixels.
    * @param pixelWidthMm           the width of the pixels in mm.
    * @param pixelHeightMm             the height of the pixels in mm.
    * @param type                    the type of the pixels in the <kbd>pixels</kbd> array.
    * @param complexMode   specifies how COMPLEX data will be converted to real floating point values
    * @param writeColour             if true the ROI colour will be written.
    * @param writeAnnotation         if true the ROI annotation text will be written.
    * @param writeSlice              if true the ROI slice number will be written.
    * @param writeMin                passed on to the statistics description.
    * @param writeMax                passed on to the statistics description.
    * @param writeMean               passed on to the statistics description.
    * @param writeStdDeviation       passed on to the statistics description.
    * @param writeCumulativeMean     passed on to the statistics description.
    * @param writeCumulativeDev      passed on to the statistics description.
    * @param writeLength             if true, the length will be written to the output stream.
    *                                N/A will be written if this is not a linear ROI.
    * @param writePerimeter          if true, the perimeter will be written to the output stream.
    * @param writeMinFeret           if true, the minimum Feret diameter will be written to the output stream.
    * @param writeMaxFeret           if true, the maximum Feret diameter will be written to the output stream.
    */
   public void printStats(final PrintStream stream,
                          final Object pixels,
                          final int imageWidth,
                          final int imageHeight,
                          final float pixelWidthMm,
                          final float pixelHeightMm,
                          final PixelDataType type,
                          final ComplexMode complexMode,
                          final boolean writeColour,
                          final boolean writeAnnotation,
                          final boolean writeSlice,
                          final boolean writeMin,
                          final boolean writeMax,
                          final boolean writeMean,
                          final boolean writeStdDeviation,
                          final boolean writeCumulativeMean,
                          final boolean writeCumulativeDev,
                          final boolean writeLength,
                          final boolean writePerimeter,
                          final boolean writeMinFeret,
                          final boolean writeMaxFeret)
   {
      // write colour
      if (writeColour)
         stream.print(Byte.toString(this.userColour) + " ");

      // write annotation
      if (writeAnnotation)
      {
         // Whitespace in the annotation is replaced by underscores so the text stays one column in
         // space-separated output: "left lobe" becomes "left_lobe". A missing or empty annotation
         // prints "none".
         if ((this.annotation != null) && !this.annotation.isEmpty())
         {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < this.annotation.length(); i++)
               if (Character.isWhitespace(this.annotation.charAt(i)))
                  sb.append("_");
               else
                  sb.append(this.annotation.charAt(i));
            stream.print(sb.toString());
         } else
            stream.print("none");

         stream.print(" ");
      }

      // write slice
      if (writeSlice)
      {
         // Slices are printed 1-based, matching the saved format.
         stream.print(this.slice + 1);
         stream.print(" ");
      }

      // write stats
      long totalImageOffset = (long) imageWidth * (long) imageHeight * (long) this.slice;
      // Cached statistics are used if present, so pixels passed here only matter on the first
      // calculation.
      ROIStats stats = this.getStats(pixels, // need image pixels for statistics.
                                     type,
                                     imageWidth, imageHeight,
                                     (int) totalImageOffset,
                                     pixelWidthMm, pixelHeightMm,
                                     complexMode); // use cached stats if possible
      if (stats != null)
         stream.print(stats.getWriteDescription(writeMin,
                                                writeMax,
                                                writeMean,
                                                writeStdDeviation,
                                                writeCumulativeMean,
                                                writeCumulativeDev,
                                                type, complexMode));
      else
         stream.print("Error getting ROI Stats");

      // write length - N/A if this is not a linear ROI
      if (writeLength)
      {
         if (this instanceof LinearROI)
            stream.print(" " + LENGTH_FORMAT.format(((LinearROI) this).getLength()));
         else
            stream.print(" N/A");
      }

      if (writePerimeter)
         stream.print(" " + LENGTH_FORMAT.format(this.getPerimeter()));

      // The Feret diameters are computed only when at least one of them is asked for, because the
      // search is costly.
      if (writeMinFeret || writeMaxFeret)
      {
         Feret feret = this.getFeret();
         if (writeMinFeret)
            stream.print(" " + LENGTH_FORMAT.format(feret.getMin()));
         if (writeMaxFeret)
            stream.print(" " + LENGTH_FORMAT.format(feret.getMax()));
      }

      stream.println("");
   }


   /**
    * Reads a list ROIs from a ROI file.
    *
    * @param roiFile the file containing the ROI description.
    * @param pixelWidthMm the pixel width of the image that is associated with these ROIs - null to skip that check.
    * @param pixelHeightMm the pixel height of the image that is associated with these ROIs - null to skip that check.
    * @param imageWidth the width of the image in pixels.
    * @param imageHeight the height of the image in pixels.
    * @return a list ROIs from the file.
    * @throws IOException if an file error occurred
    */
   @SuppressWarnings("unchecked")
   public static List getROIs(File roiFile,
                              Float pixelWidthMm, Float pixelHeightMm,
                              Integer imageWidth, Integer imageHeight)
      throws IOException
   {
      BufferedReader reader = null;

      // Order of attempts: native ROI text first, then an ImageJ ZIP archive, then a single ImageJ
      // ROI file.
      try
      {
         // try and read the file as a native ROI file
         reader = new BufferedReader(new InputStreamReader(new FileInputStream(roiFile)));
         return getROIs(reader,
                        pixelWidthMm, pixelHeightMm,
                        imageWidth, imageHeight);
      }
      catch (IOException e1) // it wasn't a properly written native ROI file.
      {
         // The ImageJ formats are tried only when all four image dimensions are given. Otherwise
         // the native error is thrown at once.
         if ((pixelWidthMm != null) && (pixelHeightMm != null) &&
             (imageWidth != null) && (imageHeight != null))
         {
            // try and read the file as a ZIP archive of ImageJ ROIs
            try
            {
               return ImageJROI.getFromZip(roiFile,
                                           pixelWidthMm, pixelHeightMm,
                                           imageWidth, imageHeight);
            }
            catch (ZipException e)
            {
               // carry on regardless
            }
            catch (IOException e)
            {
               // carry on regardless
            }

            // if we got to here then we couldn't read the file as a ZIP archive of ROIs. Try reading it as a ROI
            try
            {
               return ImageJROI.getROIs(roiFile, pixelWidthMm, pixelHeightMm,
                                        imageWidth, imageHeight);
            }
            catch (IOException e)
            {
               // carry on regardless
            }
            catch (ROIException e)
            {
               // carry on regardless
            }
         }

         // if we got to here we were not able to interpret the file as a native or ImageJ ROI file.
         throw e1;
      }
      finally
      {
         // Closing only the BufferedReader also closes the FileInputStream it wraps. Errors while
         // closing are ignored so they cannot hide the outcome of the read.
         try
         {
            if (reader != null)
               reader.close();
         }
         catch (IOException e)
         {
            // carry on regardless
         }

      } // try

   } // getROIs(File, Float, Float, Integer, Integer)


   /**
    * Generates ROIs from an InputStream.
    *
    * @param inputStream InputStream to read from
    * @return a list of ROIs from the stream.
    * @throws IOException if an I/O error occurred reading the ROI stream.
    */
   public static List getROIs(final InputStream inputStream)
      throws IOException
   {
      return getROIs(inputStream,
                     null, null, null, null);
   }


   /**
    * Generates ROIs from an InputStream.
    *
    * @param inputStream  InputStream to read from
    * @param pixelWidthMm the pixel width of the image that is associated with these ROIs - null to skip that check.
    * @param pixelHeightMm   the pixel height of the image that is associated with these ROIs - null to skip that check.
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight   the height of the image in pixels.
    * @return a list of ROIs from the stream.
    * @throws IOException if an I/O error occurred reading the ROI stream.
    */
   public static List getROIs(final InputStream inputStream,
                              final Float pixelWidthMm,
                              final Float pixelHeightMm,
                              final Integer imageWidth,
                              final Integer imageHeight)
      throws IOException
   {
      // The platform default charset decodes the stream.
      BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
      return getROIs(r,
                     pixelWidthMm, pixelHeightMm,
                     imageWidth, imageHeight);
   }


   /**
    * Generates ROIs from a character reader.
    *
    * @param r
    *           the reader.
    * @param pixelWidthMm the pixel width of the image that is associated with these ROIs - null to skip that check.
    * @param pixelHeightMm   the pixel height of the image that is associated with these ROIs - null to skip that check.
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight   the height of the image in pixels.
    * @return a list of ROIs from the stream.
    * @throws IOException if an I/O error occurred reading the ROI stream.
    */
   @SuppressWarnings("unchecked")
   static List getROIs(final Reader r,
                       final Float pixelWidthMm,
                       final Float pixelHeightMm,
                       final Integer imageWidth,
                       final Integer imageHeight)
      throws IOException
   {
      // A null dimension turns off the matching check in the tokenizer.
      ROIStreamTokenizer st = new ROIStreamTokenizer(r,
                                                     pixelWidthMm, pixelHeightMm,
                                                     imageWidth, imageHeight);
      List rois = new LinkedList();

      try
      {
         // Reading stops only at EOFException. Any other IOException passes to the caller, and the
         // ROIs read so far are lost.
         while (true)
         {
            ROI roi = st.getROI();
            if (roi != null)
               try
               {
                  // ROIs that fail the integrity check are dropped and reading continues with the
                  // next one.
                  roi.checkIntegrity(); // only valid ROIs will be returned
                  rois.add(roi);
               } catch (ROIException e) // we only want valid ROIs
               {
                  // carry on regardless.
               }
         }
      } catch (EOFException e)
      {
         // end of file
      }

      return rois;
   }


   /** Moves these ROIs in continuous (subpixel) co-ordinates.
    *
    * @param rois the ROIs to move
    * @param dx the x amount to move by.
    * @param dy the y amount to move by.
    */
   public static void moveROIs(List rois, double dx, double dy)
   {
      if (rois != null)
         for (Iterator i = rois.iterator(); i.hasNext(); )
            ((ROI) i.next()).move(dx, dy);
   }


   /** Refactors a list of ROIs, joining any IrregularROIs together.
    *
    * @param rois a list of ROIs.
    * @return the refactored ROIs.
    * @throws ROIException if the IrregularROI join method failed.
    */
   public static List join(List rois)
      throws ROIException
   {
      // Order is kept for ROIs ahead of the first IrregularROI. Later non-irregular ROIs follow
      // them, and the single joined IrregularROI always comes last. Null or empty input gives an
      // empty list.
      List jrois = new LinkedList(); // joined-up ROIs are added to this

      if ((rois != null) && (rois.size() > 0))
      {
         // find the first Irregular ROI
         Iterator i = rois.iterator();
         ROI roi = (ROI) i.next();

         // add all ROIs until we get to an IrregularROI
         while (true)
         {
            // If no IrregularROI is found, every ROI is returned as it came.
            if (roi instanceof IrregularROI)
               break;
            else
            {
               // not an IrregularROI
               jrois.add(roi);
               if (i.hasNext())
                  roi = (ROI) i.next();
               else // we didn't find an IrregularROI
                  return jrois;
            }
         }

         // make a clone of this first IrregularROI to preserve annotation etc.
         ROI roi0 = roi.clone();

         // join any other IrregularROIs to roi0
         while (i.hasNext())
         {
            roi = (ROI) i.next();
            if (roi instanceof IrregularROI)
               // join this ROI with roi0
               ((IrregularROI) roi0).join((IrregularROI) roi);
            else
               // not an IrregularROI
               jrois.add(roi);
         }

         // now add roi0, containing the joined IrregularROIs
         jrois.add(roi0);
      }

      return jrois;
   }


   /**
    * Gets the annotation for this ROI.
    *
    * @return the annotation for the ROI.
    */
   public synchronized String getAnnotation()
   {
      return this.annotation;
   }

   /**
    * Sets the annotation for this ROI. Double quotes and backslashes are removed.
    *
    * @param text the annotation to set.
    */
   public synchronized void setAnnotation(final String text)
   {
      // Double quotes and backslashes are removed because write() puts the annotation inside
      // double quotes. For example, say "hi" becomes say hi. A null annotation is stored as null,
      // not as "".
      if (text != null)
      {
         StringBuilder temp = new StringBuilder(text);
         // i advances only when nothing was deleted, so runs of characters to remove next to each
         // other are all caught.
         for (int i = 0; i < temp.length(); )
         {
            if ((temp.charAt(i) == '"') || (temp.charAt(i) == '\\'))
               temp.deleteCharAt(i);
            else
               i++;
         }

         this.annotation = temp.toString();
      } else
         this.annotation = null;
   }


   /**
    * Gets an array of all available ROI classes.
    *
    * @return an array of all available ROI classes.
    */
   @SuppressWarnings("unchecked")
   public static Class[] getClasses()
   {
      // A copy is returned, so callers cannot reorder or replace entries in the shared array.
      return ROI_CLASSES.clone();
   }


   /**
    * Maps a x or y coordinate in continuous mm units to continuous pixel units.
    * <p>
    * The mm coordinate is measured from the centre of the image.
    * </p>
    *
    * @param mmCoord
    *           the mm coordinate to map.
    * @param pixelMm
    *           the number of mm per pixel.
    * @param dimensionSize
    *           the number of pixels in this dimension.
    * @return the pixel coordinate.
    */
   public static double mmPosToPix(final double mmCoord, final float pixelMm, final int dimensionSize)
   {
      // Millimetre positions are measured from the image centre. This reduces to size/2 +
      // mm/pixelMm; for size 100 and 2 mm pixels, 10 mm maps to 50 + 5 = 55.
      return (0.5 + mmCoord / pixelMm / dimensionSize) * dimensionSize;
   }


   /**
    * Maps a x or y coordinate in continuous pixel units to continuous mm units.
    * <p>
    * The mm coordinate is measured from the centre of the image.
    * This method does not bound the calculated value to valid image co-ordinates.
    * </p>
    *
    * @param pixCoord
    *           the pixel coordinate to map.
    * @param dimensionSize
    *           the number of pixels in this dimension.
    * @param pixelMm
    *           the number of mm per pixel in that dimension.
    * @return the mm coordinate.
    */
   public static double pixPosToMm(final double pixCoord, final int dimensionSize, final float pixelMm)
   {
      // This is the inverse of mmPosToPix, pixelMm * (pix - size/2). Pixel 55 of 100 at 2 mm is 10
      // mm, and pixel 0 is -100 mm.
      return pixelMm * dimensionSize * ((pixCoord / dimensionSize) - 0.5);
   }


   /**
    * Maps a width or height in mm to pixel units.
    *
    * @param mmLength the length in mm.
    * @param pixelMm  the number of mm per pixel.
    * @return the length in pixels.
    */
   static double mmToPix(final double mmLength, final float pixelMm)
   {
      // Only lengths are converted here, with no centre offset. 5 mm at 0.5 mm per pixel is 10
      // pixels.
      return mmLength / pixelMm;
   }


   /**
    * Maps a width or height in pixel units to mm.
    *
    * @param pixLength the length in pixels.
    * @param pixelMm   the number of mm per pixel.
    * @return the length in mm.
    */
   static double pixToMm(final double pixLength, final float pixelMm)
   {
      return pixLength * pixelMm;
   }


   /**
    * Gets an individual pixel value.
    * <p>
    * If <kbd>pixels</kbd> is null, return 0.
    * If <kbd>x</kbd> or <kbd>y</kbd> is outside [0 .. width-1] or [0 .. height-1], respectively, returns 0.
    * </p>
    *
    * @param pixels        the pixel data array.
    * @param type          the type of image to which the pixels belong.
    * @param complexMode   how to deal with complex data
    * @param x             the x pixel position.
    * @param y             the y pixel position.
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight  the height of the image in pixels.
    * @param imageOffset  the offset in the pixels array to the start of the image data.
    * @return the pixel value as a double. Colour data is returned as luminance.
    */
   public static double getPixelValue(final Object pixels,
                                      final PixelDataType type,
                                      final ComplexMode complexMode,
                                      final int x,
                                      final int y,
                                      final int imageWidth,
                                      final int imageHeight,
                                      final int imageOffset)
   {
      // A null array or a position outside the image reads as 0, not as an error.
      if ((pixels == null) || (x < 0) || (x >= imageWidth) || (y < 0) || (y >= imageHeight))
         return 0.0;

      // pos is the pixel index in a row-major layout, counted from imageOffset. For a width of
      // 100, x 3, y 2 and offset 0 it is 203. Multi-value types scale this index further below.
      final int pos = imageOffset + y * imageWidth + x;

      if (type == PixelDataType.BINARY)
      {
         return ((BitSet) pixels).get(pos) ? 1.0 : 0.0;
      } else if (type == PixelDataType.UBYTE)
         return ((byte[]) pixels)[pos] & 0xff;

      else if (type == PixelDataType.BYTE)
         return ((byte[]) pixels)[pos];

      else if (type == PixelDataType.RGB_BY_PLANE)
      {
         // RGB_BY_PLANE stores three whole planes one after another, each a third of the array
         // long. The green and blue values sit one and two plane lengths after red.
         final byte[] pix = (byte[]) pixels;
         final int planeLength = pix.length / 3;
         return PixelDataType.toLuminance(pix[pos],
                                          pix[pos + planeLength],
                                          pix[pos + 2 * planeLength]);
      } else if (type == PixelDataType.RGB_INTERLACED)
         return PixelDataType.toLuminance(((byte[]) pixels)[3 * pos],
                                          ((byte[]) pixels)[3 * pos + 1],
                                          ((byte[]) pixels)[3 * pos + 2]);

      else if (type == PixelDataType.COLOURPACKED)
         return PixelDataType.toLuminance(((byte[]) pixels)[4 * pos],
                                          ((byte[]) pixels)[4 * pos + 1],
                                          ((byte[]) pixels)[4 * pos + 2]);

      else if (type == PixelDataType.SHORT)
         return ((short[]) pixels)[pos];

      else if (type == PixelDataType.USHORT)
         return ((short[]) pixels)[pos] & 0xffff;

      else if (type == PixelDataType.INT)
         return ((int[]) pixels)[pos];

      else if (type == PixelDataType.UINT)
         return ((int[]) pixels)[pos] & 0xffffffffL;

      else if (type == PixelDataType.LONG)
         return ((long[]) pixels)[pos];

      else if (type == PixelDataType.FLOAT)
         return ((float[]) pixels)[pos];

      else if (type == PixelDataType.DOUBLE)
         return ((double[]) pixels)[pos];

      else if (type == PixelDataType.COMPLEX)
      {
         // have to use complex mode to convert to real value
         if (complexMode == ComplexMode.REAL)
            return (double) ((float[]) pixels)[2 * pos];

         else if (complexMode == ComplexMode.IMAGINARY)
            return (double) ((float[]) pixels)[2 * pos + 1];

         float re = ((float[]) pixels)[2 * pos];
         float im = ((float[]) pixels)[2 * pos + 1];
         if (complexMode == ComplexMode.MAGNITUDE)
            return StrictMath.sqrt(re * re + im * im);

         else
            return StrictMath.atan2(im, re);
      }

      else if (type == PixelDataType.DOUBLECOMPLEX)
      {
         // have to use complex mode to convert to real value
         if (complexMode == ComplexMode.REAL)
            return ((double[]) pixels)[2 * pos];

         else if (complexMode == ComplexMode.IMAGINARY)
            return ((double[]) pixels)[2 * pos + 1];

         double re = ((double[]) pixels)[2 * pos];
         double im = ((double[]) pixels)[2 * pos + 1];
         if (complexMode == ComplexMode.MAGNITUDE)
            return StrictMath.sqrt(re * re + im * im);

         else
            return StrictMath.atan2(im, re);

      } else // other data types not yet implemented
         return 0.0;
   }


   /**
    * Gets the value of the pixel at a position given in mm.
    */
   private static double getPixelValueMm(final Object pixels,
                                         final PixelDataType type,
                                         final ComplexMode complexMode,
                                         final double xMm,
                                         final double yMm,
                                         final int imageWidth,
                                         final int imageHeight,
                                         final int imageOffset,
                                         final float pixelWidthMm,
                                         final float pixelHeightMm)
      throws ROIException
   {
      return getPixelValue(pixels, type, complexMode,
                           (int) StrictMath.floor(mmPosToPix(xMm, pixelWidthMm, imageWidth)),
                           (int) StrictMath.floor(mmPosToPix(yMm, pixelHeightMm, imageHeight)),
                           imageWidth, imageHeight, imageOffset);
   }


   /**
    * Sets an individual pixel value, clamping it to the range of the pixel type.
    * <p>
    * Does nothing if <kbd>pixels</kbd> is null or the position is outside the image.
    * Colour pixels are set to a grey level.
    * </p>
    */
   static void setPixelValue(final Object pixels,
                             final PixelDataType type,
                             final int x,
                             final int y,
                             final int imageWidth,
                             final int imageHeight,
                             final int imageOffset,
                             double value)
   {
      // Writes outside the image or into a null array are silently ignored.
      if ((pixels != null) && (x >= 0) && (x < imageWidth) && (y >= 0) && (y < imageHeight))
      {
         final int pos = imageOffset + y * imageWidth + x;
         // Binary pixels are set when the value is at least 0.5, so 0.49 clears the bit and 0.5
         // sets it.
         if (type == PixelDataType.BINARY)
            ((BitSet) pixels).set(pos, value >= 0.5);

         else if ((type != PixelDataType.UBYTE) && (type != PixelDataType.RGB_BY_PLANE) &&
                  (type != PixelDataType.RGB_INTERLACED) && (type != PixelDataType.COLOURPACKED))
         {
            // Integer types clamp to their range and then truncate toward zero. 3.7 is stored as 3
            // and -3.7 as -3.
            if (type == PixelDataType.BYTE)
            {
               if (value < -128.0)
                  value = -128.0;
               if (value > 127.0)
                  value = 127.0;
               ((byte[]) pixels)[pos] = (byte) (int) value;
            } else if (type == PixelDataType.SHORT)
            {
               if (value < -32768.0)
                  value = -32768.0;
               if (value > 32767.0)
                  value = 32767.0;
               ((short[]) pixels)[pos] = (short) (int) value;
            } else if (type == PixelDataType.USHORT)
            {
               if (value < 0.0)
                  value = 0.0;
               if (value > 65535.0)
                  value = 65535.0;
               ((short[]) pixels)[pos] = (short) ((int) value & 0xffff);
            } else if (type == PixelDataType.INT)
            {
               if (value < -2.147483648E09)
                  value = -2.147483648E09;
               if (value > 2.147483647E09)
                  value = 2.147483647E09;
               ((int[]) pixels)[pos] = (int) value;
            } else if (type == PixelDataType.UINT)
            {
               if (value < 0.0)
                  value = 0.0;
               if (value > 4.294967295E09)
                  value = 4.294967295E09;
               ((int[]) pixels)[pos] = (int) ((long) value & 0xffffffffL);
            } else if (type == PixelDataType.LONG)
            {
               if (value < -9.223372036854776E18)
                  value = -9.223372036854776E18;
               if (value > 9.223372036854776E18)
                  value = 9.223372036854776E18;
               ((long[]) pixels)[pos] = (long) value;
            } else if (type == PixelDataType.FLOAT)
               ((float[]) pixels)[pos] = (float) value;

            else if (type == PixelDataType.DOUBLE)
               ((double[]) pixels)[pos] = value;

            else if (type == PixelDataType.COMPLEX)
            {
               ((float[]) pixels)[2 * pos] = (float) value;
               ((float[]) pixels)[2 * pos + 1] = 0.0F;
            } else
            {
               if (type != PixelDataType.DOUBLECOMPLEX)
                  throw new InternalError("can't set pixel value for images of type " + type);
               ((double[]) pixels)[2 * pos] = value;
               ((double[]) pixels)[2 * pos + 1] = 0.0;
            }
         } else
         {
            // 8-bit and colour pixels
            long rounded = StrictMath.round(value);
            if (rounded < 0L)
               rounded = 0L;
            if (rounded > 255L)
               rounded = 255L;
            byte b = (byte) (int) rounded;
            if (type == PixelDataType.UBYTE)
               ((byte[]) pixels)[pos] = b;

            else if (type == PixelDataType.RGB_INTERLACED)
            {
               ((byte[]) pixels)[3 * pos] = b;
               ((byte[]) pixels)[3 * pos + 1] = b;
               ((byte[]) pixels)[3 * pos + 2] = b;
            } else if (type == PixelDataType.RGB_BY_PLANE)
            {
               byte[] pix = (byte[]) pixels;
               int planeLength = pix.length / 3;
               pix[pos] = b;
               pix[pos + planeLength] = b;
               pix[pos + 2 * planeLength] = b;
            } else if (type == PixelDataType.COLOURPACKED)
            {
               ((byte[]) pixels)[4 * pos] = b;
               ((byte[]) pixels)[4 * pos + 1] = b;
               ((byte[]) pixels)[4 * pos + 2] = b;
            }
         }
      }
   }


   /**
    * Gets the area of the intersection of a pixel with an area.
    *
    * @param x    the x pixel position.
    * @param y    the y pixel position.
    * @param area the area.
    * @return the intersection area, in pixels.
    */
   static double getPixelIntersectionArea(final int x, final int y, final Area area)
   {
      // The pixel is the unit square from (x, y) to (x+1, y+1), so the result is the covered
      // fraction, from 0 to 1.
      Rectangle2D.Double pixelRect = new Rectangle2D.Double(x, y, 1.0, 1.0);
      ROIArea pixelArea = new ROIArea(pixelRect);
      pixelArea.intersect(area);
      try
      {
         return pixelArea.getSquareArea();
      } catch (ROIException e)
      {
         // A failed area calculation trips the assertion when assertions are enabled. Otherwise
         // the pixel counts as uncovered.
         assert false : e.getMessage();
         return 0.0;
      }
   }


   /**
    * Gets the union of the displayed bounds of a list of ROIs.
    *
    * @param rois the ROIs.
    * @return the displayed bounds, or null if there are none.
    */
   public static Rectangle2D getDisplayedBounds2D(final List rois)
   {
      // The first non-null bounds becomes the running result, which union then changes in place.
      // ROIs that are not displayed, and so return null, are skipped.
      Rectangle2D bounds = null;
      if (rois != null)
      {
         for (Iterator i = rois.iterator(); i.hasNext(); )
         {
            ROI roi = (ROI) i.next();
            if (bounds != null)
            {
               Rectangle2D roiBounds = roi.getDisplayedBounds2D();
               if (roiBounds != null)
                  Rectangle2D.union(bounds, roiBounds, bounds);
            } else
               bounds = roi.getDisplayedBounds2D();
         }
      }
      return bounds;
   }


   /**
    * Gets the area of this ROI as last displayed.
    *
    * @return the displayed area, or null.
    */
   protected Area getDisplayedRoiArea()
   {
      return this.displayedRoiArea;
   }


   /**
    * Sets the area of this ROI as displayed.
    *
    * @param displayedRoiArea the displayed area.
    */
   void setDisplayedRoiArea(final Area displayedRoiArea)
   {
      this.displayedRoiArea = displayedRoiArea;
   }


   /**
    * Gets the bounds of this ROI as last displayed.
    *
    * @return the displayed bounds, or null if this ROI is not displayed.
    */
   public Rectangle2D getDisplayedBounds2D()
   {
      if (this.displayedRoiArea != null)
         return this.displayedRoiArea.getBounds2D();
      return (Rectangle2D) null;
   }


   /**
    * Gets the union of the bounding rectangles of a list of ROIs.
    *
    * @param rois          the ROIs.
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight  the height of the image in pixels.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @return the bounding rectangle, or null if there are no ROIs.
    */
   public static Rectangle2D getBoundingRectangle(final List rois,
                                                  final int imageWidth,
                                                  final int imageHeight,
                                                  final float pixelWidthMm,
                                                  final float pixelHeightMm)
   {
      // This mirrors getDisplayedBounds2D, but works on shape bounds in image pixels. It fills
      // each ROI's shape cache as a side effect.
      Rectangle2D bounds = null;
      if (rois != null)
      {
         for (Iterator i = rois.iterator(); i.hasNext(); )
         {
            ROI roi = (ROI) i.next();
            if (bounds != null)
            {
               Rectangle2D roiBounds = roi.getBoundingRectangle(imageWidth, imageHeight, pixelWidthMm, pixelHeightMm);
               if (roiBounds != null)
                  Rectangle2D.union(bounds, roiBounds, bounds);
            } else
               bounds = roi.getBoundingRectangle(imageWidth, imageHeight, pixelWidthMm, pixelHeightMm);
         }
      }
      return bounds;
   }


   /**
    * Gets the bounding rectangle of this ROI.
    *
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight  the height of the image in pixels.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @return the bounding rectangle.
    */
   public Rectangle2D getBoundingRectangle(final int imageWidth,
                                           final int imageHeight,
                                           final float pixelWidthMm,
                                           final float pixelHeightMm)
   {
      // The bounds come from the shape cache, so they reflect whichever resolution first filled
      // it.
      return this.getShape(imageWidth, imageHeight, pixelWidthMm, pixelHeightMm).getBounds2D();
   }


   /**
    * Selects or deselects this ROI if a point is near its displayed outline.
    *
    * @param point          the point, in display co-ordinates.
    * @param select         if true, select this ROI; otherwise deselect it.
    * @param includeDeleted if true, deleted ROIs may also be selected.
    * @param clicks         the number of mouse button clicks.
    * @return true if the selection state of this ROI was changed.
    */
   public boolean selectDeselect(final Point point,
                                 final boolean select,
                                 final boolean includeDeleted,
                                 final int clicks)
   {
      if (((this.state != ROIState.DELETED) && (this.state != ROIState.DELETED_SELECTED)) || includeDeleted)
      {
         if (point == null)
            return false;
         // displayedRoiArea is only set by draw() while the ROI is in view. An ROI that has not
         // been drawn, or that was scrolled out, can never be picked.
         if (this.displayedRoiArea == null)
            return false;

         // The point is truncated to whole display pixels before the distance test, so a click at
         // 10.9 is tested as 10.
         int px = (int) point.getX();
         int py = (int) point.getY();
         double toleranceSq = SELECT_TOLERANCE * SELECT_TOLERANCE;
         // A flatness of 0.0 asks for a flattened iterator, so every segment after a move is a
         // straight line and only coords[0] and coords[1] are read. The tolerance is kept squared
         // (3 pixels gives 9) so it can be compared with ptSegDistSq without a square root.
         PathIterator pathIterator = this.displayedRoiArea.getPathIterator(null, 0.0);
         double[] coords = new double[6];
         // The first segment is read by hand to seed prev and start. The loop then only ever needs
         // the previous vertex and the subpath start.
         int segType = pathIterator.currentSegment(coords);
         pathIterator.next();
         if (segType != PathIterator.SEG_MOVETO)
            throw new InternalError("Expected SEG_MOVETO as first PathIterator segment, got " +
                                    ROIArea.segTypeString(segType, coords));

         double prevX = coords[0];
         double prevY = coords[1];
         double startX = prevX;
         double startY = prevY;
         while (!pathIterator.isDone())
         {
            segType = pathIterator.currentSegment(coords);
            pathIterator.next();
            if (segType == PathIterator.SEG_CLOSE)
            {
               // currentSegment leaves coords untouched for SEG_CLOSE, so x and y below still hold
               // the last vertex of the subpath. Moving prev back to the subpath start makes the
               // distance test cover the closing edge, from the start to that last vertex. Without
               // this, clicks near the closing edge would never select the ROI.
               prevX = startX;
               prevY = startY;
            }
            double x = coords[0];
            double y = coords[1];
            // A SEG_MOVETO starts a new subpath, for example a hole or a separate piece. It is
            // never tested as an edge, so no false line is drawn from the previous subpath's end.
            if (segType == PathIterator.SEG_MOVETO)
            {
               startX = coords[0];
               startY = coords[1];
            } else if (Line2D.ptSegDistSq(prevX, prevY, x, y, px, py) < toleranceSq)
            {
               this.changeSelection(select, clicks);
               return true;
            }
            prevX = x;
            prevY = y;
         }
         return false;
      }

      // Reached only for a deleted ROI when includeDeleted is false. A DELETED_SELECTED ROI drops
      // back to DELETED, and that counts as a change. A plain DELETED ROI is left alone.
      if (this.state == ROIState.DELETED_SELECTED)
      {
         this.setState(ROIState.DELETED);
         return true;
      }
      return false;
   }


   /**
    * Draws this ROI, if it is within the viewed region of the image.
    *
    * @param g             the Graphics context.
    * @param viewRect      the region of the image that is viewed, in pixels.
    * @param canvasWidth   the width of the drawing canvas.
    * @param canvasHeight  the height of the drawing canvas.
    * @param xOffset       the x offset of the drawing.
    * @param yOffset       the y offset of the drawing.
    * @param imageWidth   the width of the image in pixels.
    * @param imageHeight  the height of the image in pixels.
    * @param pixelWidthMm the width of a pixel in millimetres
    * @param pixelHeightMm   the height of a pixel in millimetres
    * @param drawAnnotation if true, the annotation is drawn too.
    * @return true if the ROI is within the viewed region.
    */
   public boolean draw(final Graphics g,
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
      // The visibility test uses shape bounds in image pixels. It also fills cachedShape, which
      // the drawing below relies on.
      if (viewRect.intersects(this.getShape(imageWidth, imageHeight, pixelWidthMm, pixelHeightMm).getBounds2D()))
      {
         g.setColor(this.getColor());
         // The transform maps image pixels to the canvas: translate by the view origin scaled,
         // then scale. For a view x of 10, view width 50 and canvas width 200, xScale is 4, so
         // image x 10 goes to 0 and x 20 to 40.
         double xScale = canvasWidth / viewRect.getWidth();
         double yScale = canvasHeight / viewRect.getHeight();
         AffineTransform transform = AffineTransform.getTranslateInstance(-viewRect.getX() * xScale,
                                                                          -viewRect.getY() * yScale);
         transform.scale(xScale, yScale);
         if (this.cachedShape != null)
         {
            this.displayedRoiArea = this.cachedShape.createTransformedArea(transform);
            // The drawing offset is applied after scaling, so it is in canvas pixels.
            if ((xOffset != 0) || (yOffset != 0))
               this.displayedRoiArea = this.displayedRoiArea.createTransformedArea(
                  AffineTransform.getTranslateInstance(xOffset, yOffset));
            // Curved lines are not drawn here, but their displayed area is still stored for
            // selection and annotation placement.
            if (!(this instanceof CurvedLineROI))
               ((Graphics2D) g).draw(this.displayedRoiArea);
            if (drawAnnotation)
            {
               Rectangle2D bounds = this.displayedRoiArea.getBounds2D();
               this.drawAnnotation(g,
                                   (int) (bounds.getX() + bounds.getWidth() / 2.0),
                                   (int) (bounds.getY() + bounds.getHeight() / 2.0));
            }
         }
         return true;
      }
      // An ROI out of view loses its displayed area, so clicks cannot select it until it is drawn
      // again.
      this.displayedRoiArea = null;
      return false;
   }


   /**
    * Draws this ROI in an orthogonal view.
    */
   public abstract void drawInOrthoView(Image image,
                                        Point3f position,
                                        Transform3D transform,
                                        int width,
                                        int height,
                                        int depth,
                                        float pixelWidthMm,
                                        float pixelHeightMm,
                                        boolean drawAnnotation);


   /**
    * Gets the colour in which this ROI is drawn.
    *
    * @return the draw colour.
    */
   public Color getColor()
   {
      // The drawn colour depends on both the state and the user colour, so selecting or deleting
      // changes it without touching userColour.
      return this.state.getDrawColor(this.userColour);
   }


   /**
    * Gets the user colour of this ROI.
    *
    * @return the user colour.
    */
   public byte getUserColour()
   {
      return this.userColour;
   }


   /**
    * Sets the user colour of this ROI. Invalid colours are replaced by the default colour 0.
    *
    * @param userColour the user colour.
    */
   public void setUserColour(final byte userColour)
   {
      // Valid user colours are 1 .. getNChoosableColors(). Zero, negative values and anything
      // above that range fall back to the default, 0.
      if ((userColour > 0) && (userColour <= ROIState.getNChoosableColors()))
         this.userColour = userColour;
      else
         this.userColour = 0;
   }


   /**
    * Updates a checksum with an integer value.
    *
    * @param adler the checksum, or null.
    * @param value the value.
    */
   static void updateChecksum(final Adler32 adler, final int value)
   {
      if (adler != null)
      {
         try
         {
            // The checksum is fed the decimal text of the value, for example 42 gives "42", so it
            // matches the text as written.
            adler.update(Integer.toString(Integer.parseInt(Integer.toString(value))).getBytes("UTF-8"));
         } catch (UnsupportedEncodingException e)
         {
            throw new InternalError(e.getMessage());
         }
      }
   }


   /**
    * Updates a checksum with a double value as it would be written with a format.
    *
    * @param adler  the checksum, or null.
    * @param value  the value.
    * @param format the format with which the value is written.
    */
   static void updateChecksum(final Adler32 adler, final double value, final DecimalFormat format)
   {
      if (adler != null)
      {
         try
         {
            // The value is formatted, parsed back and printed with Double.toString, so the
            // checksum matches what a reader gets after parsing the file, not the full-precision
            // value in memory. A value formatted as 2.50000 is checksummed as "2.5".
            adler.update(Double.toString(Double.parseDouble(format.format(value))).getBytes("UTF-8"));
         } catch (UnsupportedEncodingException e)
         {
            throw new InternalError(e.getMessage());
         }
      }
   }


   /**
    * Sets the colour for ROI text.
    *
    * @param textColor the colour.
    */
   public static void setTextColor(final Color textColor)
   {
      ROI.textColor = textColor;
   }


   /**
    * Sets the size of ROI text, limited to the allowed range.
    *
    * @param textFontSize the font size, in points.
    */
   public static void setTextSize(int textFontSize)
   {
      // Out-of-range sizes are clamped, not rejected: 4 becomes 6 and 72 becomes 60.
      if (textFontSize < MIN_FONT_SIZE)
         textFontSize = MIN_FONT_SIZE;
      if (textFontSize > MAX_FONT_SIZE)
         textFontSize = MAX_FONT_SIZE;
      ROI.textFontSize = textFontSize;
   }


   /**
    * Saves the text colour and font size to the preferences.
    */
   static void savePreferences()
   {
      // Writes the values in memory now. Nothing is saved automatically when they are set.
      Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
      prefs.putInt(TEXT_COLOUR_KEY, textColor.getRGB());
      prefs.putInt(TEXT_FONT_SIZE_KEY, textFontSize);
   }


   public static void main(String[] args)
   {
      // Clearing the GCP property makes the first write produce no checksum block.
      System.setProperty("Platform.GCP", "false"); // force out-of-GCP mode

      final float pixelWidthMm = 0.993f, pixelHeightMm = 1.059f;
      int imageWidth = 100, imageHeight = 100;
      double[] x = new double[]{0.12, 0.34, 0.56, 0.78};
      double[] y = new double[]{-0.12, -0.34, -0.56, -0.88};
      List rois = new LinkedList();
      try
      {
         rois.add(new Marker(10.0f, -12.45f));
         rois.add(new LineROI(10.0f, -12.45f, -10.0f, 12.45f, ROIState.NORMAL));

         RectangularROI rectROI = new RectangularROI(-2.0f, -2.45f, 20.0f, 12.45f, ROIState.NORMAL);
         rois.add(rectROI);
         rois.add(new EllipticalROI(10.0f, -12.45f, 20.0f, 12.45f, 0.4535712537, ROIState.NORMAL));
         rois.add(new CurvedLineROI(x, y, x.length, ROIState.NORMAL));
         IrregularROI iROI = new IrregularROI(x, y, x.length, ROIState.NORMAL);
         rois.add(iROI);
         List ssRois = new LinkedList();
         ssRois.add(rectROI);
         ssRois.add(iROI);
         rois.add(new HollowROI(ssRois, ROIState.NORMAL));
         rois.add(new SplineROI(x, y, true, ROIState.NORMAL));
         rois.add(new OpenSplineROI(x, y, ROIState.NORMAL));
      }
      catch (ROIException e)
      {
         System.err.println("ROI: ERROR: " + e.getMessage());
         e.printStackTrace();
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }

      // test writing then reading out the ROI in non-GCP mode, both without and with checksum
      System.out.print("ROI: writing ROIs without checksum and reading in non-GCP mode: ");
      StringWriter sw = new StringWriter();
      try
      {
         // Every ROI is written with DOUBLE type and no complex mode, and read back to check the
         // two sides agree.
         write(rois, sw, "C:\\home\\user\\test1",
               imageWidth, imageHeight, pixelWidthMm, pixelHeightMm, PixelDataType.DOUBLE, null);
         sw.close();
      }
      catch (IOException e)
      {
         System.err.println("ERROR writing ROIs: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      InputStream is = new ByteArrayInputStream(sw.toString().getBytes());
      try
      {
         ROI.getROIs(is, pixelWidthMm, pixelHeightMm, imageWidth, imageHeight);
      }
      catch (IOException e)
      {
         System.err.println("ERROR reading ROIs: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }

      System.out.println("PASSED");


      System.out.print("ROI: writing ROIs with checksum and reading in non-GCP mode: ");

      // A file with a checksum must still read back when GCP mode is off.
      System.setProperty("Platform.GCP", "true"); // force in-GCP mode
      sw = new StringWriter();
      try
      {
         ROI.write(rois, sw, "/home/user/test1", imageWidth, imageHeight, pixelWidthMm, pixelHeightMm,
                   PixelDataType.DOUBLE, null);
      }
      catch (IOException e)
      {
         System.err.println("ERROR writing ROIs: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      System.setProperty("Platform.GCP", "false"); // force out-of-GCP mode
      is = new ByteArrayInputStream(sw.toString().getBytes());
      try
      {
         ROI.getROIs(is, pixelWidthMm, pixelHeightMm, imageWidth, imageHeight);
      }
      catch (IOException e)
      {
         System.err.println("ERROR reading ROIs: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }

      System.out.println("PASSED");


      System.out.print("ROI: writing ROIs without checksum and reading in GCP mode: ");

      System.setProperty("Platform.GCP", "false"); // force out-of-GCP mode

      sw = new StringWriter();
      try
      {
         ROI.write(rois, sw, "/home/user/test1", imageWidth, imageHeight, pixelWidthMm, pixelHeightMm,
                   PixelDataType.DOUBLE, null);
      }
      catch (IOException e)
      {
         System.err.println("ERROR writing ROIs: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      // In GCP mode a file written without a checksum must be rejected with an IOException.
      // Getting no exception counts as a failure.
      System.setProperty("Platform.GCP", "true"); // force in-GCP mode

      is = new ByteArrayInputStream(sw.toString().getBytes());
      try
      {
         ROI.getROIs(is, pixelWidthMm, pixelHeightMm, imageWidth, imageHeight);
         System.out.println("ERROR: should not be able to read the ROIs without a valid checksum.");
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      catch (IOException e)
      {
         System.out.print("(IOException thrown): ");
      }

      System.out.println("PASSED");


      System.out.print("ROI: writing ROIs with checksum and reading in GCP mode: ");
      System.setProperty("Platform.GCP", "true"); // force in-GCP mode
      sw = new StringWriter();
      try
      {
         ROI.write(rois, sw, "/home/user/test1", imageWidth, imageHeight, pixelWidthMm, pixelHeightMm,
                   PixelDataType.DOUBLE, null);
      }
      catch (IOException e)
      {
         System.err.println("ERROR writing ROIs: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      is = new ByteArrayInputStream(sw.toString().getBytes());
      try
      {
         ROI.getROIs(is, pixelWidthMm, pixelHeightMm, imageWidth, imageHeight);
      }
      catch (IOException e)
      {
         System.err.println("ERROR reading ROIs: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      System.out.println("PASSED");

      // test saving and loading the ROIs a number of times, with new random statistics each time
      System.out.print("ROI: stress testing writing/reading in GCP mode: ");
      // Each of the 100 trials gives every ROI fresh random statistics and random pixel sizes. The
      // ROIs are written and read back, and the list read back becomes the input of the next
      // trial.
      for (int trial = 0; trial < 100; trial++)
      {
         if (trial % 10 == 0)
            System.out.print(".");
         // re-initialise pixels array
         short[] pixels = new short[imageWidth * imageHeight];
         for (int iPixel = 0; iPixel < imageWidth * imageHeight; iPixel++)
            pixels[iPixel] = (short) ((Math.random() - 0.5) * 65535);

         // generate random statistics
         for (int iRoi = 0; iRoi < rois.size(); iRoi++)
            ((ROI) rois.get(iRoi)).getStats(pixels, PixelDataType.SHORT,
                                            imageWidth, imageHeight, 0,
                                            (float) (pixelWidthMm * Math.random()),
                                            (float) (pixelHeightMm * Math.random()), null);
         sw = new StringWriter();
         try
         {
            ROI.write(rois, sw, "/home/user/test1", imageWidth, imageHeight, pixelWidthMm, pixelHeightMm,
                      PixelDataType.DOUBLE, null);
         }
         catch (IOException e)
         {
            System.err.println("ERROR writing ROIs: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }

         is = new ByteArrayInputStream(sw.toString().getBytes());
         try
         {
            rois = ROI.getROIs(is, pixelWidthMm, pixelHeightMm, imageWidth, imageHeight);
         }
         catch (IOException e)
         {
            System.err.println("ERROR reading ROIs: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
      }
      System.out.println("PASSED");


      System.out.println("ROI: testing ROI statistics calculation.");
      System.out.println("ROI: tolerance on area is better than 1 part in 10000.0");

      int nPixels;
      int imageOffset;
      float pixWidthMm, pixHeightMm;
      double[] pixels;

      nPixels = imageWidth * imageHeight;
      imageOffset = 0;
      pixWidthMm = 1.0f;
      pixHeightMm = 1.0f;

      // create synthetic pixel data - a linear ramp that is zero at the centre of the image
      pixels = new double[nPixels];
      for (int iRow = 0; iRow < imageHeight; iRow++)
         for (int iCol = 0; iCol < imageWidth; iCol++)
         {
            // The test image is a ramp with value (col - 49.5) + (row - 49.5) on a 100 × 100
            // image. Any ROI symmetric about the image centre therefore has a mean of 0.
            pixels[iRow * imageWidth + iCol] = iCol - (imageWidth - 1) / 2.0 + (iRow - (imageHeight - 1) / 2.0);

         }

      double root2 = StrictMath.sqrt(2.0);

      // start random sequence at seed = 1
      Random rand = new Random(1);

      try
      {
         for (int iTrial = 0; iTrial < N_TEST_ITERATIONS; iTrial++)
         {
            double roiWidth = rand.nextDouble() * 10.0;
            double roiHeight = rand.nextDouble() * 10.0;

            System.out.println("Iteration " + iTrial + "; width = " + roiWidth + ", height = " + roiHeight);

            // test MarkerROI
            System.out.print("Testing MarkerROI: ");
            double trueArea, trueMean;
            {
               int xPos = (int) (10.0 * rand.nextDouble() - 5.0);
               int yPos = (int) (10.0 * rand.nextDouble() - 5.0);
               trueArea = 0.0;
               // A marker at xPos mm lies in pixel 50 + xPos when pixels are 1 mm, and that
               // pixel's value is xPos + 0.5. The y contribution works the same way.
               trueMean = xPos + 0.5 + (yPos + 0.5);
               ROI roi = new Marker(xPos, yPos, ROIState.SELECTED);
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if (stats.area != trueArea)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: MarkerROI computed area (" + stats.area +
                                     ") does not equal true area (" + trueArea + ")");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if (StrictMath.abs(stats.mean - trueMean) > ROI.ABSOLUTE_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: MarkerROI " + roi.toString() + " computed mean (" + stats.mean +
                                     ") and true mean (" + trueMean + ") exceeds tolerance.");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if (roi.getPerimeter() != 0.0)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: " + roi.toString() + " computed perimeter (" + roi.getPerimeter() +
                                     ") is non-zero.");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               Feret feret = roi.getFeret();
               if ((feret.getMin() != 0.0) || (feret.getMax() != 0.0))
               {
                  System.err.println("ROI: ERROR: " + roi.toString() + " computed feret (" + feret.toString() +
                                     ") is non-zero.");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
            }
            System.out.println("PASSED");

            // test LineROI
            System.out.print("Testing LineROI: ");
            {
               double trueLength = StrictMath.sqrt(roiWidth * roiWidth + roiHeight * roiHeight);
               double x1 = -roiWidth / 2.0;
               double y1 = -roiHeight / 2.0;
               double x2 = +roiWidth / 2.0;
               double y2 = +roiHeight / 2.0;
               trueMean = 0.0;
               ROI roi = new LineROI(x1, y1, x2, y2, ROIState.SELECTED);
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if (((LineROI) roi).getLength() != trueLength)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: LineROI computed length (" + ((LineROI) roi).getLength() +
                                     ") does not equal true length (" + trueLength + ")");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if (StrictMath.abs(stats.mean - trueMean) > ROI.ABSOLUTE_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: LineROI computed mean (" + stats.mean +
                                     ") and true mean (" + trueMean + ") exceeds tolerance.");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               // A line's perimeter is counted both ways, so it is twice its length.
               if (roi.getPerimeter() != 2 * trueLength)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: " + roi.toString() + " computed perimeter (" + roi.getPerimeter() +
                                     ") is not equal to the true perimeter (" + (2 * trueLength) + ").");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               Feret feret = roi.getFeret();
               if ((feret.getMin() != 0.0) || (feret.getMax() != trueLength))
               {
                  System.err.println("ROI: ERROR: " + roi.toString() + " computed feret (" + feret.toString() +
                                     ") is incorrect.");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
            }
            System.out.println("PASSED");

            // test CurvedLineROI
            System.out.print("Testing CurvedLineROI: ");
            {
               // Eight segments are each scaled to length sqrt(w² + h²).
               double trueLength = StrictMath.sqrt(roiWidth * roiWidth + roiHeight * roiHeight) * 8;
               double[] xo = new double[]{0.0, 1.0, 0.0, -1.0, 0.0, 1.0, 0.0, -1.0, 0.0};
               double[] yo = new double[]{0.0, 1.0, 2.0, 1.0, 0.0, -1.0, -2.0, -1.0, 0.0};

               for (int i = 0; i < xo.length; i++)
               {
                  xo[i] *= roiWidth;
                  yo[i] *= roiHeight;
               }

               trueMean = 0.0;
               ROI roi = new CurvedLineROI(xo, yo, xo.length, ROIState.SELECTED);
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if ((((CurvedLineROI) roi).getLength() - trueLength) / trueLength > ROI.RELATIVE_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: CurvedLineROI computed length (" + ((CurvedLineROI) roi).getLength() +
                                     ") does not equal true length (" + trueLength + ")");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if (StrictMath.abs(stats.mean - trueMean) > ROI.ABSOLUTE_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: CurvedLineROI computed mean (" + stats.mean +
                                     ") and true mean (" + trueMean + ") exceeds tolerance.");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if ((roi.getPerimeter() - 2 * trueLength) / (2 * trueLength) > ROI.RELATIVE_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: " + roi.toString() + " computed perimeter (" + roi.getPerimeter() +
                                     ") is not equal to the true perimeter (" + (2 * trueLength) + ").");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
            }
            System.out.println("PASSED");

            // test RectangularROI
            System.out.print("Testing RectangularROI: ");
            {
               double x1 = -roiWidth / 2.0;
               double y1 = -roiHeight / 2.0;
               // A centred rectangle must give the exact area w × h and a mean of 0 on the ramp.
               trueArea = roiWidth * roiHeight;
               trueMean = 0.0;
               ROI roi = new RectangularROI(new Rectangle2D.Double(x1, y1, roiWidth, roiHeight), ROIState.SELECTED);
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if (stats.area != trueArea)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: RectangularROI computed area (" + stats.area +
                                     ") does not equal true area (" + trueArea + ")");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if (StrictMath.abs(stats.mean - trueMean) > ROI.ABSOLUTE_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: RectangularROI computed mean (" + stats.mean +
                                     ") and true mean (" + trueMean + ") exceeds tolerance.");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if (roi.getPerimeter() != 2 * (roiWidth + roiHeight))
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: " + roi.toString() + " computed perimeter (" + roi.getPerimeter() +
                                     ") is not equal to the true perimeter (" + (2 * (roiWidth + roiHeight)) + ").");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               Feret feret = roi.getFeret();
               double trueFeret = Math.sqrt(roiWidth * roiWidth + roiHeight * roiHeight);
               if (feret.getMax() != trueFeret)
               {
                  System.err.println("ROI: ERROR: " + roi.toString() + " computed max feret (" + feret.getMax() +
                                     ") is not equal to the true max Feret (" + trueFeret + ").");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
            }
            System.out.println("PASSED");

            // test EllipticalROI
            System.out.print("Testing EllipticalROI: ");
            {
               double x0 = 0.0;
               double y0 = 0.0;
               double a = rand.nextDouble() * 10.0;
               double b = rand.nextDouble() * 10.0;
               double theta = rand.nextDouble() * 2.0 * StrictMath.PI;
               trueMean = x0 + y0;
               ROI roi = new EllipticalROI(x0, y0, a, b, theta, ROIState.SELECTED);
               // a and b are used as semi-axes here, so the expected area is π·a·b and the Feret
               // diameters are 2·min and 2·max of them.
               double trueEllipseArea = StrictMath.PI * a * b;
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if (stats.area != trueEllipseArea)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: EllipticalROI computed area (" + stats.area +
                                     ") does not equal true area (" + trueEllipseArea + ")");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if (StrictMath.abs(stats.mean - trueMean) > ROI.ABSOLUTE_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: EllipticalROI computed mean (" + stats.mean +
                                     ") and true mean (" + trueMean + ") exceeds tolerance.");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               Feret feret = roi.getFeret();
               double trueMinFeret = 2.0 * ((a > b) ? b : a);
               double trueMaxFeret = 2.0 * ((a > b) ? a : b);
               if (feret.getMin() != trueMinFeret)
               {
                  System.err.println("ROI: ERROR: " + roi.toString() + " computed min feret (" + feret.getMin() +
                                     ") is not equal to the true min Feret (" + trueMinFeret + ").");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if (feret.getMax() != trueMaxFeret)
               {
                  System.err.println("ROI: ERROR: " + roi.toString() + " computed max feret (" + feret.getMax() +
                                     ") is not equal to the true max Feret (" + trueMaxFeret + ").");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
            }
            System.out.println("PASSED");

            // test arbitrarily covered areas using IrregularROI
            System.out.print("Testing IrregularROI (diamond): ");
            {
               double[] xi = new double[]{-roiWidth / 2.0 * root2, 0.0, roiWidth / 2.0 * root2, 0.0};
               double[] yi = new double[]{0.0, -roiHeight / 2.0 * root2, 0.0, roiHeight / 2.0 * root2};
               // The diamond's diagonals are w√2 and h√2, so its area is half their product, w ×
               // h.
               double trueIrregularArea = roiWidth * roiHeight;
               trueMean = 0.0;
               ROI roi = new IrregularROI(xi, yi, 4, ROIState.SELECTED);
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea > ROI.RELATIVE_AREA_TOLERANCE)
               {
                  System.err.println("ROI: ERROR: IrregularROI diffference between computed area (" + stats.area +
                                     ") and true area (" + trueIrregularArea + ") exceeds tolerance for ROI " +
                                     roi.toString() +
                                     " (error = " + (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea *
                                                     100.0) +
                                     "%)");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if (StrictMath.abs(stats.mean - trueMean) > ROI.ABSOLUTE_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: IrregularROI computed mean (" + stats.mean +
                                     ") and true mean (" + trueMean + ") exceeds tolerance.");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               System.out.println("PASSED (error = " + (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea * 100.0) + "%)");
            }

            System.out.print("Testing IrregularROI (hour-glass): ");
            {
               double trueIrregularArea;
               double[] xi = new double[]{-1.0f, 1.0f, -1.0f, 1.0f};
               double[] yi = new double[]{-1.0f, -1.0f, 1.0f, 1.0f};
               for (int i = 0; i < xi.length; i++)
               {
                  xi[i] *= roiWidth;
                  yi[i] *= roiHeight;
               }
               ROI roi = new IrregularROI(xi, yi, xi.length, ROIState.SELECTED);
               // The vertex order crosses the sides and forms a bow-tie of two triangles. Each has
               // base 2w and height h, giving 2·w·h in total.
               trueIrregularArea = 2.0 * roiWidth * roiHeight;
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea > ROI.RELATIVE_AREA_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: IrregularROI diffference between computed area (" + stats.area +
                                     ") and true area (" + trueIrregularArea + ")" +
                                     " exceeds tolerance for ROI " + roi.toString());
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               if (StrictMath.abs(stats.mean - trueMean) > ROI.ABSOLUTE_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: IrregularROI computed mean (" + stats.mean +
                                     ") and true mean (" + trueMean + ") exceeds tolerance.");
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               System.out.println("PASSED (error = " + (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea * 100.0) + "%)");
            }

            System.out.print("Testing IrregularROI (crook): ");
            {
               double trueIrregularArea;
               double[] xi = new double[]{0.0, 4.0, 4.0, 2.0, 3.0, 3.0, 1.0, 1.0, 0.0};
               double[] yi = new double[]{0.0, 0.0, 3.0, 3.0, 2.0, 1.0, 1.0, 3.0, 3.0};
               for (int i = 0; i < xi.length; i++)
               {
                  xi[i] *= roiWidth;
                  yi[i] *= roiHeight;
               }
               ROI roi = new IrregularROI(xi, yi, xi.length, ROIState.SELECTED);
               // The shoelace sum over the unscaled vertices is 17, so the area is 8.5 before
               // scaling by w × h.
               trueIrregularArea = 8.5 * roiWidth * roiHeight;
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea > ROI.RELATIVE_AREA_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: IrregularROI diffference between computed area (" + stats.area +
                                     ") and true area (" + trueIrregularArea + ")" +
                                     " exceeds tolerance for ROI " + roi.toString());
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               System.out.println("PASSED (error = " + (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea * 100.0) + "%)");
            }

            System.out.print("Testing IrregularROI (L-shape): ");
            {
               double trueIrregularArea;
               double[] xi = new double[]{0.0, 1.0, 1.0, 3.0, 3.0, 0.0};
               double[] yi = new double[]{0.0, 0.0, 2.0 / 3.0, 2.0 / 3.0, 1.0, 1.0};
               for (int i = 0; i < xi.length; i++)
               {
                  xi[i] *= roiWidth;
                  yi[i] *= roiHeight;
               }
               ROI roi = new IrregularROI(xi, yi, xi.length, ROIState.SELECTED);
               // The unscaled L-shape is a unit square plus a 2 × 1/3 strip, so its area is 5/3.
               trueIrregularArea = 1.6666666666666665 * roiWidth * roiHeight;
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea > ROI.RELATIVE_AREA_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: IrregularROI diffference between computed area (" + stats.area +
                                     ") and true area (" + trueIrregularArea + ")" +
                                     " exceeds tolerance for ROI " + roi.toString());
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               System.out.println("PASSED (error = " + (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea * 100.0) + "%)");
            }

            System.out.print("Testing IrregularROI (self-intersecting figure): ");
            {
               double trueIrregularArea;
               double[] xi = new double[]{0.0, 1.0, 1.0, 2.0, 2.0, 1.0, -1.0, 1.0, 3.0, 3.0, 0.0};
               double[] yi = new double[]{0.0, 0.0, 3.0, 3.0, 2.0, 2.0, 3.0 / 2, 1.0, 1.0, 4.0, 4.0};
               for (int i = 0; i < xi.length; i++)
               {
                  xi[i] *= roiWidth;
                  yi[i] *= roiHeight;
               }
               ROI roi = new IrregularROI(xi, yi, xi.length, ROIState.SELECTED);
               trueIrregularArea = 8.5 * roiWidth * roiHeight;
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea > ROI.RELATIVE_AREA_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: IrregularROI diffference between computed area (" + stats.area +
                                     ") and true area (" + trueIrregularArea + ")" +
                                     " exceeds tolerance for ROI " + roi.toString());
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
               System.out.println("PASSED (error = " + (StrictMath.abs(stats.area - trueIrregularArea) / trueIrregularArea * 100.0) + "%)");
            }

            double xInnerWidth;
            double yInnerWidth;

            System.out.print("Testing HollowROI (circle outer and square inner)): ");
            {
               double x0 = 0.0, y0 = 0.0;
               double majorAxis = 10.0 + StrictMath.random() * 5.0;
               double minorAxis = 20.0 + StrictMath.random() * 10.0;
               double angle = StrictMath.random() * StrictMath.PI * 2.0;
               xInnerWidth = StrictMath.random() * 4.99;
               yInnerWidth = StrictMath.random() * 9.99;
               EllipticalROI outerEllipseRoi = new EllipticalROI(x0, y0,
                                                                 majorAxis, minorAxis,
                                                                 angle, ROIState.SELECTED);
               RectangularROI innerRectangleRoi = new RectangularROI(x0 - xInnerWidth / 2.0, y0 - yInnerWidth / 2.0,
                                                                     xInnerWidth, yInnerWidth, ROIState.SELECTED);
               // The outer reference area is measured by the same pixel accumulation on an
               // irregular copy, so only the hole's area, xInnerWidth × yInnerWidth, is checked
               // exactly. The rectangle stays inside the ellipse because its half-sizes stay below
               // 2.5 and 5, while the axes are at least 10 and 20.
               double trueOuterEllipseArea = outerEllipseRoi.toIrregular().getStats(pixels,
                                                                                    PixelDataType.DOUBLE,
                                                                                    imageWidth,
                                                                                    imageHeight,
                                                                                    imageOffset,
                                                                                    pixWidthMm,
                                                                                    pixHeightMm,
                                                                                    MaskAction.NONE,
                                                                                    MaskMode.HALF,
                                                                                    0.0,
                                                                                    null,
                                                                                    false,
                                                                                    null).area;
               List subROIs = new LinkedList();
               subROIs.add(outerEllipseRoi);
               subROIs.add(innerRectangleRoi);
               ROI roi = new HollowROI(subROIs, ROIState.SELECTED);
               double trueHollowArea = trueOuterEllipseArea - xInnerWidth * yInnerWidth;
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);
               if (StrictMath.abs(stats.area - trueHollowArea) / trueHollowArea > ROI.RELATIVE_AREA_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: for " + roi +
                                     " diffference between computed area (" + stats.area +
                                     ") and true area (" + trueHollowArea + ")" +
                                     " exceeds tolerance for ROI " + roi.toString());
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
            }

            System.out.print("Testing SplineROI (circular-shape): ");
            {
               // make an approximation of an ellipse with 64 points
               final int n = 64;
               double[] xs = new double[n];
               double[] ys = new double[n];
               for (int i = 0; i < xs.length; i++)
               {
                  // The 64 points on an ellipse use the inner widths from the hollow test as
                  // semi-axes. The expected area is π times their product.
                  xs[i] = StrictMath.cos(2.0 * StrictMath.PI * (double) i / (double) xs.length);
                  ys[i] = StrictMath.sin(2.0 * StrictMath.PI * (double) i / (double) xs.length);
                  xs[i] *= xInnerWidth;
                  ys[i] *= yInnerWidth;
               }

               ROI roi = new SplineROI(xs, ys, true, ROIState.SELECTED);
               double trueSplineEllipseArea = StrictMath.PI * xInnerWidth * yInnerWidth;
               ROIStats stats = roi.getStats(pixels, PixelDataType.DOUBLE,
                                             imageWidth, imageHeight, imageOffset,
                                             pixWidthMm, pixHeightMm,
                                             MaskAction.NONE, MaskMode.HALF, 0.0, null, false, null);

               if (StrictMath.abs(stats.area - trueSplineEllipseArea) / trueSplineEllipseArea > ROI.RELATIVE_AREA_TOLERANCE)
               {
                  System.out.println();
                  System.err.println("ROI: ERROR: SplineROI diffference between computed area (" + stats.area +
                                     ") and true area (" + trueSplineEllipseArea + ")" +
                                     " exceeds tolerance for ROI " + roi.toString());
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }

               System.out.println("PASSED (error = " + (StrictMath.abs(stats.area - trueSplineEllipseArea) / trueSplineEllipseArea * 100.0) + "%)");
            }

         }
      }
      catch (ROIException e)
      {
         System.err.println("ROI: ERROR: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }

      // test combined ROI stats and containment
      try
      {
         final float[] testPixels = new float[100];
         for (int i = 0; i < testPixels.length; i++)
         {
            // The tiny ramp values keep the pixel values irrelevant. These tests only check
            // whether any statistics are returned.
            testPixels[i] = 1e-12f * i;
         }

         System.out.print("Testing intersection of irregular ROIs: ");
         // create two non-overlapping ROIs, and take the intersection to get no overlap
         double[] xs = new double[]{0, 1, 1, 0};
         double[] ys = new double[]{0, 0, 1, 1};
         ROI roi0 = new IrregularROI(xs, ys, xs.length, ROIState.NORMAL);
         double[] xs2 = new double[]{3, 4, 4, 3};
         double[] ys2 = new double[]{0, 0, 1, 1};
         ROI roi1 = new IrregularROI(xs2, ys2, xs2.length, ROIState.NORMAL);

         List rois2 = new LinkedList();
         rois2.add(roi0);
         rois2.add(roi1);
         ROIStats stats = ROI.getStats(rois2,
                                       testPixels,
                                       PixelDataType.FLOAT,
                                       10,
                                       10,
                                       0,
                                       0.99f, 0.99f,
                                       CombineMode.INTERSECTION,
                                       MaskAction.MASK_INSIDE, MaskMode.HALF, 0.0, ComplexMode.MAGNITUDE);
         if (stats != null)
         {
            System.err.println("ROI: ERROR: non-null stats found after null intersection: " + stats);
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }

         System.out.println("PASSED");


         System.out.print("Testing intersection of elliptical ROIs: ");
         // Both ellipses have real area, so the combined-area path runs, and their intersection is
         // expected to be empty.
         roi0 = new EllipticalROI(4.0, 4.0, 1.5, 0.8, 0.0, ROIState.NORMAL);
         roi1 = new EllipticalROI(2.0, 2.0, 0.6, 1.2, 0.0, ROIState.NORMAL);
         rois2 = new LinkedList();
         rois2.add(roi0);
         rois2.add(roi1);
         stats = ROI.getStats(rois2,
                              testPixels,
                              PixelDataType.FLOAT,
                              10,
                              10,
                              0,
                              0.99f, 0.99f,
                              CombineMode.INTERSECTION,
                              MaskAction.NONE, MaskMode.HALF, 0.0, ComplexMode.MAGNITUDE);
         if (stats != null)
         {
            System.err.println("ROI: ERROR: non-null stats found after null intersection: " + stats);
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }

         System.out.println("PASSED");

         System.out.print("Testing contains() for IrregularROIs: ");
         double width = rand.nextDouble();
         double height = rand.nextDouble();
         xs = new double[]{0, 1, 1, 3, 3, 0};
         ys = new double[]{0, 0, 2.0 / 3.0, 2.0 / 3.0, 1, 1};
         for (int i = 0; i < xs.length; i++)
         {
            xs[i] *= width;
            ys[i] *= height;
         }

         ROI lShapeRoi = new IrregularROI(xs, ys, xs.length, ROIState.SELECTED);
         // The point at half width and half height lies in the full-height left part of the L, and
         // the mirrored point at negative x lies outside it.
         Marker marker = new Marker(0.5 * width, 0.5 * height, ROIState.SELECTED);
         if (!lShapeRoi.contains(marker))
         {
            System.err.println("ROI: ERROR: " + lShapeRoi + " does not contain " + marker);
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }

         marker = new Marker(-0.5 * width, 0.5 * height, ROIState.SELECTED);
         if (lShapeRoi.contains(marker))
         {
            System.err.println("ROI: ERROR: " + lShapeRoi + " does contains " + marker);
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }

         System.out.println("PASSED");
      }
      catch (ROIException e)
      {
         System.err.println("ROI: ERROR: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }


      System.out.println("ROI: PASSED");
   }
}
