import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Sample Service wrapper program.
 * This classes provides the code to start,
 * run, and stop this service program.
 * <hr>
 */
public
class HelloService implements Runnable {
 //
 // Data Members
 ///////////////////////////////////////////////////////////////////

 /**
  * While this file exists in the system temp directory,
  * the service keeps running. A null file means the
  * service runs until its thread is interrupted.
  */
 private final File stopFile;
 /**
  * Each greeting is appended to this file in tempDir.
  */
 private static final String Filename = "hello.txt";
 private String tempDir;

 /*
  * SHARED: indicates the thread used to say hello when necessary.
  */
 private static volatile Thread thrd;

 //
 // Constructor
 ///////////////////////////////////////////////////////////////////

 /**
  * Creates a new instance of HelloService.
  * @param stopFile While this file exists, the service keeps running;
  *  null to run until the thread is interrupted.
  */
 private
 HelloService(
	 final File stopFile
 ) {
  this.stopFile = stopFile;

  try {
   // If reading the property is refused, the current directory is used instead.
   tempDir = System.getProperty( "java.io.tmpdir" );
  } catch ( Exception e ) {
   tempDir = "."; // Default: current directory.
  }
 }
 
 //
 // Main Methods
 //////////////////////////////////////////////////////////////

 /**
  * Main entry point when JExpress runs this application.
  * It uses the command line argument to determine 
  * whether JExpress is starting this program up,
  * or shutting it down.
  */
 public static
 void main(
	 String args[]
 ) throws java.io.IOException {
  final int Len = args.length;
  final String Op = getArg(args, 0);

  // "start" takes the stop-file name from the third argument and "stop" from the second. If either
  // is absent, the name falls back to HelloService.tmp in the temp directory.
  if ("start".equals(Op)) {
   /*
    * LAUNCH PROCESS: This wrapper is being started as a service.
    */
   final File f = tmpFile(getArg(args, 2));

   log("Creating file: " + f.getPath());
   // Only the file's existence matters, so an existing file is fine here.
   f.createNewFile();
   // The service thread keeps the JVM alive after main returns, and it runs for as long as the
   // file exists.
   startThread(f);
  } else if ("stop".equals(Op)) {
   final File f = tmpFile(getArg(args, 1));      
   log("Deleting file: " + f.getPath());
   // Once the file is gone, the running loop sees it within about a second, then exits the JVM.
   f.delete();
  } else {
   System.err.println("HelloService [start | stop]");
  }
 }

 /**
  * Whenever the HelloService thread is started,
  * this "run" method gets called. This method
  * does whatever work the background thread is
  * supposed to perform. In this example, the 
  * HelloService thread says hello once a second
  * until the stop file is gone or the thread
  * is interrupted.
  */
 @Override
 public
 void run() {
  /*
   * LAUNCHED THREAD: This section of this method
   * run in a background thread, while the rest
   * of the JVM is busy running the rest of this
   * application.
  */
  int next = 0;
  final List hello_list = get_hello_list();
  log("HelloService started");

  // A null stopFile means only an interrupt ends the loop.
  while (stopFile == null || stopFile.exists()) {
   try {
    // The sleep comes first, so the first greeting appears about one second after start.
    Thread.sleep(1000); // Wait a second.
    say_hello(hello_list.get(next));
    // This cycles through the list: with 6 greetings, next runs 0 through 5 and then returns to 0.
    if (next + 1 < hello_list.size()) {
     next++;
    } else {
     next = 0; // Begin the list all over again.
    }
   } catch (InterruptedException ie) {
    /*
     * LAUNCH PROCESS: if the stop method was called,
     * the system tries to interrupt the thread. When
     * that happens, the InterruptedException is thrown,
     * signaling that this thread should stop.
     */
    log("Exitting");
    // Any interrupt, including one sent by stop(), ends the loop.
    break;
   }
  }

  log("HelloService stopped");

  /*
   * LAUNCHED THREAD: This next call tells the
   * entire JVM to stop now that the service is done.
   */
  System.exit(0);
 }

