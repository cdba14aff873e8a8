/*
 * Copies a child process's standard output, line by line, to this JVM's standard output on its own
 * thread, so the pipe keeps draining while the caller waits for the process.
 */
package com.valbeza.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 *  Redirect a Process's standard output stream to standard
 *  output.  Process.exec doesn't automatically do this for
 *  us.
 */
public class RedirectStdout
    extends Thread
{
    InputStream inputStream;

    public void run()
    {
        try
        {
            InputStreamReader outReader = new InputStreamReader( inputStream );
            BufferedReader out = new BufferedReader( outReader );

            // The loop ends when the stream reaches its end, which happens once the process closes
            // its output; println adds the line separator back.
            String s = out.readLine();
            while ( s != null )
            {
                System.out.println( s );
                s = out.readLine();
            }
            out.close();
            outReader.close();
        }
        catch ( IOException ioException )
        {
            ioException.printStackTrace();
        }
    }

    public RedirectStdout( InputStream inputStream )
    {
        this.inputStream = inputStream;
    }
}
