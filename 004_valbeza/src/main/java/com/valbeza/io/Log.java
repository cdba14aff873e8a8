package com.valbeza.io;

import com.valbeza.ui.TextDisplayable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Log is a general-purpose log file class. Entries are appended to the end
 * of the log file, and logging only starts by itself if the log file
 * already exists.
 */
public class Log {

	private static final boolean debugging = false;
  private static final String ExceptionMessage = "Exception: ";

  private static final String StdLogSuffix = ".log";

  private static boolean alwaysFlush = false;

  private static boolean useTempDir = false;
  // the default directory is looked up lazily so it's only read when needed
  private static File loggingDir = null;
  /**
   * Shared by all logs; setLogExt on any instance changes the suffix for every log initialized
   * afterwards.
   */
  private static String logSuffix = StdLogSuffix;

  private RandomAccessFile out;

  private String logFilename;

  private boolean logging;

  private boolean enabled;

  private TextDisplayable statusDisplay;

  private Log log2;

  /**
   * Sets the directory for logs; user.dir is used if s is null or empty.
   */
  public static void setLogDir(String s) {
  	if (s == null || s.length() <= 0) {
  		s = System.getProperty("user.dir", ".");
  	}
  	loggingDir = new File(s);
  }
  
  public static String getLogDir() {
  	String s = null;
  	if (loggingDir != null) {
  		s = loggingDir.getPath();
	  }
  	return s;
  }
  
  /**
   * Set to true so tail -f logs can watch log file contents as they get
   * updated.
   */
  public static void setAlwaysFlush(boolean flush) {
    alwaysFlush = flush;
  }

  public static boolean getAlwaysFlush() {
    return alwaysFlush;
  }

  /**
   * If you want the log to be placed in the temp dir, set this property to
   * true.
   */
  public static void setUseTempDirectory(boolean use) {
    useTempDir = use;
  }

  public static boolean getUseTempDirectory() {
    return useTempDir;
  }
  
  /**
   * Public method to stop logging and close the log.
   *
   * Because of java's object finalization model, we can't guarantee that
   * this method will be called but folks can try.
   */
  public void end() {
    stopLogging();
  }

  /**
   * Synchronized per instance; logThrowable calls write again on the same thread, which the
   * reentrant lock allows.
   */
  public synchronized void write(String s) {
    writeMessage(s);
  }

  public synchronized void write(Exception x) {
    logThrowable(x);
  }
	
	/**
	* write an exception's stack trace.
	*/
  public synchronized void write(Throwable throwable) {
  	logThrowable(throwable);
	}
	
	/**
	* write a message and an exception.
	*/
  public synchronized void write(Throwable throwable, String message) {
  	write(message);
  	logThrowable(throwable);
	}
	
  public boolean getLogging() {
    return logging;
  }

  public synchronized void setLogging(boolean startOrStop) {
    if (startOrStop) {
      enabled = true;
    } else {
      disableLogging();
    }
  }

  /**
   * If you set a status display, every entry that gets logged gets written
   * to that TextDisplayable.
   */
  public TextDisplayable getStatusDisplay() {
    return statusDisplay;
  }

  public void setStatusDisplay(TextDisplayable td) {
    statusDisplay = td;
  }
  
  public Log getAlsoLogTo() {
    return log2;
  }

  /**
   * If you set a log to log to, every entry that gets logged is also
   * written to that second log.
   */
  public void setAlsoLogTo(Log l) {
    log2 = l;
  }

  public synchronized void startLogging() {
    enableLogging();
  }

  public synchronized void stopLogging() {
    disableLogging();
  }

  public synchronized void flush() {
    forceWrite();
  }

  public boolean logFileExists() {
    File f = new File(logFilename);
    return f.exists();
  }
      
  /**
   * Pre- or post- caller had best watch out for concurrent writes to new log.
   */
  public void setLogExt(String suffix) {
    logSuffix = suffix;
  }

  public String getLogExt() {
    return logSuffix;
  }
  
////// private methods





  /**
  * Most calling methods should go through this method to write a message
  * to the log. This method checks flags and calls other methods as
  * necessary.
  */
  private final void writeMessage(String s) {
    // A log that is enabled but not yet open opens, and so creates its file, on the first message.
    // The status display receives the message without the timestamp.
    if (enabled) {

        if (!logging) {
          enableLogging();
        }
        if (logging || log2 != null) {
          writeData(s);
        }
      if (alwaysFlush) {
        forceWrite();
      }
      if (statusDisplay != null) {
        statusDisplay.displayText(s);
      }
    }
  }

  /**
  * This method writes a timestamped entry to the log and to the second
  * log, if any.
  */
  private final void writeData(String s) {
  
    // Each entry is stamped in GMT as yyyy-MM-dd HH:mm:ss.SSS, followed by the current thread's
    // toString in brackets.
    TimeZone tz = TimeZone.getTimeZone("GMT");
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    df.setTimeZone(tz);
    Date date = new Date();
    StringBuffer message = new StringBuffer(df.format(date));
    message.append(": ");
    message.append("[" + Thread.currentThread().toString() + "] ");
    message.append(s);
    String eol = System.getProperty("line.separator");
    message.append(eol);
    if (logging) {
      output(message.toString());
    }
    if (log2 != null) {
      // The second log receives the already stamped line and stamps it again.
      log2.write(message.toString());
    }
  }

