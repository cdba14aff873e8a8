package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An abstract class to represent a NIFTI Extended Data block.
 *
 */
abstract class ExtendedData implements Cloneable
{
  /**
   * The size of the block in bytes, including the 8 bytes of the <code>size</code> and <code>code</code> fields.
   */
  private int size;

  /**
   * A code which represents the type of extended data.
   */
  private int code;

  /**
   * Creates an ExtendedData object, just providing a code.
   *
   * @param code the Extended Data type code.
   */
  ExtendedData(final int code)
  {
    // size stays 0 here until setSize is called. The header written by write then carries that
    // value.
    this.code = code;
  } // end constructor with code argument

  /**
   * Creates an ExtendedData object.
   *
   * @param size the Extended Data size in bytes, including the 8 bytes size and code fields.
   * @param code the Extended Data type code.
   */
  ExtendedData(final int size, final int code)
  {
    if (ANZDebug.isOn())
    {
      System.err.println("ANZDebug: getting " + getClass().getSimpleName() + " length=" + size + " bytes code=" + code + ".");
    }
    this.size = size;
    this.code = code;
  } // end constructor with size and code arguments

  /**
   * Get a new instance of an extended data object from a byte array.
   *
   * @param extendedDataBytes the extended data bytes.
   * @param arrayLen          the length passed on to the new object.
   * @return an <code>UnknownExtendedData</code> built from the bytes.
   * @throws IOException if the data cannot be read.
   */
  public static ExtendedData getInstance(final byte[] extendedDataBytes,
                                         final int arrayLen)
          throws IOException
  {
    // Always builds an UnknownExtendedData, whatever code the bytes might hold. No dispatch by
    // code happens here, unlike readItem.
    return new UnknownExtendedData(extendedDataBytes, arrayLen);
  } // end getInstance() method

  /**
   * Get a List of ExtendedData.
   *
   * @param f            the input file, with read pointer positioned at beginning of list.
   * @param byteOrder    the byte order
   * @param maxDataBytes the maximum number of bytes available for the list.
   * @return the ExtendedData List - possibly empty.
   */
  static List getExtendedData(final RandomAccessFile f,
                              final ByteOrder byteOrder,
                              final int maxDataBytes)
  {
    List result = new LinkedList();
    // This counts down the bytes of the extension region not yet consumed. It never goes negative,
    // because readItem rejects any item larger than what remains.
    int nBytesRemaining = maxDataBytes;
    if (ANZDebug.isOn())
    {
      System.err.println("ANZDebug: getting ExtendedData list of max. length " + nBytesRemaining + " bytes.");
    }
    try
    {
      // Each pass consumes at least 8 bytes, since readItem rejects eSize below 8. The loop
      // therefore ends after at most maxDataBytes / 8 items.
      while (nBytesRemaining > 0)
      {
        ExtendedData nextItem = ExtendedData.readItem(f, byteOrder, nBytesRemaining);
        result.add(nextItem);
        // The item's whole block size, header included, is subtracted. For example, 100 remaining
        // minus an item of 40 leaves 60.
        nBytesRemaining -= nextItem.size;
        if (ANZDebug.isOn())
        {
          System.err.println("ANZDebug: read " + nextItem.getClass().getSimpleName() + "; length of ExtendedData remaining=" + nBytesRemaining + " bytes.");
        }
      }
    }
    catch (IOException ioe)
    {
      // stop reading; return the items read so far
    }

    // This point is reached either when the region is used up or after an item failed to read. In
    // the second case the list holds only the items before it, and the file pointer may be left
    // partway into the failed item.
    return result;
  } // end getExtendedData() method

