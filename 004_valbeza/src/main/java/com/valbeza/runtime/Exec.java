package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.RedirectStderr;
import com.valbeza.io.RedirectStdin;
import com.valbeza.io.RedirectStdout;
import com.valbeza.io.TempFiles;
import com.valbeza.util.StringArray;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

//Static methods to execute commands via Runtime.exec
public class Exec
{
   private static final boolean debugging = false;

   //variables that should be set once before compile, or never
   public static final String WindowsCommandFilename = "_tempcmd.bat";
   /**
    * One fixed name per platform is reused for every command script.
    */
   public static final String UnixCommandFilename = ".tmpjcmd";
   private static final String EndOfStreamToken = "qzEOSqz";
   private static final String ErrorExecutingMsg="Error executing ";
   private static final String ColonSpaceString = ": ";
   private static final String ChmodCommand = "chmod 0744";
   private static final char DoubleQuote = '"', SingleQuote = 39; //39 is single quote

   //variables that should be read-only from outside the class
   private static Log execLog = null;
   private static boolean launchBatchCommand = false;

   //public execCommand method with 1 parameter, the target, returns an int for the completion code
   public static int execCommand(String cmd) throws Exception
   {
      log("execCommand: " +cmd);
      String[] cmdArray = getCommandAsStringArray(cmd);

      return execCommand(cmdArray);
   }

   //public execCommand method with 1 parameter, a String array, returns an int for the completion code
   public static int execCommand(String[] cmd) throws Exception
   {
      Process process;
      RedirectStderr errorRedirect;
      RedirectStdin inputRedirect;
      RedirectStdout outputRedirect;
      int cmdSize = cmd.length;

      for (int x=0; x<cmdSize; x++)
         log("command[" +x+ "]: " +cmd[x]);
         
      process = Runtime.getRuntime().exec(cmd);

      errorRedirect = new RedirectStderr(process.getErrorStream());
      outputRedirect = new RedirectStdout(process.getInputStream());
      inputRedirect = new RedirectStdin(process.getOutputStream());

      // The redirectors start before waitFor, so they run while this thread blocks until exit. The
      // exit code is returned.
      errorRedirect.start();
      outputRedirect.start();
      inputRedirect.start();

      return process.waitFor();
   }

   //public runCommand method with 2 parameters, the target and the dir from which the target executes
   public static void runCommand(String cmd, String cmdDir) throws Exception
   {
      runCommand(cmd, new File(cmdDir));
   }

   //public runCommand method with 2 parameters, the target and the dir from which the target executes
   public static void runCommand(String cmd, File dir) throws Exception
   {
      String cmdToExec = cmd;

      log("runCommand: " +cmdToExec);
      log("      from: " +dir.getPath());

      if (OS.isWindows())
         cmdToExec = getWindowsCommand(cmd, dir.getPath());
      else if (OS.isUnix())
         cmdToExec = getUnixCommand(cmd, dir.getPath());

      log("batchCommand: " +cmdToExec);

      runCommand(cmdToExec);

      // Deletes the script once the command finishes. Its name is fixed, so every call reuses the
      // same file in the temp directory.
      removeCommandFile();
   }

   //public runCommand method with 1 parameter, the command
   //waits for the process to complete
   //this method should _only_ run commands that you're waiting on output from.
   //any progams, like an editor, browser or viewer, that run in their own window and execute the command dir
   //should be launched via launchCommand.
   public static void runCommand(String cmd) throws Exception
   {
      String[] cmdArray = getCommandAsStringArray(cmd);

      // A blank or whitespace-only command runs nothing.
      if (cmdArray != null && cmdArray.length > 0)
         runCommand(cmdArray);
   }

   public static void runCommand(String[] cmdArray) throws Exception
   {
      Process process = runExec(cmdArray);

      // The output is read while the process runs, so a full pipe can't stall it.
      logProcessOutput(process, cmdArray[0]);

      log("about to waitFor process");
      // Blocks until exit. The exit value is only logged, never returned.
      process.waitFor();
      log("finished waiting for process");

      log("Custom command process result: " +process.exitValue());
   }

