package wyvern.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Static string, array and compression helpers.
 */
public class Strings
{
    /**
     * Returns the number of times 'c' appears in 's'.
     *
     * @param s    The string to count the occurrences of 'c' in
     * @param c    The character to look for
     * @return An integer value for the number of occurrences
     */
    public static int occurrencesOf (String s, char c) {
      // A null string counts as zero occurrences.
      if (s == null) return 0;

      int count = 0;
      int len = s.length();

      for (int i=0; i<len; i++) {
        if (s.charAt(i) == c) count++;
      }

      return count;
    }

    /**
     * Concatenates the tokens of the string tokenizer into a single
     * string separated by spaces.
     *
     * @param stok    The string tokenizer for the concatenation
     * @return The concatenated, trimmed string
     */
    public static String concat (StringTokenizer stok) {
      StringBuffer sb = new StringBuffer (128);
      
      while (stok.hasMoreTokens()) {
      	sb.append (stok.nextToken());
      	sb.append (" ");
      }

      // trim removes the trailing separator. No tokens gives "".
      return sb.toString().trim();
    }
    
    public static String concat (String[] strings) {
      return concat (strings, 0);
    }
    
    /**
     * Returns null for a null array or an index outside it, which covers every index of an empty
     * array.
     */
    public static String concat (String[] strings, int index) {
      if (strings == null || index < 0 || index >= strings.length) return null;
      
      return concat (strings, index, strings.length);
    }

    /**
     * No bounds check on start or end. start >= end gives "", and null elements are appended as
     * "null".
     */
    public static String concat (String[] strings, int start, int end) { //start is included, end is excluded.
      if (strings == null) return null;

      StringBuffer sb = new StringBuffer (512);
      sb.append ("");
      
      for (int i=start; i<end; i++) {
      	sb.append(strings[i]);
      	sb.append(" ");
      }

      return sb.toString().trim();
    }
    
    public static String[] tokenize (String input) {
      StringTokenizer st = new StringTokenizer (input);
      // The token count is taken before reading, so the array is exactly filled.
      String[] tokens = new String[st.countTokens()];

      int count = 0;
      
      while (st.hasMoreTokens()) {
      	tokens[count++] = st.nextToken();
      }
      
      return tokens;
    }

    /**
     * Replaces the first occurrence of 'oldstr' with 'newstr' in
     * the string 's'.  Matching is case-sensitive unless 'ignoreCase'
     * is set; then the case of the matched text is applied to 'newstr'
     * (so improper replacement may occur)
     */
    public static String substitute (String text, String oldstr, String newstr) {
      return substitute (text, oldstr, newstr, false);
    }
    
    /**
     * The replacement is a no-op when any argument is null or oldstr equals newstr. An empty
     * oldstr matches at index 0, so newstr goes at the front.
     */
    public static String substitute (String s, String oldstr, String newstr,
                                     boolean ignoreCase) {
      
      //eliminate cases where we can't do the substitution
      if (s == null ||
          oldstr == null ||
          newstr == null ||
          oldstr.equals (newstr)) return s;
      
      //create the lowercase versions of the strings for case matching
      String lower = null;
      String l_oldstr = null;
      int index;
      
      if (ignoreCase) {
        lower = s.toLowerCase();
        l_oldstr = oldstr.toLowerCase();
        index = lower.indexOf (l_oldstr);
      } else {
        index = s.indexOf (oldstr);
      }

      //we didn't find the substring we're looking for
      if (index == -1) return s;

      int sublen = oldstr.length();
      String start = s.substring (0, index);
      String end = s.substring (index+sublen);

      // The case of the matched text is copied onto newstr. With "the"→"a" and ignoreCase, "THE
      // cat" becomes "A cat" and "The cat" becomes "A cat". A match with no lowercase letters,
      // such as "%1", counts as all caps.
      if (ignoreCase) {
        String middle = s.substring (index,index+sublen);
        
        if (isAllCaps (middle)) {
          newstr = makeAllCaps (newstr);
        } else if (isCapitalized (middle) && newstr.length() > 0) {
          newstr = capitalize (newstr);
        }
      }

      return (new StringBuffer()).append(start).append(newstr).append(end).toString();
    }

    /**
     * Replaces all occurrences of orig with newstr in the string s,
     * while preserving capitalization in newstr.
     */
    public static String replaceString(String s, String orig, String newstr) {
      return replaceString(s, orig, newstr, false);
    }
    
