package com.velsavia.multisliceimage.roi;

import com.velsavia.util.Anchor;

/**
 * A text label placed on an image: a point carrying its text as its annotation, drawn centred there.
 */
public class Text
   extends Marker
{
   /**
    * No arg constructor, for ROIs read from files.
    */
   Text()
   {
   }

   @Override
   public String getDescription()
   {
      return "Text";
   }

   @Override
   void checkIntegrity()
      throws ROIException
   {
      super.checkIntegrity();
      if ((this.getAnnotation() == null) || this.getAnnotation().trim().isEmpty())
         throw new ROIException("a Text ROI needs some text");
   }

   @Override
   Anchor getAnnotationAnchor()
   {
      return Anchor.CENTRE;
   }
}
