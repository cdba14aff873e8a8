package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.util.Base64;
import com.valbeza.util.Cancelable;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class represents the data contained in a jar file's manifest.
 */
public class JarManifest
    implements Cancelable {
	
	  // keys for manifest attributes
  public static final String Name = "Name";
  public static final String DigestAlgorithms = "Digest-Algorithms";
  public static final String SHADigest = "SHA-Digest";
  public static final String MD5Digest = "MD5-Digest";

  public static final String ManifestVersion = "Manifest-Version";

  public static final String ManifestVersionNumber = "1.0";

  public static final String MetaInformationPathname = "META-INF";
  
  // names and characters used to parse manifest
	static final String ManifestFilename = "MANIFEST.MF";
  static final char Space = ' ';
  static final char Colon = ':';
  static final int CarriageReturn = 13;
  static final int EOL = 10;
  static final int EOF = -1;
  
  static final String JarManifestLogFilename = "jarmanifest";
  /**
   * Shared by every instance; each constructor replaces it with a new Log, and that Log records
   * only once its file exists.
   */
  private static Log jarManifestLog = null;
  
  /**
  * For older files without META-INF/MANIFEST.MF, isJar is false even
  * if the filename is foo.jar.
  */
  boolean isJar;
	InputStream in; // for parsing exising manifest

  /**
  * manifest is a vector of manifest entries.
  */
	Vector manifest;
  
  /**
  * headerSection is the top of the manifest.
  */
  Properties headerSection;
  
  /**
   * Two levels of pushback: pushBack holds a parser-level token and pushBackRaw holds the byte
   * read after a lone CR. nextToken returns the parser token first.
   */
  boolean isPushedBack;
  int pushedBackToken;
  boolean isPushedBackRaw;
  int pushedBackTokenRaw;
  /**
   * Counts EOL tokens read from the stream, starting at 1, and is used only in error messages.
   */
  int lineNumber;

  boolean canceled;

  public boolean isJar() {
    return isJar;
  }

 

  public Properties getHeader() {
    return headerSection;
  }

  void addHeader(String name, String value) {
    if (headerSection == null) {
      headerSection = new Properties();
    }
    headerSection.put(name, value);
  }

  /**
   * Vector.clone is shallow, so callers get their own list but share the section Properties
   * objects with this manifest.
   */
  public List getItems() {
    // XXX why a clone?
    // XXX Vector or List?
    return (Vector)manifest.clone();
  }

  /**
   * Drops only the sections; the header section is kept.
   */
  public void clear() {
    manifest = new Vector();
  }

  /**
   * Ignored once canceled, so a canceled parse keeps only the sections read so far.
   */
  public void addSection(Properties values) {
    if (!canceled) {
      manifest.add(values);
    }
  }

  /**
  * Write the manifest to the stream.
  */
  public void write(ZipOutputStream zos)
    throws Exception
    {
    isJar = true; // should always be the case when we're writing
    if (!canceled) {
      zos.putNextEntry(new ZipEntry(getManifestPathname()));
      PrintWriter pw = new PrintWriter(zos);
      write(pw);
      if (System.getProperty("java.version").compareTo("1.2") < 0) {
        // don't flush in 1.1.8 and earlier
        pw.close();
      } else {
        pw.flush();
      }
      zos.closeEntry();
    }
  }

  /**
  * Write the manifest to the stream.
  */
  public void write(OutputStream os)
    throws Exception
  {
    if (!canceled) {
      PrintWriter pw = new PrintWriter(os);
      write(pw);
      if (System.getProperty("java.version").compareTo("1.2") < 0) {
        // don't flush in 1.1.8 and earlier
        pw.close();
      } else {
        pw.flush();
      }
    }
  }

  /**
  * Write the manifest to the stream.
  */
  public void write(PrintWriter pw)
    throws Exception
    {
    if (manifest != null) {
      if (!canceled) {
      	pw.println(ManifestVersion + ": " + ManifestVersionNumber); // make sure first line

        // write header section from a property list copy of it
        if (headerSection != null) {
          PropertyList pl = new PropertyList(headerSection);
          if (pl != null) {
            Iterator names = pl.propertyNamesList().iterator();
            while (names.hasNext()) {
              String name = (String)names.next();
              String value = headerSection.getProperty(name, "");
              if (!ManifestVersion.equals(name)) {
                pw.println(name + ": " + value);
              }
            }
          }
        }
        // A blank line ends the header section; the parser treats the first section of a stream as
        // the header.
        pw.println();
        
        Iterator it = manifest.iterator();
        while (it.hasNext()
               && !canceled
               ) {
          Properties p = (Properties)it.next();
          // Every section is written with exactly these four attributes in this order; any other
          // keys in the Properties are not written.
          writeAVPair(p, Name, pw);
          writeAVPair(p, DigestAlgorithms, pw);
          writeAVPair(p, SHADigest, pw);
          writeAVPair(p, MD5Digest, pw);
          pw.println();
          
          TimeSharer.yield();
        }
      }
    }
  }
  
  public void writeAVPair(Properties p, String key, PrintWriter pw)
    throws Exception
    {
    String value = p.getProperty(key);
    if (value != null) {
      pw.println(key + ": " + value);
    }
  }
  
  /**
  * Create a manifest section from an actual file name and a filename to
  * store in the manifest.
  */
  public static Properties createSection(String actualFilename, String manifestFilename) {
    Properties p = null;
    FileInputStream fis = null;
    try {
      File f = new File(actualFilename);
      fis = new FileInputStream(f.getPath());
      MessageDigest sha = MessageDigest.getInstance("SHA");
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      DigestInputStream dis1 = new DigestInputStream(fis, sha);
      // dis2 reads through dis1, so each byte read feeds both SHA and MD5 in one pass. The digests
      // are taken only after the loop reaches the end of the file.
      DigestInputStream dis2 = new DigestInputStream(dis1, md5);

      byte[] bytes = new byte[30000];
      long totalBytesRead = 0;
      int bytesRead = dis2.read(bytes);
      totalBytesRead += bytesRead;
      // read returns -1 at end of file, which ends the loop.
      while (bytesRead > 0) {
        TimeSharer.yield();
        bytesRead = dis2.read(bytes);
        totalBytesRead += bytesRead;
      }
      log("totalBytesRead: " + String.valueOf(totalBytesRead));

      // manifest names use '/' as the separator
      manifestFilename = manifestFilename.replace(File.separatorChar, '/');
      // colons separate attributes from values, so replace them
      manifestFilename = manifestFilename.replace(':', '|');

      // On Windows a stored name such as lib\a:b.txt is written as lib/a|b.txt.
      p = new Properties();
      p.put(Name, manifestFilename);
      p.put(DigestAlgorithms, "SHA MD5");
      p.put(SHADigest, base64(dis1));
      p.put(MD5Digest, base64(dis2));
      
      log("created section for " + manifestFilename
        + " (" + actualFilename + ")"
      );

      dis2.close();
      dis1.close();
      fis.close();

    }
    catch (Exception e) {
      log("Error adding entry to manifest " + manifestFilename);
      log(e);
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
        }
      }
    }
    // Null if the file can't be read or a digest algorithm is unavailable; addSection does not
    // check for null.
    return p;
  }

  /**
  * Parse the manifest we found in the .jar (zip) file. This method will
  * reset this object to the state of what's in the manifest.
  */
  public void parseManifest(InputStream manifestIn)
    throws JarException
    {
    isJar = true; // should always be the case when we're parsing since if no manifest then probably not a jar file
    lineNumber = 1;
    log("started to parse manifest");
    try {
      in = manifestIn;
      try {
        // The first section of the stream, if any, becomes the header, and each later one is added
        // as a file section.
        if (moreTokens()) {
          headerSection = parseSection();
        }
        log("starting to add sections");
        while (moreTokens()
        			 && !canceled
        			 ) {
          addSection(parseSection());
          TimeSharer.yield();
        }
        log("finished adding sections");
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        throw new JarException("Unable to parse manifest at line " + lineNumber + ": " + ioe);
      }
      // The given stream is closed here when parsing succeeds.
      in.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new JarException("Manifest stream not readable: " + e);
    }
    log("finished parsing manifest");
  } // parseManifest

  public static String getManifestPathname() {
    return MetaInformationPathname + "/" + ManifestFilename; // zip file separator as per spec
  }

  public static String getManifestDirname() {
    return MetaInformationPathname;
  }

  public static String getManifestFilename() {
    return ManifestFilename;
  }

  /**
   * Reads attribute lines until a blank line or end of stream. It then skips any further blank
   * lines and pushes back the first token of the next section so moreTokens and the next parse see
   * it.
   */
  Properties parseSection()
    throws JarException, IOException
    {
    log("starting to parseSection");
    Properties currentPair = new Properties();
    
    int t;
    int emptyLineCount = 0;
    t = nextToken();
    while (t != EOL
    			 && t != EOF
    			 && !canceled
    			 ) {
      pushBack(t);
      parseAvPair(currentPair);
    	t = nextToken();
      TimeSharer.yield();
    }

    // manifest allows multiple eol's
    while (t == EOL
    			 && t != EOF
    			 && !canceled
    			 ) {
      t = nextToken();
      TimeSharer.yield();
    }
    pushBack(t);

    log("finished parseSection");
    return currentPair;
  } // parseSection
  
  /**
   * Parses one "name: value" attribute, and exactly one space must follow the colon. A line that
   * begins with a space continues the value and that space is dropped, so "Name: ab", EOL, " c"
   * gives "abc".
   */
  void parseAvPair(Properties p)
    throws JarException, IOException
    {
    log("starting to parseAvPair");
    StringBuffer attribute = new StringBuffer();
    StringBuffer value = new StringBuffer();
    
    int t;
    
    boolean done = false;
    t = nextToken();
    while (t != Colon
    			 && t != EOL
    			 && t != EOF
    			 && !canceled
    			) {
      attribute.append((char)t);
    	t = nextToken();
      TimeSharer.yield();
    }


    if (!canceled) {
	    // An attribute name ended by a line break or end of stream has no colon and is rejected
	    // here.
	    if (t != Colon) {
	      throw new JarException("Colon expected in manifest at line " + lineNumber);
	    }
	    t = nextToken();
	    if (t != Space) {
	      throw new JarException("Space expected in manifest at line " + lineNumber);
	    }

	    done = false;
	    t = nextToken();
	    while (!done) {
	      
	      if (t == EOL) {
	        t = nextToken();
	        if (t != Space) {
	          pushBack(t);
	          done = true;
	          p.put(
	                attribute.toString(),
	                value.toString()
	            );
	            log("   attribute: " + attribute.toString() + " value: " + value.toString());
	        }
	      } else if (t == EOF) {
	        done = true;
	        p.put(
	              attribute.toString(),
	              value.toString()
	          );
	      } else {
	        value.append((char)t);
	      }

	      if (!done) {
	      	t = nextToken();
	      }
	      
	      TimeSharer.yield();
	    } // while (EOL, EOF or Space follows EOL)
	  }
    log("finished parseAvPair");
  } // parseAvPair

  /**
  * Determine whether there is at least one more token to read.
  */
  boolean moreTokens() {
    // Peeks by reading one token and pushing it back; a read error counts as no more tokens.
    boolean hasMore = false;
    try {
      int t = nextToken();
      pushBack(t);
      hasMore = (t != EOF);
	  } catch (Exception x) {
	  	hasMore = false;
	  }
    return hasMore;
  }

  int nextToken()
    throws IOException
    {
    int t;
    // A pushed-back token is returned before anything else. Pushback holds one token, so a second
    // pushBack before nextToken replaces the first.
    if (isPushedBack) {
      t = pushedBackToken;
      // make sure we don't lose a pushed-back EOF
      if (t != EOF) {
        isPushedBack = false;
      }
    } else if (isPushedBackRaw) {
      t = pushedBackTokenRaw;
      isPushedBackRaw = false;
    } else {
      // CR LF and a lone CR both become one EOL; after a lone CR the following byte is held in the
      // raw pushback. For example "a\rb" yields 'a', EOL, 'b'.
      t = in.read();
      if (t == CarriageReturn) {
        t = in.read();
        if (t != EOL) {
          pushBackRaw(t);
          t = EOL;
        }
      }
      if (t == EOL) {
        lineNumber++;
      }
      // EOF is pushed back so every later call returns EOF again without reading the stream.
      if (t == EOF) {
        pushBack(t);
      }
    }
    return t;
  } // nextToken

  private static final String base64(DigestInputStream is) {
    return Base64.toString(is.getMessageDigest().digest());
  }

  void pushBack(int c) {
    isPushedBack = true;
    pushedBackToken = c;
  }

  void pushBackRaw(int c) {
    isPushedBackRaw = true;
    pushedBackTokenRaw = c;
  }

  public void setCancel(boolean cancel) {
    canceled = cancel;
  }
  
  public boolean isCanceled() {
    return canceled;
  }

	private static final void log(String s) {
		if (jarManifestLog != null) {
			jarManifestLog.write(s);
		}
	}
	
	private static final void log(Exception e) {
		if (jarManifestLog != null) {
			jarManifestLog.write(e);
		}
	}

  ////// Instantiation methods

  private final void initialize() {
    manifest = new Vector();
    canceled = false;
  }

  JarManifest(ZipFile jarFile)
    throws Exception
    {
    initialize();
    // Replaces the log shared by all instances.
    jarManifestLog = new Log(JarManifestLogFilename);
    
    if (jarFile != null) {
      ZipEntry manifest = jarFile.getEntry(getManifestPathname()); // zip file filename separator as per spec
      if (manifest != null) {
        InputStream zis = new ZipEntryInputStream(jarFile, manifest);
        try {
          parseManifest(zis);
        } finally {
          zis.close();
        }
      }
    }
  } // JarManifest(ZipFile)

  /**
  * File constructor. Construct a manifest by parsing the given
  * manifest file.
  */
  public JarManifest(File jarFile)
    throws Exception
    {
    initialize();
    jarManifestLog = new Log(JarManifestLogFilename);
    FileInputStream fis = new FileInputStream(jarFile);
    try {
      parseManifest(fis);
    } finally {
      fis.close();
    }
  }

  /**
  * InputStream constructor. Construct a manifest by parsing the given
  * manifest stream.
  */
  public JarManifest(InputStream manifestIn)
    throws JarException
    {
    initialize();
    jarManifestLog = new Log(JarManifestLogFilename);
    parseManifest(manifestIn);
  }

  /**
  * Constructor. Construct an empty manifest for use by
  * methods such as write().
  */
  public JarManifest() {
    initialize();
    jarManifestLog = new Log(JarManifestLogFilename);
  }

} // JarManifest