    public static String replaceString(String s, String oldstr, String newstr, boolean ignoreCase) {

      //eliminate cases where we can't do the substitution
      if (s == null ||
          oldstr == null ||
          newstr == null ||
          oldstr.equals (newstr)) return s;

      // If newstr contains oldstr, every pass would find a fresh match, so the input is returned
      // with nothing replaced. An empty oldstr also stops here.
      if (newstr.indexOf(oldstr) != -1) return s;
      if (ignoreCase && newstr.toLowerCase().indexOf(oldstr.toLowerCase()) != -1) return s;
      
      //create the lowercase versions of the strings for case matching
      String lower = null;
      String l_oldstr = null;
      int index;
      
      if (ignoreCase) {
        lower = s.toLowerCase();
        l_oldstr = oldstr.toLowerCase();
        index = lower.indexOf (l_oldstr);
      } else {
        index = s.indexOf (oldstr);
      }

      //we didn't find the substring we're looking for
      if (index == -1) return s;

      int sublen = oldstr.length();
      String start = s.substring (0, index);
      String end = s.substring (index+sublen);

      String replacement = newstr;

      if (ignoreCase) {
        String middle = s.substring (index,index+sublen);
        
        if (isAllCaps (middle)) {
          replacement = makeAllCaps (newstr);
        } else if (isCapitalized (middle) && newstr.length() > 0) {
          replacement = capitalize (newstr);
        }
      }

      String s1 = (new StringBuffer()).append(start).append(replacement).append(end).toString();
      return replaceString(s1, oldstr, newstr, ignoreCase);
    }
    
    /**
     * Returns a string made of 'c' repeated 'repeats' times.
     *
     * @param c The character to repeat
     * @param repeats The number of repetitions
     * @return The repeated string
     */
    public static String create (char c, int repeats) {
      // A negative repeats makes the StringBuffer constructor throw NegativeArraySizeException.
      StringBuffer sb = new StringBuffer (repeats);

      for (int i=0; i<repeats; i++) {
      	sb.append(c);
      }

      return sb.toString();
    }

    public static String create (String s, int repeats) {
      StringBuffer sb = new StringBuffer (repeats);
      
      for (int i=0; i<repeats; i++) {
        sb.append(s);
      }
      
      return sb.toString();
    }

    /**
     * Right-pads with spaces. Text already at least size long is returned as is, not truncated.
     * pad("dog", 10) gives "dog" plus 7 spaces.
     */
    public static String pad (String text, int size) {
      if (text.length() >= size) return text;

      int padding = size - text.length();
      return (new StringBuffer()).append(text).append(create (' ', padding)).toString();
    }
    
    /**
     * Returns a string padded on the left to 'size' with spaces
     *
     * @param text The string to pad
     * @param size The total size of the returned string
     * @return The right-aligned string
     */
    public static String rpad (String text, int size) {
      if (text.length() >= size) return text;

      int padding = size - text.length();
      return (new StringBuffer()).append(create (' ', padding)).append(text).toString();
    }
    
    
    
    /**
     * Capitalizes the first character of the indicated string
     *
     * @param str	The string to capitalize
     * @return The capitalized string
     */
    public static String capitalize (String str) {
      // Null and "" both return null, not "". A first character with no uppercase form stays as it
      // is, so "1234" comes back unchanged.
      if (str == null || str.length() == 0) return null;

      char first = str.charAt (0);

      if (Character.isUpperCase (first)) return str;
      return (new StringBuffer()).append(Character.toUpperCase (first)).append(str.substring (1)).toString();
    }

    
    /**
     * Uncapitalizes the first character of the indicated string
     *
     * @param str	The string to uncapitalize
     * @return The uncapitalized string
     */
    public static String uncapitalize (String str) {
      if (str == null || str.length() == 0) return null;

      char first = str.charAt (0);

      if (Character.isLowerCase (first)) return str;
      return (new StringBuffer()).append(Character.toLowerCase (first)).append(str.substring (1)).toString();
    }
    
    
    /**
     * Determines if the provided string is in all caps
     *
     * @param s	The string to test
     * @return True if the string is all caps
     * @see String#toUpperCase
     */
    public static boolean isAllCaps (String s) {
      // Only lowercase letters fail the test, so "CAN'T", "123" and "" are all caps.
      int len = s.length();
      
      for (int i=0; i<len; i++) {
        if (Character.isLowerCase (s.charAt (i))) return false;
      }
      
      return true;
    }
    
    
    /**
     * Determines if the provided string is capitalized
     *
     * @param s	The string to test
     * @return True if the string is capitalized
     * @see capitalize
     */
    public static boolean isCapitalized (String s) {
      // Throws StringIndexOutOfBoundsException on "".
      return Character.isUpperCase (s.charAt (0));
    }

    
    /**
     * Uppercases the contents of the provided string
     *
     * @param s	The string to make all caps
     * @return The new upper cased string
     */
    public static String makeAllCaps (String s) {
      int len = s.length();
      StringBuffer sb = new StringBuffer (len);
      
      for (int i=0; i<len; i++) {
        sb.append(Character.toUpperCase (s.charAt (i)));
      }
      
      return sb.toString();
    }

    
    /**
     * Decide whether or not the given character is a vowel.
     */
    public static boolean isVowel (char c) {
      // Only ASCII a, e, i, o and u in either case count. 'y' is not a vowel.
      for (int i=0; i<vowels_.length; i++) {
        if (c == vowels_[i]) return true;
      }

      return false;
    }

    
    /**
     * Checks to see if the string array contains the given string.
     */
    public static final boolean contains (String[] array, String s) {
      // s may be null, which gives false, but a null element in array throws.
      for (int i=0; i<array.length; i++) {
        if (array[i].equals(s)) return true;
      }

      return false;
    }
    