   public static String getCommandOutput(String cmd) throws Exception
   {
      String[] cmdArray = getCommandAsStringArray(cmd);
      String output = null;

      if (cmdArray != null && cmdArray.length > 0)
         output = getCommandOutput(cmdArray);

      return output;
   }

   public static String getCommandOutput(String[] cmdArray) throws Exception
   {
      Process process = runExec(cmdArray);
     
      logStreamInBackground(process.getErrorStream());

      char[] buffer = new char[50000];
      int size = 50000;
      StringBuffer results = new StringBuffer(50000);

      InputStreamReader reader = new InputStreamReader(process.getInputStream());

      int i, x = reader.read(buffer);

      // Stops at end of stream or once at least 50000 chars are collected. The last read can carry
      // the total up to one buffer past that.
      for (i=0; x>=0 && i<size; i += x, x = reader.read(buffer))
         results.append(buffer, 0, x);

      reader.close();

      log("about to waitFor process");
      // Output is read before waiting, so a full pipe can't stall the process.
      process.waitFor();
      log("finished waiting for process");

      log("Custom command process result: " +process.exitValue());

      log("results: " +results.toString());

      return results.toString();
   }

   //public launchCommand method with 2 parameters, the target and the dir from which the target executes
   public static void launchCommand(String cmd, String cmdDirname) throws Exception
   {
      String cmdToExec = cmd;
      File dir = new File(cmdDirname);

      log("launchCommand: " +cmdToExec);
      log("         from: " +dir.getPath());

      // A static flag shared by all callers, read by getWindowsCommand and launchCommand(String).
      // It is cleared once the launch returns.
      launchBatchCommand = true;

      try
      {
         if (OS.isWindows())
            cmdToExec = getWindowsCommand(cmd, dir.getPath());
         else if (OS.isUnix())
            cmdToExec = getUnixCommand(cmd, dir.getPath());

         launchCommand(cmdToExec);
      }
      finally
      {
         launchBatchCommand = false;
      }

      removeCommandFile();
   }

   //public launchCommand method with 1 parameter, the target
   //this method should be used for: any progams, like an editor, browser or viewer, that run in their own window and execute the command dir.
   //if you need to run a command and wait for the process to complete, use runCommand.
   public static void launchCommand(String cmd) throws Exception
   {
      Process process;
      String[] cmdArray = getCommandAsStringArray(cmd);

      if (cmdArray != null && cmdArray.length > 0)
      {
         process = runExec(cmdArray);

         // Only the directory form of launchCommand sets the flag, and only Windows polls. Every
         // other case waits for the exit code.
         if (launchBatchCommand && OS.isWindows())
         {
            // Polls once a second until stdout or stderr has bytes, with no time limit.
            log("finished getRuntime. exec; waiting for process output");

            //wait until the batch command produces output, yielding to other threads while waiting.
            while (process.getErrorStream().available() <= 0 && process.getInputStream().available() <= 0)
            {
               Thread.sleep(1000); //wait a second for the pipe to send us error or output
               Thread.yield();
            }

            Thread.sleep(1000); //wait a second to let the output become available
            Thread.yield();

            log("about to get process output");
            // The batch file echoes the end-of-stream token last, so logProcessOutput stops at
            // that line instead of waiting for the stream to close.
            logProcessOutput(process, cmdArray[0]);
         }
         else
         {
            log("about to waitFor process");
            process.waitFor();
            log("Custom command process result: " +process.exitValue());
         }
      }
   }

   //public startAppWithoutWaiting method with 1 parameter, the target
   //redirects stderr to a log
   //_doesn't_wait for the process to complete
   //this method is like launchCommand, but never waits for the process.
   public static void startAppWithoutWaiting(String cmd) throws Exception
   {
      // Same redirection as execCommand(String[]), but returns right after starting and never
      // reads the exit code. An empty command starts nothing.
      Process process;
      RedirectStderr errorRedirect;
      RedirectStdin inputRedirect;
      RedirectStdout outputRedirect;
      String[] cmdArray = getCommandAsStringArray(cmd);

      if (cmdArray != null && cmdArray.length > 0)
      {
         process = Runtime.getRuntime().exec(cmdArray);

         errorRedirect = new RedirectStderr(process.getErrorStream());
         outputRedirect = new RedirectStdout(process.getInputStream());
         inputRedirect = new RedirectStdin(process.getOutputStream());

         errorRedirect.start();
         outputRedirect.start();
         inputRedirect.start();
      }
   }

