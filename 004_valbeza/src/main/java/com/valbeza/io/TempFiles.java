/*
 * Keeps one process-wide registry of files and directories to remove later, and finds or makes a
 * writable temporary directory. Callers register paths through add, makeDirs or getFile.
 * getTempDirectory picks a base area, makes a fresh subdirectory, registers it and makes it the
 * default directory that getFile resolves relative names against. delete then removes registered
 * plain files first and directories second, and keeps whatever it could not remove for a later
 * call. All state is static and shared by every caller.
 */
package com.valbeza.io;

import com.valbeza.runtime.OS;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *  Create temporary files and delete them when no longer needed.
 */
public class TempFiles 
{
	static Log log;
	/**
	 * Registered paths in registration order; delete replaces it with the list of paths it failed
	 * to remove.
	 */
	static List files = new Vector();
    /**
     * When false, add(File) and the overloads that route through it ignore new paths; add(List)
     * does not check this flag.
     */
    static boolean cleanupEnabled = true;
    /**
     * Base for relative names in getFile; null until it is set or first asked for.
     */
    static File defaultDirectory = null;
    /**
     * Cached result of getTempDirectory; an empty string records that every candidate failed, and
     * the next call searches again.
     */
    static String tempDirname = null;

    // Make all the subdirectories in the provided path.
    public static void makeDirs( String path )
    {
        makeDirs( new File( path ) );
    }

    // Make all the subdirectories in the provided file.
    public static void makeDirs( File path )
    {
        // The path is registered before its parents, so the list ends up deepest first: with only
        // /a present, makeDirs of /a/b/c registers /a/b/c then /a/b, makes /a/b then /a/b/c, and
        // delete later removes c before b. Existing paths are neither registered nor touched.
        if ( ! path.exists() ) 
        {
        	add( path );

        	String parent = path.getParent();
        	if ( parent != null )
        	{
        		makeDirs( parent );
        	}

        	path.mkdir();
        }
    }

	public static void add( String path )
	{
    	add( new File( path ) );
	}
	
	public static void add( List paths )
	{
		// Each element must be a File; entries are added even when cleanup is disabled, because
		// this overload skips the cleanupEnabled check.
		for ( Iterator i = paths.iterator(); i.hasNext(); )
		{
			File file = (File)i.next();

			files.add( file );
			debug( "Added " + file.getPath() );
		}
	}

	public static void add( String[] paths )
	{
		if ( paths != null )
		{
			int count = paths.length;
			
			debug( "Adding " + String.valueOf( count ) + " files" );
			for ( int i = 0; i < count; i++ )
			{
		    	add( paths[ i ] );
			}
		}
	}

	public static void add( String directory, String[] paths )
	{
		if ( paths != null )
		{
			int count = paths.length;
			
			debug( "Adding " + String.valueOf( count ) + " files" );
			for ( int i = 0; i < count; i++ )
			{
		    	add( new File( directory, paths[ i ] ) );
			}
		}
	}

	public static void add( File path )
	{
		if ( cleanupEnabled )
		{
	    	debug( "Added " + path.getPath() );
	    	files.add( path );
    	}
    	else
    	{
    		debug( "Unable to add " + path.getPath() );
    	}
	}
	
	public static void delete()
	{
		List undeleted = new Vector();

		// The first pass removes only plain files, so the directories they sat in can be empty by
		// the second pass. Paths that no longer exist are dropped without a message.
		for ( Iterator i = files.iterator(); i.hasNext(); )
		{
			File file = (File)i.next();
			
			if ( file.exists()  &&  ! file.isDirectory() )
			{
				if ( file.delete() )
				{
					debug( "Deleted " + file.getPath() );
				}
				else
				{
					debug( "Unable to delete " + file.getPath() );
					undeleted.add( file );
				}
			}
		}

		for ( Iterator i = files.iterator(); i.hasNext(); )
		{
			File file = (File)i.next();
			
			if ( file.exists()  &&  file.isDirectory() )
			{
				// Nested subdirectories are removed deepest first before the directory itself;
				// unregistered files inside are left, and then this delete fails and the path is
				// kept.
				deleteEmptySubdirs( file, undeleted );

				if ( ! file.delete() )
				{
					debug( "Unable to delete directory " + file.getPath() );
					undeleted.add( file );
				}
				else
				{
					debug( "Deleted directory " + file.getPath() );
				}
    		}
		}
		
		// Only failures survive, so calling delete again retries just those; subdirectories met by
		// deleteEmptySubdirs can join the list even though they were never registered.
		files = undeleted;
	}
	
