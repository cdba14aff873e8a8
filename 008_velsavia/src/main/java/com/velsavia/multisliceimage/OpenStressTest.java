/*
 * Opens every entry of the directory named by the first argument through
 * ImageUtils.getReadableImage and closes each right after, printing PASSED only if none throws.
 * Progress stays on one console line that is rewritten in place with backspaces.
 */
package com.velsavia.multisliceimage;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.IOException;

/**
 * Tests opening all images in a directory.
 */
class OpenStressTest
{
    /**
     * The main method, which is called with the directory name as the first command-line argument.
     * @param args the first argument is the directory name.
     */
    public static void main( String[] args )
    {
        final String dir = args[ 0 ];
        final String[] names = new File( dir ).list();
        // File.list returns null when the path cannot be listed, so the test fails at once rather
        // than looping over nothing.
        if ( names == null )
        {
            System.out.println( "Error: " + dir + ": cannot list directory" );
            System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
        }

        System.out.println( "Stress testing instantiation of images in " + dir +":" );
        int maxLength = 0;
        for ( String name: names )
        {
            try
            {
                ReadableImage ri = ImageUtils.getReadableImage( dir + File.separator + name );
                StringBuilder buf = new StringBuilder( "Opened " +  ri.getSuggestedFileName() );
                // Pad to the longest message so far so stale characters get overwritten: after
                // "Opened abcdef" (13 chars), "Opened ab" (9) gets four spaces.
                while ( buf.length() < maxLength )
                    buf.append ( " " );
                maxLength = buf.length();
                System.out.print( buf.toString() );
                ri.close();
                // Backspace to the line start so the next message prints over this one.
                for( int i=0; i < buf.length(); i++ )
                    System.out.print( "\b" );
            }
            catch ( IOException e )
            {
                // Any failure to open or close an image ends the run with the failure status.
                System.out.println( "Error: " + name + ": " + e.getMessage() );
                e.printStackTrace();
                System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
            }
            catch ( InvalidImageException e )
            {
                System.out.println( "Error: " + name + ": " + e.getMessage() );
                e.printStackTrace();
                System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
            }
        }

        // Blank out the last progress message before the verdict.
        for( int i=0; i < maxLength; i++ )
            System.out.print( " " );
        for( int i=0; i < maxLength; i++ )
            System.out.print( "\b" );

        System.out.println( "PASSED" );
    } // main()
} // class OpenStressTest
