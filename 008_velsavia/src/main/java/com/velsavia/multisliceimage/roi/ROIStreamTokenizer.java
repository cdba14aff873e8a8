package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.MessageType;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.zip.Adler32;

/**
 * Reads ROIs from the text format that {@link ROI#write} writes:
 * <pre>
 * Begin &lt;description&gt; ROI
 *   Build version="..."
 *   Annotation="..."
 *   Colour=0
 *   Image source="..."
 *   Slice=1
 *   Created="..." User="..."      (and Modified=, Deleted= lines)
 *   Statistics: Area=...; Mean=...; Std Dev=...; Min=...; Max=...[; Length=...]
 *   Begin Shape
 *     (the shape, as each kind of ROI writes it)
 *   End Shape
 * End &lt;description&gt; ROI
 * ...
 * Begin Checksum
 *   &lt;Adler32 of the values above&gt;
 * End Checksum
 * </pre>
 * In GCP mode ({@link MessageType#isGCP()}) the checksum block must be there and match the values
 * read; out of GCP mode it is skipped.
 */
public class ROIStreamTokenizer
   extends StreamTokenizer
{
   /** written in place of the statistics of a ROI whose statistics could not be found */
   public static final String STATS_ERROR_STRING = "N/A";

   /** the pixel width and height of the image the ROIs are read for, or null */
   private final Float pixelWidthMm, pixelHeightMm;

   /** the width and height in pixels of the image the ROIs are read for, or null */
   private final Integer nCols, nRows;

   /** the checksum of the values read so far */
   private final Adler32 adler = new Adler32();

   /** true when the last thing read was a checksum block that matched */
   private boolean checksumVerified = false;

   /**
    * Creates a tokenizer that reads ROIs.
    *
    * @param r             the reader.
    * @param pixelWidthMm  the pixel width of the image the ROIs belong to, or null.
    * @param pixelHeightMm the pixel height of the image the ROIs belong to, or null.
    * @param nCols         the width of that image in pixels, or null.
    * @param nRows         the height of that image in pixels, or null.
    *                      With all four given, each ROI read must lie at least partly on the image.
    */
   public ROIStreamTokenizer(final Reader r,
                             final Float pixelWidthMm,
                             final Float pixelHeightMm,
                             final Integer nCols,
                             final Integer nRows)
   {
      super(r);
      this.pixelWidthMm = pixelWidthMm;
      this.pixelHeightMm = pixelHeightMm;
      this.nCols = nCols;
      this.nRows = nRows;
      this.resetSyntax();
      this.whitespaceChars(0, ' ');
      this.wordChars(' ' + 1, 255);
      this.ordinaryChar('=');
      this.ordinaryChar(';');
      this.ordinaryChar(':');
      this.quoteChar('"');
   }

   /**
    * Escapes a path so that it reads back unchanged as a quoted string.
    *
    * @param path the path, or null.
    * @return the escaped path, or null.
    */
   public static String getEscapedPath(final String path)
   {
      if (path == null)
         return null;
      return path.replace("\\", "\\\\").replace("\"", "\\\"");
   }

   /**
    * Reads the next ROI.
    *
    * @return the ROI, or null if a checksum block was read instead.
    * @throws EOFException at the end of the stream.
    * @throws IOException  if the stream is malformed, a checksum does not match, or in GCP mode the
    *                      stream ends without a checksum.
    */
   public ROI getROI()
      throws IOException
   {
      if (this.nextToken() == TT_EOF)
      {
         if (MessageType.isGCP() && !this.checksumVerified)
            throw new IOException("the ROIs have no valid checksum, which is required in GCP mode");
         throw new EOFException();
      }
      this.pushBack();
      this.checksumVerified = false;
      this.expectWord("Begin");
      String description = this.readWordsUpTo("ROI", "Checksum");
      if (description == null) // a checksum block
      {
         String value = this.readWord();
         if (MessageType.isGCP() && !value.equals(Long.toString(this.adler.getValue())))
            throw new IOException("line " + this.lineno() + ": the ROI checksum does not match");
         this.expectWord("End");
         this.expectWord("Checksum");
         this.checksumVerified = true;
         return null;
      }
      ROI roi = newROI(description, this.lineno());

      this.expectWords("Build", "version");
      String version = this.readQuoted();
      this.update(version);
      roi.setSavedBuildVersion(version);
      this.expectWord("Annotation");
      String annotation = this.readQuoted();
      this.update(annotation);
      roi.setAnnotation(annotation.isEmpty() ? null : annotation);
      roi.setUserColour((byte) this.readInt("Colour"));
      this.expectWords("Image", "source");
      String source = this.readQuoted();
      // the checksum was made from the path as escaped for writing
      this.update(getEscapedPath(source));
      if (!source.equals("unknown"))
         roi.setSavedImageSource(source);
      roi.setSlice(this.readInt("Slice") - 1);

      // the history, then the statistics (none for a radial divider), then the shape
      String word = this.readWord();
      for (HistoryType type; (type = HistoryType.forLabel(word)) != null; word = this.readWord())
      {
         String date = this.readQuoted();
         this.expectWord("User");
         HistoryItem item;
         try
         {
            item = new HistoryItem(type, HistoryItem.parseDate(date), this.readQuoted());
         } catch (ParseException e)
         {
            throw this.error("a date", date);
         }
         this.update(item.toString());
         if (type == HistoryType.CREATE)
            roi.setCreationHistory(item);
         else if (type == HistoryType.MODIFY)
            roi.addModificationHistoryItem(item);
         else
         {
            roi.setDeletionHistory(item);
            roi.setState(ROIState.DELETED);
         }
      }
      if (word.equals("Statistics"))
      {
         this.expect(':');
         this.readStatistics(roi);
         word = this.readWord();
      }
      if (!word.equals("Begin"))
         throw this.error("Begin Shape", word);
      this.expectWord("Shape");
      if (!roi.setShape(this))
         throw new IOException("line " + this.lineno() + ": the " + description + " ROI has no shape");
      this.expectWords("End", "Shape", "End");
      if (!description.equals(this.readWordsUpTo("ROI", null)))
         throw new IOException("line " + this.lineno() + ": the " + description + " ROI is not ended");

      if ((this.pixelWidthMm != null) && (this.pixelHeightMm != null) && (this.nCols != null) &&
          (this.nRows != null) && !this.isOnImage(roi))
         throw new IOException("line " + this.lineno() + ": the " + description + " ROI lies outside an image of " +
                               this.nCols + " x " + this.nRows + " pixels of " + this.pixelWidthMm + " x " +
                               this.pixelHeightMm + " mm");
      return roi;
   }

   /**
    * Reads a nested shape, "Begin &lt;description&gt; Shape ... End &lt;description&gt; Shape", as a
    * ROI of that description.
    *
    * @return the ROI.
    * @throws IOException if the shape is malformed.
    */
   ROI readShape()
      throws IOException
   {
      this.expectWord("Begin");
      String description = this.readWordsUpTo("Shape", null);
      ROI roi = newROI(description, this.lineno());
      if (!roi.setShape(this))
         throw new IOException("line " + this.lineno() + ": the " + description + " shape is empty");
      this.expectWord("End");
      if (!description.equals(this.readWordsUpTo("Shape", null)))
         throw new IOException("line " + this.lineno() + ": the " + description + " shape is not ended");
      return roi;
   }

   /**
    * Determines whether the next token is a given word, leaving it to be read.
    *
    * @param word the word.
    * @return true if the next token is that word.
    * @throws IOException if the stream cannot be read.
    */
   boolean nextWordIs(final String word)
      throws IOException
   {
      boolean is = (this.nextToken() == TT_WORD) && this.sval.equals(word);
      this.pushBack();
      return is;
   }

   /**
    * Reads "key=number".
    *
    * @param key the key.
    * @return the number.
    * @throws IOException if something else is there.
    */
   double readNumber(final String key)
      throws IOException
   {
      this.expectWord(key);
      this.expect('=');
      String text = this.readWord();
      try
      {
         double value = Double.parseDouble(text);
         this.update(Double.toString(value));
         return value;
      } catch (NumberFormatException e)
      {
         throw this.error("a number after " + key + "=", text);
      }
   }

   /**
    * Reads "key=integer".
    *
    * @param key the key.
    * @return the integer.
    * @throws IOException if something else is there.
    */
   int readInt(final String key)
      throws IOException
   {
      this.expectWord(key);
      this.expect('=');
      String text = this.readWord();
      try
      {
         int value = Integer.parseInt(text);
         this.update(Integer.toString(value));
         return value;
      } catch (NumberFormatException e)
      {
         throw this.error("a whole number after " + key + "=", text);
      }
   }

   /** reads the statistics after "Statistics:" into the ROI's saved statistics */
   private void readStatistics(final ROI roi)
      throws IOException
   {
      String word = this.readWord();
      if (word.equals(STATS_ERROR_STRING))
         return;
      this.pushBack();
      double area = this.readNumber("Area");
      roi.setSavedStats(new ROIStats(area));
      while (this.nextToken() == ';')
      {
         word = this.readWord();
         if (word.equals("Mean"))
         {
            this.pushBack();
            double mean = this.readNumber("Mean");
            this.expect(';');
            this.expectWord("Std");
            double deviation = this.readNumber("Dev");
            this.expect(';');
            double min = this.readNumber("Min");
            this.expect(';');
            roi.setSavedStats(new ROIStats(area, mean, deviation, min, this.readNumber("Max")));
         } else if (word.equals("Length"))
         {
            // the length is checksummed as it is written
            this.expect('=');
            this.update(this.readWord());
         } else
            throw this.error("Mean or Length", word);
      }
      this.pushBack();
   }

   /** determines whether any point of a ROI lies on the image */
   private boolean isOnImage(final ROI roi)
   {
      double halfWidth = this.nCols * this.pixelWidthMm / 2.0, halfHeight = this.nRows * this.pixelHeightMm / 2.0;
      for (Object o : roi.getPerimeterPoints())
      {
         javax.vecmath.Point2d p = (javax.vecmath.Point2d) o;
         if ((Math.abs(p.x) <= halfWidth) && (Math.abs(p.y) <= halfHeight))
            return true;
      }
      return false;
   }

   /** creates an empty ROI of the kind with a description */
   private static ROI newROI(final String description,
                             final int line)
      throws IOException
   {
      for (Class c : ROI.getClasses())
      {
         try
         {
            ROI roi = (ROI) c.getDeclaredConstructor().newInstance();
            if (roi.getDescription().equals(description))
               return roi;
         } catch (ReflectiveOperationException e)
         {
            throw new InternalError(e.toString());
         }
      }
      throw new IOException("line " + line + ": unknown kind of ROI \"" + description + "\"");
   }

   /**
    * Reads words up to an end word, giving them joined by spaces, or null if the other end word
    * came first.
    */
   private String readWordsUpTo(final String end,
                                final String otherEnd)
      throws IOException
   {
      StringBuilder sb = new StringBuilder();
      for (String word = this.readWord(); !word.equals(end); word = this.readWord())
      {
         if (word.equals(otherEnd) && (sb.length() == 0))
            return null;
         if (sb.length() > 0)
            sb.append(' ');
         sb.append(word);
      }
      if (sb.length() == 0)
         throw this.error("a description before " + end, end);
      return sb.toString();
   }

   /** reads '=' and a quoted string */
   private String readQuoted()
      throws IOException
   {
      this.expect('=');
      if (this.next() != '"')
         throw this.error("a quoted string", this.describe());
      return this.sval;
   }

   private String readWord()
      throws IOException
   {
      if (this.next() != TT_WORD)
         throw this.error("a word", this.describe());
      return this.sval;
   }

   private void expectWords(final String... words)
      throws IOException
   {
      for (String word : words)
         this.expectWord(word);
   }

   private void expectWord(final String word)
      throws IOException
   {
      String found = this.readWord();
      if (!found.equals(word))
         throw this.error(word, found);
   }

   private void expect(final char c)
      throws IOException
   {
      if (this.next() != c)
         throw this.error("'" + c + "'", this.describe());
   }

   /** reads the next token; the stream may not end inside a ROI */
   private int next()
      throws IOException
   {
      if (this.nextToken() == TT_EOF)
         throw new IOException("line " + this.lineno() + ": unexpected end of the ROIs");
      return this.ttype;
   }

   private String describe()
   {
      switch (this.ttype)
      {
         case TT_WORD:
            return this.sval;
         case '"':
            return "\"" + this.sval + "\"";
         case TT_EOF:
            return "the end";
         default:
            return "'" + (char) this.ttype + "'";
      }
   }

   private IOException error(final String expected,
                             final String found)
   {
      return new IOException("line " + this.lineno() + ": expected " + expected + " but found " + found);
   }

   private void update(final String text)
      throws UnsupportedEncodingException
   {
      this.adler.update(text.getBytes("UTF-8"));
   }
}
