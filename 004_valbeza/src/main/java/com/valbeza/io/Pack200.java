/*
 * Packs a jar into a compressed file beside it, all inside the constructor: it builds a packer,
 * feeds it tuning properties read from an optional configuration directory, streams the jar
 * through it and deletes the output if an I/O error stops packing. The object holds no state; its
 * effects are the file on disk and the log lines.
 */
package com.valbeza.io;

import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarFile;

/**
 *  Pack a jar file into a smaller file using the Pack200 
 *  compression utility available in Java Standard Edition versions 
 *  1.5 and greater.
 */
public class Pack200 
    implements Pack200Constants
{
    private static final Log log = new Log("pack200");
    
    /**
     *  Load the Pack200 property file into the packer properties
     *  if it exists.
     */
    private final void getProperties( File configDir, Map packerProperties )
    {
    	// A null directory means no configuration, so the packer keeps its defaults.
    	if ( configDir != null )
    	{
            File configProperties = new File( configDir, "pack200.properties" );
            
            if ( configProperties.exists() )
            {
                try
                {
                    PropertyList propertyList = new PropertyList();
 
                    propertyList.load( configProperties );
                    for ( Enumeration attributes = propertyList.propertyNames(); attributes.hasMoreElements(); )
                    {
                        // Names and values reach the packer as written, and only non-empty values
                        // do. A read failure is logged and packing continues.
                        String propertyName = (String)attributes.nextElement();
                        String value = propertyList.getProperty( propertyName, "" );
                        
                        if ( value.length() > 0 )
                        {
                            packerProperties.put( propertyName, value );
                        }
                    }
                }
                catch ( Exception exception )
                {
                    ErrorLog.getLog().write( exception );
            	}
            }
    	}
    }
    
    public Pack200( String jarToPack, File configDir )
    {
        boolean ok = false;
        File jarFile = new File( jarToPack );
        // The suffix is appended to the full name, so lib/app.jar becomes lib/app.jar.jex.gz in
        // the same directory.
        String jexgzFilename = jarFile.getName() + JexGzipFileExtension;
        File jexgzFile = new File( jarFile.getParent(), jexgzFilename );
        
        try 
        {
            org.glavo.pack200.Pack200.Packer packer;

            log.write( "packing " + jarToPack + " to " + jexgzFile.getPath() );
            packer = org.glavo.pack200.Pack200.newPacker();
            // The configured properties go straight into the packer's own property map, ahead of
            // the pack call.
            getProperties( configDir, packer.properties() );
            // Both streams are closed when the block ends, even on failure, so the delete below
            // can remove a partly written file.
            try ( JarFile jar = new JarFile( jarToPack );
                  FileOutputStream outputStream = new FileOutputStream( jexgzFile ) )
            {
                packer.pack( jar, outputStream );
            }
            ok = true;
        }
        catch (IOException exception) 
        {
            log.write( exception );
            ErrorLog.getLog().write( exception );
            ok = false;
        }
        
        // A failed pack leaves no partial output behind for later steps to pick up.
        if ( ! ok )
        {
        	jexgzFile.delete();
        }
        log.write( "packed file ok: " + ok );
    }
}