  /**
   * Get a List of ExtendedData.
   *
   * @param in           the input stream, with read pointer positioned at beginning of list.
   * @param byteOrder    the byte order
   * @param maxDataBytes the maximum number of bytes available for the list.
   * @return the ExtendedData List - possibly empty.
   */
  static List getExtendedData(final InputStream in,
                              final ByteOrder byteOrder,
                              final int maxDataBytes)
  {
    List result = new LinkedList();
    int nBytesRemaining = maxDataBytes;
    if (ANZDebug.isOn())
    {
      System.err.println("ANZDebug: getting ExtendedData list of max. length " + nBytesRemaining + " bytes.");
    }
    try
    {
      while (nBytesRemaining > 0)
      {
        ExtendedData nextItem = ExtendedData.readItem(in, byteOrder, nBytesRemaining);
        result.add(nextItem);
        nBytesRemaining -= nextItem.size;
        if (ANZDebug.isOn())
        {
          System.err.println("ANZDebug: read " + nextItem.getClass().getSimpleName() + "; length of ExtendedData remaining=" + nBytesRemaining + " bytes.");
        }
      }
    }
    catch (IOException ioe)
    {
      // stop reading; return the items read so far
    }

    return result;
  } // end getExtendedData() method

  /**
   * Read an individual item of Extended Data, and return it as an instance of the correct subclass of ExtendedData.
   *
   * @param f            An RandomAccessFile positioned at the start of the Extended Data item.
   * @param byteOrder    The byte order for reading the data.
   * @param maxDataBytes The maximum number of remaining bytes that we are allowed to read from the RandomAccessFile.
   * @return the ExtendedData.
   * @throws IOException if the data is insufficient.
   */
  private static ExtendedData readItem(final RandomAccessFile f,
                                       final ByteOrder byteOrder,
                                       final int maxDataBytes)
          throws IOException
  {
    if (ANZDebug.isOn())
    {
      System.err.println("ANZDebug: attempting to get ExtendedData item of max. length " + maxDataBytes + " bytes.");
    }
    // Fewer than 8 bytes cannot hold even the size and code fields, so nothing is read and the
    // remainder is treated as the end of the list.
    if (maxDataBytes < 8)
    {
      if (ANZDebug.isOn())
      {
        System.err.println("ANZDebug: " + Integer.toString(maxDataBytes) + " bytes is not enough data for NIFTI Extended Data.");
      }
      throw new IOException(Integer.toString(maxDataBytes) + " bytes is not enough data for NIFTI Extended Data");
    }

    // The size comes first and the code second, both as 4-byte integers in the given byte order.
    // This is the same layout the header write methods produce.
    int eSize = Input.Integer(f, byteOrder);
    int eCode = Input.Integer(f, byteOrder);
    if (ANZDebug.isOn())
    {
      System.err.println("ANZDebug: eSize=" + eSize + " eCode=" + eCode + ".");
    }
    // An eSize below 8 would leave a negative payload length, and it would stop the caller's
    // countdown from making progress. Note that the 8 header bytes have already been consumed when
    // this throws.
    if (eSize < 8)
    {
      if (ANZDebug.isOn())
      {
        System.err.println("ANZDebug: NIFTI Extended Data eSize must be at least 8 (eCode=" + eCode + " eSize=" + eSize + ")");
      }
      throw new IOException("length of NIFTI Extended Data (" + eSize + ") must be at least 8 (eCode=" + eCode + ")");
    }
    else if (maxDataBytes < eSize)
    {
      if (ANZDebug.isOn())
      {
        System.err.println("ANZDebug: not enough data for NIFTI Extended Data (eSize=" + eSize + ", max. bytes=" + maxDataBytes + ")");
      }
      // An item that claims more bytes than the region still holds would read past the extension
      // area, so it is rejected instead.
      throw new IOException("not enough data for NIFTI Extended Data (eSize=" + eSize + ", max. bytes=" + maxDataBytes + ")");
    }

    // now fetch the correct class depending on code
    switch (eCode)
    {
      // Each subclass constructor receives eSize, which includes the header, and reads the
      // remaining eSize minus 8 payload bytes itself.
      case DICOMExtendedData.CODE:
        return new DICOMExtendedData(f, eSize);
      case CommentExtendedData.CODE:
        return new CommentExtendedData(f, eSize);
      // Codes 4, 10, 8 and 24 have no named constants here and are matched by their literal
      // values.
      case 4:
        return new AFNIExtendedData(f, eSize);
      case 10:
        return new InfoExtendedData(f, eSize);
      case 8:
        return new XCEDEExtendedData(f, eSize);
      case 24:
        return new XMLExtendedData(f, eSize);
      default:
        // Any other code keeps the code read from the header, so that it is not replaced by a
        // fixed value.
        return new UnknownExtendedData(f, eSize, eCode);
    } // end switch()
  } // end readItem() method

