package com.velsavia.multisliceimage.roi;

/**
 * The kinds of event kept in a ROI's history, with the label each is saved under.
 */
public enum HistoryType
{
   CREATE("Created"),
   MODIFY("Modified"),
   DELETE("Deleted");

   /** the label written in ROI files */
   private final String label;

   HistoryType(final String label)
   {
      this.label = label;
   }

   /**
    * Gets the label this event is saved under.
    *
    * @return the label.
    */
   String getLabel()
   {
      return this.label;
   }

   /**
    * Gets the event type saved under a label.
    *
    * @param label the label.
    * @return the type, or null if no type has that label.
    */
   static HistoryType forLabel(final String label)
   {
      for (HistoryType type : values())
         if (type.label.equals(label))
            return type;
      return null;
   }
}
