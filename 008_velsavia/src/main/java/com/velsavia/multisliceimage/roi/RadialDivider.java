package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.zip.Adler32;

/**
 * A centre point with spokes running out from it, evenly spaced round from a starting angle, that
 * divide the image round that point into sectors. It has no area and no statistics of its own.
 */
public class RadialDivider
   extends Marker
{
   /** the number of spokes */
   private int nSpokes = 1;

   /** the angle of the first spoke from the x axis, in radians */
   private double angle = 0.0;

   /**
    * No arg constructor, for ROIs read from files.
    */
   RadialDivider()
   {
   }

   @Override
   public String getDescription()
   {
      return "Radial Divider";
   }

   @Override
   boolean setShape(final ROIStreamTokenizer st)
      throws IOException
   {
      this.nSpokes = st.readInt("Spokes");
      this.angle = st.readNumber("Angle");
      return super.setShape(st);
   }

   @Override
   void checkIntegrity()
      throws ROIException
   {
      super.checkIntegrity();
      if (this.nSpokes < 1)
         throw new ROIException("a radial divider needs at least one spoke");
   }

   @Override
   String getSaveDescription(final String indent,
                             final Adler32 adler)
   {
      ROI.updateChecksum(adler, this.nSpokes);
      return indent + "Spokes=" + this.nSpokes + com.velsavia.platform.MessageType.NEWLINE +
             Vertices.getSaveLine(indent, "Angle", this.angle, adler) + super.getSaveDescription(indent, adler);
   }

   @Override
   public void flipVertical(final Point2D invPos)
   {
      this.angle = -this.angle;
      super.flipVertical(invPos);
   }

   @Override
   public void flipHorizontal(final Point2D invPos)
   {
      this.angle = Math.PI - this.angle;
      super.flipHorizontal(invPos);
   }

   @Override
   public boolean equals(final Object o)
   {
      return super.equals(o) && (((RadialDivider) o).nSpokes == this.nSpokes) && (((RadialDivider) o).angle == this.angle);
   }

   @Override
   public void set(final ROI roi)
   {
      this.nSpokes = ((RadialDivider) roi).nSpokes;
      this.angle = ((RadialDivider) roi).angle;
      super.set(roi);
   }

   @Override
   public String toString()
   {
      return super.toString() + " spokes=" + this.nSpokes + " angle=" + this.angle;
   }
}