   public static String[] getCommandAsStringArray(String cmd) throws Exception
   {
      log("getting command line args from: " +cmd);
      List cmdList = getCommandArgs(cmd);

      StringArray sa = new StringArray();
      sa.setList(cmdList);

      String cmdArray[] = sa.getStrings();

      if (cmdArray.length > 0)
      {
         String program = cmdArray[0];
         // Outer double quotes are stripped only with at least one char between them, so a bare ""
         // stays as is.
         if (program.length() >= 3
          && program.startsWith("\"") && program.endsWith("\""))
         {
            String tempStr = program.substring(1);
            program = tempStr.substring(0, tempStr.length()-1);
         }

         log("program: " +program);

         // Only Unix replaces the program with a resolved path. Elsewhere cmdArray[0] goes to exec
         // exactly as parsed.
         if (OS.isUnix())
         {
            cmdArray[0] = getUnixCommandArray(program);
            log("cmdArray[0]: " +cmdArray[0]);
         }
      }

      return cmdArray;
   }

   /**
    * Splits a command line into arguments on space, tab, CR or LF. A quote that opens a word
    * groups text and is dropped. A quote inside a word is kept and also groups. Example: "my prog"
    * -x a"b c"d gives [my prog] [-x] [a"b c"d].
    */
   public static List getCommandArgs(String command) throws Exception
   {
      char ch;
      List returnList = new Vector();
      int size = command.length();
      int x = 0;

      //for each command argument
      while (x < size)
      {
         StringBuffer word = new StringBuffer();
         boolean foundInsideQuote = false;
         boolean foundEndOfWord = false;
         boolean foundArgQuote = false;
         char insideQuoteChar = ' ';
         char argQuoteChar = ' ';
         int startForQuoteTest = x;

         //for each char of the command
         while (x<size && !foundEndOfWord)
         {
            ch = command.charAt(x);

            //if we're looking for an inside quote (might not be for a quote but trying to get our way there)
            if (foundInsideQuote)
            {
               //if we found the inside quote char, end the hunt
               if (ch == insideQuoteChar)
               {
                  foundInsideQuote = false;
                  insideQuoteChar = ' ';
                  log("found end of inside quote");
               }

               word.append(ch);
            }
            //if we're looking for an arg quote char and its not an inside quote char
            else if (foundArgQuote)
            {
               //if we found the arg quote char, end the hunt
               if (ch == argQuoteChar)
               {
                  foundArgQuote = false;
                  argQuoteChar = ' ';
                  log("found end of arg quote");
               }
               else
               {
                  word.append(ch);
               }
            }
            else if (isWhiteSpace(ch))
            {
               foundEndOfWord = true;
            }
            else if (ch == DoubleQuote || ch == SingleQuote)
            {
               //if the quote appears at the start of the word it's an arg quote
               if (startForQuoteTest == x)
               {
                  foundArgQuote = true;
                  argQuoteChar = ch;
                  log("found start of arg quote");
                  
               }
               else //quote appears inside a word - save as search for a matching quote
               {
                  foundInsideQuote = true;
                  insideQuoteChar = ch;
                  log("found start of inside quote");
               }

               //if it was an inside quote, save it
               if (foundInsideQuote)
               {
                  word.append(ch);
                  log("saving inside quote");
               }
               else
               {
                  log("not saving arg quote");
               }
            }
            else
            {
               word.append(ch);
            }

            ++x;
         }

         String argument = word.toString().trim();

         // Each argument is trimmed, so runs of whitespace add no empty arguments. A closed empty
         // quote pair is dropped too, while an unclosed opening quote keeps the rest of the line
         // as one argument.
         if (foundArgQuote || argument.length() > 0)
         {
            //add the command to the vector
            returnList.add(argument);

            log("cmdArray[" +(returnList.size() - 1)+ "]: " +argument);
         }
      }

      return returnList;
   }