  /**
  * Force the log to be written to the drive by closing and reopening it.
  */
  private final void forceWrite() {
    // Closing pushes the buffered data to the drive; openLog seeks to the end, so later entries
    // still append.
    if (enabled
        && logging
    	  ) {
      try {
        out.close();
        openLog();
      } catch (Exception x) {
        System.err.println(ExceptionMessage + x);
        x.printStackTrace();
      }
    }
  } // forceWrite()

  
  /**
   * Uses the TempFiles directory only if setUseTempDirectory(true) was called and it is non-empty.
   * Otherwise it uses user.dir, or "." if that property is missing.
   */
  private final File getDir() {
    File dir = null;
    if (useTempDir) {
      dir = TempFiles.getDefaultDirectory();
      debug("using temp dir "+dir);
    }
    if (dir == null
        || dir.getPath().length() <= 0
        ) {
      dir = new File(System.getProperty("user.dir", "."));
      debug("using user.dir "+dir);
    }
    return dir;
  } // getDir
  
  private final void initLog(File dir, String filename) {
    File oldDir = null;
    boolean setDir = false;
    if (dir != null
        && dir.getPath().length() > 0
        ) {
      // The static loggingDir is swapped to dir only for the inner initLog and then restored. A
      // null or empty dir instead sets it permanently from getDir.
      oldDir = loggingDir;
    	loggingDir = dir;
      setDir = true;
    } else {
    	loggingDir = getDir();
    }
    initLog(filename);
    if (setDir) {
    	loggingDir = oldDir;
    }
  }
  
  
  private final void initLog(String filename) {
    StringBuffer buffer = new StringBuffer(filename);
    // "install" becomes "install.log"; "install.log" is left alone.
    if (!filename.endsWith(logSuffix)) {
      buffer.append(logSuffix);
    }
    File logFile = new File(loggingDir, buffer.toString());
    try {
      logFilename = logFile.getAbsolutePath();
      debug("initing absolute path for log " + logFilename);
    } catch (Exception x) {
      logFilename = logFile.getPath();
      debug("initing log " + logFilename);
    }

    boolean exists = logFileExists();
    debug("log exists " +exists);
    // Logging starts only if the file already exists. Otherwise enabled is cleared and messages
    // are dropped until setLogging(true) or startLogging.
    setLogging(exists);
  } // initLog


  private final void enableLogging() {
    if (!logging) {
      try {
        openLog();
        logging = true;
        enabled = true;
        // Write a blank line at the beginning of the log so we can tell when
        // we restarted the log.
        output(System.getProperty("line.separator"));
      } catch (IOException x) {
        System.err.println(ExceptionMessage + x);
        x.printStackTrace();
      }
      // If openLog failed, logging is still false and the file is closed; errors go only to
      // System.err.
      if (!logging) {
        try {
          out.close();
        } catch (Exception x) {
        }
      }
    }
  }


  private final void disableLogging() {
    if (logging) {
      // Written before the close while logging is still true, so it reaches the file.
      writeMessage("Ended logging");
      try {
          out.close();
      } catch (IOException x) {
        System.err.println(ExceptionMessage + x);
        x.printStackTrace();
      }
      logging = false;
    }
    // Cleared even if no file was open, so writeMessage stops reopening the log.
    enabled = false;
  }


  private final void openLog()
    throws FileNotFoundException, IOException
    {
    File file = new File(logFilename);
    // "rw" creates the file if it is missing; seeking to its length makes every write append.
    out = new RandomAccessFile(file, "rw");
    out.seek(out.length());
  }


  private final void output(String s) {
    try {
      // writeBytes keeps only the low eight bits of each char.
      out.writeBytes(s);
    } catch (IOException x) {
      System.err.println(ExceptionMessage + x);
      x.printStackTrace();
    }
  }

  private final void logThrowable(Exception x) {
    if (x != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      x.printStackTrace(pw);
      // Each stack trace line becomes its own timestamped entry; empty lines are dropped by the
      // tokenizer.
      StringTokenizer st = new StringTokenizer(sw.toString(), "\r\n");
      while (st.hasMoreTokens()) {
        write(st.nextToken());
      }
      pw.close();
    }
  }

  private final void logThrowable(Throwable throwable) {
    if (throwable != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      throwable.printStackTrace(pw);
      StringTokenizer st = new StringTokenizer(sw.toString(), "\r\n");
      while (st.hasMoreTokens()) {
        write(st.nextToken());
      }
      pw.close();
    }
  }

  private final void debug(String message) {
    if (debugging) {
      System.err.println("Log debug>" + message
        + System.getProperty("line.separator")
      );
    }
  }

  private final void initialize() {
    log2 = null;
  }

  ////// Initialization methods

  public Log(String dir, String baseName) {
    initialize();
    initLog(new File(dir), baseName);
  }

  public Log(File dir, String baseName) {
    initialize();
    initLog(dir, baseName);
  }

  /**
   * The default directory is chosen once for all logs. A later setUseTempDirectory call does not
   * move logs created afterwards unless setLogDir is also called.
   */
  public Log(String baseName) {
    initialize();
  	if (loggingDir == null) {
  		// the default directory is looked up lazily
  		loggingDir = getDir();
  	}
    initLog(baseName);
  }
} // Log
