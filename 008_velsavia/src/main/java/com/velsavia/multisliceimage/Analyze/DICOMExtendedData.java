package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DataFormat;
import com.velsavia.dicom.ReadContext;
import com.velsavia.dicom.ReleaseRequest;
import com.velsavia.dicom.TransferSyntax;
import com.velsavia.io.Input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * A Class for storing a DICOM block inside Extended Data, with a 4 byte code = 2 and a 4 byte length <code>size</code>.
 *
 */
public class DICOMExtendedData extends ExtendedData
{
  /**
   * The NIFTI code for a DICOM Extended Data block.
   */
  public final static int CODE = 2;

  /**
   * A label to be attached to a display of this Extended Data.
   */
  private final static String dicomLabel = "DICOM";

  /**
   * The DICOM data.
   */
  DCMObject data;

  /**
   * Constructs a <code>DICOMExtendedData</code> object by reading from a byte array.
   *
   * @param bytes An array of bytes containing the DICOM data.
   * @param size  the total size of the DICOM object in bytes.
   */
  private DICOMExtendedData(final int size, final byte[] bytes)
          throws IOException
  {
    // size is recorded before parsing, so the block keeps its size and code even when none of the
    // parse attempts below succeeds.
    super(size, DICOMExtendedData.CODE);

    // read the DICOM using a file meta info group for big endian transfer syntax:
    try
    {
      // Each attempt wraps bytes in a fresh ByteArrayInputStream, so every transfer syntax is
      // tried from byte 0 rather than from wherever a failed attempt stopped.
      this.data = new DCMObject(new ByteArrayInputStream(bytes),
                                com.velsavia.dicom.TransferSyntax.EXPLICIT_BIG_ENDIAN,
                                com.velsavia.dicom.DataFormat.DICOM,
                                (ReadContext)null,
                                bytes.length,
                                false);
    }
    catch (ReleaseRequest bigEndian)
    {
      // try the file meta info group for implicit little endian transfer syntax
      try
      {
        // This is reached only when the big endian attempt raised ReleaseRequest. Any IOException
        // propagates out of the constructor instead of moving on to the next syntax.
        this.data = new DCMObject(new ByteArrayInputStream(bytes),
                                  com.velsavia.dicom.TransferSyntax.IMPLICIT_LITTLE_ENDIAN,
                                  com.velsavia.dicom.DataFormat.DICOM,
                                  (ReadContext)null,
                                  bytes.length,
                                  false);
      }
      catch (ReleaseRequest implicitLittleEndian)
      {
        // try the file meta info group for explicit little endian transfer syntax
        try
        {
          this.data = new DCMObject(new ByteArrayInputStream(bytes),
                                    com.velsavia.dicom.TransferSyntax.EXPLICIT_LITTLE_ENDIAN,
                                    com.velsavia.dicom.DataFormat.DICOM,
                                    (ReadContext)null,
                                    bytes.length,
                                    false);
        }
        catch (ReleaseRequest explicitLittleEndian)
        {
          // If this last attempt also raises ReleaseRequest, data is left null. Callers that use
          // data, such as clone and toString, must allow for that.
          try
          {
            // retry explicit little endian
            this.data = new DCMObject(new ByteArrayInputStream(bytes),
                                      TransferSyntax.EXPLICIT_LITTLE_ENDIAN,
                                      DataFormat.DICOM,
                                      (ReadContext)null,
                                      bytes.length,
                                      false);
          }
          catch (ReleaseRequest retry)
          {
            // if we could not read the bytes
            this.data = null; // that's ok
          }
        } // end try explicit little endian
      } // end try implicit little endian
    } // end try big endian

  } // end byte array constructor

  /**
   * Constructs a DICOMExtendedData object from a RandomAccessFile.
   *
   * @param f    The input file.
   * @param size The size of the Extended Data block in bytes, which includes the 8 bytes of the
   *             size and code fields.
   */
  DICOMExtendedData(final RandomAccessFile f, final int size)
          throws IOException
  {
    // The size and code fields were already read by readItem, so the DICOM payload is size minus 8
    // bytes. For example, size 1032 gives 1024 bytes.
    this(size, Input.ByteArray(f, (size - 8)));
  }

  /**
   * Constructs a DICOMExtendedData object from an Input Stream.
   *
   * @param in   The input stream
   * @param size The size of the Extended Data block in bytes, which includes the 8 bytes of the
   *             size and code fields.
   */
  DICOMExtendedData(final InputStream in,
                    final int size)
          throws IOException
  {
    // As with the file form, only the payload after the 8 header bytes remains to be read from the
    // stream.
    this(size, Input.ByteArray(in, (size - 8)));
  }

  /**
   * Writes a block of DICOM Extended data to a Random Access File in NIFTI format.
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
    if (data == null)
    {
      throw new IOException("DICOM extended data could not be parsed and cannot be written");
    }
    super.write(f, byteOrder, false);

    // write the DICOM data to a byte array output stream
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // DCMObject is serialised into a memory buffer because a RandomAccessFile is not an
    // OutputStream. The buffer is then copied to the file after the header.
    data.write(baos);
    // now write it to the data stream
    f.write(baos.toByteArray());
  } // end write() method

  /**
   * Writes a block of DICOM Extended data to an Output Stream in NIFTI format.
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
    if (data == null)
    {
      throw new IOException("DICOM extended data could not be parsed and cannot be written");
    }
    super.write(os, byteOrder, false);

    // write the DICOM data to a byte array output stream
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The whole DICOM encoding is buffered first and then written in a single call after the
    // header written by the superclass.
    data.write(baos);
    // now write it to the data stream
    os.write(baos.toByteArray());
  } // end write() method

  /**
   * Clones this <code>DICOMExtendedData</code> object.
   *
   * @return a clone of this object.
   */
  public DICOMExtendedData clone()
  {
    DICOMExtendedData result = (DICOMExtendedData)super.clone();
    if (this.data != null)
    {
      // The DICOM object is cloned as well, so that changing one copy's data does not affect the
      // other. The null check covers a block whose parsing failed.
      result.data = this.data.clone();
    }
    return result;
  }

  /**
   * Get a String representation of this <code>DICOMExtendedData</code> object.
   *
   * @return a String representation of this object.
   */
  public String toString()
  {
    return toString(false);
  }

  /**
   * Get a String or HTML representation of this <code>DICOMExtendedData</code> object.
   *
   * @return a String representation of this object.
   */
  String toString(final boolean asHTML)
  {
    // In HTML mode a <br> goes before the line separator, so the break shows when the HTML is
    // rendered as well as in the raw text.
    String space = (asHTML ? "<br>" : "") + System.getProperty("line.separator");

    StringBuilder result = new StringBuilder();
    result.append(dicomLabel + " " + super.toString() + space);
    if (asHTML)
    {
      result.append("<pre>");
    }
    // data is null when no transfer syntax could parse the bytes. In that case only the label and
    // header line appear.
    if (this.data != null)
    {
      result.append(this.data.toString());
    }
    if (asHTML)
    {
      result.append("</pre>");
    }

    return result.toString();
  } // end toString method

} // end DICOMExtendedData class
