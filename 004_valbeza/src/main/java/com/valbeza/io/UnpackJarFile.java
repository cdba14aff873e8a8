package com.valbeza.io;

import java.io.File;

/**
 * Unpacks a Pack200 ".jex.gz" file back into the jar beside it (see Unpack200).
 */
public class UnpackJarFile
    implements Pack200Constants
{
    /**
     * @return true if the jar now stands beside the packed file
     */
    public boolean unpack( String jexgzFilename )
    {
        File jexgzFile = new File( jexgzFilename );
        String name = jexgzFile.getName();
        File jarFile = new File( jexgzFile.getParent(), name.substring( 0, name.length() - JexGzipFileExtension.length() ) );

        new Unpack200( jexgzFilename );
        return jarFile.exists();
    }
}
