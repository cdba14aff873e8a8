package com.valbeza.io;

import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.WindowsCommands;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Create subdirectories in a temporary directory.  The class keeps
 *  track of subdirectories so they can be deleted when no longer needed.
 */
public class TempDirs 
{
    private Log log;

    /**
     * A stack, so delete removes the deepest directories before their parents.
     */
    private Stack createdDirs;

    /**
     * Returns the live stack, so caller changes affect what delete removes.
     */
    public java.util.List getCreatedDirs()
    {
        return createdDirs;
    }
  
    /**
     * Pops in reverse creation order, so a child goes before its parent. File.delete removes only
     * empty directories, so one with content stays without any message, and every entry leaves the
     * stack either way.
     */
    public void delete()
    {
        while ( ! createdDirs.empty() )
	    {
            String dirName = (String)createdDirs.pop();
            File dir = new File( dirName );

            if ( dir.exists() )
            {
		        if ( dir.isDirectory() )
		        {
		            dir.delete();
		        }
		        else
		        {
			        logMessage( dirName + " is not a directory" );
		        }
            }
            else
            {
		        logMessage( dirName + " does not exist" );
            }
	    }
    }
        
    public TempDirs( String dirs )
    {
        this( new File( dirs ) );
    }

    /**
     * Every missing level is attempted, even below one that failed, and each is recorded because
     * makeDir pushes the path regardless of mkdir's result.
     */
    public TempDirs( File dirs )
    {
        File subdir;
        String dirStr;
        StringTokenizer dirTokens;
        String token;

        init();

        logMessage( "making any missing subdirectories: " + dirs );

        dirStr = dirs.getPath();
        dirTokens = new StringTokenizer( dirStr, File.separator );

        if ( dirTokens.hasMoreTokens() ) 
        {
            // Make sure the first directory exists.
            
            token = dirTokens.nextToken();
            subdir = new File( getDirPrefix( dirStr ) + token );
            logMessage( "initial subdir: " + subdir.getPath() );
            if ( ! subdir.exists() ) 
            {
                makeDir( subdir );
            }
            
            // Make all the subdirectories.
            
            while ( dirTokens.hasMoreTokens() ) 
            { 
                token = dirTokens.nextToken();
                subdir = new File( subdir, token );
                if ( subdir.exists() )
                {
                    logMessage( "exists: " + subdir.getPath() );
                }
                else
                {
                    makeDir( subdir );
                }
            } 
        }
    }

    public TempDirs( File dirs, String perms )
    {
        this( dirs.getAbsolutePath(), perms );
    }

    public TempDirs( String dirs, String perms ) // octal perms like 0644
    {
        // Permissions are applied only to directories this constructor created; existing ones keep
        // theirs.
        this( dirs );

        /* Set the permissions for the new directories in the List. */
        
        for ( Iterator i = createdDirs.iterator(); i.hasNext(); )
        {
            String dirName = (String)i.next();
            
            if ( OS.isUnix() )
            {
                UnixCommands.chmod( dirName, perms );
			}
			else
			{
                File dirFile = new File( dirName );
                if ( OS.isWindows() )
                {
		            List optionList;
			        boolean isDirectory;
			        boolean permsOk;
			        String octalPerm;
			        boolean readAllowed = false;
			        
                    isDirectory = dirFile.isDirectory();
                    permsOk = true;
                    octalPerm = perms;
                    // "0755" becomes "755"; a string of three digits or fewer is used as is.
                    if ( octalPerm.length() > 3 )
                    {
                        octalPerm = octalPerm.substring( 1 ); // just get the group/world octal number, not the directory status.
                    }
                    for ( int i2 = 0; i2 < octalPerm.length() && permsOk; i2++ )
                    {
                        try
                        {
                            int octalValue = Integer.valueOf( octalPerm.substring( i2, i2 + 1 ) ).intValue();
                            
                            // A digit of 6 or 7 gives "-r" ("0644"), otherwise "+r" ("0555"). A
                            // non-digit leaves the directory unchanged.
                            if ( octalValue > 5 )
                            {
                                readAllowed = true;    // found a perm bigger than read/write ok.
                            }
                        }
                        catch( Exception exception )
                        {
                            permsOk = false;
                        }
                    }
                    
                    optionList = new Vector();
                    if( permsOk )
                    {
                        if ( readAllowed )
                        {
                            // too open
                            optionList.add( "-r" );
                        }
                        else
                        {
                            // too closed
                            optionList.add( "+r" );
                        }
                        if ( isDirectory )
                        {
                            optionList.add( "/s" );
                            optionList.add( "/d" );
			            }
			        }
                    if ( optionList.size() > 0 )
                    {
				        // The result is not checked; a failure here does not stop the remaining
				        // directories.
				        WindowsCommands.changePermissions( dirName, optionList );
                    }
                }
            }
        }
    }

    /**
     *  Return the string which must precede the first subdirectory:
     *  the file separator if the path starts with one, otherwise an
     *  empty string.
     */
    private final String getDirPrefix( String dirStr ) // string of subdirectories
    {
        String dirPrefix;

        dirPrefix = "";
        if ( dirStr.startsWith( File.separator ) )
        { 
            dirPrefix = File.separator;
        } 

        return dirPrefix;
    }

    /**
     *  Create the new directory, and put it at the top of a stack.
     *  We need to keep track of where we've been in order to
     *  delete the directories later.
     */
    private final void makeDir( File dir )
    {
        // Pushed even if mkdir fails; delete later logs such a path as missing.
        dir.mkdir();
        createdDirs.push( dir.getPath() );
        logMessage( "created: " + dir.getPath() );
    }

    private final void logMessage( String message )
    {
        log.write( message );
    }

    private final void init()
    {
        log = new Log( "tempdirs" );
        createdDirs = new Stack();
    }
}