 /**
  * Whenever the HelloService is implemented with
  * a service, this method gets called to start
  * the services. This method starts the service
  * thread and blocks until that thread ends.
  */
 public static
 void start() {
  // With no stop file, the thread runs until stop() interrupts it.
  startThread(null);

  while(thrd.isAlive()) {
   try {
    // An interrupted join is retried, so start() returns only once the thread has ended.
    thrd.join();
   } catch (java.lang.InterruptedException ie) {
    continue;
   }
  }
 }

 /**
  * Whenever the HelloService service is stopped,
  * this method gets called to stop the service
  * by interrupting its thread.
  */
 public static
 void stop(
	 String[] args
 ) {
  // thrd is volatile, so a thread set by start() is visible here, even when stop() is called from
  // another thread.
  if (thrd != null) {
   log("Interrupting the thread");
   thrd.interrupt();
  } else {
   log("No thread to interrupt");
  }
 }

 /**
  * Starts the thread that runs this service.
  */
 private static
 void startThread(
	 final File stopFile
 ) {
  log("Starting the thread");
  // Each call replaces thrd, so stop() can reach only the latest thread.
  thrd = new Thread(new HelloService(stopFile));
  thrd.start();
 }

 /**
  * Returns the file handle that represents the file used
  * to tell whether or not the service should keep running.
  */
 private static
 File tmpFile(
	 final String name
 ) {
  return new File(System.getProperty("java.io.tmpdir"), name != null ? name : "HelloService.tmp");
 }

 /**
  * Logs the given greeting and appends it, with a
  * timestamp, to the hello file in the temp directory.
  */
 private
 void say_hello(
	 final Object o
 ) {
  log( (String) o );

  // Write to the IO file.
  try {
   final String p = tempDir + File.separator + Filename;
   // The file is opened in append mode and closed after every greeting, so lines are never
   // overwritten.
   final OutputStream fos = new FileOutputStream( p, true );
   final PrintStream ps = new PrintStream( fos );
   // This uses the default pattern and time zone, unlike log(), which uses GMT.
   final SimpleDateFormat fmts = new SimpleDateFormat();
   ps.println( fmts.format( new Date() ) + " " + o );
   ps.close();
   fos.close();
  } catch ( Exception e ) {
   // A failed write is only reported, and the greeting loop keeps going.
   System.err.println( e );
  }
 }

 /**
  * Returns the specified command line argument, or null if there isn't one.
  * 
  * @param args The args string array from the command line.
  * @param index Index of the argument, 0 for the first argument.
  * @return The argument, or null if unable to get it.
  *
  */
 private static
 String getArg(
	 final String[] args, final int index
 ) {
  String arg = null;

  if (args.length > index) {
   arg = args[index] ;
  }

  return arg;
 }

 /**
  * Returns a list of the hellos in other languages.
  * 
  * @return A list of hello strings in other languages.
  *
  */
 private static
 List get_hello_list() {
  final List hello_list = new Vector();

  hello_list.add("Hello, World!");
  hello_list.add("Hallo, Welt!");
  hello_list.add("Hola, Mundo!");
  hello_list.add("Bonjour, Monde!");
  hello_list.add("Ciao, Mondo!");
  hello_list.add("Ola, Mundo!");

  return hello_list;
 }

 /**
  * Write the input text to stdout, prefixed with the timestamp.
  * @param txt The text to write to stdout.
  */
 private static
 void log(final String txt) {
  // Since we're using timestamps, set the GMT time zone.
  final TimeZone gmt = TimeZone.getTimeZone("GMT");
  // A new formatter is built on every call, because log() is called from several threads and
  // SimpleDateFormat must not be shared between them.
  final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  sdf.setTimeZone(gmt);

  final Date now = new Date();
  final StringBuffer buf = new StringBuffer(sdf.format(now));

  buf.append(": ");
  buf.append("[" + Thread.currentThread().toString() + "] ");
  buf.append(txt);

  System.out.println(buf.toString());
 }

 /**
  * Logs that this object is being finalized.
  */
 @Override
 protected 
 void finalize() {

  // Write the status.
  log("Finalize called from thread " + Thread.currentThread());
 }
}
