/*
 * Feeds this JVM's standard input, line by line, into a child process's input stream on a separate
 * thread, and closes that stream once standard input ends so the child sees end of input.
 */
package com.valbeza.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 *  Redirect standard input to a Process's input.  Process.exec doesn't 
 *  automatically do this for us.
 */
public class RedirectStdin
    extends Thread
{
    OutputStream outputStream;

    public void run()
    {
        try
        {
            InputStreamReader isReader = new InputStreamReader( System.in );
            BufferedReader stdin = new BufferedReader( isReader );

            PrintWriter outWriter = new PrintWriter( outputStream );
            BufferedWriter stdout = new BufferedWriter( outWriter );

            String s = stdin.readLine();
            while ( s != null )
            {
                // Each line is written with a platform line separator and flushed at once, so the
                // child gets input as it arrives instead of when a buffer fills.
                stdout.write( s );
                stdout.newLine();
                stdout.flush();
                s = stdin.readLine();
            }
            
            stdout.close();
            outWriter.close();
            stdin.close();
            isReader.close();
        }
        catch ( IOException ioException )
        {
            ioException.printStackTrace();
        }
    }

    public RedirectStdin( OutputStream outputStream )
    {
        this.outputStream = outputStream;
    }
}