   /**
    * Resolves a bare program name. A file in the current directory becomes ./name. Otherwise the
    * first of /bin, /usr/bin, /sbin, /usr/sbin that holds it gives the full path, e.g. ls gives
    * /bin/ls. A name with a separator, or one found nowhere, is returned unchanged.
    */
   private final static String getUnixCommandArray(String cmdName)
   {
      String returnCmdName = cmdName;
      File cmdFile;

      if (returnCmdName.indexOf(File.separator) < 0)
      {
         //if the command file exists in the current dir, then return it proceeded with ./
         if (new File(returnCmdName).isFile())
         {
            returnCmdName = "." +File.separator + returnCmdName;
         }
         else //look in the standard bin dirs
         {
            String defaultPath = File.separator + "bin";

            cmdFile = new File(defaultPath, returnCmdName);

            if (!cmdFile.exists())
            {
               defaultPath = File.separator + "usr" +File.separator + "bin";
               cmdFile = new File(defaultPath, returnCmdName);

               if (!cmdFile.exists())
               {
                  defaultPath = File.separator + "sbin";
                  cmdFile = new File(defaultPath, returnCmdName);

                  if (!cmdFile.exists())
                  {
                     defaultPath = File.separator + "usr" +File.separator+ "sbin";
                     cmdFile = new File(defaultPath, returnCmdName);
                  }
               }
            }

            if (cmdFile.exists())
            {
               returnCmdName = cmdFile.getPath();
            }
         }
      }
      return returnCmdName;
   }

   private final static Process runExec(String[] cmdArray) throws Exception
   {
      Process process;

      for (int x=0; x<cmdArray.length; x++)
         log("Command arg [" +x+ "]: " +cmdArray[x]);

      log("about to getRuntime.exec ");
      process = Runtime.getRuntime().exec(cmdArray);
      log("returned from getRuntime.exec ");

      return process;
   }

   public static String getWindowsCommand(String cmdLine, String dirName)
   {
      String returnStr = cmdLine, dir = dirName;
      File file = new File(TempFiles.getDefaultDirectory(), getCommandFilename());

      try
      {
         log("begin batch file");

         FileWriter fw = new FileWriter(file.getPath());

         PrintWriter pw = new PrintWriter(fw);

         if (dir != null && dir.length() > 0)
         {
            // A path like D:\My Dir gets its own drive line "D:" before cd "\My Dir", since cd
            // alone does not switch drives in CMD.
            if (dir.indexOf(":") == 1)
            {
               pw.println(dir.substring(0, 2));
               dir = dir.substring(2);
            }
            pw.println("cd " +quoteArg(dir));
            log("cd " +quoteArg(dir));
         }

         pw.println(returnStr);
         log(returnStr);

         if (launchBatchCommand)
         {
            // Marks the end of the batch output. logProcessOutput stops at the line ending with
            // this token.
            pw.println("echo " +EndOfStreamToken);
            log("echo " +EndOfStreamToken);
         }

         pw.flush();
         fw.flush();
         pw.close();
         fw.close();

         log("end batch file");

         TempFiles.add(file.getPath());

         String windowsExe = "CMD.exe";

         if (OS.isWindows95() || OS.isWindows98())
            windowsExe = "command.com";

         // Example: with temp directory C:\Temp Dir this gives CMD.exe /c "C:\Temp
         // Dir\_tempcmd.bat". On failure the original command line is returned unchanged.
         returnStr = windowsExe + " /c " +quoteArg(file.getPath());
      }
      catch (Exception e)
      {
         log(e);

         //hit an error - remove the file
         file.delete();
      }

      return returnStr;
   }

