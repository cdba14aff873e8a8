/*
 * Copies a child process's error output, line by line, to this JVM's standard error on its own
 * thread, so the pipe keeps draining while the caller waits for the process.
 */
package com.valbeza.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 *  Redirect a Process's standard error stream to standard
 *  error.  Process.exec doesn't automatically do this 
 *  for us.
 */
public class RedirectStderr
    extends Thread
{
    InputStream inputStream;

    public void run()
    {
        try
        {
            InputStreamReader errReader = new InputStreamReader( inputStream );
            BufferedReader err = new BufferedReader( errReader );

            // The loop ends when the stream reaches its end, which happens once the process closes
            // its error output; println adds the line separator back.
            String s = err.readLine();
            while ( s != null )
            {
                System.err.println( s );
                s = err.readLine();
            }
            err.close();
            errReader.close();
        }
        catch ( IOException ioException )
        {
            ioException.printStackTrace();
        }
    }

    public RedirectStderr( InputStream inputStream )
    {
        this.inputStream = inputStream;
    }
}
