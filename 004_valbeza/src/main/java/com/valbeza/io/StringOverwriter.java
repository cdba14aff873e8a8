package com.valbeza.io;

import java.io.RandomAccessFile;

/**
 *  Overwrite one string in a file with another.  The 
 *  /toString/ has to be shorter than the /fromString/ of 
 *  course.  If the /toString/ is shorter than the /fromString/,
 *  spaces are added to the /toString/ so that it's as long 
 *  as the /fromString/.
 */

public class StringOverwriter
{
    Log errorLog;
    String filename;
    String fromString;
    String toString;
    
    public StringOverwriter() { }
    public void setErrorLog( Log errorLog ) { this.errorLog = errorLog; }
    public void setFilename( String filename ) { this.filename = filename; }
    public void setFromString( String fromString ) { this.fromString = fromString; }
    public void setToString( String toString ) { this.toString = toString; }
    
    /**
     * Replaces every non-overlapping occurrence of fromString in place, and the file length never
     * changes. Each char is compared with a signed byte, so only chars 0 to 127 can match. Returns
     * false on bad parameters or any exception.
     */
    public boolean change()
    {
        boolean ok;
        
        ok = true;
        if ( parametersOk() )
        {
            try
            {
	            RandomAccessFile raf;
                byte[] buffer;
                int size;
                int remainingBytes;
                int bufferStart;
                int bufferLen;
                int matchStart;
                int matchEnd;
                long savedLocation;
                int offset;
                int bytesRead;
                int fileOffset;
                
    	        raf = new RandomAccessFile( filename, "rw" );
                try
                {
                // fromString must be shorter than this buffer, because an unfinished match at its
                // end is carried into the next read.
                buffer = new byte[50000];
                
                matchStart = 0;
                bufferStart = 0;
                fileOffset = 0;
                
                // As /bufferStart/ increases, the next read gets
                // subsequent data.  As /matchStart/ increases, we're
                // done with the buffer.  /fileOffset/ is the position
                // in the file of the start of the buffer.
                
                remainingBytes = (int)raf.length();
                size = buffer.length;
                
                while ( remainingBytes > 0 )
                {
                    // Reads only into the free space after bytes carried over from the previous
                    // pass.
                    bufferLen = size - bufferStart;
                    if ( bufferLen > remainingBytes )
                    {
                        bufferLen = remainingBytes;
                    }
        	        
                    bytesRead = raf.read( buffer, bufferStart, bufferLen );
                    if ( bytesRead >= 0 )
                    {
                        remainingBytes -= bytesRead;
                        
                        // Keep going while there's data to search.
                        
                        matchEnd = bufferStart + bytesRead;
                        
                        // Stops once fewer than fromString.length() bytes remain, so a comparison
                        // never runs past the data read.
                        while ( matchStart + fromString.length() <= matchEnd )
                        {
                            if ( match( buffer, matchStart ) )
                            {
                                // Replace "from" with "to" in buffer,
                                // then write buffer to the file.  
                                // Use spaces as necessary to fill out the
                                // to string.
                                
                                replace( buffer, matchStart );
                                // Only the replaced span is written, at its absolute file
                                // position. The pointer is then restored so the next read
                                // continues where reading left off.
                                savedLocation = raf.getFilePointer();
                                // For example, a buffer starting at file offset 49990 with a match
                                // at 5 writes at 49995.
                                raf.seek( fileOffset + matchStart );
                                raf.write( buffer, matchStart, fromString.length() );
                                raf.seek( savedLocation );
                                
                                // We found /fromString/ in the buffer,
                                // so the next match won't overlap it.
                                matchStart += fromString.length();
                            }
                            else
                            {
                                // Keep trying to match.
                                matchStart++;
                            }
                        }
                        
                        // Move buffer data to the beginning of the buffer,
                        // then continue by reading subsequent data to
                        // the end of the buffer.
                        
                        offset = matchStart;
                        // The unsearched tail, at most fromString.length() - 1 bytes, moves to the
                        // front so a match split across reads is still found. With a 7-byte
                        // fromString and a full 50000-byte buffer, the search stops at 49994 and 6
                        // bytes carry over.
                        System.arraycopy( buffer, offset, buffer, 0, matchEnd - offset );
                        fileOffset += offset;
                        matchStart = 0;
                        bufferStart = matchEnd - offset;
                    }
                }
                
                }
                finally
                {
                    raf.close();
                }
            }
            catch( Exception exception )
            {
                ok = false;
                logError( exception );
            }
        }
        else
        {
            ok = false;
        }
        
        return ok;
    }
    
    /**
     * Requires filename, fromString and toString to be set, with toString strictly shorter. Equal
     * lengths and an empty fromString are rejected, and each failure is logged.
     */
    public boolean parametersOk()
    {
        boolean ok;
        
        ok = true;
        if ( filename != null )
        {
            if ( fromString != null )
            {
                if ( toString != null )
                {
		            if ( fromString.length() > toString.length() )
		            {
		                ok = true;
		            }
		            else
		            {
			            ok = false;
		                logError( "\"To\" string is too long in StringOverwriter" );
		            }
                }
                else
                {
		            ok = false;
	                logError( "No \"to\" string specified in StringOverwriter" );
                }
            }
            else
            {
	            ok = false;
                logError( "No \"from\" string specified in StringOverwriter" );
            }
        }
        else
        {
            ok = false;
            logError( "No filename specified in StringOverwriter" );
        }
        
        return ok;
    }
    
    // Return true if /fromString/ matches the chars in the buffer
    // starting at offset.
    
    boolean match( byte[] buffer, int offset )
    {
        // The caller keeps offset + fromString.length() within the data read. The loop stops at
        // the first mismatch.
        boolean ok;
        int index;
        
        index = 0;
        ok = true;
        while ( ok  &&  index < fromString.length() )
        {
            ok = false;
            if ( fromString.charAt( index ) == buffer[ offset + index ] )
            {
                ok = true;
            }
            index++;
        }
        
        return ok;
    }
    
    // The to string is going to be written over the from string.
    // If the to string is shorter than the from string, fill the
    // rest with spaces.  We already know the to string is shorter
    // than the from string.
    
    void replace( byte[] buffer, int offset )
    {
        int index;
        
        // Writes exactly fromString.length() bytes so nothing after the match shifts: "abcdef"
        // replaced by "xy" becomes "xy" followed by four spaces.
        for ( index = 0; index < fromString.length(); index++ )
        {
            if ( index < toString.length() )
            {
                buffer[ offset + index ] = (byte)toString.charAt( index );
            }
            else
            {
                buffer[ offset + index ] = (byte)' ';
            }
        }
    }
    
    /**
     * Messages are dropped when no error log has been set.
     */
    void logError( String message )
    {
        if ( errorLog != null )
        {
            errorLog.write( message );
        }
    }
    
    void logError( Exception exception )
    {
        if ( errorLog != null )
        {
            errorLog.write( exception );
        }
    }
    
    /**
     * Arguments are the file, the from string and the to string. Fewer than three throws, and the
     * result is not reported.
     */
    public static void main( String[] args )
    {
        StringOverwriter sow = new StringOverwriter();
        
        sow.setFilename( args[0] );
        sow.setFromString( args[1] );
        sow.setToString( args[2] );
        sow.change();
    }
}
