package com.velsavia.multisliceimage.roi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One event in the history of a ROI: what happened, when and by whom.
 * <p>
 * It is saved on one line, for example <kbd>Created="17-Dec-2026 02:46:42 UTC" User="jo"</kbd>.
 * </p>
 */
public class HistoryItem
   implements Cloneable
{
   /** the date format in which events are saved (to the second, in UTC) */
   private static final String DATE_PATTERN = "dd-MMM-yyyy HH:mm:ss 'UTC'";

   /** what happened */
   private final HistoryType type;

   /** when it happened */
   private final Date date;

   /** the user who did it */
   private final String user;

   /**
    * Records an event happening now, by the current user.
    *
    * @param type the event type.
    */
   public HistoryItem(final HistoryType type)
   {
      this(type, new Date(System.currentTimeMillis() / 1000L * 1000L), System.getProperty("user.name", ""));
   }

   /**
    * Records an event read from a file.
    *
    * @param type the event type.
    * @param date the date.
    * @param user the user; double quotes and backslashes are removed.
    */
   HistoryItem(final HistoryType type,
               final Date date,
               final String user)
   {
      this.type = type;
      this.date = date;
      this.user = user.replace("\"", "").replace("\\", "");
   }

   /**
    * Parses a date as it is saved.
    *
    * @param text the saved date.
    * @return the date.
    * @throws ParseException if the text is not a saved date.
    */
   static Date parseDate(final String text)
      throws ParseException
   {
      return getDateFormat().parse(text);
   }

   private static SimpleDateFormat getDateFormat()
   {
      SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format;
   }

   @Override
   public Object clone()
   {
      try
      {
         return super.clone();
      } catch (CloneNotSupportedException e)
      {
         throw new InternalError(e.getMessage());
      }
   }

   @Override
   public String toString()
   {
      return this.type.getLabel() + "=\"" + getDateFormat().format(this.date) + "\" User=\"" + this.user + "\"";
   }
}
