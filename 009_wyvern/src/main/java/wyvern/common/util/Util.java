/*
 * Static helpers grouped by concern: AWT image loading that blocks until an image is ready, text
 * formatting of points, colors and durations, console dumps of arrays and properties, simple file
 * copy, read and write, and a binary packing scheme for int cubes, short arrays and string arrays
 * with matching unpack methods. readFileCache shares one path-keyed table of file contents across
 * threads and locks that table while using it. Each pack method's byte layout must match its
 * unpack method exactly, since the reader consumes the same fields in the same order. Most file
 * and packing helpers report failure by returning null, false or an empty string rather than
 * throwing.
 */
package wyvern.common.util;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/** General-purpose static helpers. **/
public class Util {
  
  /**
   * One cache entry: the file's text and the modification time it had when read.
   */
  static class CachedFile {
    String contents;
    long lastmod;
  }
  /**
   * Maps path strings to CachedFile entries; readFileCache locks this table for its whole
   * check-and-fill.
   */
  static Hashtable fileCache_ = new Hashtable();

  /**
   * Walks up from the parent class comparing fully qualified names; the class itself and
   * interfaces are not checked, so derivedFrom(Button.class, "java.awt.Component") is true but
   * derivedFrom(Button.class, "java.awt.Button") is false.
   */
  public static synchronized boolean derivedFrom(Class subClass, String superName){
     Class c = subClass.getSuperclass();
     while (c != null) {
        if (c.getName().equals(superName)) return true;
        c = c.getSuperclass();
     }
     return false;
  }
  //----------------------------------------------------

  public void showImageSize(Image i) {
    // A throwaway Button serves as the image observer; sizes print as -1 while the image is not
    // yet loaded.
    Component c = new Button();
    System.out.println("Image width = " + i.getWidth(c));
    System.out.println("Image height = " + i.getHeight(c));
  }
  //----------------------------------------------------

  public static synchronized Image loadImage(String name) {
    Toolkit tk = Toolkit.getDefaultToolkit();
    // Toolkit.getImage returns at once and loads lazily, so the wait on a throwaway Button blocks
    // until the image is ready.
    Button b = new Button();
    Image img = tk.getImage(name);
    if (img != null)
      waitForImage(b, img);
    return img;
  }
  //----------------------------------------------------

  public static synchronized Image loadImage(Component c, String name) {
    Toolkit tk = Toolkit.getDefaultToolkit();
    Image img = tk.getImage(name);
    if (img != null)
      waitForImage(c, img);
    return img;
  }
  //----------------------------------------------------

  public static synchronized void waitForImage(Component c, Image i) {
    // MediaTracker needs a component to observe; ID 0 groups the single image. An interrupt ends
    // the wait silently, so the image may still be incomplete on return.
    MediaTracker t = new MediaTracker(c);
    try {
      t.addImage(i, 0);
      t.waitForID(0);
    }
    catch (InterruptedException x) {
    }
  }
  public static synchronized void waitForImage(Image i) {
    waitForImage(new Button(), i);
  }
  //----------------------------------------------------

  public static String formatPoint(Dimension d) {
    // A Dimension is shown as width then height, for example (640, 480).
    return formatPoint(d.width, d.height);
  }
  public static String formatPoint(int x, int y) {
    StringBuffer sb = new StringBuffer();
    sb.append("(");
    sb.append(Integer.toString(x));
    sb.append(", ");
    sb.append(Integer.toString(y));
    sb.append(")");
    return sb.toString();
  }
  public static String formatPoint(Point p) {
    return formatPoint(p.x, p.y);
  }
  /**
   * Unlike the two-value form, this pads inside the parentheses: ( 1, 2, 3 ).
   */
  public static String formatPoint(int x, int y, int z) {
    return new String("( " + Integer.toString(x) + ", " +
                              Integer.toString(y) + ", " +
                              Integer.toString(z) + " )");
  }
  //----------------------------------------------------

