package com.velsavia.util;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JTextArea;

/**
 * Class to allow output to be directed to a JTextArea.
 * <p>
 */

public class JTextAreaOutputStream extends OutputStream
{
    private final static int MAX_LINES = 10000;

    /**
     * The text area for output.
     */
    protected JTextArea textArea;

    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
        .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    private final ByteBuffer inBuf = ByteBuffer.allocate(16);
    private final CharBuffer outBuf = CharBuffer.allocate(16);

    /**
     * Construct a JTextAreaOutputStream.
     *
     * @param textArea The text area for output.
     */
    public JTextAreaOutputStream(final JTextArea textArea)
    {
        this.textArea = textArea;
    }

    /**
     * Write to the text area.
     *
     * @param i The character (an int) to write to the text area.
     */
    public void write(int i)
    {
        // Bytes are decoded through the default charset; an incomplete multibyte sequence is
        // held until its remaining bytes arrive.
        inBuf.put((byte) i);
        inBuf.flip();
        outBuf.clear();
        decoder.decode(inBuf, outBuf, false);
        inBuf.compact();
        outBuf.flip();
        textArea.append(outBuf.toString());
        // Both '\r' and '\n' end a line here, so "\r\n" runs this block twice.
        if ((char)i == '\n' || (char)i == '\r')
        {
            // place the caret at the end of the text in the text area:
            final String text = textArea.getText();
            textArea.setCaretPosition(text.length());

            // if we have more than MAX_LINES, then get rid of the first line
            if (textArea.getLineCount() > MAX_LINES)
            {
                // find the index of the first end of line
                int index = text.indexOf('\n');
                if (index < 0)
                    index = text.indexOf('\r');
                // One line is dropped for each end-of-line written while over MAX_LINES, which
                // keeps the area near 10000 lines.
                if (index >= 0)
                {
                    String newText = text.substring(index + 1);
                    textArea.setText(newText);
                    textArea.setCaretPosition(newText.length());
                }
            }
        }
    }
}
