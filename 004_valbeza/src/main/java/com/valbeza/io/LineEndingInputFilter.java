/*
 * Wraps an InputStream and, in text mode, replaces each LF and each CR LF pair with the bytes of
 * the platform line separator, while binary mode passes bytes through unchanged. nextByte reads
 * from the source and starts a separator, and startEol and nextEolByte then hand out that
 * separator one byte per read call. eolPending and eolIndex track a separator that is partly sent,
 * and pushback holds a byte read ahead after a CR. Text mode is off by default; the filename
 * constructor turns it on when the name ends with a suffix from the static list set by
 * setTextExtensions.
 */
package com.valbeza.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class LineEndingInputFilter extends InputStream {

  static final int LF = 10;
  static final int CR = 13;

  /**
   * Shared by every instance; a space-separated list of suffixes without dots, and null until
   * setTextExtensions is called.
   */
  static String textExtensions = null;

  InputStream source;
  boolean isText;
  byte[] eol;
  boolean eolPending;
  int eolIndex;
  boolean hasPushback;
  int pushback;

  /**
   * Separator bytes not yet sent and a held-back byte are not counted by the source, so they are
   * added here; e.g. a two-byte separator with eolIndex 1 adds 1.
   */
  public int available() throws IOException {
    int available = source.available();
    if (isText) {
      if (eolPending) {
        available += eol.length - eolIndex;
      }
      if (hasPushback) {
        available++;
      }
    }
    return available;
  }

  public int read() throws IOException {
    int b;
    // Once a separator has started, its remaining bytes come before any new byte from the source.
    if (isText && eolPending) {
      b = nextEolByte();
    } else {
      b = nextByte();
    }
    return b;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int length;
    if (isText) {
      length = 0;
      int i = off;
      // Copies byte by byte, blocking for the first byte and then continuing while available()
      // reports data. -1 is returned only when nothing was copied because the source has ended.
      while (length < len && (length == 0 || available() > 0)) {
        int c = read();
        if (c == -1) {
          break;
        }
        b[i] = (byte) c;
        length++;
        i++;
      }
      // A request with len 0 returns 0, not -1.
      if (length <= 0 && len > 0) {
        length = -1;
      }
    } else {
      length = source.read(b, off, len);
    }
    return length;
  }

  /**
   * Goes through read, so the count is of translated bytes, and it can be less than n if the
   * stream ends first.
   */
  public long skip(long n) throws IOException {
    int skipped = 0;
    while (n > 0) {
      if (read() == -1) {
        break;
      }
      skipped++;
      n--;
    }
    return skipped;
  }

  public void close() throws IOException {
    source.close();
  }


  public synchronized void mark(int readlimit) {
    source.mark(readlimit);
  }

  public synchronized void reset() throws IOException {
    source.reset();
  }

  public boolean markSupported() {
    return source.markSupported();
  }

  int nextByte() throws IOException {
    int b;
    if (hasPushback) {
      hasPushback = false;
      b = pushback;
    } else {
      b = source.read();
    }
    if (isText && b != -1) {
      b &= 0xff;
      // A CR is followed by a look at the next byte; only when that byte is LF does the pair
      // become a line separator. Otherwise the CR is returned and the next byte kept for later.
      if (b == CR) {
        int next = source.read();
        if (next == LF) {
          // The pair collapses to a single LF, so "a\r\nb" yields one separator between a and b. A
          // lone CR is returned unchanged.
          b = LF;
        } else if (next != -1) {
          pushback = next;
          hasPushback = true;
        }
      }
      if (b == LF) {
        b = startEol();
      }
    }
    return b;
  }

  /**
   * With a two-byte separator such as CR LF, this returns the CR, and the next read returns the LF
   * and clears eolPending.
   */
  int startEol() {
    eolPending = true;
    eolIndex = 0;
    return nextEolByte();
  }

  int nextEolByte() {
    int b = eol[eolIndex];
    eolIndex++;
    if (eolIndex >= eol.length) {
      eolPending = false;
    }
    return b;
  }


  public static void setTextExtensions(String suffixes) {

    // Dots, asterisks and whitespace are all delimiters, so "*.txt .java" adds "txt java", and the
    // new suffixes are appended to any existing list.
    StringTokenizer st = new StringTokenizer(suffixes, " \t\r\n.*");
    while (st.hasMoreTokens()) {
      if (textExtensions != null && textExtensions != "") {
        textExtensions += " " + st.nextToken();
      } else {
        textExtensions = st.nextToken();
      }
    }

  }

  public static String getTextExtensions() {
    return textExtensions;
  }

  public void setIsText(boolean setting) {
    isText = setting;
  }

  public boolean getIsText() {
    return isText;
  }

///// instantiation methods

  public LineEndingInputFilter(InputStream source) {
    this(source, true);
  }

  public LineEndingInputFilter(String filename, InputStream source) {
    this(filename, source, true);
  }

  /**
  * Turns on text mode if the filename ends with one of the text extensions.
  */
  public LineEndingInputFilter(
                               String filename,
                               InputStream source,
                               boolean fixZipBug
  ) {
    this(source, fixZipBug);
    if (textExtensions != null) {
      StringTokenizer st = new StringTokenizer(textExtensions);
      while (st.hasMoreTokens()
             && !isText
      ) {
        // Stops at the first match; "notes.txt" matches the suffix "txt" because the dot is added
        // before comparing.
        isText = filename.endsWith( "." + st.nextToken() );
      }
    }
  }

  public LineEndingInputFilter(InputStream source, boolean fixZipBug) {
    if (fixZipBug) {
      this.source = new FixZipBugInputFilter(source);
    } else {
      this.source = source;
    }
    // The separator is read once here, so later changes to line.separator do not affect this
    // instance.
    eol = System.getProperty("line.separator").getBytes();
    isText = false;
  }
}