   private final static String getUnixCommand(String cmdLine, String dirName)
   {
      String returnStr = cmdLine, programName = getProgramName(returnStr);
      File shellFile = new File(TempFiles.getDefaultDirectory(), getCommandFilename());
      File cmdFile = new File(dirName, programName);

      //if the program exists in the given dir, run it from there
      if (programName.length() > 0 && cmdFile.exists())
      {
         returnStr = "./" +returnStr;
      }

      try
      {
         log("begin shell script");

         FileOutputStream fos = new FileOutputStream(shellFile);

         PrintWriter pw = new PrintWriter(fos);

         if (dirName != null && dirName.length() > 0)
         {
            pw.println("cd " +quoteArg(dirName));
            log("cd " +dirName);
         }

         pw.println(returnStr);
         log(returnStr);

         pw.flush();
         fos.flush();
         pw.close();
         fos.close();

         log("end shell script");

         TempFiles.add(shellFile.getPath());

         //we're not done yet. the protection mode must be set or we won't be able to execute our files
         //note: we don't want to run our commands in launch mode _now_ because we're already running in launch mode.
         boolean oldLaunchBatchCommand = launchBatchCommand;
         launchBatchCommand = false;
         // The script, and a program found in dirName, get mode 0744 (owner read, write and
         // execute; others read) before the command is handed back.
         runCommand(ChmodCommand + " " + quoteArg(shellFile.getPath()));
         log(ChmodCommand + " " + shellFile.getPath());

         if (cmdFile.exists())
         {
            runCommand(ChmodCommand + " " +quoteArg(cmdFile.getPath()));
            log(ChmodCommand + " " +cmdFile.getPath());
         }
         launchBatchCommand = oldLaunchBatchCommand;

         //pause briefly before handing back the launch command
         Thread.sleep(1000);
         Thread.yield();

         // The caller runs "sh <script>". The script first changes into dirName.
         returnStr = "sh " +quoteArg(shellFile.getPath());
      }
      catch (Exception e)
      {
         // On any failure the script is deleted and the bare command line is returned, still with
         // "./" if the program was found in dirName.
         log(e);

         //hit an error - remove the file
         shellFile.delete();

         //try to chmod the file so we may be able to execute it

         //program isn't in the given dir
         if (programName.length() <= 0 || !cmdFile.exists())
            return returnStr;

         try
         {
            //chmod the file
            runCommand(ChmodCommand + " " +quoteArg(cmdFile.getPath()));
            log(ChmodCommand + " " +cmdFile.getPath());
         }
         catch (Exception ex)
         {
            log(ex);
         }

      }

      return returnStr;
   }

   /**
    * Returns the first word: the text inside a leading single or double quote, or everything up to
    * the first space or tab. Gives "" for empty input. Example: 'my app' -v gives my app.
    */
   private final static String getProgramName(String command)
   {
      StringBuffer arg;
      String programName = "";
      char ch;
      int x = 0;

      if (x < command.length())
      {
         arg = new StringBuffer();
         ch = command.charAt(x);

         //if we found a quote
         if (ch == DoubleQuote || ch == SingleQuote)
         {
            ++x;
            //go looking for another
            while (x < command.length() && command.charAt(x) != ch)
            {
               arg.append(command.charAt(x));
               ++x;
            }
            ++x;
         }
         else //go looking for whitespace
         {
            while (x < command.length() && command.charAt(x) != ' ' && command.charAt(x) != '\t')
            {
               arg.append(command.charAt(x));
               ++x;
            }
            ++x;
         }

         //add the program
         if (arg != null && arg.toString().length()>0)
            programName = arg.toString();
      }

      return programName;
   }

   /**
    * Returns false only if deleting throws, not when the file is absent.
    */
   private final static boolean removeCommandFile()
   {
      boolean result = true;

      try
      {
         new File(TempFiles.getDefaultDirectory(), getCommandFilename()).delete();
      }
      catch(Exception ex)
      {
         result = false;
      }

      return result;
   }

   private final static String getCommandFilename()
   {
      String filename;
      
      if (OS.isWindows())
         filename = WindowsCommandFilename;
      else
         filename = UnixCommandFilename;
      
      return filename;
   }