    public static File getFile( File file )
    {
    	return getFile( file.getPath() );
    }
    
    public static File getFile( String filename )
    {
        File tempFile;

        // On Windows a colon at index 1 marks a drive-letter path such as C:\x; anything else is
        // placed under getDefaultDirectory. The file is registered for deletion but not created.
        if ( filename.startsWith( File.separator )  
               ||  ( OS.isWindows() && filename.indexOf( ":" ) == 1 ) )
        {
        	// The filename looks like an absolute path, so create a File using
        	// the path as is.
        	
            tempFile = new File( filename );
        }
        else
        {
        	// This looks like a relative path, so create a File using the default
            // temporary directory.
            
            tempFile = new File( getDefaultDirectory(), filename );
        }
        add( tempFile );
        
        return tempFile;
    }
    
    public static void setDefaultDirectory( String dirName )
    {
        setDefaultDirectory( new File( dirName ) );
    }
    
    public static void setDefaultDirectory( File dir )
    {
        defaultDirectory = dir;
    }
    
    public static File getDefaultDirectory()
    {
        // Falls back to the working directory, or to . when user.dir is unset, and keeps that
        // choice for later calls.
        if ( defaultDirectory == null )
        {
            defaultDirectory = new File( System.getProperty( "user.dir", "." ) );
        }
        
        return defaultDirectory;
    }
    
    public static String getTempDirectory( String subdir )
    {
        // If the temporary directory hasn't been created yet,
        // try to create it now.
        
        if ( tempDirname == null  ||  tempDirname.length() <= 0 )
        {
            String tempDir;
            
            tempDirname = null;
            
            // Candidate bases in order: the system temp area from getDefaultTempDirectory, then
            // user.home, then user.dir; the first where createTempSubdirectory succeeds is used.
            tempDir = getDefaultTempDirectory();
            if ( tempDir != null )
            {
                tempDirname = createTempSubdirectory( tempDir, subdir );
            }
                
            if ( tempDirname == null )
            {
                tempDirname = createTempSubdirectory( System.getProperty( "user.home", "" ), subdir );
            }
            
            if ( tempDirname == null )
            {
                tempDirname = createTempSubdirectory( System.getProperty( "user.dir", "" ), subdir );
            }

            // A successful directory is registered for cleanup and becomes the default for
            // getFile, so later relative temp files land inside it.
            if ( tempDirname != null  && tempDirname.length() > 0 )
            {
                TempFiles.add( tempDirname );
                setDefaultDirectory( tempDirname );
            }
            else
            {
                tempDirname = "";
            }
        }
        
        return tempDirname;
    }
    
    /**
     *  Make a subdirectory in the temporary directory, and return the
     *  directory name or null if it couldn't be created.
     */
    private final static String createTempSubdirectory( String parent, String subdir )
    {
        boolean ok;
        int attempt;
        File tempDir;
        String tempDirname;
        
        tempDirname = null;
        if ( parent != null )
        {
            tempDir = new File( parent, subdir );
            ok = tempDirOk( tempDir );
            attempt = 1;
            
            // Tries subdir, then subdir1 up to subdir49, 50 names in all, stopping at the first
            // that tempDirOk accepts; a name held by a non-empty directory fails and the next
            // suffix is tried.
            while ( ! ok  &&  attempt < 50 )
            {
                tempDir = new File( parent, subdir + String.valueOf( attempt ) );
                ok = tempDirOk( tempDir );
                attempt++;
                Thread.yield();
            }
            
            if ( ok )
            {
            	try
            	{
            		// The canonical form gives an absolute path without . or .. parts; getPath is
            		// kept if that lookup throws.
            		tempDirname = tempDir.getCanonicalPath();
            	}
            	catch ( Exception exception )
            	{
	                tempDirname = tempDir.getPath();
            	}
            }
        }
        
        debug( "tempDir: " + tempDirname );
        
        return tempDirname;
    }
    
    private final static boolean tempDirOk( String testDirname )
    {
        return tempDirOk( new File( testDirname ) );
    }
    
