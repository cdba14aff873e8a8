/*
 * Holds an INI-style text file in memory as raw lines grouped by bracketed section headers, so it
 * can be read, edited and written back. names_ keeps the order in which sections first appear, and
 * categories_ maps each section name to its Vector of lines. Lines before any header go to
 * DEFAULT_CATEGORY. Key lookups scan a section's lines and split each at its first '='. Writes
 * replace the matching line or append a new one, and save emits the sections in names_ order.
 */
package wyvern.common.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class InitFile {
  /**
   * Null Constructor
   */
  public InitFile() {
    // Seeds the default section, so load always has a Vector for lines that come before the first
    // header.
    names_ = new Vector();
    categories_ = new Hashtable();
    Vector lines = new Vector();
    String cat = DEFAULT_CATEGORY;

    names_.addElement(cat);
    categories_.put(cat, lines);
  }

  /**
   * Constructor
   *
   * @param filename        The name of the file to load
   */
  public InitFile(String filename) throws IOException {
    this();

    load(filename);
  }




  /**
   * Reads the content of the entire input
   * into storage indexed by section.
   */
  public void load(String filename) throws IOException {
    BufferedReader in = new BufferedReader(new FileReader(filename));
    load(in);
  }
  public void load(InputStream input) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(input));
    load(in);
  }

  /**
   * Each call starts again in the default section, so a second load appends to the existing
   * sections rather than replacing them.
   */
  public void load(BufferedReader in) throws IOException {
    String line = null;
    String cat = DEFAULT_CATEGORY;
    Vector lines = (Vector) categories_.get(cat);

    for (;;) {
      line = in.readLine();
      if (line==null) break;

      // Only a line that begins with '[' and ends with ']' is a header, so " [x]" with a leading
      // space is kept as a data line; "[movement]" names section "movement".
      if (line.startsWith("[") && line.endsWith("]")) {
        cat = line.substring(1,line.length()-1);
        // A repeated header reuses the existing Vector, so duplicate sections are merged and
        // listed once in names_.
        lines = (Vector) categories_.get(cat);

        if (lines == null) {
          names_.addElement(cat);
          lines = new Vector();
          categories_.put(cat, lines);
        }
      } else {
        // Blank and comment lines are stored verbatim, which lets save reproduce them.
        lines.addElement(line);
      }
    }

    in.close();
  }

  /**
   * Writes the content storage indexed by section out to
   * the given file.
   */
  public void save(String outfile) throws IOException {
    PrintWriter out = new PrintWriter(new FileWriter(outfile));

    for (int i=0;i<names_.size();i++) {
      String cat = (String) names_.elementAt(i);
      Vector lines = (Vector) categories_.get(cat);

      if (lines != null) {
        // The default section's lines are written with no header, so they stay at the top of the
        // file because names_ lists that section first.
        if (!cat.equals(DEFAULT_CATEGORY)) {
          out.println(new StringBuffer("[").append(cat).append(']').toString());
        }

        Enumeration e = lines.elements();
        while (e.hasMoreElements()) {
          String line = (String) e.nextElement();
          out.println(line);
        }
      } else {
        System.err.println(
          new StringBuffer("Warning: lost category: ").append(cat).toString());
      }
    }

    out.flush();
    out.close();
    // PrintWriter swallows write errors, so checkError after close is the only way a failed write
    // surfaces here.
    if (out.checkError()) {
      throw new IOException(new StringBuffer("Error writing ").append(outfile).toString());
    }
  }

  /**
   * Machinery to enable emulation of Properties-based interface
   */
  public String getProperty(String cat, String name) {
    return readValue(cat, name);
  }
  /**
   * Duplicate keys are resolved differently from readValue: each later line overwrites the earlier
   * one in the Hashtable, while findKey returns the first match.
   */
  public Hashtable getProperties(String cat) {
    Hashtable props = new Hashtable();
    Vector lines = (Vector) categories_.get(cat);

    if (lines==null) return props;

    Enumeration e = lines.elements();
    while (e.hasMoreElements()) {
      String line = (String) e.nextElement();
      int index = line.indexOf("=");

      if (index == -1) continue;

      String key = line.substring(0, index).trim();
      String value = line.substring(index+1).trim();

      props.put(key, value);
    }

    return props;
  }


  /**
   * Returns the index of the first line whose text before '=' (or whole trimmed line, if it has no
   * '=') equals key. Returns -1 if there is none.
   */
  private final int findKey(Vector lines, String key) {
    int count=-1;

    for (Enumeration it = lines.elements(); it.hasMoreElements(); ) {
      count++;
      String line = (String) it.nextElement();

      // The startsWith test is only a prefilter; key "fo" passes it on "foo = 1" but fails the
      // exact comparison of "foo" below.
      if (!line.startsWith(key)) continue;

      int index = line.indexOf("=");
      if (index == -1) {
        if (key.equals(line.trim())) {
          return count;
        } else {
          continue;
        }
      } else {
        if (key.equals(line.substring(0, index).trim()))
          return count;
      }
    }

    //key not found
    return -1;
  }

  public String readValue(String category, String key) {
    if (category==null) category = DEFAULT_CATEGORY;
    Vector lines = (Vector) categories_.get(category);

    if (lines==null) return null;

    int offset = findKey(lines, key);

    if (offset == -1) return null;
    String line = (String) lines.elementAt(offset);

    int index = line.indexOf("=");
    // A bare key line such as "debug" reads as the empty string, not null, so it can be told apart
    // from a missing key.
    if (index==-1) return "";

    String value = line.substring(index+1);
    return value.trim();
  }

  public String readString(String category, String key) {
    return readValue(category, key);
  }

  /**
   * A missing key gives null, which Integer.parseInt rejects with NumberFormatException.
   */
  public int readInteger(String category, String key) {
    String value = readValue(category, key);

    return Integer.parseInt(value);
  }

  /**
   * Boolean(String) is true only for "true" in any case, so a missing key or any other text reads
   * as false.
   */
  public boolean readBoolean(String category, String key) {
    String value = readValue(category, key);

    return (new Boolean(value)).booleanValue();
  }

  public void writeValue(String category, String key, String value) {
    if (category==null) category = DEFAULT_CATEGORY;
    Vector lines = (Vector) categories_.get(category);

    // A new section is appended to names_, so save writes it after all loaded sections.
    if (lines == null) {
      lines = new Vector();
      categories_.put(category, lines);
      names_.addElement(category);
    }

    // The replaced line is rebuilt in "key = value" form, so its original spacing is not kept.
    String new_line = new StringBuffer().append(key).append(" = ").append(value).toString();
    int offset = findKey(lines, key);

    if (offset == -1) {
      lines.addElement(new_line);
    } else {
      lines.setElementAt(new_line, offset);
    }
  }

  public void removeValue(String category, String key) {
    if (category==null) category = DEFAULT_CATEGORY;
    Vector lines = (Vector) categories_.get(category);

    if (lines == null) return;

    int offset = findKey(lines, key);

    // Only the first matching line is removed; later duplicates stay.
    if (offset < 0) return;

    lines.removeElementAt(offset);
  }

  public void writeString(String category, String key, String value) {
    writeValue(category, key, value);
  }

  public void writeInteger(String category, String key, int value) {
    writeValue(category, key, Integer.toString(value));
  }

  public void writeBoolean(String category, String key, boolean value) {
    writeValue(category, key, (new Boolean(value)).toString());
  }




  private static final void usage() {
    System.out.println("Usage:  java InitFile <testfile>");
    System.exit(1);
  }


  /**
   * Loads the named file, prints one key from section movement, overwrites it with "yawn" and
   * saves to filename plus ".new".
   */
  public static void main(String args[]) throws IOException {
    if (args.length < 1) usage();

    String filename = args[0];
    InitFile f = new InitFile(filename);

    String key = "macro.Shift.H";
    String value = f.readValue("movement", key);

    System.out.println(new StringBuffer().append(key).append(" = ").append(value).toString());

    f.writeValue("movement", key, "yawn");

    f.save(new StringBuffer().append(filename).append(".new").toString());

    System.exit(0);
  }



  /**
   * Member Data
   */
  Vector names_;
  Hashtable categories_;

  protected final String DEFAULT_CATEGORY = "@default";
}
