package com.velsavia.dicom;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A DICOM data set, kept as its encoded bytes. Reading checks that the bytes are a well-formed
 * sequence of data elements in the given transfer syntax (nested sequences and items included)
 * and notes each top-level element; writing gives the bytes back unchanged.
 */
public class DCMObject implements Cloneable
{
    private static final String LONG_VRS = "OB OD OF OL OV OW SQ SV UC UN UR UT UV";
    private static final int UNDEFINED = 0xFFFFFFFF;

    private byte[] bytes;
    private final StringBuilder elements = new StringBuilder();

    /**
     * Reads a data set.
     *
     * @param in the stream.
     * @param syntax the transfer syntax of the data.
     * @param format the encoding rules.
     * @param context what the data set is read within, or null.
     * @param length the number of bytes of the data set.
     * @param preamble true if the data starts with the 128-byte preamble and "DICM".
     * @throws IOException if the bytes cannot be read.
     * @throws ReleaseRequest if they are not data elements in that transfer syntax.
     */
    public DCMObject(InputStream in, TransferSyntax syntax, DataFormat format, ReadContext context, int length,
                     boolean preamble) throws IOException, ReleaseRequest
    {
        this.bytes = new byte[length];
        new DataInputStream(in).readFully(this.bytes);
        final ByteBuffer b = ByteBuffer.wrap(this.bytes).order(syntax.byteOrder);
        if (preamble)
        {
            if (length < 132 || !new String(this.bytes, 128, 4, StandardCharsets.US_ASCII).equals("DICM"))
                throw new ReleaseRequest("no DICM prefix after the preamble");
            b.position(132);
        }
        try
        {
            this.readElements(b, length, syntax, 0);
        }
        catch (RuntimeException e)
        {
            throw new ReleaseRequest("not DICOM data in " + syntax + ": " + e.getMessage());
        }
    }

    /**
     * Reads elements up to end, or to a delimiter when end is -1; returns at the delimiter.
     */
    private void readElements(ByteBuffer b, int end, TransferSyntax syntax, int depth) throws ReleaseRequest
    {
        while (end < 0 || b.position() < end)
        {
            final int group = b.getShort() & 0xffff;
            final int element = b.getShort() & 0xffff;
            if (group == 0xFFFE)
            {
                final int itemLength = b.getInt();
                if (element == 0xE00D || element == 0xE0DD)
                    return;
                if (element != 0xE000)
                    throw new ReleaseRequest("bad item tag (FFFE," + Integer.toHexString(element) + ")");
                this.skip(b, itemLength, syntax, depth);
                continue;
            }
            String vr = "";
            final int valueLength;
            if (syntax.explicitVR)
            {
                vr = new String(new byte[]{b.get(), b.get()}, StandardCharsets.US_ASCII);
                if (!vr.matches("[A-Z]{2}"))
                    throw new ReleaseRequest("bad value representation " + vr);
                if (LONG_VRS.contains(vr))
                {
                    b.getShort();
                    valueLength = b.getInt();
                }
                else
                    valueLength = b.getShort() & 0xffff;
            }
            else
                valueLength = b.getInt();
            if (depth == 0)
                this.elements.append(String.format("(%04X,%04X) %s%s%n", group, element, vr,
                        valueLength == UNDEFINED ? " undefined length" : " " + valueLength + " bytes"));
            this.skip(b, valueLength, syntax, depth);
        }
        if (b.position() != end)
            throw new ReleaseRequest("the last element runs past the end of the data");
    }

    private void skip(ByteBuffer b, int length, TransferSyntax syntax, int depth) throws ReleaseRequest
    {
        if (length == UNDEFINED)
            this.readElements(b, -1, syntax, depth + 1);
        else
        {
            if (length < 0 || length > b.remaining())
                throw new ReleaseRequest("an element of " + (length & 0xffffffffL) + " bytes runs past the end of the data");
            b.position(b.position() + length);
        }
    }

    /**
     * Writes the data set's bytes.
     */
    public void write(OutputStream out) throws IOException
    {
        out.write(this.bytes);
    }

    @Override
    public DCMObject clone()
    {
        try
        {
            final DCMObject copy = (DCMObject) super.clone();
            copy.bytes = Arrays.copyOf(this.bytes, this.bytes.length);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Lists the top-level data elements: tag, VR (when stated) and value length.
     */
    @Override
    public String toString()
    {
        return this.elements.toString();
    }
}