    private final static boolean tempDirOk( File testDir )
    {
        boolean ok;
        
        ok = false;
        
        // The delete first removes whatever at this name can be removed, such as an empty
        // directory; a non-empty directory survives, still exists, and the test fails.
        testDir.delete();
        if ( ! testDir.exists() )
        {
            if ( testDir.mkdir() )
            {
                if ( testDir.exists() )
                {
    	            File tempFile;
    	            FileOutputStream outputStream;
    	            
    	            // Writing and removing a one-byte file proves the new directory accepts files,
    	            // not just that mkdir returned true.
    	            tempFile = new File( testDir, "test.txt" );
    	            outputStream = null;
		            try
		            {
		                outputStream = new FileOutputStream( tempFile );
		                outputStream.write( 0 );
		                outputStream.close();
		                tempFile.delete();
		                ok = true;
		            }
		            catch ( Exception exception )
		            {
		                // The stream is closed on failure so the directory is not left holding an
		                // open handle.
		                if ( outputStream != null )
		                {
		                    try
		                    {
		                        outputStream.close();
		                    }
		                    catch ( Exception closeException )
		                    {
		                    }
		                }
		                ok = false;
		            }
                }
                else
                {
	                ok = false;
                }
            }
            else
            {
                ok = false;
            }
        }
        else
        {
            ok = false;
        }
        
        return ok;
    }

    /**
     * The system temp area is shared and may already hold other files, so an existing directory
     * only has to accept new files. A missing one is made as tempDirOk makes it.
     */
    private final static boolean tempAreaOk( String dirname )
    {
        return tempAreaOk( new File( dirname ) );
    }

    private final static boolean tempAreaOk( File dir )
    {
        return dir.isDirectory() ? dir.canWrite() : tempDirOk( dir );
    }

    private final static String getDefaultTempDirectory()
    {
        String tempDirname;
        File testDir;
        
        tempDirname = null;
        testDir = null;
        
        // Each Unix candidate replaces the previous one only when that one fails, so the last name
        // tested is the answer: /tmp, /temp, /usr/tmp, /usr/temp, and on Mac OS X /private/tmp.
        // Elsewhere, if /usr/temp also fails, the final check repeats on it and the result is
        // null.
        if ( OS.isUnix() )
        {
            String dirname;

            dirname = "/tmp";
            if ( ! tempAreaOk( dirname ) )
            {
                dirname = "/temp";
            }

            if ( ! tempAreaOk( dirname ) )
            {
                dirname = "/usr/tmp";
            }

            if ( ! tempAreaOk( dirname ) )
            {
                dirname = "/usr/temp";
            }

            if ( ! tempAreaOk( dirname ) )
            {
            	if ( OS.isMacOsX() )
            	{
            		dirname = "/private/tmp";
            	}
            }
            
            if ( tempAreaOk( dirname ) )
            {
                tempDirname = dirname;
            }
        }
        else if ( OS.isWindows() )
        {
            // On Windows the candidates are temp and tmp under user.home, then /Temp and /Tmp on
            // the current drive; any other system returns null, leaving getTempDirectory to try
            // user.home.
            testDir = new File( System.getProperty( "user.home" ), "temp" );
            if ( tempAreaOk( testDir ) )
            {
                tempDirname = testDir.getPath();
            }
            
            if ( tempDirname == null )
            {
                testDir = new File( System.getProperty( "user.home" ), "tmp" );
                if ( tempAreaOk( testDir ) )
                {
                    tempDirname = testDir.getPath();
                }
            }
            
            if ( tempDirname == null )
            {
                testDir = new File( "/Temp" );
                if ( tempAreaOk( testDir ) )
                {
                    tempDirname = testDir.getPath();
                }
            }
            
            if ( tempDirname == null )
            {
                testDir = new File( "/Tmp" );
                if ( tempAreaOk( testDir ) )
                {
                    tempDirname = testDir.getPath();
                }
            }
        }
        
        return tempDirname;
    }

    static void deleteEmptySubdirs( File path, List undeleted )
    {
		// Recurses into each child directory before deleting it, so the deepest go first; plain
		// files are left, and a directory still holding one stays and is added to undeleted.
		String[] list = path.list();

		for ( int i = 0; i < list.length; i++ )
		{
			File file = new File( path, list[ i ] );
			
			if ( file.exists() )
			{
				if ( file.isDirectory() )
				{
    				deleteEmptySubdirs( file, undeleted );
					if ( file.delete() )
					{
						debug( "Deleted directory " + file.getPath() );
					}
					else
					{
						debug( "Unable to delete directory " + file.getPath() );
						undeleted.add( file );
					}
    			}
			}
		}
    }

    public static void setCleanupEnabled( boolean cleanupEnabled )
    {
    	TempFiles.cleanupEnabled = cleanupEnabled;
    }

    public static boolean getCleanupEnabled()
    {
    	return cleanupEnabled;
    }
    
    static void debug( String message )
    {
    	if ( log == null )
    	{
    		log = new Log( "tempFiles" );
    	}
    	
    	if ( log != null )
    	{
    		log.write( "TempFiles: " + message );
    	}
    }
}
