/*
 * Restores a jar from its packed form in the constructor: the output name is derived from the
 * input name, the unpacker writes through a jar stream into that file beside the input, and an I/O
 * failure deletes the partial jar. The object keeps no state beyond the log lines and the file
 * produced.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;

/**
 *  Unpack a jar file out of a smaller file using the Pack200 
 *  compression utility available in Java Standard Edition versions 
 *  1.5 and greater.
 */
public class Unpack200
    implements Pack200Constants
{
    private static final Log log = new Log( "unpack200.log" );
    
    private final String getJarFilename( String filename )
    {
        String jarFilename;
        
        jarFilename = filename;
        
        // The longer suffix is tested first because it also ends in .gz: app.jar.jex.gz gives
        // app.jar and app.jex.gz gives app.jar, while checking .gz first would turn app.jar.jex.gz
        // into app.jar.jex.jar. Likewise app.gz becomes app.jar.
        if ( jarFilename.endsWith( JexGzipFileExtension ) )
        {
            int index;
            
            index = jarFilename.indexOf( JexGzipFileExtension );
            jarFilename = jarFilename.substring( 0, index );
        }
        else if ( jarFilename.endsWith( GzipFileExtension ) )
        {
            int index;
            
            index = jarFilename.indexOf( GzipFileExtension );
            jarFilename = jarFilename.substring( 0, index );
        }
        
        if ( ! jarFilename.endsWith( JarFileExtension ) )
        {
            jarFilename = jarFilename + JarFileExtension;
        }
        
        return jarFilename;
    }
    
    public Unpack200( String jexgzFilename )
    {
        boolean ok;
        File jexgzFile;
        String jarFilename;
        File jarFile;
        FileOutputStream foStream;
        JarOutputStream jaroStream;
        org.glavo.pack200.Pack200.Unpacker unpacker;
        
        ok = false;
        foStream = null;
        jexgzFile = new File( jexgzFilename );
        jarFilename = getJarFilename( jexgzFile.getName() ); // remove .jex.gz extension so that we can add .jar extension
        // A name with no directory part has a null parent, and File then resolves the jar against
        // the working directory.
        jarFile = new File( jexgzFile.getParent(), jarFilename );

        log.write( "unpacking " + jexgzFilename + " to " + jarFile.getPath() );

        try 
        {
            foStream = new FileOutputStream( jarFile );
            jaroStream = new JarOutputStream( foStream );
            unpacker = org.glavo.pack200.Pack200.newUnpacker();
            unpacker.unpack( jexgzFile, jaroStream );
            // The jar stream is closed before its underlying file stream so the jar's closing
            // records are written out.
            jaroStream.close();
            foStream.close();
            ok = true;
        }
        catch ( IOException ioException ) 
        {
            log.write( ioException );
            ErrorLog.getLog().write( ioException );
            ok = false;
            // Only the file stream is closed here, which releases the handle so the delete below
            // can remove the partial jar.
            if ( foStream != null )
            {
                try
                {
                    foStream.close();
                }
                catch ( IOException closeException )
                {
                    log.write( closeException );
                }
            }
        }
        
        if ( ! ok )
        {
            jarFile.delete();
        }
        log.write( "unpacked file ok: " + ok );
    }
}