  /**
   * Read an individual item of Extended Data, and return it as an instance of the correct subclass of ExtendedData.
   *
   * @param in           An InputStream positioned at the start of the Extended Data item.
   * @param byteOrder    The byte order for reading the data.
   * @param maxDataBytes The maximum number of remaining bytes that we are allowed to read from the InputStream.
   * @return the ExtendedData.
   * @throws IOException if the data is insufficient.
   */
  private static ExtendedData readItem(final InputStream in,
                                       final ByteOrder byteOrder,
                                       final int maxDataBytes)
          throws IOException
  {
    if (ANZDebug.isOn())
    {
      System.err.println("ANZDebug: attempting to get ExtendedData item of max. length " + maxDataBytes + " bytes.");
    }
    if (maxDataBytes < 8)
    {
      if (ANZDebug.isOn())
      {
        System.err.println("ANZDebug: " + Integer.toString(maxDataBytes) + " bytes is not enough data for NIFTI Extended Data.");
      }
      throw new IOException(Integer.toString(maxDataBytes) + " bytes is not enough data for NIFTI Extended Data");
    }

    // Same layout as the file form: the size first, then the code, each 4 bytes in the given byte
    // order.
    int eSize = Input.Integer(in, byteOrder);
    int eCode = Input.Integer(in, byteOrder);
    if (ANZDebug.isOn())
    {
      System.err.println("ANZDebug: eSize=" + eSize + " eCode=" + eCode + ".");
    }
    if (eSize < 8)
    {
      if (ANZDebug.isOn())
      {
        System.err.println("ANZDebug: NIFTI Extended Data eSize must be at least 8 (eCode=" + eCode + " eSize=" + eSize + ")");
      }
      throw new IOException("length of NIFTI Extended Data (" + eSize + ") must be at least 8 (eCode=" + eCode + ")");
    }
    else if (maxDataBytes < eSize)
    {
      if (ANZDebug.isOn())
      {
        System.err.println("ANZDebug: not enough data for NIFTI Extended Data (eSize=" + eSize + ", max. bytes=" + maxDataBytes + ")");
      }
      throw new IOException("not enough data for NIFTI Extended Data (eSize=" + eSize + ", max. bytes=" + maxDataBytes + ")");
    }

    // now fetch the correct class depending on code
    switch (eCode)
    {
      case DICOMExtendedData.CODE:
        return new DICOMExtendedData(in, eSize);
      case CommentExtendedData.CODE:
        return new CommentExtendedData(in, eSize);
      case 4:
        return new AFNIExtendedData(in, eSize);
      case 10:
        return new InfoExtendedData(in, eSize);
      case 8:
        return new XCEDEExtendedData(in, eSize);
      case 24:
        return new XMLExtendedData(in, eSize);
      default:
        return new UnknownExtendedData(in, eSize, eCode);
    } // end switch()
  } // end readItem() method

  // ============= UTILITY METHODS =========================

  /**
   * Write the Extended Data to a Random Access File in NIFTI format.
   *
   * @param f         The random access file to write to. The file pointer must be set to the correct position.
   * @param byteOrder The order in which the bytes should be written to the file.
   */
  abstract void write(final RandomAccessFile f,
                      final ByteOrder byteOrder)
          throws IOException;

  /**
   * Stream form of the abstract write. Each subclass writes its header through the three-argument
   * write before writing its payload.
   */
  abstract void write(final OutputStream os,
                      final ByteOrder byteOrder)
          throws IOException;