  public static String formatColor(Color c) {
    // Pure red yields (255,0,0), 9 characters, padded with two spaces; (255,255,255) is 13
    // characters and left as is, so shorter values line up in columns.
    String s = new String( "("+c.getRed()+','+
                                  c.getGreen()+','+
                                  c.getBlue()+')');
    if (s.length() < 11) {
      // pad to a width of 11
      for (int foo=0, pad=11-s.length(); foo < pad; foo++)
        s = s + ' ';
      return s;
    }
    else
      return s;
  }
  //----------------------------------------------------

  public static Frame getFrame(Component c) {
    // Returns c itself if it is a Frame, otherwise the nearest Frame ancestor; a null input or no
    // Frame ancestor gives null.
    if (c instanceof Frame) return (Frame)c;
    while (c != null && (c = c.getParent()) != null) {
      if (c instanceof Frame)
        return (Frame)c;
    }
    return null;
  }

  /**
   * Sets the wait cursor on the enclosing Frame and does nothing when there is none; markNotBusy
   * restores the default cursor the same way.
   */
  public static void markBusy(Component c) {
    Frame f = getFrame(c);
    if (f != null)
      f.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }
  public static void markNotBusy(Component c) {
    Frame f = getFrame(c);
    if (f != null)
      f.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
  //----------------------------------------------------

  public static void printIntArray(int[] array) {
    if (array == null) { System.out.println("null"); return; }
    StringBuffer sb = new StringBuffer(1000);
    sb.append("{ ");
    for (int i=0; i < array.length; i++) {
      sb.append(Integer.toString(array[i]));
      if (i != array.length-1)
        sb.append(", ");
      // Once the buffer reaches 70 characters it is printed as a line and restarted, wrapping long
      // arrays.
      if (sb.length() >= 70) {
        System.out.println(sb);
        sb = new StringBuffer();
      }
    }
    if (sb.length() > 0) System.out.print(sb);
    System.out.println(" }");
  }
  //----------------------------------------------------

  public static void print2DIntArray(int[][] array) {
    if (array == null) { System.out.println("null"); return; }
    StringBuffer sb = new StringBuffer(1000);
    for (int j=0; j < array.length; j++) {
      // Row width comes from the first row, so every row must be at least as long as the first.
      for (int i=0; i < array[0].length; i++) {
        int ival = array[j][i];
        String sval = Integer.toString(ival);

        // Single-digit non-negative values get a leading space to align with two-digit ones: a row
        // {3, 12} prints as " 3 12 ".
        if (ival >= 0 && ival < 10)
          sb.append(" ");

        sb.append(sval);
        sb.append(" ");

      }
      sb.append("\n");
    }
    if (sb.length() > 0) System.out.print(sb);
  }

  //----------------------------------------------------
  public static void print3DIntArray(int[][][] array) {
    if (array == null) { System.out.println("null"); return; }
    StringBuffer sb = new StringBuffer(1000);
    for (int k=0; k < array.length; k++) {
      int[][] data = array[k];
      // Each slice is printed as a grid followed by a blank line.
      print2DIntArray(data);
      System.out.println();
    }
    if (sb.length() > 0) System.out.print(sb);
  }
  //----------------------------------------------------
  
  public static void printStringArray(String[] array) {
    System.out.println("Util: string array {");
    if (array != null) {
      for (int i=0; i < array.length; i++)
        System.out.println("  " + array[i]);
    }
    System.out.println("}");
  }
  //----------------------------------------------------
  
  public static void printObjectArray(Object[] array) {
    System.out.println("Util: object array {");
    if (array != null) {
      for (int i=0; i < array.length; i++)
        System.out.println("  " + array[i]);
    }
    System.out.println("}");
  }
  //----------------------------------------------------
  
  public static void copyFile(String src, String dest) throws IOException { 
    copyFile(new File(src), new File(dest));
  }
  public static void copyFile(File src, File dest) throws IOException { 
    FileInputStream fis = new FileInputStream(src);
    try {
      FileOutputStream fos = new FileOutputStream(dest);
      try {
        // Copies in 1 KB chunks, overwriting dest; the finally blocks close both streams even when
        // a read or write throws, and the exception still propagates.
        byte[] buf = new byte[1024];
        int i = 0;
        while ((i = fis.read(buf)) != -1) {
          fos.write(buf, 0, i);
        }
      }
      finally {
        fos.close();
      }
    }
    finally {
      fis.close();
    }
  }
  
  //----------------------------------------------------

  public static byte[] readFile(String path) {
    try {
      File f = new File(path);
      long len = f.length();
      // Files over 150000 bytes are refused with null, which also keeps the int cast in range. A
      // missing file reports length 0, but opening it then fails, which also gives null.
      if (len > 150000)
        return null;
      byte[] bytes = new byte[(int)len];
      DataInputStream in = new DataInputStream(new FileInputStream(path));
      try {
        in.readFully(bytes);
      }
      finally {
        in.close();
      }
      return bytes;
    }
    catch (Throwable t) {
      return null;
    }
  }
  //----------------------------------------------------
  
  public static boolean writeFile(String path, String body) {
    try {
      PrintWriter pw = new PrintWriter(new FileWriter(path));
      // println ends the file with a line separator after body.
      pw.println(body);
      pw.flush();
      pw.close();
      return true;
    }
    catch(Exception xc) {
      xc.printStackTrace();
    }
    
    return false;
  }
  //----------------------------------------------------

  public static boolean writeFile(String path, byte[] bytes) {
    try {
      File f = new File(path);
      
      /// skip if its a directory
      if (f.exists() && f.isDirectory())
        return false;
      else {
        /// make sure parent path exists
        File dir = f.getParentFile();
        // Missing parent directories are created so a write into a new folder succeeds; a bare
        // file name has no parent and skips this.
        if (dir != null && !dir.exists())
          dir.mkdirs();
      }

      BufferedOutputStream out = 
            new BufferedOutputStream(new FileOutputStream(path));
      out.write(bytes);
      out.flush();
      out.close();
      return true;
    }
    catch (Exception xc) {
      xc.printStackTrace();
    }
    return false;
  }
  //----------------------------------------------------

  public static boolean appendToFile(String path, String text) {
    if (path == null || text == null)
      throw new NullPointerException();
    // The whole file is read and rewritten through the String writeFile, which adds a line
    // separator, rather than opened for append; a null read result returns false without writing.
    String contents = Strings.readFile(path);
    if (contents == null) 
      return false;
    return Util.writeFile(path, contents + text);
  }
  //----------------------------------------------------
  
  /** Returns the contents of the file denoted by 'path'.
    * Returns an empty string if the file doesn't exist or cannot be read.
    * Caches and reuses requests where possible.
    * This method is thread safe.
    **/
  public static String readFileCache(String path) {
    try {
      // The lock spans the existence check, the staleness test and the reload, so concurrent calls
      // for the same file do not both read it, and all cache reads run one at a time.
      synchronized (fileCache_) {
        File f = new File(path);
        if (!f.exists())
          return "";
  
        // Files over 30000 bytes are not read; callers get the literal text file too big instead
        // of the contents.
        if (f.length() > 30000)
          return "file too big";
          
        CachedFile cf = (CachedFile)fileCache_.get(path);
        if (cf != null) {
          // A cached entry is reused while the file's modification time is no newer than the
          // stored one; a later timestamp causes a reread that replaces the entry.
          if (f.lastModified() <= cf.lastmod) {
            return cf.contents;
          }
          else {
            // fall through and try again
          }
        }
        
        cf = new CachedFile();
        String contents = Strings.readFile(path);
        if (contents == null) {
          contents = "";
        }
        cf.contents = contents;
        cf.lastmod = f.lastModified();
        fileCache_.put(path, cf);
        return contents;
      }
    }
    catch (Exception xc) { }
    return "";
  }

  //----------------------------------------------------

  /** Returns exception.printStackTrace() into a String **/
  public static String printException(Throwable t) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The writer is flushed so the whole trace reaches the byte buffer; the bytes are decoded with
    // the platform default charset.
    PrintWriter pw = new PrintWriter(out);
    t.printStackTrace(pw);
    pw.flush();
    pw.close();
    return out.toString();
  }
  //----------------------------------------------------------------------------

