package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

/**
 * A Class for storing a NIFTI textual comment (ASCII), inside Extended Data, with a 4 byte code = 6 and a 4 byte length <code>size</code>.
 *
 */
public class CommentExtendedData extends ExtendedData
{
  /**
   * The NIFTI code for a Comment Extended Data block.
   */
  public final static int CODE = 6;

  /**
   * A label to be attached to a display of this Extended Data.
   */
  private final static String commentLabel = "Comment";

  /**
   * The ASCII comment.
   */
  String data;

  /**
   * Constructs a <code>CommentExtendedData</code> object by reading from a byte array.
   *
   * @param bytes An array of bytes containing the Comment text.
   * @param size  the total size of the Comment object in bytes.
   */
  private CommentExtendedData(final int size, final byte[] bytes)
          throws IOException
  {
    // size is the whole block, including the 8 header bytes, not the length of bytes. For example,
    // size 40 carries a 32-byte comment.
    super(size, CommentExtendedData.CODE);

    try
    {
      // The bytes are decoded as US-ASCII, the same charset write uses, so an ASCII comment reads
      // back unchanged.
      this.data = new String(bytes, "US-ASCII");
    }
    catch (UnsupportedEncodingException uee)
    {
      // this can't happen - US-ASCII always supported
      this.data = new String(bytes); // in the unlikely event it can, use some default encoding
    }
  } // end byte array constructor

  /**
   * Constructs a CommentExtendedData object from a RandomAccessFile.
   *
   * @param f    The input file.
   * @param size The size of the Extended Data block in bytes, which includes the 8 bytes of the
   *             size and code fields.
   */
  CommentExtendedData(final RandomAccessFile f, final int size)
          throws IOException
  {
    // readItem has already consumed the 4-byte size and 4-byte code, so only size minus 8 payload
    // bytes remain. For example, size 40 reads 32 comment bytes.
    this(size, Input.ByteArray(f, (size - 8)));
  }

  /**
   * Constructs a CommentExtendedData object from an Input Stream.
   *
   * @param in   The input stream
   * @param size The size of the Extended Data block in bytes, which includes the 8 bytes of the
   *             size and code fields.
   */
  CommentExtendedData(final InputStream in,
                      final int size)
          throws IOException
  {
    // Only size minus 8 bytes are read, because the size and code fields were already taken from
    // the stream by readItem.
    this(size, Input.ByteArray(in, (size - 8)));
  }

  /**
   * Writes a block of Comment Extended data to a Random Access File in NIFTI format.
   * <p/>
   * Writing of the Extended Data <code>size</code> field is handled by the superclass.
   *
   * @param f         The random access file to write to. The file pointer must be set to the correct position.
   * @param byteOrder The order in which the bytes should be written to the file.
   */
  void write(final RandomAccessFile f,
             final ByteOrder byteOrder)
          throws IOException
  {
    // The 8 header bytes must go out before the text, in the same order readItem reads them back.
    super.write(f, byteOrder, false);

    byte[] dataBytes;
    try
    {
      dataBytes = this.data.getBytes("US-ASCII");
    }
    catch (UnsupportedEncodingException uee)
    {
      // this can't happen - US-ASCII always supported
      dataBytes = this.data.getBytes(); // in the unlikely event it can, use some default encoding
    }

    // No terminator or padding follows the text, so a reader finds the next block only if size
    // equals this byte count plus 8.
    f.write(dataBytes);
  } // end write() method

  /**
   * Writes a block of Comment Extended data to an Output Stream in NIFTI format.
   * <p/>
   * Writing of the Extended Data <code>size</code> field is handled by the superclass.
   *
   * @param os        The output stream to write to.
   * @param byteOrder The order in which the bytes should be written to the stream.
   */
  void write(final OutputStream os,
             final ByteOrder byteOrder)
          throws IOException
  {
    super.write(os, byteOrder, false);

    byte[] dataBytes;
    try
    {
      dataBytes = this.data.getBytes("US-ASCII");
    }
    catch (UnsupportedEncodingException uee)
    {
      // this can't happen - US-ASCII always supported
      dataBytes = this.data.getBytes(); // in the unlikely event it can, use some default encoding
    }

    os.write(dataBytes);
  } // end write() method

  /**
   * Clones this <code>CommentExtendedData</code> object.
   *
   * @return a clone of this object.
   */
  public CommentExtendedData clone()
  {
    // String is immutable, so the shallow copy made by the superclass can share data between
    // clones without copying it.
    return (CommentExtendedData)super.clone();
  }

  /**
   * Get a String representation of this <code>CommentExtendedData</code> object.
   *
   * @return a String representation of this object.
   */
  public String toString()
  {
    return toString(false);
  }

  /**
   * Get a String or HTML representation of this <code>CommentExtendedData</code> object.
   *
   * @return a String representation of this object.
   */
  String toString(final boolean asHTML)
  {
    StringBuilder result = new StringBuilder();
    if (asHTML)
    {
      result.append("<pre>");
    }
    result.append(commentLabel + " " + super.toString());
    result.append(" " + this.data);

    if (asHTML)
    {
      result.append("</pre>");
    }

    return result.toString();
  } // end toString method

} // end CommentExtendedData class