  /**
   * Writes the NIFTI format extended data size and code fields to a Random Access File.
   * <p/>
   * Subclasses call this method first when writing their data.
   *
   * @param f         The random access file to write to. The file pointer must be set to the correct position.
   * @param byteOrder The order in which the bytes should be written to the file.
   */
  void write(final RandomAccessFile f,
             final ByteOrder byteOrder,
             final boolean unwanted)
          throws IOException
  {
    // The size field is written first and the code second. readItem relies on this order when
    // reading the block back.
    Output.Integer(this.size, f, byteOrder);
    Output.Integer(this.code, f, byteOrder);
    if (ANZDebug.isOn())
    {
      System.err.println("ANZDebug: wrote eSize=" + this.size + ", eCode=" + this.code + ".");
    }
  } // end write() method

  /**
   * Writes the NIFTI format extended data size and code fields to a Output Stream.
   * <p/>
   * Subclasses call this method first when writing their data.
   *
   * @param os        The output stream to write to.
   * @param byteOrder The order in which the bytes should be written to the stream.
   */
  void write(final OutputStream os,
             final ByteOrder byteOrder,
             final boolean unwanted)
          throws IOException
  {
    Output.Integer(this.size, os, byteOrder);
    Output.Integer(this.code, os, byteOrder);
    if (ANZDebug.isOn())
    {
      System.err.println("ANZDebug: wrote eSize=" + this.size + ", eCode=" + this.code + ".");
    }
  } // end write() method

  /**
   * Writes a List of ExtendedData objects to an OutputStream, in standard NIFTI-1 format.
   *
   * @param extendedDataList the non-null list of ExtendedData objects to write.
   * @param os               the output stream to write to.
   * @param byteOrder        the byte order to be used for writing the data.
   * @throws IOException if the write failed
   */
  static void write(final List extendedDataList,
                    final OutputStream os,
                    final ByteOrder byteOrder)
          throws IOException
  {
    Iterator it = extendedDataList.iterator();
    while (it.hasNext())
    {
      ((ExtendedData)it.next()).write(os, byteOrder);
    }
  } // end write() method

  /**
   * Writes a List of ExtendedData objects to a Random Access File, in standard NIFTI-1 format.
   *
   * @param extendedDataList the non-null list of ExtendedData objects to write.
   * @param f                the output random access file to write to.
   * @param byteOrder        the byte order to be used for writing the data.
   * @throws IOException if the write failed
   */
  static void write(final List extendedDataList,
                    final RandomAccessFile f,
                    final ByteOrder byteOrder)
          throws IOException
  {
    Iterator it = extendedDataList.iterator();
    while (it.hasNext())
    {
      ((ExtendedData)it.next()).write(f, byteOrder);
    }
  } // end write() method

  /**
   * Set the size of this extended data block.
   *
   * @param size the size to set.
   */
  void setSize(final int size)
  {
    // The argument is the payload length only; the 8 header bytes are added here. For example, a
    // 100-byte payload gives size 108.
    this.size = size + 8;
  } // end setSize() method

  /**
   * Gets the size of this extended data block.
   * <p/>
   * To find the size, the extended data is written to a dummy output stream.
   *
   * @return the size of this extended data block.
   */
  int getSize()
          throws IOException
  {
    // The bytes produced go to a throwaway in-memory stream and are discarded. Any failure while
    // writing surfaces here as IOException.
    this.write(new ByteArrayOutputStream(), ByteOrder.LITTLE_ENDIAN);
    return this.size;
  } // end getSize() method()

  /**
   * Get a String or HTML representation of the extended data.
   *
   * @return a String representation of this object.
   */
  abstract String toString(boolean asHTML);

  /**
   * Get a String representation of the basic extended data (size and extension code).
   *
   * @return a String representation.
   */
  public String toString()
  {
    // Only the header fields are shown here; subclasses add their own label and content.
    return "eSize=" + this.size + " bytes; eCode=" + this.code;
  } // end toString() method

  /**
   * Clone the ExtendedData object.
   *
   * @return A clone of this ExtendedData object.
   */
  public ExtendedData clone()
  {
    try
    {
      return (ExtendedData)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // ExtendedData implements Cloneable, so Object.clone does not throw here. This branch only
      // turns the checked exception into an unchecked error.
      throw new InternalError(e.getMessage());
    }
  } // end clone() method
} // end ExtendedData class