    public static String captureStackTrace (Throwable cause) {
      if (cause == null) return "null";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      PrintStream out = new PrintStream (bytes);
      cause.printStackTrace (out);
      // Decoded with the platform default charset.
      return bytes.toString();
    }

    /**
     * Fits elem into exactly size characters. null becomes size spaces, and longer text is cut:
     * "internationalization" at 10 gives "internatio".
     */
    public static String printField(String elem, int size) {
      if (elem == null) return Strings.pad(" ", size);

      int len = elem.length();

      if (len == size) return elem;
      if (len < size) return Strings.pad(elem, size);

      //truncate
      return elem.substring(0, size);
    }
    
    /**
     * Reads the entire contents of the file located at 'path' and returns
     * them as a string.
     */
    public static String readFile (String path) {
      // Line endings come back as "\n", and a final "\n" is added even when the file lacks one.
      // Any failure prints the trace and returns null.
      try {
        File f = new File (path);
        StringBuffer sb = new StringBuffer ((int) f.length());
        BufferedReader in = new BufferedReader (new FileReader (f));
        
        for (;;) {
          String line = in.readLine();
          if (line == null) break;
          sb.append (line);
          sb.append ("\n");
        }
        
        in.close();
        return sb.toString();
      } catch (Exception xc) {
        xc.printStackTrace();
        return null;
      }
    }
    
    /**
     * compatible=true writes the raw zlib format that uncompress's InflaterInputStream reads.
     * false writes GZIP, which carries its own header.
     */
    public static byte[] compress (byte[] b, boolean compatible) {
      try {
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        DeflaterOutputStream gzip;

        if (compatible) {
          gzip = new DeflaterOutputStream (outBuffer);
        } else {
          gzip = new GZIPOutputStream (outBuffer);
        }
        
        gzip.write(b);
        // close finishes the deflate stream. Reading the buffer before this would miss the final
        // block.
        gzip.close();
        byte[] zipped = outBuffer.toByteArray();
        outBuffer.reset();
        return zipped;
      } catch (Exception xc) {
        xc.printStackTrace();
        return null;
      }
    }

    /**
     * Reads until read returns -1. An IOException, including on data that isn't zlib, is rethrown
     * unchecked.
     */
    public static byte[] uncompress (byte[] b) {
      try {
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        ByteArrayInputStream inBuffer = new ByteArrayInputStream(b);
        InflaterInputStream gunzip = new InflaterInputStream(inBuffer);
        byte[] buffer = new byte[256];
        int n;

        while ((n = gunzip.read(buffer)) >= 0) {
          outBuffer.write(buffer, 0, n);
        }

        gunzip.close();
        return outBuffer.toByteArray();
      } catch (IOException iox) {
        throw new RuntimeException("ZLIB decompression failure: " + iox);
      }
    }

    public static String formatStringArray (String[] strings) {
      if (strings == null) return "null";
      if (strings.length == 0) return "[]";
      else {
        StringBuffer sb = new StringBuffer(250);
        sb.append ("[\n");

        for (int i=0; i<strings.length; i++) {
          sb.append ("  ").append(strings[i]).append("\n");
        }

        sb.append ("]\n");
        return sb.toString();
      }
    }
    
    public static void printStringArray (String[] strings) {
      System.out.println(formatStringArray(strings));
    }

    public static void printArray (Object[] objects) {
      if (objects == null) {
        System.out.println("null");
        return;
      }
      
      // After the message, "[]" is printed as well.
      if (objects.length == 0) System.out.println("zero-length array");

      System.out.print("[");
      
      for (int i=0; i<objects.length; i++) {
        System.out.print(objects[i]);
        if (i < objects.length-1) System.out.print(", ");
      }

      System.out.println("]");
    }