   private final static void logProcessOutput(Process process, String cmdName) throws Exception
   {
      //limit the return to 50000 bytes.
      //most error messages will be in the first 50000 bytes of the output.
      byte[] output = new byte[50000];

      int length = 0;
      boolean foundError = false;
      ByteArrayInputStream bais;

      log("entered logProcessOutput");

      // Error output is read while bytes are available, up to 50000 bytes per read, and each chunk
      // is logged line by line.
      while (process.getErrorStream().available() > 0)
      {
         log(ErrorExecutingMsg + cmdName + ColonSpaceString);
         foundError = true;
         length = process.getErrorStream().read(output);
         bais = new ByteArrayInputStream(output, 0, length);
         logStream(bais);
         try
         {
            bais.close();
         }
         catch (Exception ex) { }
      }

      // Any later error output is logged by a background thread, so a full error pipe can't
      // stall the process while stdout is read.
      logStreamInBackground(process.getErrorStream());

      // Stdout is always read. This read blocks until end of stream or the end token.
      {
         log("Output from " +cmdName + ColonSpaceString);
         try
         {
            String strIn;
            boolean quit = false;

            InputStreamReader isr = new InputStreamReader(process.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            //read and log each line
            while (!quit)
            {
               //if quit, quit when finished displaying current line
               strIn = br.readLine();

               if (strIn == null)
               {
                  quit = true;
               }
               else
               {
                  if (strIn.endsWith(EndOfStreamToken))
                  {
                     quit = true;
                  }
                  else
                  {
                     log(strIn);
                  }
               }

               //let other threads that dump output load faster
               Thread.yield();
            }

            br.close();
            isr.close();

         }
         catch (Exception ex)
         {
            log(ex);
         }
      }

      log("exiting logProcessOutput");
   }

   //write to the log specified by the member variable
   private final static void log(String msg)
   {
      startLogging();
      execLog.write(msg);
   }

   //write to the log specified by the member variable
   private final static void log(Exception ex)
   {
      startLogging();
      execLog.write(ex);
   }

   private final static void logStream(InputStream is)
   {
      try
      {
         String s;
         InputStreamReader isr = new InputStreamReader(is);
         BufferedReader br = new BufferedReader(isr);

         for (s = br.readLine(); s != null; s = br.readLine())
         {
            log(s);

            //let other threads that dump output load faster
            Thread.yield();
         }

         br.close();
         isr.close();
      }
      catch (Exception e)
      {
         log(e);
      }
   }

   //logs the stream line by line on a daemon thread
   private final static void logStreamInBackground(final InputStream is)
   {
      Thread thread = new Thread()
      {
         public void run()
         {
            logStream(is);
         }
      };
      thread.setDaemon(true);
      thread.start();
   }

   private final static void startLogging()
   {
      // The exec log is created on first use.
      if (execLog == null)
      {
         execLog = new Log("exec");
      }
   }

   public static void main(String args[])
   {
      try
      {
         runCommand("ls -l /usr/src");
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Wraps in double quotes only when str has whitespace and is not already wrapped in matching
    * quotes. Example: /tmp/a b becomes "/tmp/a b", while /tmp/ab is unchanged.
    */
   public static String quoteArg(String str)
   {
      String quotedStr = str;
      char quoteChar = '"';
      if ((str.startsWith("\"") && str.endsWith("\""))
       || (str.startsWith("'") && str.endsWith("'")))
         return quotedStr;

      if (hasWhiteSpace(str))
         quotedStr = quoteChar + str + quoteChar;

      return quotedStr;
   }

   /**
    * Removes one pair of matching outer quotes, e.g. 'x y' gives x y.
    */
   public static String unquoteArg(String str)
   {
      String unquotedStr = str;

      if ((str.startsWith("\"") && str.endsWith("\""))
       || (str.startsWith("'") && str.endsWith("'")))
         unquotedStr = str.substring(1, str.length()-1);

      return unquotedStr;
   }

   public static boolean hasWhiteSpace(String str)
   {
      boolean hasWhite = false;

      if (str.indexOf(' ') >= 0 || str.indexOf('\t') >= 0
       || str.indexOf('\r') >= 0 || str.indexOf('\n') >= 0)
      {
         hasWhite = true;
      }

      return hasWhite;
   }

   /**
    * Only space, tab, CR and LF count, the same set as hasWhiteSpace.
    */
   public static boolean isWhiteSpace(char ch)
   {
      boolean isWhite = false;

      if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')
         isWhite = true;

      return isWhite;
   }
}