  public static String formatTime(long sec) {
    StringBuffer sb = new StringBuffer();
    
    // Each unit is split off by integer division; once a larger unit appears, smaller ones print
    // even when zero. 3725 gives 1 hour 2 minutes 5 seconds, 86400 gives 1 day 0 hours 0 minutes 0
    // seconds, and 45 gives 45 seconds.
    long days = sec / 86400;
    if (days > 0) {
      sb.append(Long.toString(days));
      sb.append(days==1?" day ":" days ");
      sec -= days * 86400;
    }
    
    long hours = sec / 3600;
    if (hours > 0) {
      sec -= hours * 3600;
    }
    if (days > 0 || hours > 0) {
      sb.append(Long.toString(hours));
      sb.append(hours==1?" hour ":" hours ");
    }
    
    long min = sec / 60;
    if (min > 0) {
      sec -= min * 60;
    }
    if (days > 0 || hours > 0 || min > 0) {
      sb.append(Long.toString(min));
      sb.append(min==1?" minute ":" minutes ");
    }

    sb.append(Long.toString(sec));
    sb.append(sec==1?" second":" seconds");
    return sb.toString();
  }
  //----------------------------------------------------------------------------
  
  /** kludge.. eliminates the "hours" "minutes" "seconds" words. **/
  public static String formatTimeShort(long sec) {
    StringBuffer sb = new StringBuffer();
    
    // Same split as formatTime, but hours, minutes and seconds are joined by colons with no zero
    // padding while days keep their word: 3725 gives 1:2:5 and 90061 gives 1 day 1:1:1.
    long days = sec / 86400;
    if (days > 0) {
      sb.append(Long.toString(days));
      sb.append(days==1?" day ":" days ");
      sec -= days * 86400;
    }
    
    long hours = sec / 3600;
    if (hours > 0) {
      sec -= hours * 3600;
    }
    sb.append(Long.toString(hours));
    sb.append(":");
    
    long min = sec / 60;
    if (min > 0) {
      sec -= min * 60;
    }
    sb.append(Long.toString(min));
    sb.append(":");

    sb.append(Long.toString(sec));
    return sb.toString();
  }
  