    /**
     * Truncates rather than rounds to two decimals: 6020/10000 → 0.602 → 6020 → 60.2. When num2 is
     * 0, NaN casts to 0 and infinity casts to Integer.MAX_VALUE.
     */
    public static String percent (double num1, double num2) {
      double fraction = num1/num2;
      int value = (int) (fraction*10000);
      double percent = (double) value/100;

      return Double.toString(percent);
    }
    
    /**
     * Rounds to two decimals, ties going to even: 37.2342098 → 3723.42098 → 3723 → 37.23.
     */
    public static String formatDouble (double d) {
      d *= 100;
      d = Math.rint(d);
      d /= 100;

      return Double.toString(d);
    }

    public static String formatInt (long number) {
    	// Uses the default locale's grouping, so the output depends on the locale, for example
    	// "1,234,567".
    	NumberFormat format = NumberFormat.getInstance();
      format.setParseIntegerOnly(true);
    	return format.format(number);
    }

    /**
     * Given a subject, splits it off into each of its
     * possible categories.  For example, given
     *
     *   com.example.wyvern.players.foo
     *
     * would be split into
     *
     *   com.
     *   com.example.
     *   com.example.wyvern.
     *   com.example.wyvern.players.
     *   com.example.wyvern.players.foo
     */
    public static String[] splitSubject (String subject) {
      // Gives one piece per '.' plus the full subject. "communication" gives just itself, "" gives
      // {""}, and a trailing '.' makes the last two pieces equal.
      if (subject == null) throw new NullPointerException("null subject");
      
      int count = 1;
      
      for (int i=0; i<subject.length(); i++) {
      	if (subject.charAt(i) == '.') count++;
      }

      String[] pieces = new String[count];
      count = 0;
      
      for (int i=0; i<subject.length(); i++) {
      	if (subject.charAt(i) == '.') pieces[count++] = subject.substring(0,i+1);
      }
      
      // The last slot is always the whole subject.
      pieces[count] = subject;
      return pieces;
    }

    public static void main (String args[]) {
      split("com.example.wyvern.players.foo");
      split("communication");
      split("");
      
      double d = 37.2342098;
      System.out.println("orig: " + d + ", format: " + formatDouble(d));
      System.out.println("---------------------------");
      System.out.println(percent(301*20, 10000));
      System.out.println("paladin tests:");
      System.out.println("----------------------");
      String ss = "I am THE person who casts THE spells.";
      System.out.println(replaceString(ss, "the", "a", true));

      ss = "I can't tell you how happy I am that he can't do it.";
      System.out.println(replaceString(ss, "can't", "can not", true));
      
      System.out.println("----------------------");
      System.out.println("making all caps:");
      System.out.println("xsdflkj => " + makeAllCaps("xsdflkj"));
      System.out.println("FOo! => " + makeAllCaps("FOo!"));
      System.out.println("@#$q# => " + makeAllCaps("@#$q#"));
      System.out.println("is \"CAN'T\" all caps? => " +
                         isAllCaps("CAN'T"));

      String field1 = Strings.printField("dog", 10);
      String field2 = Strings.printField("internationalization", 10);
      String field3 = Strings.printField("0123456789", 10);
    
      System.out.println("XXX" + field1 + "XXX");
      System.out.println("XXX" + field2 + "XXX");
      System.out.println("XXX" + field3 + "XXX");

      String s1 = "You can't teach %1 new tricks.";
      String oldstr = "%1";
      String newstr = "an old dog";

      System.out.println(substitute (s1, oldstr, newstr));

      String argle = "0123456789";
      String bargle = "          ";

      System.out.println(Strings.pad(argle, 20) + argle);
      System.out.println(bargle + argle);
      
      String[] words = {"There", "once", "was", "a", "man", "from", "Nantucket"};
      System.out.println(concat (words));
      System.out.println(concat (words, 3));
      System.out.println(concat (words, 0, 5));

      System.out.println("hoser capitalized is: " + capitalize ("hoser"));
      System.out.println("Wyvern uncapitalized is: " + uncapitalize ("Wyvern"));
      System.out.println("1234 capitalized is: " + capitalize ("1234"));
    }

    private static final void split (String s) {
      String[] subjects = splitSubject(s);
      System.out.println(s + ":\n");
      
      for (int i=0; i<subjects.length; i++) {
      	System.out.println("  - " + subjects[i]);
      }

      System.out.println();
    }

    static char[] vowels_ = {'a','A','e','E','i','I','o','O','u','U'};
}