  //----------------------------------------------------------------------------

  public static byte[] pack3DIntArray(int[][][] data) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      
      // Dimensions come from data[0] and data[0][0], so the array must be non-empty and
      // rectangular, and each size must fit in 0..32767 so unpack3DIntArray, which reads signed
      // shorts, can rebuild it.
      int w1 = data.length;
      int w2 = data[0].length;
      int w3 = data[0][0].length;
      out.writeShort(w1);
      out.writeShort(w2);
      out.writeShort(w3);
      // Layout: three shorts, then one int per cell with the first index varying fastest and the
      // last slowest; a 2x3x4 array packs to 6 + 96 = 102 bytes.
      for (int k=0; k < w3; k++) {
        for (int j=0; j < w2; j++) {
          for (int i=0; i < w1; i++) {
            out.writeInt(data[i][j][k]);
          }
        }
      }
      
      return bout.toByteArray();
    }
    catch (Exception xc) {
      xc.printStackTrace();
    }
    return null;
  }
  //----------------------------------------------------------------------------
  
  public static int[][][] unpack3DIntArray(byte[] data) {
    try {
      ByteArrayInputStream bin = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bin);
      
      // Reads the header and cells in exactly the order pack3DIntArray wrote them; short input
      // throws inside the try and gives null.
      int w1 = in.readShort();
      int w2 = in.readShort();
      int w3 = in.readShort();
      int[][][] result = new int[w1][w2][w3];
      for (int k=0; k < w3; k++) {
        for (int j=0; j < w2; j++) {
          for (int i=0; i < w1; i++) {
            result[i][j][k] = in.readInt();
          }
        }
      }
      
      return result;
    }
    catch (Exception xc) {
      xc.printStackTrace();
    }
    return null;
  }
  //----------------------------------------------------------------------------

  public static byte[] packShortArray(short[] data) {
    // A null array packs to zero bytes, which unpackShortArray turns into an empty array rather
    // than null.
    if (data == null)
      return new byte[0];
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);

      // Layout: a 4-byte count, then 2 bytes per value, so {1, 2} packs to 8 bytes.
      out.writeInt(data.length);
      for (int i=0; i < data.length; i++) {
        out.writeShort(data[i]);
      }
      
      return bout.toByteArray();
    }
    catch (Exception xc) {
      xc.printStackTrace();
    }
    return null;    
  }
  //----------------------------------------------------

  public static short[] unpackShortArray(byte[] data) {
    try {
      if (data == null || data.length == 0)
        return new short[0];
      
      ByteArrayInputStream bin = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bin);

      // A negative count or input shorter than the count requires throws inside the try, giving
      // null.
      int len = in.readInt();
      short[] result = new short[len];
      for (int i=0; i < len; i++) {
        result[i] = in.readShort();
      }
      
      return result;
    }
    catch (Exception xc) {
      xc.printStackTrace();
    }
    return null;    
  }
  //----------------------------------------------------------------------------

  public static byte[] packStringArray(String[] data) {
    if (data == null)
      return new byte[0];
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);

      // Layout: a 4-byte count, then each string via writeUTF as a 2-byte length and modified
      // UTF-8 bytes; a null element or one over 65535 encoded bytes throws and the method returns
      // null.
      out.writeInt(data.length);
      for (int i=0; i < data.length; i++) 
        out.writeUTF(data[i]);
      
      return bout.toByteArray();
    }
    catch (Exception xc) {
      xc.printStackTrace();
    }
    return null;
  }
  //----------------------------------------------------

  public static String[] unpackStringArray(byte[] data) {
    try {
      if (data == null || data.length == 0)
        return new String[0];
      
      ByteArrayInputStream bin = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bin);

      // Mirrors packStringArray; zero-length input is taken as the packed form of null and gives
      // an empty array.
      int len = in.readInt();
      String[] result = new String[len];
      for (int i=0; i < len; i++)
        result[i] = in.readUTF();
      
      return result;
    }
    catch (Exception xc) {
      xc.printStackTrace();
    }
    return null;    
  }
  //----------------------------------------------------------------------------

  // for debugging; 
  public static String printByteArray(byte[] data) {
    // Arrays over 20000 bytes give null; otherwise bytes print as signed decimals, each followed
    // by a comma and space, the last one included.
    if (data.length > 20000)
      return null;
    else {
      StringBuffer sb = new StringBuffer(data.length * 3);
      for (int i=0; i < data.length; i++) {
        sb.append(Byte.toString(data[i]));
        sb.append(", ");
      }
      return sb.toString();
    }
  }
  //----------------------------------------------------------------------------
  
  public static void print(Object[] objs){
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    // Elements are joined by comma and space inside brackets, for example [a, null, b].
    for(int i=0; i<objs.length; i++){
      sb.append(objs[i]);
      if(i<objs.length-1) sb.append(", ");
    }
    sb.append("]");
    
    System.out.println(sb.toString());
  }
    
  //----------------------------------------------------------------------------
  
  public static void printProperties(Properties p){
    System.out.println("java.util.Properties:");
    Enumeration e = p.propertyNames();
    while(e.hasMoreElements()){
      String name = (String)e.nextElement();
      System.out.println(name+" = "+p.getProperty(name));
    }
  }

  //----------------------------------------------------------------------------
 
  /** apply an ImageFilter to an image. **/
  public static Image filterImage(Image src, ImageFilter filter) {
    // The result is a new image built from the filtered producer; the filter runs when the image
    // is produced, not here.
    return Toolkit.getDefaultToolkit().createImage
      (new FilteredImageSource(src.getSource(), filter));
  }
  
  //----------------------------------------------------------------------------
  
  public static void main(String[] args){
    // Round-trips a few strings, an empty one among them, through packStringArray and
    // unpackStringArray; dashes mark each end so empty strings stay visible.
    String[] names = new String[]{"Bob", "asldkfasldfj", "", "\0xfff", "\"\""};
    byte[] data = packStringArray(names);
    String[] names2 = unpackStringArray(data);
    System.out.println("before:");
    for(int i=0; i<names.length; i++){
      System.out.println("  -"+names[i]+'-');
    }
    System.out.println("after:");
    for(int i=0; i<names2.length; i++){
      System.out.println("  -"+names2[i]+'-');
    }
  }
}
